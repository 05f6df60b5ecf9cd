// Stand-in for Minecraft's ClientInformation: what a player's client told the server, here its language.
package net.minecraft.server.level;

/**
 * Only the language; Minecraft's carries more client settings.
 */
public record ClientInformation(String language) {
}
