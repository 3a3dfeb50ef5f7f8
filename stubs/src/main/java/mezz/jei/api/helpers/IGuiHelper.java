// Stand-in for JEI's IGuiHelper: makes drawables that remember what they show (nothing is drawn here).
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class IGuiHelper {
    public IDrawable createDrawable(Identifier texture, int u, int v, int width, int height) {
        return new TextureDrawable(texture, u, v, width, height);
    }

    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new ItemStackDrawable(stack);
    }

    /**
     * Both drawables have empty draw bodies in this stub, where JEI's drawables render the texture
     * region or the item stack.
     */
    public record TextureDrawable(Identifier texture, int u, int v, int width, int height) implements IDrawable {
        @Override
        public void draw(GuiGraphicsExtractor guiGraphics, int xOffset, int yOffset) {
        }
    }

    public record ItemStackDrawable(ItemStack stack) implements IDrawable {
        @Override
        public void draw(GuiGraphicsExtractor guiGraphics, int xOffset, int yOffset) {
        }
    }
}
