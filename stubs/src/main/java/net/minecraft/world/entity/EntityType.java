// Stand-in for the game's EntityType: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * Holds a kind's factory, size, fire immunity and peaceful flag, with its registry holder bound
 * after registration. Unlike the game's class, create skips the feature-flag check, and the
 * translation key is built lazily from the registry id, with entity.unregistered as the fallback.
 */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private final boolean allowedInPeaceful;
    private Holder.Reference<EntityType<?>> builtInRegistryHolder;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, float width, float height, boolean fireImmune, boolean allowedInPeaceful) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.allowedInPeaceful = allowedInPeaceful;
    }

    // Set once by EntityTypes when the type is registered.
    void bindHolder(Holder.Reference<EntityType<?>> holder) {
        this.builtInRegistryHolder = holder;
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return this.builtInRegistryHolder;
    }

    // Null for types that cannot be made this way (players).
    public T create(Level level, EntitySpawnReason reason) {
        return this.factory == null ? null : this.factory.create(this, level);
    }

    public String getDescriptionId() {
        if (this.descriptionId == null) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            this.descriptionId = id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
        }
        return this.descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(this.getDescriptionId());
    }

    public String toShortString() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered" : id.getPath();
    }

    public boolean fireImmune() {
        return this.fireImmune;
    }

    public boolean isAllowedInPeaceful() {
        return this.allowedInPeaceful;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    @Override
    public String toString() {
        return "EntityType[" + this.toShortString() + "]";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
