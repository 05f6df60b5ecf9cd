// The stand-in launcher: stands in for the Projects Launcher's side of the bridge. It listens
// on a loopback port with a fresh token, runs the stand-in game in this process (the same
// standard input), welcomes a hello with the right token, prints every frame the mod sends
// as "launcher< " + JSON, and sends the mod every input line that starts with "{".
// Usage: Launcher [--welcome FILE.json] [--dir DIR] [--name NAME]
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.overlay.bridge.Protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class Launcher {
    private final ServerSocket server;
    private final String token;
    private final JsonObject welcome;
    /** Frames typed before the mod connected, sent once it has. */
    private final List<String> held = new ArrayList<>();
    private OutputStream mod;

    private Launcher(ServerSocket server, String token, JsonObject welcome) {
        this.server = server;
        this.token = token;
        this.welcome = welcome;
    }

    public static void main(String[] args) throws Exception {
        String welcomeFile = Game.option(args, "--welcome", null);
        JsonObject welcome = new JsonObject();
        if (welcomeFile != null) {
            try (Reader in = Files.newBufferedReader(Path.of(welcomeFile))) {
                welcome = JsonParser.parseReader(in).getAsJsonObject();
            }
        }
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("projects.overlay.port", Integer.toString(socket.getLocalPort()));
        System.setProperty("projects.overlay.token", token);

        Launcher launcher = new Launcher(socket, token, welcome);
        Thread accept = new Thread(launcher::serve, "stand-in launcher");
        accept.setDaemon(true);
        accept.start();

        Game.start(args, launcher::toMod);
    }

    /** Takes each connection of the mod (it reconnects after losing one), for as long as the game runs. */
    private void serve() {
        while (true) {
            try {
                Socket s = server.accept();
                Thread session = new Thread(() -> {
                    try (s) {
                        session(s);
                    } catch (IOException e) {
                        System.out.println("launcher: " + e.getMessage());
                    }
                }, "stand-in launcher session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                System.out.println("launcher: " + e.getMessage());
                return;
            }
        }
    }

    private void session(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        OutputStream o = s.getOutputStream();
        String line = in.readLine();
        if (line == null) return;
        System.out.println("launcher< " + line);
        JsonObject hello = Protocol.parse(line);
        if (hello == null || !Protocol.type(hello).equals("hello") || !token.equals(Protocol.str(hello, "token", null))) {
            write(o, "{\"t\":\"bye\",\"reason\":\"auth\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("t", Protocol.WELCOME);
        answer.addProperty("proto", 1);
        for (Map.Entry<String, JsonElement> e : welcome.entrySet()) answer.add(e.getKey(), e.getValue());
        write(o, answer.toString());
        synchronized (this) {
            mod = o;
            for (String frame : held) write(o, frame);
            held.clear();
        }
        try {
            while ((line = in.readLine()) != null) System.out.println("launcher< " + line);
        } finally {
            synchronized (this) {
                if (mod == o) mod = null;
            }
            System.out.println("launcher: the mod left");
        }
    }

    /** A line typed for the mod: sent now, or held until the mod is connected. */
    private synchronized void toMod(String frame) {
        if (mod == null) {
            held.add(frame);
            return;
        }
        try {
            write(mod, frame);
        } catch (IOException e) {
            held.add(frame);
        }
    }

    private static void write(OutputStream o, String frame) throws IOException {
        System.out.println("launcher> " + frame);
        o.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
    }
}
