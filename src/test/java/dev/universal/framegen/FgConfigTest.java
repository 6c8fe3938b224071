/*
 * Round-trips FgConfig through universalfg.json in the loader's config directory: values changed
 * on the shared instance and saved come back from a new load, and a deleted or cut-off file loads
 * as a freshly constructed FgConfig.
 */
package dev.universal.framegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.Test;
import org.lwjgl.glfw.GLFW;

/** The settings survive a restart; a missing or broken file gives the defaults. */
public class FgConfigTest {
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("universalfg.json");

    @Test
    public void savedSettingsComeBackFromAFreshLoad() {
        FgConfig cfg = FgConfig.get();
        cfg.factor = 3;
        cfg.resolutionScale = 0.5f;
        cfg.pacing = false;
        FgConfig.save();
        // load reads the file again into a new object, unlike get, which keeps returning the
        // cached instance.
        FgConfig loaded = FgConfig.load();
        // The shared instance goes back to its defaults after the save, so later tests that use
        // get() are unaffected, while the file keeps factor 3.
        cfg.factor = 1;
        cfg.resolutionScale = 1f;
        cfg.pacing = true;
        assertEquals(3, loaded.factor);
        assertEquals(0.5f, loaded.resolutionScale, 0f);
        assertFalse(loaded.pacing);
    }

    @Test
    public void missingOrBrokenFileGivesTheDefaults() throws Exception {
        Files.deleteIfExists(file);
        assertDefaults(FgConfig.load());
        Files.createDirectories(file.getParent());
        // An unfinished JSON object makes Gson throw, and load catches that and returns new
        // FgConfig().
        Files.writeString(file, "{\"factor\": ");
        assertDefaults(FgConfig.load());
    }

    private static void assertDefaults(FgConfig cfg) {
        assertTrue(cfg.enabled);
        assertEquals(1, cfg.factor);
        assertEquals(GLFW.GLFW_KEY_F9, cfg.toggleKey);
        assertEquals(GLFW.GLFW_KEY_F8, cfg.menuKey);
    }
}
