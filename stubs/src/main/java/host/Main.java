package host;

import com.mojang.blaze3d.systems.RenderSystem;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.class_1041;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * The stand-in host's game: opens the window and runs the game loop at a base frame rate (the game's
 * frame limiter). Usage: Main [base fps, default 60] [--modmenu: open the mod's settings the way Mod
 * Menu's config button does]. Runs under the Loader agent, which weaves the mod's mixins.
 */
public final class Main {
    public static final String TITLE = "Minecraft 1.20.1";

    public static class_310 client;
    public static int baseFps;
    private static final class_332 CONTEXT = new class_332();
    private static long frame;
    private static long nextFrameNs;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 60);
        if (Arrays.asList(args).contains("--modmenu")) {
            openModMenuConfig();
        }
        while (!GLFW.glfwWindowShouldClose(client.method_22683().method_4490())) {
            frame();
        }
    }

    /** Opens a GLFW window with an OpenGL 3.2 core context and creates the client with it. */
    public static void start(int fps) {
        baseFps = fps;
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (no display?)");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(854, 480, TITLE, 0, 0);
        if (handle == 0) {
            throw new IllegalStateException("no OpenGL 3.2 core window");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        int[] width = new int[1], height = new int[1];
        GLFW.glfwGetFramebufferSize(handle, width, height);
        client = new class_310(new class_1041(handle, width[0], height[0]));
        // A left click goes to the open screen, at the cursor.
        GLFW.glfwSetMouseButtonCallback(handle, (window, button, action, mods) -> {
            if (action == GLFW.GLFW_PRESS && client.field_1755 != null) {
                double[] x = new double[1], y = new double[1];
                GLFW.glfwGetCursorPos(window, x, y);
                // Minecraft scales the cursor to the GUI scale first; this passes window pixels,
                // as at scale 1.
                client.field_1755.method_25402(x[0], y[0], button);
            }
        });
        nextFrameNs = System.nanoTime();
    }

    /** Mod Menu's config button: the screen from the mod's "modmenu" entrypoint, over a mod list screen. */
    public static void openModMenuConfig() throws Exception {
        String entrypoint = Loader.modJson().getAsJsonObject("entrypoints").getAsJsonArray("modmenu")
                .get(0).getAsString();
        ModMenuApi api = (ModMenuApi) Class.forName(entrypoint).getDeclaredConstructor().newInstance();
        class_437 modList = new class_437(class_2561.method_43470("Mods")) {
        };
        client.method_1507(modList);
        client.method_1507(api.getModConfigScreenFactory().create(modList));
    }

    /** One frame: resize, scene, HUD, screen, the main framebuffer stretched to the window, present. */
    public static void frame() {
        class_1041 window = client.method_22683();
        class_276 framebuffer = client.method_1522();
        int[] width = new int[1], height = new int[1];
        GLFW.glfwGetFramebufferSize(window.method_4490(), width, height);
        if (width[0] != window.width || height[0] != window.height) {
            window.width = width[0];
            window.height = height[0];
            framebuffer.method_1234(width[0], height[0], false);
            if (client.field_1755 != null) {
                client.method_1507(client.field_1755);
            }
        }

        // The scene: a sky whose colour drifts, and a block that the turning camera sweeps past.
        double t = ++frame / (double) baseFps;
        float yaw = (float) (t * 60.0);
        client.field_1773.method_19418().update(new class_243(t * 2.0, 64.0, 0.0), yaw, (float) (10.0 * Math.sin(t)));
        framebuffer.beginWrite();
        GL11.glClearColor((float) (0.5 + 0.4 * Math.sin(t * 6.0)), (float) (0.5 + 0.3 * Math.sin(t * 2.0 + 1.0)),
                (float) (0.5 + 0.3 * Math.sin(t * 1.3 + 2.0)), 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        int w = framebuffer.field_1482, h = framebuffer.field_1481;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor((int) (w * (1.0 - yaw % 360f / 360f)) - w / 8, h * 2 / 5, w / 8, h / 5);
        GL11.glClearColor(0.9f, 0.8f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        client.field_1705.method_1753(CONTEXT, 0f);
        if (client.field_1755 != null) {
            double[] x = new double[1], y = new double[1];
            GLFW.glfwGetCursorPos(window.method_4490(), x, y);
            client.field_1755.method_25394(CONTEXT, (int) x[0], (int) y[0], 0f);
        }
        CONTEXT.endFrame();
        framebuffer.draw(window.width, window.height);
        RenderSystem.flipFrame(window.method_4490());

        // Minecraft's limiter waits in glfwWaitEventsTimeout; this one parks the thread, and a
        // late frame restarts the schedule instead of catching up.
        nextFrameNs += 1_000_000_000L / baseFps;
        long wait = nextFrameNs - System.nanoTime();
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        } else {
            nextFrameNs = System.nanoTime();
        }
    }
}
