package dev.universal.framegen.mixin;

import dev.universal.framegen.FrameGenEngine;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Заставляет основной фреймбуфер игры выделяться под масштабированный размер
 * (FrameGenEngine.scaledFramebufferSize). Если масштабирование не задано или размер
 * уже верный — ничего не делает; собственный повторный вызов resize защищён флагом.
 */
@Mixin(class_276.class)
public abstract class FramebufferResizeMixin {
    /**
     * Static rather than per-instance: it guards the nested resize call made from this same method
     * on the game thread.
     */
    @Unique
    private static boolean universalfg$reentry;

    @Inject(method = "resize(IIZ)V", at = @At("HEAD"), cancellable = true)
    private void universalfg$scaleResize(int width, int height, boolean mac, CallbackInfo ci) {
        // The inner resize issued below with scaled sizes must run unchanged, or it would be
        // intercepted again.
        if (universalfg$reentry) {
            return;
        }
        int[] scaled = FrameGenEngine.scaledFramebufferSize(width, height);
        if (scaled == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Only the game's main framebuffer is rescaled; other framebuffers keep the requested
        // size.
        if (mc == null || (Object) this != mc.method_1522()) {
            return;
        }
        if (scaled[0] == width && scaled[1] == height) {
            return; // уже правильный размер — безопасно не трогать
        }
        // The original resize is cancelled and replaced by one with the scaled size; the flag is
        // cleared in finally so an exception cannot leave later resizes unscaled.
        ci.cancel();
        universalfg$reentry = true;
        try {
            ((class_276) (Object) this).method_1234(scaled[0], scaled[1], mac);
        } finally {
            universalfg$reentry = false;
        }
    }
}
