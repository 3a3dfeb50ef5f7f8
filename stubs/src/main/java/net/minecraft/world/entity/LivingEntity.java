// Stand-in for the game's LivingEntity: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Keeps health, absorption, attributes, effects and equipment as plain fields. Damage runs
 * hurtServer, then actuallyHurt, then die, then death loot, with no armor, game rules or client
 * sync. Save data holds only health.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private AttributeSupplier attributeDefaults;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected final EntityEquipment equipment = new EntityEquipment();
    private float health;
    private float absorptionAmount;
    protected float lastHurt;
    public int hurtTime;
    public int deathTime;
    protected boolean dead;
    protected int attackStrengthTicker;
    protected int autoSpinAttackTicks;
    protected float autoSpinAttackDmg;
    protected ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean fallFlying;
    private float speed;
    public float xxa;
    public float zza;
    public boolean swinging;
    public InteractionHand swingingArm;
    private DamageSource lastDamageSource;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private LivingEntity lastHurtMob;
    private final Map<EquipmentSlot, ItemStack> lastEquipmentItems = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = this.getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE);
    }

    // The base values this kind starts from; a kind with other bases overrides this.
    protected AttributeSupplier getDefaultAttributes() {
        return createLivingAttributes().build();
    }

    // Attributes: every attribute is present, created at its base value on first use.
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        AttributeInstance instance = this.attributes.get(attribute);
        if (instance == null) {
            if (this.attributeDefaults == null) {
                this.attributeDefaults = this.getDefaultAttributes();
            }
            instance = this.attributeDefaults.createInstance(attribute);
            this.attributes.put(attribute, instance);
        }
        return instance;
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return this.getAttribute(attribute).getValue();
    }

    // Health.
    public float getHealth() {
        return this.health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, this.getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) this.getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        float current = this.getHealth();
        if (current > 0.0F) {
            this.setHealth(current + amount);
        }
    }

    public boolean isDeadOrDying() {
        return this.getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !this.isRemoved() && this.getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return this.absorptionAmount;
    }

    public void setAbsorptionAmount(float absorptionAmount) {
        this.absorptionAmount = Math.max(0.0F, absorptionAmount);
    }

    public int getArmorValue() {
        return (int) Math.floor(this.getAttributeValue(Attributes.ARMOR));
    }

    // Damage: within the invulnerability window only the part above the last hit lands.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
        if (this.isInvulnerable() || this.isRemoved() || this.dead || this.isDeadOrDying()) {
            return false;
        }
        if (amount < 0.0F) {
            amount = 0.0F;
        }
        if (this.invulnerableTime > 10) {
            if (amount <= this.lastHurt) {
                return false;
            }
            this.actuallyHurt(level, damageSource, amount - this.lastHurt);
            this.lastHurt = amount;
        } else {
            this.lastHurt = amount;
            this.invulnerableTime = 20;
            this.actuallyHurt(level, damageSource, amount);
            this.hurtTime = 10;
        }
        this.lastDamageSource = damageSource;
        Entity attacker = damageSource.getEntity();
        if (attacker instanceof LivingEntity livingAttacker) {
            this.setLastHurtByMob(livingAttacker);
            livingAttacker.setLastHurtMob(this);
        }
        if (attacker instanceof Player player) {
            this.lastHurtByPlayer = player;
        }
        if (this.isDeadOrDying()) {
            this.die(damageSource);
        }
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource damageSource, float amount) {
        amount = this.getDamageAfterArmorAbsorb(damageSource, amount);
        amount = this.getDamageAfterMagicAbsorb(damageSource, amount);
        float absorbed = Math.min(amount, this.getAbsorptionAmount());
        this.setAbsorptionAmount(this.getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        if (amount > 0.0F) {
            this.setHealth(this.getHealth() - amount);
        }
    }

    // Armor and resistance are not modelled here: the amount passes through.
    protected float getDamageAfterArmorAbsorb(DamageSource damageSource, float amount) {
        return amount;
    }

    protected float getDamageAfterMagicAbsorb(DamageSource damageSource, float amount) {
        return amount;
    }

    public void die(DamageSource damageSource) {
        if (this.isRemoved() || this.dead) {
            return;
        }
        this.dead = true;
        if (this.level() instanceof ServerLevel serverLevel) {
            this.dropAllDeathLoot(serverLevel, damageSource);
            // The game's die also credits the killer, broadcasts the death and sets the dying
            // pose. Here it only marks the entity dead, drops loot and fires the Fabric
            // after-death event.
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, damageSource);
        }
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource damageSource) {
        // The game counts a player kill only within a time window after a player's hit. It also
        // honours the mob-loot game rule and drops experience. Here any earlier player hit counts,
        // and there is no rule and no experience.
        boolean playerKill = this.lastHurtByPlayer != null;
        this.dropFromLootTable(level, damageSource, playerKill);
        this.dropCustomDeathLoot(level, damageSource, playerKill);
        this.dropEquipment(level);
    }

    // The stand-in has no loot tables, so nothing is rolled here.
    protected void dropFromLootTable(ServerLevel level, DamageSource damageSource, boolean playerKill) {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean killedByPlayer) {
    }

    protected void dropEquipment(ServerLevel level) {
        this.equipment.dropAll(this);
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        // Both flags are ignored, and the item gets no throw velocity, unlike the game's drop.
        if (stack.isEmpty() || !(this.level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        ItemEntity itemEntity = new ItemEntity(serverLevel, this.getX(), this.getEyeY() - 0.3D, this.getZ(), stack.copy());
        serverLevel.addFreshEntity(itemEntity);
        return itemEntity;
    }

    public int getExperienceReward(ServerLevel level, Entity killer) {
        return this.getBaseExperienceReward(level);
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    public void knockback(double strength, double x, double z) {
        // The game also halves the existing velocity and lifts an entity that is on the ground.
        // Here the push is only added horizontally.
        strength *= 1.0D - this.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0.0D) {
            this.hurtMarked = true;
            double length = Math.sqrt(x * x + z * z);
            if (length > 1.0E-7D) {
                this.setDeltaMovement(this.getDeltaMovement().add(-x / length * strength, 0.0D, -z / length * strength));
            }
        }
    }

    public void knockback(double strength, double x, double z, DamageSource damageSource, float damage) {
        this.knockback(strength, x, z);
    }

    // Who hurt whom.
    public DamageSource getLastDamageSource() {
        return this.lastDamageSource;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = this.tickCount;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
    }

    // Effects.
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // The game checks whether the mob can be affected and merges the new effect into the
        // existing instance. Here a stronger or longer instance simply replaces the old one.
        MobEffectInstance current = this.activeEffects.get(effect.getEffect());
        if (current != null && current.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        if (current != null && current.getAmplifier() == effect.getAmplifier()
                && current.getDuration() != -1 && effect.getDuration() != -1 && current.getDuration() >= effect.getDuration()) {
            return false;
        }
        this.activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return this.activeEffects.get(effect);
    }

    public boolean removeAllEffects() {
        boolean any = !this.activeEffects.isEmpty();
        this.activeEffects.clear();
        return any;
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> iterator = this.activeEffects.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().tick()) {
                iterator.remove();
            }
        }
    }

    // Equipment.
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return this.equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        this.equipment.set(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return this.getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return this.getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return this.getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        this.setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // The stand-in items carry no equippable data, so the armor slot is read from the item id.
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return EquipmentSlot.MAINHAND;
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (path.endsWith("_helmet") || path.endsWith("_skull") || path.endsWith("_head") || path.equals("carved_pumpkin")) {
            return EquipmentSlot.HEAD;
        }
        if (path.endsWith("_chestplate") || path.equals("elytra")) {
            return EquipmentSlot.CHEST;
        }
        if (path.endsWith("_leggings")) {
            return EquipmentSlot.LEGS;
        }
        if (path.endsWith("_boots")) {
            return EquipmentSlot.FEET;
        }
        return path.equals("shield") ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }

    @Override
    public ItemStack getWeaponItem() {
        return this.getMainHandItem();
    }

    public HumanoidArm getMainArm() {
        // Always right-handed, whereas game mobs can be left-handed.
        return HumanoidArm.RIGHT;
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        this.swinging = true;
        this.swingingArm = hand;
    }

    // Reach for an attack with the given item, from the interaction range attribute.
    public AttackRange getAttackRangeWith(ItemStack weaponItem) {
        float reach = (float) this.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        return new AttackRange(0.0F, reach, 0.0F, reach + 2.0F, 0.3F, 1.0F);
    }

    // Using items.
    public boolean isUsingItem() {
        return !this.useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return this.useItem;
    }

    public InteractionHand getUsedItemHand() {
        return this.usedHand;
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
    }

    public boolean isBlocking() {
        // Never blocking, even with a raised shield, unlike the game.
        return false;
    }

    public boolean isFallFlying() {
        return this.fallFlying;
    }

    public boolean isAutoSpinAttack() {
        return this.autoSpinAttackTicks > 0;
    }

    public float getSpeed() {
        return this.speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isBaby() {
        return false;
    }

    // No world ray casts here: every entity is in sight.
    public boolean hasLineOfSight(Entity entity) {
        return entity.level() == this.level();
    }

    // What left a slot takes its item modifiers off, what came in puts them on.
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack previous = this.lastEquipmentItems.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack current = this.getItemBySlot(slot);
            if (!ItemStack.matches(previous, current)) {
                previous.forEachModifier(slot, (attribute, modifier) -> this.getAttribute(attribute).removeModifier(modifier.id()));
                current.forEachModifier(slot, (attribute, modifier) -> this.getAttribute(attribute).addOrUpdateTransientModifier(modifier));
                this.lastEquipmentItems.put(slot, current.copy());
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        this.detectEquipmentUpdates();
        this.attackStrengthTicker++;
        if (this.hurtTime > 0) {
            this.hurtTime--;
        }
        if (this.autoSpinAttackTicks > 0) {
            this.autoSpinAttackTicks--;
        }
        this.tickEffects();
        if (this.isDeadOrDying()) {
            this.deathTime++;
            if (this.deathTime >= 20 && !this.isRemoved()) {
                this.remove(RemovalReason.KILLED);
            }
        }
    }

    @Override
    public void kill(ServerLevel level) {
        this.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The game also saves effects, attributes and much more. Only health survives here.
        output.putFloat("Health", this.health);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // The stored value is not clamped to max health, unlike the game's setHealth.
        this.health = input.getFloatOr("Health", this.getMaxHealth());
    }
}
