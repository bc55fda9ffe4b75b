/*
 * Lazily loads one shared config from archive.json in the Fabric config folder using Gson. Gson
 * fills the public fields by name. A missing file is created holding the defaults, and a failed
 * read or parse is logged and leaves the defaults in use.
 */
package com.example.archive.fabric;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import net.fabricmc.loader.api.FabricLoader;

public class ArchiveConfig {
    private static ArchiveConfig instance;

    public String backupDirectory = "backups";
    public int backupLimitPerWorld = 5;
    public List<String> backupDirectories = new ArrayList<>();

    /**
     * The lock makes concurrent first calls load only once.
     */
    public static synchronized ArchiveConfig getInstance() {
        if (instance == null) {
            instance = load(FabricLoader.getInstance().getConfigDir().resolve("archive.json"));
        }
        return instance;
    }

    private static ArchiveConfig load(Path configFile) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        ArchiveConfig config = new ArchiveConfig();
        try {
            if (Files.exists(configFile)) {
                try (Reader reader = Files.newBufferedReader(configFile)) {
                    // Gson gives null for an empty file, so the defaults are kept then. Keys
                    // missing from the file keep their field initializers.
                    config = Objects.requireNonNullElse(gson.fromJson(reader, ArchiveConfig.class), config);
                }
            } else {
                Files.createDirectories(configFile.getParent());
                Files.writeString(configFile, gson.toJson(config));
            }
        } catch (IOException | JsonParseException e) {
            System.err.println("[Archive] Could not load config " + configFile + ": " + e.getMessage());
        }
        return config;
    }
}
