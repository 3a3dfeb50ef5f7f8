/*
 * Lets Mod Menu open ArpgConfigScreen, passing the current screen as the parent to return to.
 */
package com.callavio.client.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class RuneforgedModMenuApi implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return ArpgConfigScreen::new;
    }
}
