/*
 * Starts the stubbed server with a config listing a blank entry, one relative folder in two
 * spellings, and an absolute folder that already holds two dated zips. It then reads stdout to
 * check which backup folders were used and in what order. It also checks that the "unused"
 * backupDirectory was never created and that a limit of 2 removed the oldest zip.
 */
package com.example.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveConfigTest {
    @TempDir
    Path server;

    @Test
    void configuredTargetsAreBackedUpOnceEachUnderTheConfiguredLimit() throws Exception {
        // The real path is used because the expected folders are compared against real paths built
        // from the run folder.
        Path elsewhere = Files.createDirectories(server.resolve("elsewhere/W")).toRealPath();
        // Modification times of 0 and 1000 ms make W_older the oldest. After the new zip there are
        // 3, and a limit of 2 leaves 2.
        Files.setLastModifiedTime(Files.createFile(elsewhere.resolve("W_older.zip")), FileTime.fromMillis(0));
        Files.setLastModifiedTime(Files.createFile(elsewhere.resolve("W_old.zip")), FileTime.fromMillis(1000));
        Files.createDirectories(server.resolve("world"));
        // The absolute entry is the parent of elsewhere, so the expected folder elsewhere
        // (parent/W) shows the world name appended.
        Files.writeString(Files.createDirectories(server.resolve("config")).resolve("archive.json"), "{\"backupDirectory\": \"unused\","
                + " \"backupLimitPerWorld\": 2, \"backupDirectories\": [\" \", \"copies\", \"./copies\", \"" + elsewhere.getParent() + "\"]}");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Stdout is captured so the printed folder lines can be checked.
        System.setOut(new PrintStream(out));
        MinecraftServer.main(new String[] {server.toString(), "W"});
        System.setOut(stdout);

        Path run = server.toRealPath();
        // Expected order: copies/W once despite two spellings, then elsewhere, then backups/W. The
        // blank entry adds none.
        assertEquals(List.of(run.resolve("copies/W"), elsewhere, run.resolve("backups/W")).toString(), out.toString().lines()
                .filter(line -> line.contains("Using backup directory")).map(line -> line.substring(34)).toList().toString());
        assertFalse(Files.exists(server.resolve("unused")));
        assertEquals(2, elsewhere.toFile().list().length);
        assertFalse(Files.exists(elsewhere.resolve("W_older.zip")));
    }
}
