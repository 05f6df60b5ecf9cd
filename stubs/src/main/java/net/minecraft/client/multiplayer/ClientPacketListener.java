// Stand-in for Minecraft's ClientPacketListener: the connection to the world or server played on;
// a command sent to the server is printed.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public void sendCommand(String command) {
        System.out.println("to server: command " + command);
    }
}
