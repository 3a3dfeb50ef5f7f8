// Stand-in for the game's Position: something with x, y and z coordinates.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
