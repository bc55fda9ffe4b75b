// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event SERVER_STOPPING = new Event();
    public static final Event SERVER_STOPPED = new Event();

    /**
     * Both events share one listener type here; Fabric API gives each its own.
     */
    public interface ServerStop {
        void onServerStop(MinecraftServer server);
    }

    public static final class Event {
        private final List<ServerStop> listeners = new ArrayList<>();

        public void register(ServerStop listener) {
            listeners.add(listener);
        }

        public ServerStop invoker() {
            return server -> listeners.forEach(listener -> listener.onServerStop(server));
        }
    }
}
