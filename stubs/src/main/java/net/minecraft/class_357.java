package net.minecraft;

/**
 * Stand-in for Minecraft's SliderWidget, for the stand-in host: a click sets the value 0..1 from its x
 * across the slider, then runs applyValue and updateMessage.
 */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    @Override
    protected void onClick(double mouseX) {
        // Minecraft measures from x + 4 over width - 8 instead.
        field_22753 = Math.max(0.0, Math.min(1.0, (mouseX - x) / (width - 1)));
        method_25344();
        method_25346();
    }

    /** updateMessage */
    protected abstract void method_25346();

    /** applyValue */
    protected abstract void method_25344();
}
