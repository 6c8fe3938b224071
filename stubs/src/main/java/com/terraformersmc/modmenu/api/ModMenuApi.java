package com.terraformersmc.modmenu.api;

/** Stand-in for Mod Menu's entrypoint interface (entrypoint "modmenu"), for the stand-in host. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
