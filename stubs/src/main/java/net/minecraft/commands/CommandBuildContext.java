// Stand-in for the game's CommandBuildContext: only the members this mod calls, plain state, no game rules.
package net.minecraft.commands;

// Handed to command registration; the stand-in commands need nothing from it.
public interface CommandBuildContext {
}
