// Stand-in for the game's Minecraft (the client): only the members this mod calls, plain state, no game rules.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

// The running client: its window, font and the open screen. Creating it makes it the instance.
public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public Screen screen;
    private final Window window = new Window(854, 480, 2);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    // Opens the screen (null closes it), sized to the window's GUI size.
    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
