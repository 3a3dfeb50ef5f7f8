// Stand-in for the game's Mob: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    private DropChances dropChances = DropChances.DEFAULT;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.xpReward = this instanceof Enemy ? 5 : 0;
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_KNOCKBACK);
    }

    @Override
    protected AttributeSupplier getDefaultAttributes() {
        return createMobAttributes().add(Attributes.ATTACK_DAMAGE).build();
    }

    public LivingEntity getTarget() {
        return this.target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    // The AI itself is not modelled; a server tick only runs the per-kind server step and loot pick-up.
    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel serverLevel && !this.noAi && this.isAlive()) {
            this.customServerAiStep(serverLevel);
            if (this.canPickUpLoot()) {
                // Item entities within a block around the mob that it wants are picked up.
                for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class, this.getBoundingBox().inflate(1.0D, 0.0D, 1.0D))) {
                    if (!itemEntity.isRemoved() && !itemEntity.getItem().isEmpty() && !itemEntity.hasPickUpDelay()
                            && this.wantsToPickUp(serverLevel, itemEntity.getItem())) {
                        this.pickUpItem(serverLevel, itemEntity);
                    }
                }
            }
        }
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    // Melee hit: attack damage attribute, then the weapon's bonus, through the target's hurtServer.
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack weapon = this.getWeaponItem();
        DamageSource damageSource = level.damageSources().mobAttack(this);
        if (!weapon.isEmpty()) {
            damage += weapon.getItem().getAttackDamageBonus(target, damage, damageSource);
        }
        boolean hurt = target.hurtServer(level, damageSource, damage);
        if (hurt) {
            this.setLastHurtMob(target);
        }
        return hurt;
    }

    // Drop chances.
    public DropChances getDropChances() {
        return this.dropChances;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        this.dropChances = this.dropChances.withEquipmentChance(slot, chance);
    }

    public void setGuaranteedDrop(EquipmentSlot slot) {
        this.dropChances = this.dropChances.withGuaranteedDrop(slot);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        super.dropCustomDeathLoot(level, source, killedByPlayer);
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return this.xpReward;
    }

    // Persistence and despawning.
    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean requiresCustomPersistence() {
        return this.isPassenger();
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    // Despawns a mob that no player is within 128 blocks of, unless it must persist.
    public void checkDespawn() {
        if (this.persistenceRequired || this.requiresCustomPersistence()) {
            return;
        }
        Player nearest = this.level().getNearestPlayer(this, -1.0D);
        if (nearest == null) {
            return;
        }
        double distance = nearest.distanceToSqr(this);
        if (distance > 128.0D * 128.0D && this.removeWhenFarAway(distance)) {
            this.discard();
        }
    }

    // Picking up items.
    public boolean canPickUpLoot() {
        return this.canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        return this.canPickUpLoot();
    }

    protected void pickUpItem(ServerLevel level, ItemEntity itemEntity) {
        ItemStack stack = itemEntity.getItem();
        ItemStack equipped = this.equipItemIfPossible(level, stack.copy());
        if (!equipped.isEmpty()) {
            stack.shrink(equipped.getCount());
            if (stack.isEmpty()) {
                itemEntity.discard();
            }
        }
    }

    // Puts the stack into its slot when that slot is empty; returns what was equipped.
    public ItemStack equipItemIfPossible(ServerLevel level, ItemStack stack) {
        EquipmentSlot slot = this.getEquipmentSlotForItem(stack);
        if (stack.isEmpty() || !this.getItemBySlot(slot).isEmpty()) {
            return ItemStack.EMPTY;
        }
        this.setItemSlot(slot, stack);
        this.setGuaranteedDrop(slot);
        this.persistenceRequired = true;
        return stack;
    }

    // Called once with the reason the mob came into the world, before it is added to the level.
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason spawnReason, SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    // Conversion (zombie to drowned, ...): the new mob takes this one's place and is added; a single conversion removes this one.
    public <T extends Mob> T convertTo(EntityType<T> entityType, ConversionParams params, EntitySpawnReason spawnReason, ConversionParams.AfterConversion<T> afterConversion) {
        if (this.isRemoved() || !(this.level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        T converted = entityType.create(serverLevel, spawnReason);
        if (converted == null) {
            return null;
        }
        converted.snapTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        afterConversion.finalizeConversion(converted);
        serverLevel.addFreshEntity(converted);
        if (params.type() == ConversionType.SINGLE) {
            this.discard();
        }
        return converted;
    }

    // Default equipment is rolled by each monster kind in the game; the plain mob gets none.
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    protected void populateDefaultEquipmentEnchantments(ServerLevelAccessor level, RandomSource random, DifficultyInstance difficulty) {
    }
}
