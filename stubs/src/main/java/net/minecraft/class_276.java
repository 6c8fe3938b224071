package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Stand-in for Minecraft's Framebuffer, for the stand-in host: a GL framebuffer object with one colour texture. */
public class class_276 {
    public int field_1482, field_1481;
    public final int field_1476 = GL30.glGenFramebuffers();
    private final int colorTexture = GL11.glGenTextures();

    public class_276(int width, int height) {
        method_1234(width, height, false);
    }

    /** resize: reallocates the colour texture at the new size. */
    public void method_1234(int width, int height, boolean getError) {
        // The getError flag is ignored here, unlike Minecraft, which uses it to check GL errors.
        field_1482 = width;
        field_1481 = height;
        GlStateManager._bindTexture(colorTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GlStateManager._bindTexture(0);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** Binds it for drawing, over its whole size. */
    public void beginWrite() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        GlStateManager._viewport(0, 0, field_1482, field_1481);
    }

    /** Stretches it over the window's back buffer. */
    public void draw(int width, int height) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, field_1476);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, field_1482, field_1481, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
