// Stand-in for Mod Menu's ConfigScreenFactory: only the members this mod calls, plain state.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

// Makes a mod's config screen; parent is the screen to return to.
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
