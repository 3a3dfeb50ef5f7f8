// Stand-in for the game's DamageTypes: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public class DamageTypes {
    // Every key below, so the stand-in server can fill its damage type registry (message id = path).
    public static final List<ResourceKey<DamageType>> ALL = new ArrayList<>();

    public static final ResourceKey<DamageType> ARROW = register("arrow");
    public static final ResourceKey<DamageType> DROWN = register("drown");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion");
    public static final ResourceKey<DamageType> FREEZE = register("freeze");
    public static final ResourceKey<DamageType> GENERIC = register("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
    public static final ResourceKey<DamageType> HOT_FLOOR = register("hot_floor");
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire");
    public static final ResourceKey<DamageType> IN_WALL = register("in_wall");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic");
    public static final ResourceKey<DamageType> LAVA = register("lava");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt");
    public static final ResourceKey<DamageType> MACE_SMASH = register("mace_smash");
    public static final ResourceKey<DamageType> MAGIC = register("magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = register("mob_attack_no_aggro");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire");
    public static final ResourceKey<DamageType> OUTSIDE_BORDER = register("outside_border");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion");
    public static final ResourceKey<DamageType> STARVE = register("starve");
    public static final ResourceKey<DamageType> STING = register("sting");
    public static final ResourceKey<DamageType> WITHER = register("wither");

    // Fills a damage type registry with every key above (message id = path) and, for a mapped
    // registry, the vanilla tag members the mod asks about; the server calls this for its levels.
    public static void bootstrap(Registry<DamageType> registry) {
        // The game's bootstrap works on a bootstrap context and registers every vanilla damage
        // type, far more than the keys listed here.
        for (ResourceKey<DamageType> key : ALL) {
            if (registry.getOptional(key).isEmpty()) {
                // The message id is the key's path and the exhaustion is the record's default,
                // while the game's types set their own, such as the message id inFire for in_fire.
                Registry.register(registry, key, new DamageType(key.identifier().getPath()));
            }
        }
        if (registry instanceof MappedRegistry<DamageType> mapped) {
            // Each tag holds only the members named here; the game fills these tags from data with
            // more members, such as trident in is_projectile.
            tag(mapped, DamageTypeTags.IS_FIRE, IN_FIRE, ON_FIRE, LAVA, HOT_FLOOR);
            tag(mapped, DamageTypeTags.IS_PROJECTILE, ARROW, MOB_PROJECTILE);
            tag(mapped, DamageTypeTags.IS_EXPLOSION, EXPLOSION, PLAYER_EXPLOSION);
            tag(mapped, DamageTypeTags.IS_LIGHTNING, LIGHTNING_BOLT);
            tag(mapped, DamageTypeTags.IS_FREEZING, FREEZE);
            tag(mapped, DamageTypeTags.BYPASSES_INVULNERABILITY, GENERIC_KILL);
            tag(mapped, DamageTypeTags.BYPASSES_EFFECTS, STARVE);
        }
    }

    @SafeVarargs
    private static void tag(MappedRegistry<DamageType> registry, TagKey<DamageType> tag, ResourceKey<DamageType>... keys) {
        for (ResourceKey<DamageType> key : keys) {
            registry.addToTag(tag, key.identifier());
        }
    }

    private static ResourceKey<DamageType> register(String name) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        ALL.add(key);
        return key;
    }
}
