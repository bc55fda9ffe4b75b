// Stand-in for Minecraft's compound tag; it hands on to adventure-nbt.
package net.minecraft;

import net.kyori.adventure.nbt.CompoundBinaryTag;

public class class_2487 {
    private final CompoundBinaryTag tag;

    public class_2487(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    public class_2487 method_10562(String key) {
        return new class_2487(tag.getCompound(key));
    }

    public String method_10558(String key) {
        return tag.getString(key);
    }
}
