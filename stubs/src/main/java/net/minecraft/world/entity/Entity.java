// Stand-in for the game's Entity: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Vec3 knownMovement = Vec3.ZERO;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible;
    private int remainingFireTicks;
    private boolean onGround;
    private boolean sprinting;
    private boolean invisible;
    private boolean inWater;
    private boolean underWater;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    public int tickCount;
    public int invulnerableTime;
    public boolean hurtMarked;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public Level level() {
        return this.level;
    }

    public int getId() {
        return this.id;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return this.uuid.toString();
    }

    public RandomSource getRandom() {
        return this.random;
    }

    // Tags.
    public Set<String> entityTags() {
        return this.tags;
    }

    public Set<String> getTags() {
        return this.tags;
    }

    public boolean addTag(String tag) {
        return this.tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return this.tags.remove(tag);
    }

    // Position and movement.
    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public double getY(double heightScale) {
        return this.y + this.getBbHeight() * heightScale;
    }

    public double getEyeY() {
        return this.y + this.getEyeHeight();
    }

    public Vec3 position() {
        return new Vec3(this.x, this.y, this.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.x, this.y, this.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(this.blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        this.setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        this.setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void snapTo(BlockPos pos, float yRot, float xRot) {
        this.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, xRot);
    }

    public float getYRot() {
        return this.yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.setDeltaMovement(new Vec3(x, y, z));
    }

    /**
     * Stays zero, as nothing here sets it, while the game's Entity keeps it in step with the
     * entity's movement.
     */
    public Vec3 getKnownMovement() {
        return this.knownMovement;
    }

    public Vec3 getKnownSpeed() {
        return this.knownMovement;
    }

    // Look direction from the rotations, in degrees as the game keeps them.
    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored, so the current rotations are used where the game's Entity
        // blends them with the previous tick's.
        float pitch = this.xRot * ((float) Math.PI / 180.0F);
        float yaw = -this.yRot * ((float) Math.PI / 180.0F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Vec3 getLookAngle() {
        return this.getViewVector(1.0F);
    }

    // Steps along the view ray and stops at the first non-air block; a miss ends at the full range.
    public HitResult pick(double range, float partialTick, boolean includeFluids) {
        Vec3 start = this.getEyePosition(partialTick);
        Vec3 view = this.getViewVector(partialTick);
        // Quarter-block steps can slip past thin corners, includeFluids is ignored and any non-air
        // block stops the ray, unlike the game's pick, which clips against block shapes.
        for (double travelled = 0.0D; travelled <= range; travelled += 0.25D) {
            Vec3 point = start.add(view.x * travelled, view.y * travelled, view.z * travelled);
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!this.level.getBlockState(pos).isAir()) {
                return new BlockHitResult(point, pos);
            }
        }
        Vec3 end = start.add(view.x * range, view.y * range, view.z * range);
        return BlockHitResult.miss(end, BlockPos.containing(end.x, end.y, end.z));
    }

    public Vec3 getEyePosition() {
        return new Vec3(this.x, this.getEyeY(), this.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return this.getEyePosition();
    }

    public float getEyeHeight() {
        return this.getBbHeight() * 0.85F;
    }

    public float getBbWidth() {
        return this.type != null ? this.type.getWidth() : 0.6F;
    }

    public float getBbHeight() {
        return this.type != null ? this.type.getHeight() : 1.8F;
    }

    public AABB getBoundingBox() {
        double half = this.getBbWidth() / 2.0D;
        return new AABB(this.x - half, this.y, this.z - half, this.x + half, this.y + this.getBbHeight(), this.z + half);
    }

    public double distanceToSqr(Entity other) {
        return this.distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(Vec3 pos) {
        return this.distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isSprinting() {
        return this.sprinting;
    }

    public boolean isInWater() {
        return this.inWater;
    }

    public boolean isUnderWater() {
        return this.underWater;
    }

    // Lets the stand-in server or a test put the entity in water.
    public void setInWater(boolean inWater, boolean underWater) {
        this.inWater = inWater;
        this.underWater = underWater;
    }

    public boolean isInvisible() {
        return this.invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvulnerable() {
        return this.invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // Riding.
    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public void stopRiding() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    // Names.
    public Component getCustomName() {
        return this.customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public boolean hasCustomName() {
        return this.customName != null;
    }

    public boolean isCustomNameVisible() {
        return this.customNameVisible;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public Component getName() {
        return this.customName != null ? this.customName : this.getTypeName();
    }

    public Component getTypeName() {
        return this.type != null ? this.type.getDescription() : Component.literal("entity");
    }

    public Component getDisplayName() {
        // Plain name only; the game's display name adds team formatting, a hover event and the
        // UUID as insertion text.
        return this.getName();
    }

    public String getScoreboardName() {
        return this.getStringUUID();
    }

    // Fire.
    public boolean fireImmune() {
        return this.type != null && this.type.fireImmune();
    }

    public boolean isOnFire() {
        return !this.fireImmune() && this.remainingFireTicks > 0;
    }

    public int getRemainingFireTicks() {
        return this.remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        this.igniteForTicks((int) (seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (this.remainingFireTicks < ticks) {
            this.remainingFireTicks = ticks;
        }
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    // Removal.
    public boolean isRemoved() {
        return this.removalReason != null;
    }

    // The stand-in writes no chunks; this says whether a chunk save would keep the entity.
    public boolean shouldBeSaved() {
        // Riding is not looked at; the game's version also keeps a passenger, and a vehicle
        // carrying exactly one player, out of a chunk save.
        return this.removalReason == null || this.removalReason == RemovalReason.UNLOADED_TO_CHUNK;
    }

    public void remove(RemovalReason reason) {
        this.setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
        }
        // Passengers stay on and no level callback is told, whereas the game's Entity also
        // dismounts every passenger and notifies its level.
        this.stopRiding();
    }

    public void discard() {
        this.remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        // No die game event is raised, which the game's Entity.kill does after the removal.
        this.remove(RemovalReason.KILLED);
    }

    public boolean isAlive() {
        return !this.isRemoved();
    }

    // Ticking: counts the age and burns down the fire timer.
    public void tick() {
        this.baseTick();
    }

    public void baseTick() {
        this.tickCount++;
        if (this.invulnerableTime > 0) {
            this.invulnerableTime--;
        }
        // Only the timer shrinks; the game's baseTick also burns a non-immune entity every second
        // and updates its water and lava state.
        if (this.remainingFireTicks > 0) {
            this.remainingFireTicks--;
        }
    }

    // Damage: a plain entity takes none.
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
        // Refuses all damage here, whereas in the game this method is abstract and each entity
        // kind decides.
        return false;
    }

    public boolean hurtClient(DamageSource damageSource) {
        return false;
    }

    public boolean hurtOrSimulate(DamageSource damageSource, float amount) {
        if (this.level instanceof ServerLevel serverLevel) {
            return this.hurtServer(serverLevel, damageSource, amount);
        }
        return this.hurtClient(damageSource);
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public boolean isAlliedTo(Entity other) {
        // Always false here; the game's Entity compares scoreboard teams.
        return false;
    }

    public ItemStack getWeaponItem() {
        return null;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return this.spawnAtLocation(level, stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) {
            return null;
        }
        // No pickup delay is set, whereas the game gives the dropped item its default pickup
        // delay.
        ItemEntity itemEntity = new ItemEntity(level, this.x, this.y + yOffset, this.z, stack.copy());
        level.addFreshEntity(itemEntity);
        return itemEntity;
    }

    // Tracking by a player (boss bars and the like follow this).
    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    // Saving: the name's visibility, then the entity's own fields through add/readAdditionalSaveData.
    public void saveWithoutId(ValueOutput output) {
        // Only the name's visibility is written; the game's version also saves position, motion,
        // rotation, UUID, tags, custom name and more before the subclass fields.
        output.putBoolean("CustomNameVisible", this.customNameVisible);
        this.addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        this.customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        this.readAdditionalSaveData(input);
    }

    // Subclasses add their own fields.
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[id=" + this.id + ", x=" + this.x + ", y=" + this.y + ", z=" + this.z + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
