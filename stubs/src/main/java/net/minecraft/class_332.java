package net.minecraft;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for Minecraft's DrawContext, for the stand-in host: no glyphs are rendered; a text line is
 * printed to the console when it was not drawn in the frame before.
 */
public class class_332 {
    private Set<String> lastFrame = new HashSet<>();
    private Set<String> thisFrame = new HashSet<>();

    /** drawTextWithShadow */
    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        String line = String.format(Locale.ROOT, "[text %d,%d #%06X] %s", x, y, color & 0xFFFFFF, text);
        if (thisFrame.add(line) && !lastFrame.contains(line)) {
            System.out.println(line);
        }
        // Gives x itself; Minecraft gives the x past the drawn text.
        return x;
    }

    /** drawCenteredTextWithShadow */
    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_25303(renderer, text, centerX, y, color);
    }

    /** drawCenteredTextWithShadow */
    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25303(renderer, text.getString(), centerX, y, color);
    }

    /** Called by the host after each frame. */
    public void endFrame() {
        lastFrame = thisFrame;
        thisFrame = new HashSet<>();
    }
}
