package net.minecraft;

/** Stand-in for Minecraft's client (MinecraftClient), for the stand-in host: holds the game's parts. */
public class class_310 {
    private static class_310 instance;

    public final class_329 field_1705 = new class_329();
    public final class_757 field_1773 = new class_757();
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    private final class_1041 window;
    private final class_276 framebuffer;

    public class_310(class_1041 window) {
        instance = this;
        this.window = window;
        this.framebuffer = new class_276(window.method_4489(), window.method_4506());
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    /** Opens a screen (null goes back to the game), sized to the window at GUI scale 1. */
    public void method_1507(class_437 screen) {
        // Unlike Minecraft, the screen being replaced is not told it was removed.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4489(), window.method_4506());
        }
    }
}
