/*
 * Drives the mod through the stubbed MinecraftServer. One shared run folder is started once
 * through main, with a level.dat naming the world "Test World". Other tests build a server on
 * their own temp folder and call stop(), which fires the stopping events. The checks cover the
 * written config and the zip contents, that the backup follows the final save, how the world name
 * is chosen, the fallback to the run folder, and that a failing configured folder does not skip
 * the default one. ArchiveMod.CONFIG is static state shared between tests, so any change to it
 * must be undone.
 */
package com.example.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveModTest {
    @TempDir
    static Path server;

    @BeforeAll
    static void start() throws Exception {
        Path world = server.resolve("world");
        Files.createDirectories(world.resolve("region"));
        // Written as gzip NBT with Data.LevelName, which is what the stub reader class_2507 reads.
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("Data",
                CompoundBinaryTag.builder().putString("LevelName", "Test World").build()).build(),
                world.resolve("level.dat"), BinaryTagIO.Compression.GZIP);
        Files.writeString(world.resolve("region/r.0.0.mca"), "chunk");
        // No world-name argument means levelName is "", so the name has to come from level.dat.
        MinecraftServer.main(new String[] {server.toString()});
    }

    /**
     * Builds a server on the given world folder and level name, stops it, and lists the names
     * under backups. Each name is one world's backup folder.
     */
    private static String[] stop(Path runDir, String worldFolder, String levelName) throws Exception {
        new MinecraftServer(runDir.toFile(), runDir.resolve(worldFolder), levelName).stop();
        return runDir.resolve("backups").toFile().list();
    }

    @Test
    void startWritesTheConfigAndZipsTheWorldUnderItsLevelDatName() throws Exception {
        assertTrue(Files.isRegularFile(server.resolve("config/archive.json")));
        File[] zips = server.resolve("backups/Test World").toFile().listFiles();
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            // Sorted because the walk order is not fixed.
            assertEquals(List.of("level.dat", "region/r.0.0.mca"), zip.stream().map(ZipEntry::getName).sorted().toList());
        }
    }

    @Test
    void backupHoldsWhatTheFinalSaveWrites(@TempDir Path runDir) throws Exception {
        MinecraftServer stopping = new MinecraftServer(runDir.toFile(), Files.createDirectories(runDir.resolve("world")), "W");
        // stop() writes unsaved files between SERVER_STOPPING and SERVER_STOPPED. Finding "saved"
        // in the zip shows the backup runs after that save.
        stopping.unsaved.put("level.dat", "saved");
        stopping.stop();
        try (ZipFile zip = new ZipFile(runDir.resolve("backups/W").toFile().listFiles()[0])) {
            assertEquals("saved", new String(zip.getInputStream(zip.getEntry("level.dat")).readAllBytes()));
        }
    }

    @Test
    void worldNameComesFromLevelNameThenSavesThenWorldFolder(@TempDir Path first, @TempDir Path second, @TempDir Path third)
            throws Exception {
        Files.createDirectories(first.resolve("world"));
        // Surrounding spaces are dropped, and ':' and '?' each become '_'.
        assertArrayEquals(new String[] {"My_World_"}, stop(first, "world", " My:World? "));
        Files.createDirectories(second.resolve("world"));
        Files.createFile(Files.createDirectories(second.resolve("saves/Survival")).resolve("level.dat"));
        // With an empty level name, the folder under saves holding a level.dat gives the name.
        assertArrayEquals(new String[] {"Survival"}, stop(second, "world", ""));
        Files.createDirectories(third.resolve("myworld"));
        // With neither a level name nor a saves folder, the world folder's own name is used.
        assertArrayEquals(new String[] {"myworld"}, stop(third, "myworld", ""));
    }

    @Test
    void missingWorldBacksUpTheRunFolderLeavingItsBackupsOut(@TempDir Path runDir) throws Exception {
        Files.writeString(runDir.resolve("server.properties"), "motd=test");
        // The backup folder is named after the run folder's real name, so the test resolves it the
        // same way.
        String name = runDir.toRealPath().getFileName().toString();
        // A pre-existing zip sits in the backups folder inside the run folder being zipped. The
        // new zip must contain only server.properties.
        Files.createFile(Files.createDirectories(runDir.resolve("backups/" + name)).resolve("old.zip"));

        stop(runDir, "world", "");

        File[] zips = runDir.resolve("backups/" + name).toFile().listFiles((dir, file) -> !file.equals("old.zip"));
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertEquals(List.of("server.properties"), zip.stream().map(ZipEntry::getName).toList());
        }
    }

    @Test
    void failingTargetDoesNotSkipTheBackupsFolder(@TempDir Path runDir) throws Exception {
        Files.createDirectories(runDir.resolve("world"));
        // A plain file named blocked makes a backup folder under it impossible to create.
        Files.createFile(runDir.resolve("blocked"));
        ArchiveMod.CONFIG.backupDirectories = List.of("blocked");
        stop(runDir, "world", "W");
        // Reset because CONFIG is shared with the other tests.
        ArchiveMod.CONFIG.backupDirectories = List.of();

        // Exactly one zip shows the default folder still got its backup after the configured one
        // failed.
        assertEquals(1, runDir.resolve("backups/W").toFile().list().length);
    }
}
