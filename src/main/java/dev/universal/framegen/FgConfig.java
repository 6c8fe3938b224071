package dev.universal.framegen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.glfw.GLFW;

/**
 * Настройки мода: config/universalfg.json. Читаются один раз (get), пишутся save();
 * отсутствующий или битый файл даёт значения по умолчанию.
 */
public final class FgConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set by the first get() only; load() never assigns it, so a load() call gives a separate
     * object and save() writes this one.
     */
    private static FgConfig instance;

    public boolean enabled = true;
    /** Сгенерированных кадров на один настоящий, 1..3. */
    public int factor = 1;
    /** Доля разрешения окна для рендера, 0.25..1. */
    public float resolutionScale = 1.0f;
    /** Резкость, 0..100 %. */
    public int sharpness = 30;
    /** Ослабление смешения при движении камеры, 0..1. */
    public float antiGhost = 0.5f;
    public int minBaseFps = 30;
    public boolean showOverlay = true;
    public boolean pacing = true;
    /** F9 — вкл/выкл генерации. */
    public int toggleKey = GLFW.GLFW_KEY_F9;
    /** F8 — меню настроек. */
    public int menuKey = GLFW.GLFW_KEY_F8;

    /**
     * The first call reads the file; later calls return the same object, which callers edit in
     * place before save().
     */
    public static FgConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    static FgConfig load() {
        try (Reader in = Files.newBufferedReader(path())) {
            // Gson fills an object made by the no-argument constructor, so fields missing from the
            // file keep the defaults above; an empty file gives null.
            FgConfig cfg = GSON.fromJson(in, FgConfig.class);
            if (cfg != null) {
                return cfg;
            }
        } catch (NoSuchFileException e) {
            // первый запуск — значения по умолчанию
        } catch (Exception e) {
            // Malformed JSON lands here too; defaults are used and the file stays as it is until
            // the next save.
            FrameGenEngine.LOGGER.warn("[UFG] Не удалось прочитать настройки, беру значения по умолчанию", e);
        }
        return new FgConfig();
    }

    public static void save() {
        try {
            // The config folder may not exist on the first save.
            Files.createDirectories(path().getParent());
            Files.writeString(path(), GSON.toJson(get()));
        } catch (IOException e) {
            FrameGenEngine.LOGGER.error("[UFG] Не удалось сохранить настройки", e);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("universalfg.json");
    }
}
