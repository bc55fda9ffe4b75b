/*
 * Backs up the world into one or more directories whenever the server stops. Initialization loads
 * the config singleton and registers the stop hook. At stop, the world directory and a
 * filesystem-safe world name are resolved, and the configured targets are resolved and
 * deduplicated. The run directory's "backups" folder is appended unless it is already among them,
 * and each target receives a subfolder named after the world through ArchiveManager.backupWorld.
 */
package com.example.archive;

import com.example.archive.fabric.ArchiveConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public class ArchiveMod implements ModInitializer {
    /**
     * Assigned in onInitialize; onServerStop and resolveBackupTargets call
     * ArchiveConfig.getInstance() again instead of reading this field.
     */
    public static ArchiveConfig CONFIG;

    @Override
    public void onInitialize() {
        System.out.println("[Archive] Mod initialized!");

        // Load config
        CONFIG = ArchiveConfig.getInstance();
        System.out.println("[Archive] Config loaded: Backup directory: "
                + CONFIG.backupDirectory + ", max " + CONFIG.backupLimitPerWorld + " backups per world");

        // The backup runs from this callback, once per server stop, not on a schedule.
        ServerLifecycleEvents.SERVER_STOPPED.register(this::onServerStop);
    }

    private void onServerStop(MinecraftServer server) {
        try {
            // Get the game directory (server run directory)
            File gameDir = toCanonical(server.method_3831());

            // Get the actual world directory
            File worldDir = server.method_27050(class_5218.field_24188).toFile();
            // If the save path is missing, the whole run directory becomes the backup source.
            if (worldDir == null || !worldDir.exists()) {
                System.err.println("[Archive] World directory not found via save path, using server run directory instead.");
                worldDir = gameDir;
            }

            // Resolve config values
            int backupLimit = ArchiveConfig.getInstance().backupLimitPerWorld;
            String worldName = resolveWorldName(server, gameDir, worldDir);

            List<File> backupTargets = resolveBackupTargets(gameDir);
            File minecraftBackupDir = new File(gameDir, "backups");
            // Paths are compared as absolute strings. gameDir is already canonical, so a
            // configured relative "backups" resolves to the same string and is not added twice.
            if (backupTargets.stream().noneMatch(target -> target.getAbsolutePath().equals(minecraftBackupDir.getAbsolutePath()))) {
                backupTargets.add(minecraftBackupDir);
            }

            // A target that fails is reported and skipped, so later targets still get their backup.
            for (File baseBackupDir : backupTargets) {
                // For example, target "/srv/mc/backups" and world "My_World" give
                // "/srv/mc/backups/My_World".
                File backupDir = new File(baseBackupDir, worldName);

                System.out.println("[Archive] Backing up world: " + worldName);
                System.out.println("[Archive] Using backup directory: " + backupDir.getAbsolutePath());
                System.out.println("[Archive] Backup limit: " + backupLimit);

                // Perform the backup
                try {
                    ArchiveManager.backupWorld(worldDir, backupDir, worldName, backupLimit);
                } catch (Exception e) {
                    System.err.println("[Archive] Error during backup:");
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Reached only when resolving the directories, name or targets fails, and then no
            // target is backed up.
            System.err.println("[Archive] Error during backup:");
            e.printStackTrace();
        }
    }

    /**
     * Tries four sources in order and returns the first usable one, always passed through
     * sanitizeWorldName except the final literal "world".
     */
    private String resolveWorldName(MinecraftServer server, File gameDir, File worldDir) {
        // 1) Try the world name from the server's level properties.
        String levelName = server.method_27728().method_150();
        // A null, blank or "." name falls through to level.dat.
        if (levelName != null && !levelName.isBlank() && !".".equals(levelName.trim())) {
            return sanitizeWorldName(levelName);
        }

        // 2) Read level.dat LevelName if possible (using a compatibility-friendly reader)
        String levelDatName = readLevelNameFromDat(worldDir);
        if (levelDatName != null) {
            return sanitizeWorldName(levelDatName);
        }

        // 3) Use the first folder under saves/ that contains a level.dat
        File savesDir = new File(toCanonical(gameDir), "saves");
        if (savesDir.isDirectory()) {
            File[] saveFolders = savesDir.listFiles(File::isDirectory);
            if (saveFolders != null) {
                // listFiles gives no guaranteed order, so which save folder counts as first
                // depends on the filesystem.
                for (File saveFolder : saveFolders) {
                    if (new File(saveFolder, "level.dat").exists()) {
                        return sanitizeWorldName(saveFolder.getName());
                    }
                }
            }
        }

        // 4) Fall back to the folder name of the world directory, then to "world".
        String worldName = toCanonical(worldDir).getName();
        if (worldName != null && !worldName.isBlank() && !".".equals(worldName)) {
            return sanitizeWorldName(worldName);
        }
        return "world";
    }

    /**
     * Looked up once when the class loads; null when class_2507 has no public
     * readCompressed(File), which makes readCompressedNbt use the stream reader.
     */
    private static final Method NBTIO_READ_COMPRESSED_FILE_METHOD = findReadCompressedFileMethod();

    private String readLevelNameFromDat(File worldDir) {
        File levelDat = new File(worldDir, "level.dat");
        if (!levelDat.exists()) {
            return null;
        }

        // The stream is opened even when the File-based reader is used, and try-with-resources
        // closes it either way.
        try (InputStream in = Files.newInputStream(levelDat.toPath())) {
            // Prefer the File-based reader if available
            class_2487 root = readCompressedNbt(in, levelDat);
            // Any exception while reading or navigating the tag is caught below and yields null,
            // so resolveWorldName moves on to the saves folder.
            class_2487 data = root.method_10562("Data");
            String name = data.method_10558("LevelName");
            return (name == null || name.isBlank()) ? null : name;
        } catch (Exception e) {
            System.err.println("[Archive] Could not read LevelName from level.dat: " + e.getMessage());
            return null;
        }
    }

    private static Method findReadCompressedFileMethod() {
        try {
            return class_2507.class.getMethod("readCompressed", File.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Prefers the reflective File reader and otherwise reads from the given stream, so callers
     * must supply both.
     */
    private static class_2487 readCompressedNbt(InputStream stream, File levelDat) throws Exception {
        if (NBTIO_READ_COMPRESSED_FILE_METHOD != null) {
            return (class_2487) NBTIO_READ_COMPRESSED_FILE_METHOD.invoke(null, levelDat);
        }
        return class_2507.method_10629(stream);
    }

    /**
     * Canonical form resolves "." and ".." segments and symlinks. If that fails with an
     * IOException, the plain absolute path is returned without normalization.
     */
    private File toCanonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * Trims first, then replaces each of \ / : * ? " < > | with an underscore, e.g. " My:World? "
     * becomes "My_World_".
     */
    private String sanitizeWorldName(String name) {
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * The backupDirectories list takes precedence, and backupDirectory is used only when the list
     * is null or empty.
     */
    private List<File> resolveBackupTargets(File gameDir) {
        List<File> resolvedTargets = new ArrayList<>();
        Set<String> seenTargets = new HashSet<>();

        ArchiveConfig archiveConfig = ArchiveConfig.getInstance();
        List<String> configuredPaths = new ArrayList<>();
        if (archiveConfig.backupDirectories != null && !archiveConfig.backupDirectories.isEmpty()) {
            configuredPaths.addAll(archiveConfig.backupDirectories);
        } else if (archiveConfig.backupDirectory != null && !archiveConfig.backupDirectory.isBlank()) {
            configuredPaths.add(archiveConfig.backupDirectory);
        }

        for (String configuredPath : configuredPaths) {
            if (configuredPath == null || configuredPath.isBlank()) {
                continue;
            }

            // Relative entries are resolved against the run directory.
            File target = new File(configuredPath);
            if (!target.isAbsolute()) {
                target = new File(gameDir, configuredPath);
            }

            target = toCanonical(target);
            String normalizedTarget = target.getAbsolutePath();
            // Deduplicates on the canonical path while keeping first-seen order, so ["backups",
            // "./backups"] yields one target. Blank entries were skipped above.
            if (seenTargets.add(normalizedTarget)) {
                resolvedTargets.add(target);
            }
        }

        return resolvedTargets;
    }
}
