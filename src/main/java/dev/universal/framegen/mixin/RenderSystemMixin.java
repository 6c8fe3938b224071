/*
 * Hooks RenderSystem.flipFrame at its glfwSwapBuffers call twice, so the engine sees each real
 * frame just before it is shown and can present its generated frames right after. remap = false
 * keeps the method and target names as written, with no mapping lookup.
 */
package dev.universal.framegen.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.universal.framegen.FrameGenEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Хуки вокруг настоящего present: захват кадра перед glfwSwapBuffers, генерация промежуточных
 * кадров сразу после него.
 */
@Mixin(value = RenderSystem.class, remap = false)
public abstract class RenderSystemMixin {
    @Inject(method = "flipFrame", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V"))
    private static void universalfg$beforePresent(long window, CallbackInfo ci) {
        FrameGenEngine.beforeRealFramePresent(window);
    }

    /**
     * shift AFTER places this hook just after the swap returns, so the real frame is already
     * presented when afterRealFrame runs.
     */
    @Inject(method = "flipFrame", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V",
            shift = At.Shift.AFTER))
    private static void universalfg$afterPresent(long window, CallbackInfo ci) {
        FrameGenEngine.afterRealFrame(window);
    }
}
