// Stand-in for the game's Enchantments: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// Keys of vanilla enchantments; the enchantments themselves live in the level's enchantment registry.
public final class Enchantments {
    public static final ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect");
    public static final ResourceKey<Enchantment> FLAME = key("flame");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");

    private Enchantments() {
    }

    // Fills an enchantment registry with the keys above (name and highest level); the server calls this.
    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, FIRE_ASPECT, "Fire Aspect", 2);
        register(registry, FLAME, "Flame", 1);
        register(registry, LOOTING, "Looting", 3);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, String name, int maxLevel) {
        if (registry.getOptional(key).isEmpty()) {
            String nameKey = "enchantment.minecraft." + key.identifier().getPath();
            Registry.register(registry, key, new Enchantment(Component.translatableWithFallback(nameKey, name), maxLevel));
        }
    }

    private static ResourceKey<Enchantment> key(String path) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
