package net.minecraft;

/** Stand-in for Minecraft's in-game HUD, for the stand-in host. */
public class class_329 {
    private final class_338 chat = new class_338();

    public class_338 method_1743() {
        return chat;
    }

    /** render: the HUD's own parts are not drawn here (no glyphs); the chat prints its lines as they come. */
    public void method_1753(class_332 context, float tickDelta) {
    }
}
