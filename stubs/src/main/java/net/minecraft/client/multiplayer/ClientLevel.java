// Stand-in for the game's ClientLevel: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;

// The client's copy of a level; it has no server.
public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    private final Difficulty difficulty;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, Difficulty difficulty) {
        super(dimension, true, RandomSource.create());
        this.registryAccess = registryAccess;
        this.difficulty = difficulty;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
