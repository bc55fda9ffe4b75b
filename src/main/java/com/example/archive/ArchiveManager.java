/*
 * Zips every regular file under a world folder into a zip named after the world and the current
 * time, then prunes the oldest zips past a limit. Files inside the backup folder are left out, so
 * a backup folder that lies under the world folder never ends up in its own zip.
 */
package com.example.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveManager {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    public static void backupWorld(File worldDir, File backupDir, String worldName, int backupLimit) throws IOException {
        // Creating the folder first lets toRealPath succeed. Both paths are made real so the
        // startsWith test below compares like with like.
        Path target = Files.createDirectories(backupDir.toPath()).toRealPath();
        Path source = worldDir.toPath().toRealPath();
        Path zipFile = target.resolve(worldName + "_" + LocalDateTime.now().format(TIMESTAMP) + ".zip");

        try (Stream<Path> walk = Files.walk(source); ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            for (Path file : walk.filter(Files::isRegularFile).filter(file -> !file.startsWith(target)).toList()) {
                // Entry names are relative to the world folder and always use '/'.
                zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        System.out.println("[Archive] Backup created: " + zipFile);

        if (backupLimit > 0) {
            // Pruning counts every .zip in the folder, whatever its name, and deletes the oldest
            // by modification time. With a limit of 2 and 3 zips, one is deleted. A limit of 0 or
            // less keeps all.
            File[] zips = target.toFile().listFiles((dir, name) -> name.endsWith(".zip"));
            Arrays.sort(zips, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < zips.length - backupLimit; i++) {
                Files.delete(zips[i].toPath());
            }
        }
    }
}
