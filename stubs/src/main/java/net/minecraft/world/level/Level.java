// Stand-in for the game's Level: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// A level holds its entities, block states and block entities by position, a random source, its
// clocks and weather. Unset positions read as air; one biome covers the whole level.
public abstract class Level {
    private static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("the_end"));

    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final RandomSource random;
    private Holder<Biome> biome = Holder.direct(new Biome(true, 0.8F));
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    /**
     * The range is fixed at the overworld's build heights (-64 to 319) for every dimension. In the
     * game these heights come from the dimension type, so the Nether and the End run from 0 to
     * 255.
     */
    private int minY = -64;
    private int maxY = 319;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RandomSource random) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.random = random;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public abstract MinecraftServer getServer();

    public abstract Difficulty getDifficulty();

    public abstract RegistryAccess registryAccess();

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    // Clocks and weather

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos) && getBiome(pos).value().hasPrecipitation();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    // Blocks

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * The flags are ignored and the result is always true here. The game's Level returns false in
     * some cases, such as outside the build height or when the state does not change.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        if (state.isAir()) {
            blockStates.remove(key);
            blockEntities.remove(key);
        } else {
            blockStates.put(key, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    // No drops are worked out here; the block is just replaced by air.
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        if (getBlockState(pos).isAir()) {
            return false;
        }
        return removeBlock(pos, false);
    }

    // The sky is seen when no block stands anywhere above the position.
    public boolean canSeeSky(BlockPos pos) {
        for (BlockPos other : blockStates.keySet()) {
            if (other.getX() == pos.getX() && other.getZ() == pos.getZ() && other.getY() > pos.getY()) {
                return false;
            }
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    // Entities

    public List<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved()) {
                live.add(entity);
            }
        }
        return live;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    // No block collision shapes here: a box is free when no non-air block sits in any cell it covers.
    public boolean noCollision(Entity entity, AABB box) {
        for (BlockPos pos : blockStates.keySet()) {
            if (box.intersects(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1.0D, pos.getY() + 1.0D, pos.getZ() + 1.0D)) {
                return false;
            }
        }
        return true;
    }

    // A negative distance means no limit.
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, entity);
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Entity except) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            if (player == except || player.isSpectator()) {
                continue;
            }
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            double distanceSqr = dx * dx + dy * dy + dz * dz;
            if ((maxDistance < 0.0D || distanceSqr < maxDistance * maxDistance) && distanceSqr < best) {
                best = distanceSqr;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Adding the same object twice only skips the second add, and the result is still true. The
     * game's server level returns false when an entity with the same UUID is already present.
     */
    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    // No audio here.
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }
}
