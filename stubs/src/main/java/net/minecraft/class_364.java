package net.minecraft;

/** Stand-in for Minecraft's Element (with Drawable's render), for the stand-in host: what a screen holds. */
public interface class_364 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);

    /** mouseClicked: true when this element took the click. */
    boolean method_25402(double mouseX, double mouseY, int button);
}
