// Stand-in for the game's GuiGraphicsExtractor: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.gui;

// What GUI drawing is handed to; nothing is drawn here.
public class GuiGraphicsExtractor {
}
