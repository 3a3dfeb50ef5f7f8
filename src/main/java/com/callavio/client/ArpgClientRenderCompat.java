/*
 * Decides whether an item stack gets the custom quality glint, turning it off for elite spawn eggs
 * when Iris is loaded.
 */
package com.callavio.client;

import com.callavio.item.ArpgEliteSpawnEggItem;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.item.ItemStack;

public final class ArpgClientRenderCompat {
	/**
	 * Read once when the class loads, so the answer stays fixed for the session.
	 */
	private static final boolean IRIS_LOADED = FabricLoader.getInstance().isModLoaded("iris");

	private ArpgClientRenderCompat() {
	}

	public static boolean customQualityGlintEnabled() {
		return true;
	}

	public static boolean allowsCustomQualityGlint(ItemStack stack) {
		// With Iris present, elite spawn eggs keep the vanilla foil
		return customQualityGlintEnabled()
			&& stack != null
			&& !stack.isEmpty()
			&& (!IRIS_LOADED || !(stack.getItem() instanceof ArpgEliteSpawnEggItem));
	}

	public static boolean irisLoaded() {
		return IRIS_LOADED;
	}
}
