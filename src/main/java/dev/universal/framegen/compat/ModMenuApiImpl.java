/*
 * Registers the settings screen with ModMenu. Its config button gets a shared factory that opens a
 * new FgConfigScreen over the current screen and returns to that screen on close.
 */
package dev.universal.framegen.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.universal.framegen.FgConfigScreen;

import net.minecraft.class_437;

/**
 * Интеграция с ModMenu: кнопка настроек в списке модов.
 */
public class ModMenuApiImpl implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return FgConfigScreenFactory.INSTANCE;
    }

    /**
     * A stateless singleton; each create call builds a fresh screen.
     */
    public static final class FgConfigScreenFactory implements ConfigScreenFactory<FgConfigScreen> {
        public static final FgConfigScreenFactory INSTANCE = new FgConfigScreenFactory();

        private FgConfigScreenFactory() {
        }

        @Override
        public FgConfigScreen create(class_437 parent) {
            return new FgConfigScreen(parent);
        }
    }
}
