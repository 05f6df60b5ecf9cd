// Stand-in for Minecraft's LanServerPinger: the thread announcing a LAN world; IntegratedServerMixin
// names it, the stand-in game never starts one.
package net.minecraft.client.server;

/**
 * No run body, so this announces nothing, unlike Minecraft's.
 */
public class LanServerPinger extends Thread {
}
