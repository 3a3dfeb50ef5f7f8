// Stand-in for the game's Player: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public double fallDistance;

    // The UUID is derived from the name, as for an offline-mode profile.
    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.setSpeed((float) this.getAttributeValue(Attributes.MOVEMENT_SPEED));
    }

    /**
     * The game's player also has attributes such as block interaction range, block break speed and
     * luck, which this stub leaves out.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.1D)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0D)
                .add(Attributes.SWEEPING_DAMAGE_RATIO)
                .add(Attributes.ATTACK_KNOCKBACK);
    }

    @Override
    protected AttributeSupplier getDefaultAttributes() {
        return createAttributes().build();
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    public FoodData getFoodData() {
        return this.foodData;
    }

    public ItemCooldowns getCooldowns() {
        return this.cooldowns;
    }

    /**
     * Creative mode is read from the instabuild ability here; in the game it follows the player's
     * game mode.
     */
    public boolean isCreative() {
        return this.abilities.instabuild;
    }

    public boolean hasInfiniteMaterials() {
        return this.isCreative();
    }

    @Override
    public Component getName() {
        return Component.literal(this.name);
    }

    @Override
    public Component getDisplayName() {
        return this.getName();
    }

    @Override
    public String getScoreboardName() {
        return this.name;
    }

    // The main hand is the selected hotbar slot; other slots live in the equipment.
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? this.inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            this.inventory.setSelectedItem(stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    @Override
    protected void dropEquipment(ServerLevel level) {
        // The game skips this drop when the keepInventory game rule is on, and first destroys
        // items cursed with vanishing; this stub drops the inventory every time.
        this.inventory.dropAll();
        super.dropEquipment(level);
    }

    // Attack strength recharges over 20 / attack speed ticks.
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0D / this.getAttributeValue(Attributes.ATTACK_SPEED) * 20.0D);
    }

    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((this.attackStrengthTicker + partialTick) / this.getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        this.attackStrengthTicker = 0;
    }

    protected float baseDamageScaleFactor() {
        float strength = this.getAttackStrengthScale(0.5F);
        return 0.2F + strength * strength * 0.8F;
    }

    protected DamageSource createAttackSource(ItemStack itemStack) {
        return this.level().damageSources().playerAttack(this);
    }

    // Enchantments are not modelled, so the damage passes through.
    protected float getEnchantedDamage(Entity entity, float damage, DamageSource damageSource) {
        return damage;
    }

    protected boolean canCriticalAttack(Entity target) {
        // In the game, climbing and blindness also rule out a critical hit; this stub checks
        // neither.
        return this.fallDistance > 0.0D && !this.onGround() && !this.isPassenger() && !this.isInWater()
                && !this.isSprinting() && target instanceof LivingEntity;
    }

    // Main-hand melee hit: damage from the attribute, scaled by charge, crit and weapon bonus.
    public void attack(Entity target) {
        if (!target.isAttackable() || target.skipAttackInteraction(this)) {
            return;
        }
        ItemStack weapon = this.getWeaponItem();
        DamageSource damageSource = this.createAttackSource(weapon);
        float attackStrength = this.getAttackStrengthScale(0.5F);
        float damage = this.isAutoSpinAttack() ? this.autoSpinAttackDmg : (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        damage *= this.baseDamageScaleFactor();
        if (!weapon.isEmpty()) {
            damage += weapon.getItem().getAttackDamageBonus(target, damage, damageSource);
        }
        damage = this.getEnchantedDamage(target, damage, damageSource);
        boolean fullStrength = attackStrength > 0.9F;
        boolean critical = fullStrength && this.canCriticalAttack(target);
        if (critical) {
            damage *= 1.5F;
        }
        boolean sweep = fullStrength && !critical && !this.isSprinting() && this.onGround() && weapon.is(ItemTags.SWORDS);
        this.onAttack();
        boolean hurt = target.hurtOrSimulate(damageSource, damage);
        if (hurt) {
            if (target instanceof LivingEntity livingTarget) {
                float radians = this.getYRot() * ((float) Math.PI / 180.0F);
                livingTarget.knockback(0.4D, Mth.sin(radians), -Mth.cos(radians));
            }
            if (sweep) {
                this.doSweepAttack(target, damage, damageSource, attackStrength);
            }
            this.setLastHurtMob(target);
        }
        this.itemAttackInteraction(target, weapon, damageSource, hurt);
    }

    // A stab (spear-style) hit from the given slot.
    public boolean stabAttack(EquipmentSlot slot, Entity target, float baseDamage, boolean dealsDamage, boolean dealsKnockback, boolean dismounts) {
        ItemStack weapon = this.getItemBySlot(slot);
        DamageSource damageSource = this.createAttackSource(weapon);
        float damage = this.getEnchantedDamage(target, baseDamage, damageSource);
        boolean hurt = dealsDamage && target.hurtOrSimulate(damageSource, damage);
        if (dealsKnockback && target instanceof LivingEntity livingTarget) {
            float radians = this.getYRot() * ((float) Math.PI / 180.0F);
            livingTarget.knockback(0.4D, Mth.sin(radians), -Mth.cos(radians));
        }
        if (dismounts) {
            target.stopRiding();
        }
        this.itemAttackInteraction(target, weapon, damageSource, hurt);
        return hurt;
    }

    // A right-click on an entity: Fabric's UseEntityCallback runs first; the entity's own use is not modelled.
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return UseEntityCallback.EVENT.invoker().interact(this, this.level(), hand, entity, null);
    }

    public void onAttack() {
        this.resetAttackStrengthTicker();
    }

    // After a swing: the weapon records the hit on a living target.
    protected void itemAttackInteraction(Entity target, ItemStack weapon, DamageSource damageSource, boolean hurt) {
        if (hurt && !weapon.isEmpty() && target instanceof LivingEntity livingTarget) {
            weapon.hurtEnemy(livingTarget, this);
        }
    }

    // Hits the other living entities next to the target, within 3 blocks of the player.
    protected void doSweepAttack(Entity target, float damage, DamageSource damageSource, float attackStrength) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        float sweepDamage = 1.0F + (float) this.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO) * damage;
        for (LivingEntity nearby : serverLevel.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1.0D, 0.25D, 1.0D))) {
            if (nearby != this && nearby != target && !this.isAlliedTo(nearby) && this.distanceToSqr(nearby) < 9.0D) {
                float radians = this.getYRot() * ((float) Math.PI / 180.0F);
                nearby.knockback(0.4D, Mth.sin(radians), -Mth.cos(radians));
                nearby.hurtServer(serverLevel, damageSource, this.getEnchantedDamage(nearby, sweepDamage, damageSource) * attackStrength);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        this.cooldowns.tick();
        this.aiStep();
        if (this instanceof ServerPlayer serverPlayer) {
            this.foodData.tick(serverPlayer);
        }
    }

    // The inventory ticks; on peaceful, each second restores 1 health, 1 saturation and 1 food.
    public void aiStep() {
        this.inventory.tick();
        // The game also requires the natural regeneration game rule and restores food every 10
        // ticks; here no rule is checked and food comes back once per 20 ticks.
        if (this.level().getDifficulty() == Difficulty.PEACEFUL && this.tickCount % 20 == 0) {
            if (this.getHealth() < this.getMaxHealth()) {
                this.heal(1.0F);
            }
            if (this.foodData.getSaturationLevel() < 20.0F) {
                this.foodData.setSaturation(this.foodData.getSaturationLevel() + 1.0F);
            }
            if (this.foodData.needsFood()) {
                this.foodData.setFoodLevel(this.foodData.getFoodLevel() + 1);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the selected slot is saved here; the game also writes the inventory items,
        // abilities, food data and score.
        output.putInt("SelectedItemSlot", this.inventory.getSelectedSlot());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }
}
