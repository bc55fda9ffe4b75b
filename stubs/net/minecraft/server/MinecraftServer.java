// Stand-in for the Minecraft server and the Fabric loader's start.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_5218;

public class MinecraftServer {
    private final File runDir;
    private final Path worldDir;
    private final String levelName;
    /** World files changed in memory; the final save writes them. */
    public final Map<String, String> unsaved = new HashMap<>();

    public MinecraftServer(File runDir, Path worldDir, String levelName) {
        this.runDir = runDir;
        this.worldDir = worldDir;
        this.levelName = levelName;
    }

    public File method_3831() {
        return runDir;
    }

    /**
     * The savePath argument is ignored and the world folder is always returned, whereas the game
     * resolves the given save path under it.
     */
    public Path method_27050(class_5218 savePath) {
        return worldDir;
    }

    public LevelProperties method_27728() {
        return new LevelProperties(levelName);
    }

    public record LevelProperties(String method_150) {
    }

    /** As in the game: SERVER_STOPPING, the final save, SERVER_STOPPED. */
    public void stop() throws IOException {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStop(this);
        for (String file : unsaved.keySet()) {
            Files.writeString(worldDir.resolve(file), unsaved.get(file));
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStop(this);
    }

    public static void main(String[] args) throws Exception {
        File runDir = new File(args[0]);
        FabricLoader.gameDir = runDir.toPath();
        for (JsonElement entrypoint : JsonParser.parseReader(new InputStreamReader(MinecraftServer.class.getResourceAsStream(
                "/fabric.mod.json"))).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        // Unlike a real server, which runs until shut down, this stops straight after the
        // entrypoints run, so every start fires the stopping events.
        MinecraftServer server = new MinecraftServer(runDir, new File(runDir, "world").toPath(), args.length > 1 ? args[1] : "");
        server.stop();
    }
}
