// Stand-in for Minecraft's NBT reader; it hands on to adventure-nbt.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

import net.kyori.adventure.nbt.BinaryTagIO;

public class class_2507 {
    public static class_2487 method_10629(InputStream stream) throws IOException {
        return new class_2487(BinaryTagIO.reader().read(stream, BinaryTagIO.Compression.GZIP));
    }
}
