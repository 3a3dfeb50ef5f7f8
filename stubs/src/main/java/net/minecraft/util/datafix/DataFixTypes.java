// Stand-in for the game's DataFixTypes: the data kinds this mod names (no data fixing is run).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    PLAYER,
    SAVED_DATA_COMMAND_STORAGE
}
