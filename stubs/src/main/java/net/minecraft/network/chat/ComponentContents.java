// Stand-in for the game's ComponentContents: what a component says before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    // The plain text these contents render to (translated where they are translatable).
    String resolve();
}
