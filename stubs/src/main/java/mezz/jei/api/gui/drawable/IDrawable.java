// Stand-in for JEI's IDrawable: something of a size that can be drawn.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface IDrawable {
    void draw(GuiGraphicsExtractor guiGraphics, int xOffset, int yOffset);

    default void draw(GuiGraphicsExtractor guiGraphics) {
        draw(guiGraphics, 0, 0);
    }
}
