// Stand-in for Mod Menu's ModMenuApi: only the members this mod calls, plain state.
package com.terraformersmc.modmenu.api;

// The `modmenu` entrypoint type: Mod Menu asks it for the mod's config screen factory.
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
