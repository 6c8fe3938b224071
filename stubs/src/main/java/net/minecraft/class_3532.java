package net.minecraft;

/** Stand-in for Minecraft's MathHelper, for the stand-in host: the two functions the mod calls. */
public final class class_3532 {
    private class_3532() {
    }

    /** clamp */
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** wrapDegrees: the same angle within [-180, 180). */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }
}
