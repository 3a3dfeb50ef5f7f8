// Stand-in for the game's SpawnGroupData: the data a spawn group shares; nothing is kept here.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
