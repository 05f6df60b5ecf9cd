// Stand-in for Fabric API's ClientLifecycleEvents: the client has started / is stopping.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(ls -> mc -> {
        for (ClientStarted l : ls) l.onClientStarted(mc);
    });
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(ls -> mc -> {
        for (ClientStopping l : ls) l.onClientStopping(mc);
    });

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
