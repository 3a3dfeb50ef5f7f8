// Stand-in for the game's Unit: the single "present" value.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
