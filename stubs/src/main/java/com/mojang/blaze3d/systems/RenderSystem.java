package com.mojang.blaze3d.systems;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's RenderSystem, for the stand-in host: the end of a frame. */
public final class RenderSystem {
    private RenderSystem() {
    }

    /** Shows the frame drawn into the window's back buffer, and takes the window's input events. */
    public static void flipFrame(long window) {
        // Minecraft also replays its render queue here.
        GLFW.glfwPollEvents();
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }
}
