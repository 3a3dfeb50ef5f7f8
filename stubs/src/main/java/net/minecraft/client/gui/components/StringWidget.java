// Stand-in for the game's StringWidget: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

// A line of text, as wide as the font measures it.
public class StringWidget extends AbstractWidget {
    public StringWidget(Component message, Font font) {
        super(0, 0, font.width(message), font.lineHeight, message);
    }
}
