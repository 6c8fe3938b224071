/*
 * Generates extra displayed frames between real ones by extrapolating from the last two real
 * frames. The hook before present checks keys, measures camera motion and the base frame rate,
 * decides whether generation is active, and copies the real frame from fb into one of two history
 * textures; with resolution scale or sharpening it also redraws that frame full size. The hook
 * after present updates the frame-time average and, when active with a valid previous frame, draws
 * and swaps `cfg.factor` blended frames, each paced to its time slot. Shared static state links
 * the two hooks, so each present must be wrapped by both, in that order.
 */
package dev.universal.framegen;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_124;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Движок кадровой генерации.
 *
 * Перед present настоящий кадр копируется из fb в одну из двух текстур истории
 * (при скейле или резкости он сам дорисовывается на экран). После present
 * рисуются factor промежуточных кадров: текущий кадр смешивается с прошлым
 * с отрицательным весом (экстраполяция вперёд) и свопится с пейсингом.
 *
 * Генерация неактивна, когда базовый FPS ниже minBaseFps или уже близок
 * к частоте монитора.
 */
public final class FrameGenEngine {
    public static final Logger LOGGER = LoggerFactory.getLogger("universalfg");

    /**
     * The full-screen triangle is built from gl_VertexID alone, with no vertex data: IDs 0, 1 and
     * 2 give p = (0,0), (2,0) and (0,2). That triangle covers the clip square, and vUv runs 0..1
     * over the screen.
     */
    private static final String VS_SRC = """
            #version 150
            out vec2 vUv;
            void main() {
                vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
                vUv = p;
                gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
            }
            """;

    /**
     * mix(c, p, w) is c + w*(p - c), so a negative uWeight pushes the pixel away from the previous
     * frame. The weight fades where the frames differ: with uWeight -0.3 and diff 0.2, edge
     * becomes 1 and the applied weight is -0.3*0.1 = -0.03. Sharpening repeats grab on the four
     * neighbours, so each tap gets the same blend.
     */
    private static final String FS_SRC = """
            #version 150
            uniform sampler2D uCurr;
            uniform sampler2D uPrev;
            uniform float uWeight;   // <0 = экстраполяция вперёд, 0 = чистый кадр
            uniform float uUsePrev;  // 1 = использовать прошлый кадр
            uniform float uSharp;    // сила резкости 0..1
            uniform vec2 uTexel;     // 1 / размер экрана
            in vec2 vUv;
            out vec4 fragColor;

            vec3 grab(vec2 uv) {
                vec3 c = texture(uCurr, uv).rgb;
                if (uUsePrev > 0.5) {
                    vec3 p = texture(uPrev, uv).rgb;
                    float diff = dot(abs(c - p), vec3(0.3333));
                    float edge = smoothstep(0.02, 0.12, diff);
                    // на движущихся краях |вес| -> 0: край остаётся ЧЁТКИМ
                    c = mix(c, p, uWeight * (1.0 - edge * 0.9));
                }
                return c;
            }

            void main() {
                vec3 c = grab(vUv);
                if (uSharp > 0.001) {
                    vec3 n = grab(vUv + vec2(uTexel.x, 0.0))
                           + grab(vUv - vec2(uTexel.x, 0.0))
                           + grab(vUv + vec2(0.0, uTexel.y))
                           + grab(vUv - vec2(0.0, uTexel.y));
                    // unsharp mask: возвращает детализацию после растяжки
                    c = clamp(c + uSharp * (4.0 * c - n), 0.0, 1.0);
                }
                fragColor = vec4(c, 1.0);
            }
            """;

    /**
     * killed is set by the first exception in either hook and is never cleared. glReady becomes
     * true only after the shaders compile and link.
     */
    private static boolean glReady;
    private static boolean killed;

    /**
     * These GL object ids are created once in ensureGl and reused for the rest of the session.
     */
    private static int program, vao, captureFbo;
    private static int texA, texB;
    /**
     * The uniform locations stay -1 until ensureGl has linked the program.
     */
    private static int uniWeight = -1, uniSharp = -1, uniUsePrev = -1, uniTexel = -1;

    /**
     * histW/histH give the allocated size of both history textures. They start at 0, so the first
     * ensureHistorySize call always allocates.
     */
    private static int histW, histH;
    private static boolean flip;
    /**
     * hasHistory is true only when the previous texture holds the last real frame at the current
     * size. Every resize, toggle or early exit clears it, so the next real frame is shown without
     * generated frames.
     */
    private static boolean hasHistory;

    /**
     * The value 0 means no present has been timed yet, so the first interval is skipped.
     */
    private static long lastPresentNs;
    private static long pacedNs; // пейсинг после последнего present — не часть времени кадра
    /**
     * Before any measurement, this starting value makes realFps about 60.
     */
    private static double emaFrameMs = 16.666;
    private static double realFps;

    // --- сенсор движения камеры ---
    private static boolean camInit;
    /**
     * The camera pose from the previous real frame. Each call compares against it to get per-frame
     * deltas.
     */
    private static double lastX, lastY, lastZ, lastYaw, lastPitch;
    private static double camMotion; // сглаженный уровень движения

    // --- состояние ---
    private static boolean stateInit;
    /**
     * userEnabled is seeded once from the config in handleBeforePresent. After that it changes
     * only through the toggle key or onConfigChanged.
     */
    private static boolean userEnabled = true;
    private static boolean activeNow;
    /**
     * This flag is set before present and read after it. It keeps generated frames from being
     * drawn for a frame that was never captured.
     */
    private static boolean capturedThisFrame;
    /**
     * Key states from the last frame, so each press acts once, on its rising edge.
     */
    private static boolean lastKeyState;
    private static boolean lastMenuKeyState;
    /**
     * 64 bytes hold 16 ints, enough for the four viewport values read in drawComposite.
     */
    private static final IntBuffer VP = ByteBuffer.allocateDirect(64)
            .order(ByteOrder.nativeOrder()).asIntBuffer();

    private FrameGenEngine() {
    }

    // ===================== ХУКИ ВОКРУГ PRESENT =====================

    /** Перед настоящим present. */
    public static void beforeRealFramePresent(long window) {
        // Once killed, both hooks return at once, and the game renders with no interference.
        if (killed) return;
        try {
            handleBeforePresent(window);
        } catch (Throwable t) {
            killed = true;
            LOGGER.error("[UFG] Внутренняя ошибка (pre-present) — мод отключил себя", t);
        }
    }

    /** После настоящего present. */
    public static void afterRealFrame(long window) {
        if (killed) return;
        try {
            handleAfterPresent(window);
        } catch (Throwable t) {
            killed = true;
            LOGGER.error("[UFG] Внутренняя ошибка — мод отключил себя, игра работает дальше", t);
        }
    }

    /**
     * Each early exit clears activeNow and capturedThisFrame, so handleAfterPresent generates
     * nothing for that frame.
     */
    private static void handleBeforePresent(long window) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_22683() == null) return;

        FgConfig cfg = FgConfig.get();

        // посев включённости из конфига
        if (!stateInit) {
            stateInit = true;
            userEnabled = cfg.enabled;
        }

        // клавиша вкл/выкл генерации
        handleToggle(mc, cfg);
        // клавиша меню настроек
        handleMenuKey(mc);

        class_276 fb = mc.method_1522();
        class_1041 wnd = mc.method_22683();
        // A framebuffer with zero or negative size cannot be captured. The history is dropped so
        // no stale frame gets blended after the resize.
        if (fb == null || fb.field_1482 <= 0 || fb.field_1481 <= 0) {
            hasHistory = false; // перехода ресайза не "сглаживаем"
            activeNow = false;
            capturedThisFrame = false;
            return;
        }
        if (wnd.method_4489() <= 0 || wnd.method_4506() <= 0) {
            hasHistory = false;
            activeNow = false;
            capturedThisFrame = false;
            return;
        }

        // Restoring full resolution here undoes any earlier scaling while generation is switched
        // off.
        if (!userEnabled) {
            // генерация рантайм-выключена: держим fb в полном разрешении, ничего не пишем
            restoreFullRes(fb, wnd);
            hasHistory = false;
            activeNow = false;
            capturedThisFrame = false;
            return;
        }

        // сколько двигалась камера (поворот + позиция) — ослабляет смешение кадров
        updateCameraMotion(mc);

        // Both checks below use realFps from the previous after-present pass, so the decision lags
        // by one frame.
        boolean genActive = true;

        // генерации нужен базовый FPS не ниже minBaseFps
        if (realFps < cfg.minBaseFps) genActive = false;

        // База уже близка к частоте монитора — генерация даёт мало и только тратит ресурсы.
        int rr = detectRefreshRate();
        // For example, on a 144 Hz monitor generation stops once realFps reaches 129.6. If the
        // rate could not be read, rr is 0 and this check is skipped.
        if (rr > 0 && realFps >= rr * 0.9) genActive = false;

        activeNow = genActive;
        // If GL setup failed, the method returns with capturedThisFrame still false, so nothing is
        // generated after present.
        ensureGl();
        if (!glReady) return;

        // fb рендерится в масштабе resolutionScale; экран остаётся в полном разрешении.
        applyResolutionScale(fb, wnd, cfg);
        // This must follow applyResolutionScale, so the history textures match the fb size the
        // blit will read.
        ensureHistorySize(fb.field_1482, fb.field_1481);

        // копируем настоящий кадр из fb в текущую текстуру истории
        capture(fb);
        // Capture happens even when genActive is false, so the history stays current for when
        // generation resumes.
        capturedThisFrame = true;

        int curr = currTex();
        int prev = prevTex();
        int fw = wnd.method_4489();  // полный размер экрана
        int fh = wnd.method_4506();
        // Sharpness is a percentage: 40 becomes 0.4, and values outside 0..100 are clamped.
        float sharp = class_3532.method_15363(cfg.sharpness / 100f, 0f, 1f);

        // при скейле или резкости сами рисуем текущий кадр на экран:
        // растянутый до полного размера и, если нужно, с резкостью.
        boolean needRedraw = cfg.resolutionScale < 0.999f || sharp > 0.001f;
        // With usePrev false, the weight is ignored. The smaller fb texture is stretched over the
        // whole window by linear filtering and drawn into the back buffer before the real present.
        if (needRedraw) {
            drawComposite(fw, fh, curr, prev, 0f, sharp, false);
        }
    }

    private static void handleAfterPresent(long window) {
        long now = System.nanoTime();
        if (lastPresentNs != 0) {
            // Pacing waits after the last present are left out, so only the real frame's own time
            // is averaged.
            double ms = (now - lastPresentNs - pacedNs) / 1_000_000.0;
            // Intervals outside 0.5..1000 ms, such as pauses, are ignored. Example: an average of
            // 16.666 and a sample of 20 ms give 16.999.
            if (ms > 0.5 && ms < 1000.0) emaFrameMs = emaFrameMs * 0.9 + ms * 0.1;
        }
        lastPresentNs = now;
        pacedNs = 0;
        // The 0.5 ms floor caps realFps at 2000.
        realFps = 1000.0 / Math.max(emaFrameMs, 0.5);

        // если кадр не захватили (ранний выход) — без генерации
        if (!capturedThisFrame) return;

        // When generation is inactive, only the bookkeeping below runs.
        if (activeNow && hasHistory) {
            FgConfig cfg = FgConfig.get();
            class_310 mc = class_310.method_1551();
            class_1041 wnd = mc.method_22683();
            int curr = currTex();
            int prev = prevTex();
            int fw = wnd.method_4489();  // полный размер экрана
            int fh = wnd.method_4506();
            float sharp = class_3532.method_15363(cfg.sharpness / 100f, 0f, 1f);
            // чем сильнее движется камера, тем слабее смешение (меньше гостинга)
            float adapt = class_3532.method_15363(1f - cfg.antiGhost * (float) camMotion, 0.05f, 1f);

            // промежуточные кадры: пейсинг -> отрисовка в бэк-буфер -> своп
            for (int i = 1; i <= cfg.factor; i++) {
                // With factor 2, t is 1/3 and then 2/3. At adapt 1, w is -0.333, then -0.6, since
                // -0.667 is clamped to 0.6 in magnitude.
                float t = (float) i / (cfg.factor + 1);
                float w = -class_3532.method_15363(t * adapt, 0f, 0.6f);
                // Pacing comes before drawing, so each swap lands near its own slot rather than
                // all at once right after the real present.
                pace(i, cfg.factor);
                drawComposite(fw, fh, curr, prev, w, sharp, true);
                GLFW.glfwSwapBuffers(window);
            }
        }

        // следующий кадр: его "прошлый" = текущий
        flip = !flip;
        hasHistory = true;
        capturedThisFrame = false;
    }

    // ===================== клавиша / разрешение =====================

    private static void handleToggle(class_310 mc, FgConfig cfg) {
        // Переключение генерации по нажатию клавиши (срабатывает на фронте нажатия).
        long h = mc.method_22683().method_4490();
        // A toggle key of 0 or below turns the hotkey off.
        if (h == 0 || cfg.toggleKey <= 0) return;
        boolean pressed = GLFW.glfwGetKey(h, cfg.toggleKey) == GLFW.GLFW_PRESS;
        if (pressed && !lastKeyState) {
            userEnabled = !userEnabled;
            cfg.enabled = userEnabled;
            FgConfig.save();          // сохраняем состояние в конфиг
            // The new state is saved to the config before the chat message is built.
            hasHistory = false;       // старую историю не используем (иначе двоение)
            // The output estimate is base FPS times factor+1. For example, 50 fps with factor 1
            // shows about 100.
            String msg = userEnabled
                    ? "ВКЛЮЧЁН — генерация x" + (cfg.factor + 1) + ", вывод ~"
                    + Math.round(realFps * (cfg.factor + 1)) + " fps"
                    : "ВЫКЛЮЧЕН";
            mc.field_1705.method_1743().method_1812(
                    class_2561.method_43470("[UFG] ").method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470(msg).method_27692(class_124.field_1068)));
            LOGGER.info("[UFG] Переключено: {}", msg);
        }
        lastKeyState = pressed;
    }

    /** Клавиша меню — открывает меню настроек прямо во время игры. */
    private static void handleMenuKey(class_310 mc) {
        long h = mc.method_22683().method_4490();
        if (h == 0) return;
        int menuKey = FgConfig.get().menuKey;
        if (menuKey <= 0) return;
        boolean pressed = GLFW.glfwGetKey(h, menuKey) == GLFW.GLFW_PRESS;
        if (pressed && !lastMenuKeyState) {
            // If the config screen is already open, the same key closes it instead of opening a
            // second one. Otherwise the current screen is passed to the new screen's constructor.
            if (mc.field_1755 instanceof FgConfigScreen open) {
                open.method_25419();          // повторное нажатие закрывает меню (toggle)
            } else {
                mc.method_1507(new FgConfigScreen(mc.field_1755));
            }
        }
        lastMenuKeyState = pressed;
    }

    /** Синхронизация экранного toggle-а с загруженным из конфига значением. */
    public static void onConfigChanged() {
        // Dropping history here keeps the first frame after a reload from blending with a frame
        // from before it.
        userEnabled = FgConfig.get().enabled;
        hasHistory = false;
    }

    /**
     * С включённым resolutionScale возвращает урезанный размер fb (внутреннее
     * разрешение рендера), иначе null. requestedW/H — запрошенный размер, он
     * урезается, только если совпадает с размером fb окна.
     */
    public static int[] scaledFramebufferSize(int requestedW, int requestedH) {
        // Example: a 1920x1080 request at scale 0.5 returns {960, 540}. A size other than the
        // window's is returned unscaled as null.
        try {
            if (killed || !stateInit || !userEnabled) return null;
            FgConfig cfg = FgConfig.get();
            if (cfg.resolutionScale >= 0.999f) return null;
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_22683() == null) return null;
            class_1041 wnd = mc.method_22683();
            if (requestedW != wnd.method_4489()
                    || requestedH != wnd.method_4506()) return null;
            float sc = class_3532.method_15363(cfg.resolutionScale, 0.25f, 0.999f);
            int tw = Math.max(1, Math.round(requestedW * sc));
            int th = Math.max(1, Math.round(requestedH * sc));
            // At scales near 1, rounding can give back the requested size, and then no override is
            // returned.
            if (tw == requestedW && th == requestedH) return null;
            return new int[] {tw, th};
        } catch (Throwable t) {
            // Any failure returns null, which means no change to the size.
            return null;
        }
    }

    // подгоняет размер fb под resolutionScale
    private static void applyResolutionScale(class_276 fb, class_1041 wnd, FgConfig cfg) {
        // The clamp here allows 1.0, which keeps fb at full window size. Example: 2560x1440 at
        // 0.75 gives 1920x1080.
        float sc = class_3532.method_15363(cfg.resolutionScale, 0.25f, 1.0f);
        int tw = Math.max(1, Math.round(wnd.method_4489() * sc));
        int th = Math.max(1, Math.round(wnd.method_4506() * sc));
        if (fb.field_1482 != tw || fb.field_1481 != th) {
            // The history is cleared because a frame at the old size cannot be blended with one at
            // the new size.
            fb.method_1234(tw, th, false);
            hasHistory = false;
        }
    }

    /** Возвращает fb к полному размеру экрана (когда генерация рантайм-выключена). */
    private static void restoreFullRes(class_276 fb, class_1041 wnd) {
        // Zero sizes, as when the window is minimised, leave fb as it is.
        if (fb.field_1482 <= 0 || fb.field_1481 <= 0
                || wnd.method_4489() <= 0 || wnd.method_4506() <= 0) return;
        int tw = wnd.method_4489();
        int th = wnd.method_4506();
        if (fb.field_1482 != tw || fb.field_1481 != th) {
            fb.method_1234(tw, th, false);
        }
    }

    // ===================== сенсор движения камеры =====================

    /**
     * Уровень движения камеры ~0 (неподвижна) ... ~1+ (быстро рыскает). Считается
     * по изменению yaw/pitch/позиции, сглаживается. Высокий уровень -> вес
     * смешения кадров снижается -> меньше гостинга.
     */
    private static void updateCameraMotion(class_310 mc) {
        class_4184 cam = mc.field_1773.method_19418();
        if (cam == null) return;
        class_243 pos = cam.method_19326();

        // The first sample only records a baseline and reports no motion.
        if (!camInit) {
            camInit = true;
            lastX = pos.field_1352; lastY = pos.field_1351; lastZ = pos.field_1350;
            lastYaw = cam.method_19330(); lastPitch = cam.method_19329();
            camMotion = 0;
            return;
        }

        float dyaw = class_3532.method_15393((float) (cam.method_19330() - lastYaw));
        float dpitch = class_3532.method_15393((float) (cam.method_19329() - lastPitch));
        double dx = pos.field_1352 - lastX, dy = pos.field_1351 - lastY, dz = pos.field_1350 - lastZ;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // поворот и перемещение сводятся в один сигнал, затем сглаживаются
        double motion = Math.abs(dyaw) / 30.0 + Math.abs(dpitch) / 30.0 + dist / 2.0;
        // Example: 15° of yaw and 0.5 of movement give 0.5 + 0.25 = 0.75. Starting from 0, the
        // smoothed value becomes 0.3375. Each sample is capped at 2.5.
        camMotion = camMotion * 0.55 + Math.min(motion, 2.5) * 0.45;

        lastX = pos.field_1352; lastY = pos.field_1351; lastZ = pos.field_1350;
        lastYaw = cam.method_19330(); lastPitch = cam.method_19329();
    }

    /** Частота основного монитора (перепроверяется раз в 5 с). 0, если не удалось. */
    private static int refreshRate;
    /**
     * refreshCheckAt starts at 0, so the first call always queries the monitor.
     */
    private static long refreshCheckAt;

    private static int detectRefreshRate() {
        long now = System.nanoTime();
        // Between checks, the cached rate is returned without calling GLFW.
        if (now < refreshCheckAt) return refreshRate;
        refreshCheckAt = now + 5_000_000_000L;
        // The rate is reset first, so any failure below leaves 0, which disables the refresh-rate
        // check.
        refreshRate = 0;
        try {
            long mon = GLFW.glfwGetPrimaryMonitor();
            if (mon != 0) {
                GLFWVidMode vm = GLFW.glfwGetVideoMode(mon);
                if (vm != null) refreshRate = vm.refreshRate();
            }
        } catch (Throwable ignored) {
        }
        return refreshRate;
    }

    // ===================== GL ресурсы =====================

    private static void ensureGl() {
        if (glReady) return;

        int vs = compileShader(GL20.GL_VERTEX_SHADER, VS_SRC);
        int fs = compileShader(GL20.GL_FRAGMENT_SHADER, FS_SRC);
        // Failed shader and program objects are deleted, and glReady stays false, so compilation
        // is repeated on every call. Deleting 0 is ignored.
        if (vs == 0 || fs == 0) {
            GL20.glDeleteShader(vs);
            GL20.glDeleteShader(fs);
            return;
        }

        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        if (!checkLink(program)) {
            GL20.glDeleteProgram(program);
            GL20.glDeleteShader(vs);
            GL20.glDeleteShader(fs);
            return;
        }

        // The sampler units are fixed once: uCurr on unit 0 and uPrev on unit 1, matching the
        // bindings in drawComposite.
        int uniCurr = GL20.glGetUniformLocation(program, "uCurr");
        int uniPrev = GL20.glGetUniformLocation(program, "uPrev");
        uniWeight = GL20.glGetUniformLocation(program, "uWeight");
        uniSharp = GL20.glGetUniformLocation(program, "uSharp");
        uniUsePrev = GL20.glGetUniformLocation(program, "uUsePrev");
        uniTexel = GL20.glGetUniformLocation(program, "uTexel");
        GlStateManager._glUseProgram(program);
        GL20.glUniform1i(uniCurr, 0);
        GL20.glUniform1i(uniPrev, 1);
        GlStateManager._glUseProgram(0);

        // 4x4 is only a starting size. ensureHistorySize reallocates both textures to the fb size
        // before the first capture.
        texA = createHistoryTexture(4, 4);
        texB = createHistoryTexture(4, 4);
        // The VAO is bound for the draw but gets no attributes, since the vertex shader builds its
        // positions itself.
        vao = GL30.glGenVertexArrays();
        captureFbo = GL30.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, captureFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, texA, 0);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        int err;
        // Leftover GL errors are drained and logged only. Setup still counts as done.
        while ((err = GL11.glGetError()) != GL11.GL_NO_ERROR) {
            LOGGER.warn("[UFG] GL ошибка при инициализации: 0x{}", Integer.toHexString(err));
        }
        glReady = true;
        LOGGER.info("[UFG] Инициализация успешна: program={}, GL={}", program, GL11.glGetString(GL11.GL_VERSION));
    }

    /**
     * The shader id, or 0 after a failed compile. The failed shader is deleted here.
     */
    private static int compileShader(int type, String src) {
        int sh = GL20.glCreateShader(type);
        GL20.glShaderSource(sh, src);
        GL20.glCompileShader(sh);
        IntBuffer ib = statusBuffer();
        GL20.glGetShaderiv(sh, GL20.GL_COMPILE_STATUS, ib);
        if (ib.get(0) != GL11.GL_TRUE) {
            LOGGER.error("[UFG] Ошибка компиляции шейдера: {}", GL20.glGetShaderInfoLog(sh));
            GL20.glDeleteShader(sh);
            return 0;
        }
        return sh;
    }

    /**
     * Only reports the link status. The caller deletes the program on failure.
     */
    private static boolean checkLink(int prog) {
        IntBuffer ib = statusBuffer();
        GL20.glGetProgramiv(prog, GL20.GL_LINK_STATUS, ib);
        if (ib.get(0) != GL11.GL_TRUE) {
            LOGGER.error("[UFG] Ошибка линковки программы: {}", GL20.glGetProgramInfoLog(prog));
            return false;
        }
        return true;
    }

    /**
     * Each call allocates a new direct buffer for a single status value.
     */
    private static IntBuffer statusBuffer() {
        return ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    /**
     * Linear filtering smooths the stretch when fb is smaller than the window. Clamping to the
     * edge keeps the neighbour taps at the borders from wrapping. The null data only allocates
     * storage.
     */
    private static int createHistoryTexture(int w, int h) {
        int tex = GL11.glGenTextures();
        GlStateManager._bindTexture(tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        return tex;
    }

    private static void ensureHistorySize(int w, int h) {
        if (w == histW && h == histH) return;
        histW = w;
        histH = h;
        realloc(texA, w, h);
        realloc(texB, w, h);
        // Resized textures hold no valid image, so the next frame must not use the previous one.
        hasHistory = false;
    }

    private static void realloc(int tex, int w, int h) {
        GlStateManager._bindTexture(tex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
    }

    private static int currTex() {
        return flip ? texB : texA;
    }

    private static int prevTex() {
        return flip ? texA : texB;
    }

    /** Блит fb -> активная текстура текущей истории. */
    private static void capture(class_276 fb) {
        // The history texture is reattached each time, because flip changes which texture is
        // current. The sizes match after ensureHistorySize, so the nearest-filter blit is a 1:1
        // copy.
        int curr = currTex();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, captureFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, curr, 0);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fb.field_1476);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, captureFbo);
        GL30.glBlitFramebuffer(0, 0, fb.field_1482, fb.field_1481,
                0, 0, histW, histH, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Binding 0 to GL_FRAMEBUFFER resets both the read and draw bindings.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** Рисует состав (curr/prev, usePrev=выбор) в экран. */
    private static void drawComposite(int fw, int fh, int curr, int prev,
            float weight, float sharp, boolean usePrev) {
        // The viewport, active texture unit, VAO and capability flags are saved so the game's GL
        // state can be put back after the draw.
        VP.clear();
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, VP);
        int vp0 = VP.get(0), vp1 = VP.get(1), vp2 = VP.get(2), vp3 = VP.get(3);
        int activeTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int boundVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);

        boolean depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blendWas = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean cullWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);

        // The draw always targets the default framebuffer at full window size, whatever size fb
        // has.
        GlStateManager._viewport(0, 0, fw, fh);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        // Only capabilities that were on are turned off, so the restore below mirrors exactly
        // these.
        if (depthWas) GlStateManager._disableDepthTest();
        if (blendWas) GlStateManager._disableBlend();
        if (scissorWas) GlStateManager._disableScissorTest();
        if (cullWas) GlStateManager._disableCull();

        GlStateManager._glUseProgram(program);
        GlStateManager._glBindVertexArray(vao);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(curr);
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(prev);
        // Texel size comes from the full window, not fb, so sharpening taps one screen pixel
        // apart.
        GL20.glUniform2f(uniTexel, 1.0f / fw, 1.0f / fh);
        GL20.glUniform1f(uniUsePrev, usePrev ? 1.0f : 0.0f);
        GL20.glUniform1f(uniWeight, weight);
        GL20.glUniform1f(uniSharp, sharp);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

        // Both texture units are left with texture 0 bound, and unit 0 is left active until
        // activeTex is restored.
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(0);
        GlStateManager._glBindVertexArray(boundVao);
        GlStateManager._glUseProgram(0);

        if (cullWas) GlStateManager._enableCull();
        if (scissorWas) GlStateManager._enableScissorTest();
        if (blendWas) GlStateManager._enableBlend();
        if (depthWas) GlStateManager._enableDepthTest();
        GlStateManager._activeTexture(activeTex);
        GlStateManager._viewport(vp0, vp1, vp2, vp3);
    }

    /** Точный пейсинг сгенерированных кадров между настоящими present (до мс). */
    private static void pace(int i, int factor) {
        if (!FgConfig.get().pacing) return;
        // Example: at 20 ms per frame with factor 1, the single generated frame aims for 10 ms
        // after the last real present.
        long target = lastPresentNs + (long) (emaFrameMs * 1_000_000.0 * i / (factor + 1));
        long start = System.nanoTime();
        long wait = target - start;
        if (wait <= 0) return;
        try {
            // For waits over 2 ms, it sleeps whole milliseconds, leaving about a millisecond or
            // more, then spins until the target. A 5 ms wait sleeps 4 ms, then spins.
            if (wait > 2_000_000) {
                Thread.sleep((wait - 1_000_000) / 1_000_000);
            }
            while (System.nanoTime() < target) {
                Thread.onSpinWait();
            }
        } catch (InterruptedException ignored) {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
        }
        // handleAfterPresent subtracts the total pacing time so that waiting does not inflate the
        // frame-time average.
        pacedNs += System.nanoTime() - start;
    }

    // ===================== оверлей =====================

    public static String overlayText() {
        FgConfig cfg = FgConfig.get();
        // Returns null when the overlay is turned off in the config.
        if (!cfg.showOverlay) return null;
        // при скейле показываем процент разрешения рендера
        String res = cfg.resolutionScale < 0.999f
                ? String.format(Locale.ROOT, " | Render %d%%", Math.round(cfg.resolutionScale * 100f))
                : "";
        if (!userEnabled) return "FrameGen OFF — F9 вкл | F8 меню";
        if (!activeNow) {
            // Uses the cached rate from the last detectRefreshRate call, the same threshold that
            // turned generation off.
            if (refreshRate > 0 && realFps >= refreshRate * 0.9) {
                return "FrameGen: FPS >= герцовки — генерация не нужна" + res;
            }
            return String.format(Locale.ROOT,
                    "FrameGen ожидает базу >= %d fps (сейчас %d)%s",
                    cfg.minBaseFps, Math.round(realFps), res);
        }
        return String.format(Locale.ROOT,
                "FrameGen ON x%d | база %d fps | вывод ~%d fps%s",
                cfg.factor + 1, Math.round(realFps), Math.round(realFps * (cfg.factor + 1)), res);
    }

    public static int overlayColor() {
        // Green while generating, light grey otherwise.
        return activeNow ? 0x55FF55 : 0xDDDDDD;
    }
}
