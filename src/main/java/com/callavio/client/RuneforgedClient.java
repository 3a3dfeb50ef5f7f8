/*
 * Client entry point: sets up the quality glint render types and logs a warning when Iris is
 * loaded, since elite spawn eggs then use the vanilla foil.
 */
package com.callavio.client;

import com.callavio.Runeforged;
import com.callavio.client.render.ArpgQualityGlintRenderTypes;

import net.fabricmc.api.ClientModInitializer;

public class RuneforgedClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ArpgQualityGlintRenderTypes.bootstrap();
		if (ArpgClientRenderCompat.irisLoaded()) {
			Runeforged.LOGGER.warn("Iris detected; Runeforged custom quality glint stays enabled for weapons, but elite spawn eggs fall back to vanilla foil for stability.");
		}
	}
}
