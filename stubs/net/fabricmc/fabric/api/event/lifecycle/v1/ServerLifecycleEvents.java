// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event SERVER_STOPPING = new Event();

    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    public static final class Event {
        private final List<ServerStopping> listeners = new ArrayList<>();

        public void register(ServerStopping listener) {
            listeners.add(listener);
        }

        public ServerStopping invoker() {
            return server -> listeners.forEach(listener -> listener.onServerStopping(server));
        }
    }
}
