package net.minecraft;

/** Stand-in for Minecraft's chat HUD, for the stand-in host: each added message is printed to the console. */
public class class_338 {
    public void method_1812(class_2561 message) {
        System.out.println("[chat] " + message.getString());
    }
}
