// Stand-in for the game's InputConstants: only the members this mod calls, plain state, no game rules.
package com.mojang.blaze3d.platform;

// Key codes (GLFW's) and the key-state query, answered from the window's held keys.
public final class InputConstants {
    public static final int KEY_LALT = 342;
    public static final int KEY_RALT = 346;

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }
}
