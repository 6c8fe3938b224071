package net.minecraft;

/** Stand-in for Minecraft's Window, for the stand-in host: the GLFW handle and its framebuffer size. */
public class class_1041 {
    private final long handle;
    public int width, height;

    public class_1041(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    public long method_4490() {
        return handle;
    }

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }
}
