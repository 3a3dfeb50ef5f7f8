// Stand-in for the game's Font: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

// Measures text; every character is 6 px wide here (no glyphs).
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
