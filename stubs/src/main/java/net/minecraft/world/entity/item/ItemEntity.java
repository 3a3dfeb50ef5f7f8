// Stand-in for the game's ItemEntity: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private static final int UNLIMITED_AGE = Short.MIN_VALUE;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int health = 5;
    private int pickupDelay;
    private Entity thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        this.setPos(x, y, z);
        this.setItem(stack);
    }

    public ItemStack getItem() {
        return this.item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack == null ? ItemStack.EMPTY : stack;
    }

    // The age is pinned so the ordinary despawn never comes.
    public void setUnlimitedLifetime() {
        this.age = UNLIMITED_AGE;
    }

    public boolean hasPickUpDelay() {
        return this.pickupDelay > 0;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower;
    }

    public Entity getOwner() {
        return this.thrower;
    }

    // A player touching the drop takes what fits into its inventory once the pickup delay is over.
    public void playerTouch(Player player) {
        // Unlike the game, any player may take the drop, ignoring a target player, and no pickup
        // stat or animation follows.
        if (this.level().isClientSide() || this.pickupDelay > 0) {
            return;
        }
        player.getInventory().add(this.item);
        if (this.item.isEmpty()) {
            this.discard();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.item.isEmpty()) {
            this.discard();
            return;
        }
        // Every positive delay counts down here; the game keeps the never-pickup value 32767
        // fixed.
        if (this.pickupDelay > 0) {
            this.pickupDelay--;
        }
        if (this.age != UNLIMITED_AGE) {
            this.age++;
        }
        if (!this.level().isClientSide() && this.age >= LIFETIME) {
            this.discard();
        }
    }

    @Override
    public boolean fireImmune() {
        return super.fireImmune();
    }

    @Override
    public boolean hurtClient(DamageSource source) {
        return !this.isInvulnerable();
    }

    // Damage wears the drop down; it is gone once its health runs out.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (this.isInvulnerable() || this.isRemoved()) {
            return false;
        }
        this.health = (int) (this.health - damage);
        if (this.health <= 0) {
            this.discard();
        }
        return true;
    }

    /**
     * The game also saves and loads the item stack and owner; here only these three numbers
     * persist.
     */
    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Health", this.health);
        output.putInt("Age", this.age);
        output.putInt("PickupDelay", this.pickupDelay);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        this.health = input.getIntOr("Health", 5);
        this.age = input.getIntOr("Age", 0);
        this.pickupDelay = input.getIntOr("PickupDelay", 0);
    }
}
