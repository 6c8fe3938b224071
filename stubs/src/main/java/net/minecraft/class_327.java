package net.minecraft;

/** Stand-in for Minecraft's TextRenderer, for the stand-in host: no glyphs, see class_332. */
public class class_327 {
}
