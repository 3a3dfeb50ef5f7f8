// Stand-in for the game's ServerLevel: only the members this mod calls, plain state, no game rules.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.SavedDataStorage;

// The server side of a level: it belongs to a server, keeps its saved data and game rules, and
// fires the entity and block-entity load events the way the game's entity manager does.
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final SavedDataStorage dataStorage = new SavedDataStorage();
    private final GameRules gameRules = new GameRules();
    private final EnderDragonFight dragonFight;
    private LevelData.RespawnData respawnData;
    private int particlesSent;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RandomSource random) {
        super(dimension, false, random);
        this.server = server;
        this.respawnData = new LevelData.RespawnData(dimension, BlockPos.ZERO, 0.0F, 0.0F);
        this.dragonFight = Level.END.equals(dimension) ? new EnderDragonFight(this) : null;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    // The effective difficulty is the difficulty's id (0 peaceful .. 3 hard); no regional scaling.
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDifficulty().getId());
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public EnderDragonFight getDragonFight() {
        return dragonFight;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    @Override
    public long getOverworldClockTime() {
        ServerLevel overworld = server.overworld();
        return overworld == null || overworld == this ? super.getOverworldClockTime() : overworld.getOverworldClockTime();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    // The player leaves at once (not at the next tick), with its unload event.
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        unload(player);
    }

    private void unload(Entity entity) {
        entities.remove(entity);
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        super.setBlockEntity(blockEntity);
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, this);
    }

    // Nothing is drawn; the count of particles asked for is kept so a caller can see they were sent.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        particlesSent += Math.max(1, count);
        return Math.max(1, count);
    }

    public int getParticlesSent() {
        return particlesSent;
    }

    // One tick: the clocks advance, each live entity ticks, and removed entities are unloaded.
    public void tick() {
        setGameTime(getGameTime() + 1L);
        setDayTime(getDayTime() + 1L);
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) {
                unload(entity);
            }
        }
        if (dragonFight != null) {
            dragonFight.tick();
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
