// Stand-in for the game's EntityTypes: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.level.Level;

/**
 * Registers each kind under the default namespace with a size, a fire-immunity flag and a peaceful
 * flag, binds its holder, then fills a few entity-type tags in code. In the game, tags come from
 * data packs and each kind has its own class. Here several kinds share plain classes, and the tags
 * list only kinds registered in this class.
 */
public class EntityTypes {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5F, 1.975F, false, true);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F, false, true);
    public static final EntityType<Blaze> BLAZE = register("blaze", Blaze::new, 0.6F, 1.8F, true, false);
    public static final EntityType<AbstractSkeleton> BOGGED = register("bogged", PlainSkeleton::new, 0.6F, 1.99F, false, false);
    public static final EntityType<Monster> BREEZE = register("breeze", PlainMonster::new, 0.6F, 1.77F, false, false);
    public static final EntityType<Animal> COW = register("cow", PlainAnimal::new, 0.9F, 1.4F, false, true);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, 0.6F, 1.7F, false, false);
    /**
     * Drowned are built as plain Zombie instances here, while the game gives them their own
     * Drowned subclass.
     */
    public static final EntityType<Zombie> DROWNED = register("drowned", Zombie::new, 0.6F, 1.95F, false, false);
    public static final EntityType<Monster> ELDER_GUARDIAN = register("elder_guardian", PlainMonster::new, 1.9975F, 1.9975F, false, false);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, 16.0F, 8.0F, true, false);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", FishingHook::new, 0.25F, 0.25F, false, true);
    /**
     * Enderman, warden, evoker and the other PlainMonster kinds lack the game's own behaviour
     * classes.
     */
    public static final EntityType<Monster> ENDERMAN = register("enderman", PlainMonster::new, 0.6F, 2.9F, false, false);
    public static final EntityType<Endermite> ENDERMITE = register("endermite", Endermite::new, 0.4F, 0.3F, false, false);
    public static final EntityType<Monster> EVOKER = register("evoker", PlainMonster::new, 0.6F, 1.95F, false, false);
    public static final EntityType<Monster> GUARDIAN = register("guardian", PlainMonster::new, 0.85F, 0.85F, false, false);
    public static final EntityType<PathfinderMob> IRON_GOLEM = register("iron_golem", PlainCreature::new, 1.4F, 2.7F, false, true);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, false, true);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, 0.0F, 0.0F, false, true);
    public static final EntityType<Phantom> PHANTOM = register("phantom", Phantom::new, 0.9F, 0.5F, false, false);
    public static final EntityType<Piglin> PIGLIN = register("piglin", Piglin::new, 0.6F, 1.95F, false, false);
    public static final EntityType<Monster> PIGLIN_BRUTE = register("piglin_brute", PlainMonster::new, 0.6F, 1.95F, false, false);
    public static final EntityType<Pillager> PILLAGER = register("pillager", Pillager::new, 0.6F, 1.95F, false, false);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, false, true);
    public static final EntityType<Monster> RAVAGER = register("ravager", PlainMonster::new, 1.95F, 2.2F, false, false);
    public static final EntityType<Shulker> SHULKER = register("shulker", Shulker::new, 1.0F, 1.0F, true, false);
    public static final EntityType<Silverfish> SILVERFISH = register("silverfish", Silverfish::new, 0.4F, 0.3F, false, false);
    public static final EntityType<AbstractSkeleton> SKELETON = register("skeleton", PlainSkeleton::new, 0.6F, 1.99F, false, false);
    public static final EntityType<Slime> SLIME = register("slime", Slime::new, 0.52F, 0.52F, false, false);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", Display.TextDisplay::new, 0.0F, 0.0F, false, true);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, 0.5F, 0.5F, false, true);
    public static final EntityType<Vex> VEX = register("vex", Vex::new, 0.4F, 0.8F, true, false);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F, false, true);
    public static final EntityType<Monster> VINDICATOR = register("vindicator", PlainMonster::new, 0.6F, 1.95F, false, false);
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", WanderingTrader::new, 0.6F, 1.95F, false, true);
    public static final EntityType<Monster> WARDEN = register("warden", PlainMonster::new, 0.9F, 2.9F, true, false);
    public static final EntityType<Monster> WITCH = register("witch", PlainMonster::new, 0.6F, 1.95F, false, false);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, 0.9F, 3.5F, true, false);
    public static final EntityType<AbstractSkeleton> WITHER_SKELETON = register("wither_skeleton", PlainSkeleton::new, 0.7F, 2.4F, true, false);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F, false, false);
    public static final EntityType<ZombifiedPiglin> ZOMBIFIED_PIGLIN = register("zombified_piglin", ZombifiedPiglin::new, 0.6F, 1.95F, true, false);

    // The vanilla entity-type tags the game's own data puts these kinds in.
    static {
        // The game's tags hold more kinds than these. For example, its undead tag also lists husk
        // and stray, which are not registered here.
        tag(EntityTypeTags.UNDEAD, List.of(BOGGED, DROWNED, PHANTOM, SKELETON, WITHER, WITHER_SKELETON, ZOMBIE, ZOMBIFIED_PIGLIN));
        tag(EntityTypeTags.ILLAGER, List.of(EVOKER, PILLAGER, VINDICATOR));
        tag(EntityTypeTags.AQUATIC, List.of(ELDER_GUARDIAN, GUARDIAN));
        tag(EntityTypeTags.ARTHROPOD, List.of(ENDERMITE, SILVERFISH));
    }

    private static void tag(TagKey<EntityType<?>> tag, List<EntityType<?>> types) {
        for (EntityType<?> type : types) {
            BuiltInRegistries.ENTITY_TYPE.addToTag(tag, BuiltInRegistries.ENTITY_TYPE.getKey(type));
        }
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
            float width, float height, boolean fireImmune, boolean allowedInPeaceful) {
        EntityType<T> type = new EntityType<>(factory, width, height, fireImmune, allowedInPeaceful);
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        Holder.Reference<EntityType<?>> holder = Registry.registerForHolder(BuiltInRegistries.ENTITY_TYPE, key, type);
        type.bindHolder(holder);
        return type;
    }

    // Kinds whose own class the mod never names are plain hostile mobs (or a plain creature or animal) here.
    public static class PlainMonster extends Monster {
        public PlainMonster(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }
    }

    public static class PlainSkeleton extends AbstractSkeleton {
        public PlainSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
            super(type, level);
        }
    }

    public static class PlainCreature extends PathfinderMob {
        public PlainCreature(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }

    public static class PlainAnimal extends Animal {
        public PlainAnimal(EntityType<? extends Animal> type, Level level) {
            super(type, level);
        }
    }
}
