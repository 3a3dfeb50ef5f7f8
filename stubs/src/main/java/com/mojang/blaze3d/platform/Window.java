// Stand-in for the game's Window: only the members this mod calls, plain state, no game rules.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

// The game window: its size on screen, the GUI scale and which keys are held (set by the host).
public class Window {
    private final int width;
    private final int height;
    private final int guiScale;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    // The host presses and releases keys here, as the keyboard would.
    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
