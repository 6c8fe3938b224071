package net.minecraft;

/** Stand-in for Minecraft's Formatting, for the stand-in host: the colours the mod uses. */
public enum class_124 {
    /**
     * Only two constants here; Minecraft's Formatting has many more.
     */
    field_1075,
    field_1068
}
