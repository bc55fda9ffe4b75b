// Stand-in for Minecraft's world save path: only the world's root folder.
package net.minecraft;

public enum class_5218 {
    field_24188
}
