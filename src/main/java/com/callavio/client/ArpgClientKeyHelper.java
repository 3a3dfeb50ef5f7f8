package com.callavio.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/**
 * Looked up by reflection from the common tooltip code, which says to hold Alt for details.
 */
public final class ArpgClientKeyHelper {
	private ArpgClientKeyHelper() {
	}

	/**
	 * Either Alt key counts.
	 */
	public static boolean isDetailsKeyDown() {
		Window window = Minecraft.getInstance().getWindow();
		return InputConstants.isKeyDown(window, InputConstants.KEY_LALT)
			|| InputConstants.isKeyDown(window, InputConstants.KEY_RALT);
	}
}
