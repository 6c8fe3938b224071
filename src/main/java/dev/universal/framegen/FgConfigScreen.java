/*
 * Builds a settings screen that edits the shared FgConfig object in place. A toggle and five
 * sliders map their positions onto config fields, and two more toggles flip flags. Only the main
 * toggle tells FrameGenEngine at once; the other edits stay in cfg until the screen closes. On
 * close the config is saved, the engine is notified again and the parent screen is restored.
 * Widget positions are computed from the current screen size whenever the widgets are built.
 */
package dev.universal.framegen;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Минималистичный экран настроек на ванильных слайдерах — с ModMenu (Mod Menu → кнопка
 * конфига) или по хоткею F8.
 */
public class FgConfigScreen extends class_437 {
    /**
     * Screen to go back to on close; handed back to the client in method_25419.
     */
    private final class_437 parentScreen;

    public FgConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Universal FrameGen — Настройки"));
        this.parentScreen = parent;
    }

    @Override
    protected void method_25426() {
        FgConfig cfg = FgConfig.get();

        // The column is at most 250 px wide, keeps a 10 px margin on narrow screens and is centred
        // horizontally.
        int width = Math.min(250, this.field_22789 - 20);
        int x = this.field_22789 / 2 - width / 2;
        // Шаг строк — адаптивный, чтобы все виджеты влезли в экран.
        int rowHeight = this.field_22790 >= 310 ? 24 : 21;
        // Starts 112 px above the vertical centre but never above y=24, which keeps the rows below
        // the title drawn at y=12. For example, at height 300 the rows are 21 apart from y=38, so
        // the Done button sits at 38+21*8+4=210.
        int startY = Math.max(24, this.field_22790 / 2 - 112);

        // Notifies the engine immediately so switching generation takes effect without closing the
        // menu, then refreshes its own caption.
        method_37063(class_4185.method_46430(labelEnabled(cfg), b -> {
            cfg.enabled = !cfg.enabled;
            FrameGenEngine.onConfigChanged();
            b.method_25355(labelEnabled(cfg));
        }).method_46434(x, startY, width, 20).method_46431());

        // Slider positions 0, 0.5 and 1 map to frame counts 1, 2 and 3, and (factor-1)/2 maps a
        // count back to a position. The caption adds one for the smoothness multiplier, so factor
        // 2 shows x3.
        method_37063(new class_357(x, startY + rowHeight, width, 20, class_2561.method_43473(), (cfg.factor - 1) / 2.0) {
            { method_25346(); }

            @Override
            protected void method_25346() {
                int f = 1 + (int) Math.round(this.field_22753 * 2.0);
                method_25355(class_2561.method_43470("Ген. кадров: " + f + "  (плавность x" + (f + 1) + ")"));
            }

            @Override
            protected void method_25344() {
                cfg.factor = 1 + (int) Math.round(this.field_22753 * 2.0);
            }
        });

        // Render scale is snapped to 16 steps between 0.25 and 1.0. Position 0.5 gives
        // round(7.5)=8, and 8/15*0.75+0.25=0.65, shown as 65%. Only the top step reads as native.
        method_37063(new class_357(x, startY + rowHeight * 2, width, 20, class_2561.method_43473(),
            (cfg.resolutionScale - 0.25f) / 0.75f) {
            { method_25346(); }

            @Override
            protected void method_25346() {
                int pct = (int) Math.round((0.25 + Math.round(this.field_22753 * 15.0) / 15.0 * 0.75) * 100.0);
                method_25355(class_2561.method_43470("Разрешение рендера: " + pct + "%" + (pct >= 100 ? " (натив)" : " +резкость")));
            }

            @Override
            protected void method_25344() {
                cfg.resolutionScale = (float) (0.25 + Math.round(this.field_22753 * 15.0) / 15.0 * 0.75);
            }
        });

        // Sharpness is stored as an integer percent from 0 to 100.
        method_37063(new class_357(x, startY + rowHeight * 3, width, 20, class_2561.method_43473(), cfg.sharpness / 100.0) {
            { method_25346(); }

            @Override
            protected void method_25346() {
                method_25355(class_2561.method_43470("Резкость: " + (int) Math.round(this.field_22753 * 100.0) + "%"));
            }

            @Override
            protected void method_25344() {
                cfg.sharpness = (int) Math.round(this.field_22753 * 100.0);
            }
        });

        // Stores the raw slider position as a float from 0 to 1; only the caption rounds it to a
        // percent.
        method_37063(new class_357(x, startY + rowHeight * 4, width, 20, class_2561.method_43473(), cfg.antiGhost) {
            { method_25346(); }

            @Override
            protected void method_25346() {
                method_25355(class_2561.method_43470("Анти-шлейф (камера): " + (int) Math.round(this.field_22753 * 100.0) + "%"));
            }

            @Override
            protected void method_25344() {
                cfg.antiGhost = (float) this.field_22753;
            }
        });

        // Minimum base FPS runs from 5 to 60 in whole steps; position 0.5 gives 5+round(27.5)=33.
        method_37063(new class_357(x, startY + rowHeight * 5, width, 20, class_2561.method_43473(), (cfg.minBaseFps - 5) / 55.0) {
            { method_25346(); }

            @Override
            protected void method_25346() {
                method_25355(class_2561.method_43470("Мин. базовый FPS: " + (5 + (int) Math.round(this.field_22753 * 55.0))));
            }

            @Override
            protected void method_25344() {
                cfg.minBaseFps = 5 + (int) Math.round(this.field_22753 * 55.0);
            }
        });

        method_37063(class_4185.method_46430(labelOverlay(cfg), b -> {
            cfg.showOverlay = !cfg.showOverlay;
            b.method_25355(labelOverlay(cfg));
        }).method_46434(x, startY + rowHeight * 6, width, 20).method_46431());

        method_37063(class_4185.method_46430(labelPacing(cfg), b -> {
            cfg.pacing = !cfg.pacing;
            b.method_25355(labelPacing(cfg));
        }).method_46434(x, startY + rowHeight * 7, width, 20).method_46431());

        // Leaves through method_25419, the same path that saves the config.
        method_37063(class_4185.method_46430(class_2561.method_43470("Готово"), b -> method_25419())
            .method_46434(this.field_22789 / 2 - 50, startY + rowHeight * 8 + 4, 100, 20).method_46431());
    }

    private static class_2561 labelEnabled(FgConfig cfg) {
        // Formatting codes colour the state green when on and red when off.
        return class_2561.method_43470("Генерация кадров: " + (cfg.enabled ? "§aВКЛ" : "§cВЫКЛ"));
    }

    private static class_2561 labelOverlay(FgConfig cfg) {
        return class_2561.method_43470("Индикатор на экране: " + (cfg.showOverlay ? "ВКЛ" : "ВЫКЛ"));
    }

    private static class_2561 labelPacing(FgConfig cfg) {
        return class_2561.method_43470("Выравнивание кадров: " + (cfg.pacing ? "ВКЛ" : "ВЫКЛ"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws the background first, then the title and hint, then super draws the widgets on
        // top.
        this.method_25420(context);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0x5EEAD4);
        context.method_25300(this.field_22793,
            "F9 — вкл/выкл, F8 — меню, Render % ниже = больше FPS", this.field_22789 / 2, this.field_22790 - 14, 0x8A8F98);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Persists every edit made while the screen was open. It then notifies the engine again,
        // so the engine sees slider changes that were only written to cfg, and returns to the
        // parent.
        FgConfig.save();
        FrameGenEngine.onConfigChanged();
        this.field_22787.method_1507(this.parentScreen);
    }
}
