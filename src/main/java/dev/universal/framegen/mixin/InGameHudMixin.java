/*
 * Draws the frame-generation indicator by injecting at the end of class_329's render method, so it
 * lands over everything else on the HUD. The engine chooses the text and its colour, and a null
 * text means nothing is drawn this frame.
 */
package dev.universal.framegen.mixin;

import dev.universal.framegen.FrameGenEngine;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Индикатор генерации поверх HUD (FrameGenEngine.overlayText). */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void universalfg$drawOverlay(class_332 context, float tickDelta, CallbackInfo ci) {
        String text = FrameGenEngine.overlayText();
        // overlayText gives null when nothing should show; HostTest sees no text lines once
        // showOverlay is off.
        if (text != null) {
            context.method_25303(class_310.method_1551().field_1772, text, 4, 4, FrameGenEngine.overlayColor());
        }
    }
}
