/*
 * Runs the mod inside the host's game loop and checks it through what reaches the screen and the
 * console: pixels read back from the main framebuffer and from the window's front buffer, and the
 * lines printed for chat and HUD text. All tests share one window, one FgConfig instance and one
 * captured console, set up once in start(). Tests change settings in memory and call
 * FrameGenEngine.onConfigChanged where the engine must react at once. Frames advance only when a
 * test calls Main.frame, so keys and clicks sent by xdotool take effect on the next frames drawn.
 */
package dev.universal.framegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_437;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The mod through the stand-in host as its start joins them: mixins woven by its loader agent, a real
 * GL window (under Xvfb in CI), keys and clicks sent by xdotool. The window is single-buffered, so the
 * front buffer holds the last frame drawn, generated or real.
 */
public class HostTest {
    /**
     * stdout and stderr both land here; tests search it for the chat, HUD-text and log lines.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    private static FgConfig cfg;
    private static long window;

    @BeforeClass
    public static void start() {
        PrintStream console = new PrintStream(CONSOLE, true, StandardCharsets.UTF_8);
        System.setOut(console);
        System.setErr(console);
        GLFW.glfwInit();
        // Set before Main.start creates the window; GLFW keeps hints until they are reset, so this
        // one survives the context hints Main adds.
        GLFW.glfwWindowHint(GLFW.GLFW_DOUBLEBUFFER, GLFW.GLFW_FALSE);
        // 40 is the base frame rate of the host's frame limiter.
        Main.start(40);
        window = Main.client.method_22683().method_4490();
        // The shared settings are set in memory, then onConfigChanged hands them to the engine.
        // Sharpness 0 and antiGhost 0 keep the blend formula below exact, and minBaseFps 5 lets
        // generation run at the 40 fps base.
        cfg = FgConfig.get();
        cfg.enabled = true;
        cfg.factor = 1;
        cfg.resolutionScale = 1f;
        cfg.sharpness = 0;
        cfg.antiGhost = 0f;
        cfg.minBaseFps = 5;
        cfg.showOverlay = true;
        FrameGenEngine.onConfigChanged();
        resize(320, 240);
    }

    @Test
    public void generatedFrameIsTheExtrapolatedBlendAndWaitsForTheBase() throws Exception {
        // Warm-up frames, so the engine has a previous frame to blend with.
        frames(15);
        int[] prev = scenePixel();
        int moved = 0;
        for (int i = 0; i < 20; i++) {
            Main.frame();
            int[] curr = scenePixel();
            // The front buffer holds the last frame presented, which is the generated one shown
            // after this real frame.
            int[] shown = pixel(0, GL11.GL_FRONT, 5, 20);
            // The shader's blend for factor 1 and no anti-ghost: mix(c, p, -0.5 * (1 - 0.9 * edge)).
            float diff = 0;
            for (int c = 0; c < 3; c++) {
                // Mean absolute change over the three channels, on a 0..1 scale.
                diff += Math.abs(curr[c] - prev[c]) / 255f / 3f;
            }
            float x = Math.max(0f, Math.min(1f, (diff - 0.02f) / 0.1f));
            // Smoothstep of the change, weight -0.5 for a still pixel down to -0.05 for a change
            // of 0.12 or more. Example: every channel from 90 to 100 gives diff 0.039, x 0.19,
            // smoothstep 0.095, weight -0.457, expected 100 + (90 - 100) × -0.457 = 104.6.
            float weight = -0.5f * (1f - x * x * (3f - 2f * x) * 0.9f);
            for (int c = 0; c < 3; c++) {
                float expected = curr[c] + (prev[c] - curr[c]) * weight;
                // A tolerance of about one level covers the rounding to bytes.
                assertEquals(expected, shown[c], 1.01f);
                // Counts channels the extrapolation moved by 3 or more levels, so the test fails
                // if every frame stood still.
                moved += Math.abs(expected - curr[c]) >= 3f ? 1 : 0;
            }
            prev = curr;
        }
        assertTrue("the blend never differed from the real frame", moved > 0);

        // A minimum above the base of 40 stops generation, so the front buffer shows the real
        // frame again.
        cfg.minBaseFps = 60;
        frames(30);
        assertEquals(scenePixel()[0], pixel(0, GL11.GL_FRONT, 5, 20)[0]);
        assertTrue(console().contains("FrameGen ожидает базу >= 60"));
        cfg.minBaseFps = 5;

        // Pacing waits between the generated frames are not part of the real frame time: a game whose
        // frame takes 30 ms keeps its base rate with pacing on.
        cfg.pacing = false;
        int unpaced = baseFpsAfterSlowFrames();
        cfg.pacing = true;
        int paced = baseFpsAfterSlowFrames();
        // The paced rate must stay within 80% of the unpaced one.
        assertTrue(paced + " fps paced, " + unpaced + " unpaced", paced > unpaced * 0.8);
    }

    private static int baseFpsAfterSlowFrames() throws InterruptedException {
        // Each frame sleeps 30 ms on top of the limiter, capping the base near 33 fps.
        for (int i = 0; i < 40; i++) {
            Main.frame();
            Thread.sleep(30);
        }
        // Reads the base rate out of the overlay text, so showOverlay must be on here.
        Matcher base = Pattern.compile("база (\\d+) fps").matcher(FrameGenEngine.overlayText());
        assertTrue(base.find());
        return Integer.parseInt(base.group(1));
    }

    @Test
    public void framebufferFollowsTheScaleAndComesBackToFullSize() {
        resize(320, 240);
        class_276 fb = Main.client.method_1522();
        // Scale 0.5 on a 320-wide window: after two frames the main framebuffer is 160 wide.
        cfg.resolutionScale = 0.5f;
        frames(2);
        assertEquals(160, fb.field_1482);
        // The host's resize of the framebuffer to 400x300 is scaled to 200x150.
        resize(400, 300);
        assertEquals(200, fb.field_1482);
        assertEquals(150, fb.field_1481);
        // A direct resize to full size is scaled too, but a new class_276 is not: the scaling
        // applies to the main framebuffer only.
        fb.method_1234(400, 300, false);
        assertEquals(200, fb.field_1482);
        assertEquals(400, new class_276(400, 300).field_1482);
        frames(2);
        // The top-right window pixel has red of at least about 25 (sky red ranges 0.1..0.9), so 0
        // would mean the stretched frame left the corner empty.
        assertNotEquals(0, pixel(0, GL11.GL_FRONT, 399, 299)[0]);

        // Turning generation off returns the framebuffer to the full window size.
        cfg.enabled = false;
        FrameGenEngine.onConfigChanged();
        frames(2);
        assertEquals(400, fb.field_1482);
        assertEquals(300, fb.field_1481);
        cfg.resolutionScale = 1f;
        cfg.enabled = true;
        FrameGenEngine.onConfigChanged();

        // Sharpening: the real frame is drawn again as c + s * (4c - its four neighbours), row by row
        // through the moving block, whose edges it must bring out.
        cfg.sharpness = 100;
        // Above the base rate again, so the front buffer shows the sharpened real frame with no
        // generated frame after it.
        cfg.minBaseFps = 60;
        frames(30);
        // Rows 149..151 cross the block, which spans rows 120..179 of the 300-high frame.
        int[] above = pixels(fb.field_1476, GL30.GL_COLOR_ATTACHMENT0, 0, 151, 400);
        int[] real = pixels(fb.field_1476, GL30.GL_COLOR_ATTACHMENT0, 0, 150, 400);
        int[] below = pixels(fb.field_1476, GL30.GL_COLOR_ATTACHMENT0, 0, 149, 400);
        int[] shown = pixels(0, GL11.GL_FRONT, 0, 150, 400);
        int sharpened = 0;
        for (int i = 0; i < real.length; i++) {
            // Index i is pixel i / 3, channel i % 3; left and right step one pixel on the same
            // channel and clamp at the row ends, so pixel 0's left neighbour is itself.
            int left = real[Math.max(i % 3, i - 3)], right = real[Math.min(real.length - 3 + i % 3, i + 3)];
            // At s = 1, c + (4c - neighbours) becomes 5c minus the four neighbours, clamped to
            // 0..255.
            int expected = Math.max(0, Math.min(255, 5 * real[i] - left - right - above[i] - below[i]));
            assertEquals(expected, shown[i], 1);
            // Counts channels the filter changed by more than 20, proving the edges were
            // sharpened.
            sharpened += Math.abs(expected - real[i]) > 20 ? 1 : 0;
        }
        assertTrue(sharpened > 0);
        cfg.sharpness = 0;
        cfg.minBaseFps = 5;
    }

    @Test
    public void f9TogglesOncePerPressSavesAndTellsTheChat() throws Exception {
        int before = console().length();
        press("F9");
        assertFalse(cfg.enabled);
        assertTrue(Files.readString(configFile()).contains("\"enabled\": false"));
        String said = console().substring(before);
        // Splitting with limit -1 keeps trailing parts, so part count minus one is the number of
        // "[chat]" marks; it must be one per press.
        assertEquals(1, said.split("\\[chat]", -1).length - 1);
        assertTrue(said.contains("[chat] [UFG] ВЫКЛЮЧЕН"));
        assertTrue(said.contains("[UFG] Переключено: ВЫКЛЮЧЕН"));
        press("F9");
        assertTrue(cfg.enabled);
        // Factor 1 shows as x2: one generated frame for each real one.
        assertTrue(console().contains("[chat] [UFG] ВКЛЮЧЁН — генерация x2"));
    }

    @Test
    public void f8OpensTheSettingsOverTheOpenScreenAndClosesThem() throws Exception {
        class_437 paused = new class_437(class_2561.method_43470("Game Menu")) {
        };
        Main.client.method_1507(paused);
        press("F8");
        assertTrue(Main.client.field_1755 instanceof FgConfigScreen);
        cfg.factor = 2;
        // The second press returns to the screen that was open before, and the factor changed
        // meanwhile is saved.
        press("F8");
        assertSame(paused, Main.client.field_1755);
        assertTrue(Files.readString(configFile()).contains("\"factor\": 2"));
        Main.client.method_1507(null);
    }

    @Test
    public void clicksChangeTheSettingsAndDoneSavesThem() throws Exception {
        // At 400x320 the widgets are 250 wide from x=75, rows 24 apart from y=48, Done at y=244.
        resize(400, 320);
        class_437 paused = new class_437(class_2561.method_43470("Game Menu")) {
        };
        Main.client.method_1507(new FgConfigScreen(paused));
        frames(1);
        // Each click lands 10 px below a row's top: y = 58 is row 0, 82 row 1, 106 row 2, 178 row
        // 5 (48 + 5 × 24 + 10).
        click(200, 58);
        assertFalse(cfg.enabled);
        // x = 324, at the right end of the 75..325 slider, gives the top factor 3; x = 75 below
        // gives the lowest scale, 0.25.
        click(324, 82);
        assertEquals(3, cfg.factor);
        click(75, 106);
        assertEquals(0.25f, cfg.resolutionScale, 1e-6f);
        click(200, 178);
        assertEquals(33, cfg.minBaseFps);
        String shown = console();
        assertTrue(shown.contains("Генерация кадров: §cВЫКЛ"));
        assertTrue(shown.contains("Ген. кадров: 3  (плавность x4)"));
        assertTrue(shown.contains("Разрешение рендера: 25% +резкость"));
        assertTrue(shown.contains("Мин. базовый FPS: 33"));
        // Done, at 244 + 10, returns to the parent screen and writes the file.
        click(200, 254);
        assertSame(paused, Main.client.field_1755);
        String saved = Files.readString(configFile());
        assertTrue(saved.contains("\"factor\": 3") && saved.contains("\"minBaseFps\": 33"));
        cfg.enabled = true;
        cfg.factor = 1;
        cfg.resolutionScale = 1f;
        cfg.minBaseFps = 5;
        FrameGenEngine.onConfigChanged();
        Main.client.method_1507(null);
    }

    @Test
    public void modMenuButtonOpensTheSettingsAndDoneReturns() throws Exception {
        resize(400, 320);
        Main.openModMenuConfig();
        class_437 settings = Main.client.field_1755;
        assertTrue(settings instanceof FgConfigScreen);
        frames(1);
        click(200, 254);
        // Done goes back to the mod list screen that openModMenuConfig put under the settings.
        assertTrue(Main.client.field_1755 != null && Main.client.field_1755 != settings);
        Main.client.method_1507(null);
    }

    @Test
    public void indicatorReachesTheHudInItsColour() {
        frames(20);
        // The indicator is drawn at 4,4 in #55FF55 with the base rate after it.
        assertTrue(console().contains("[text 4,4 #55FF55] FrameGen ON x2 | база "));
        cfg.showOverlay = false;
        // One frame lets the change take effect before the console is marked.
        frames(1);
        int before = console().length();
        frames(5);
        assertFalse(console().substring(before).contains("[text 4,4"));
        cfg.showOverlay = true;
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Main.frame();
        }
    }

    private static void resize(int width, int height) {
        GLFW.glfwSetWindowSize(window, width, height);
        // Three frames let the host's frame() see the new size and resize the framebuffer.
        frames(3);
    }

    private static String console() {
        return CONSOLE.toString(StandardCharsets.UTF_8);
    }

    private static java.nio.file.Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("universalfg.json");
    }

    /** The real frame, in the main framebuffer, in a row the moving block never crosses. */
    private static int[] scenePixel() {
        // The main framebuffer's colour attachment holds the real frame before it is stretched and
        // before any generated frame.
        return pixel(Main.client.method_1522().field_1476, GL30.GL_COLOR_ATTACHMENT0, 5, 20);
    }

    private static int[] pixel(int framebuffer, int buffer, int x, int y) {
        return pixels(framebuffer, buffer, x, y, 1);
    }

    /** RGB of a run of pixels on one row, three values a pixel. */
    private static int[] pixels(int framebuffer, int buffer, int x, int y, int width) {
        // Framebuffer 0 is the window's default framebuffer, from which GL_FRONT is read.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL11.glReadBuffer(buffer);
        ByteBuffer rgb = BufferUtils.createByteBuffer(width * 3);
        // Alignment 1 keeps the row of width × 3 bytes unpadded; the default of 4 could pad it.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        // y counts from the bottom of the framebuffer, as in GL.
        GL11.glReadPixels(x, y, width, 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, rgb);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        int[] values = new int[width * 3];
        for (int i = 0; i < values.length; i++) {
            // Bytes are signed in Java; the mask gives 0..255.
            values[i] = rgb.get(i) & 255;
        }
        return values;
    }

    private static void xdotool(String... args) throws Exception {
        // Finds the window by title and waits (--sync) until it has focus; a non-zero exit from
        // xdotool fails the test.
        List<String> command = new ArrayList<>(List.of("xdotool", "search", "--name", Main.TITLE, "windowfocus", "--sync"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).start().waitFor());
    }

    /** A key held over five frames, then let go. */
    private static void press(String key) throws Exception {
        // The key is held over five frames so the host's event polling sees it down.
        xdotool("keydown", key);
        frames(5);
        xdotool("keyup", key);
        frames(2);
    }

    private static void click(int x, int y) throws Exception {
        // "%1" is the first window found by search, so x and y are window coordinates.
        xdotool("mousemove", "--window", "%1", String.valueOf(x), String.valueOf(y), "click", "1");
        // Clicks reach the screen through GLFW callbacks run while a frame polls events.
        frames(2);
    }
}
