// Stand-in for Fabric API's PacketSender: handed to join listeners; the project calls nothing on it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
