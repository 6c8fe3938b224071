package net.minecraft;

/** Stand-in for Minecraft's Text, for the stand-in host: plain strings, styles not rendered. */
public interface class_2561 {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    String getString();
}
