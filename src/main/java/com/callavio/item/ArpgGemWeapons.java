/*
 * Registers, for each gem in ArpgInfusedGemService.GEMS, a charged weapon series with diamond
 * stats and a lesser series with copper stats. Each series has a sword, an axe, a spear and one
 * item per custom weapon kind, and every item is recorded in a lookup map. Each series builds its
 * own ToolMaterial that overrides durability and the repair tag, picks a stat base item whose
 * numbers it copies, and registers under the "runeforged" namespace. The stack queries resolve an
 * ItemStack through that map, so they return null or false until register() has run.
 */
package com.callavio.item;

import com.callavio.combat.ArpgDamageElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ToolMaterial;

public final class ArpgGemWeapons {
    /**
     * Filled only by register(Identifier…) and keyed by item identity; LinkedHashMap keeps
     * insertion order, so definitions() lists weapons in registration order.
     */
    private static final Map<Item, Definition> WEAPONS = new LinkedHashMap<>();

    private ArpgGemWeapons() {
    }

    /**
     * For each gem, the charged series uses diamond durability (doubled for obsidian) and is
     * repaired with the gem item itself. The lesser series gets a "lesser_" prefix and copper
     * stats, is repaired with the raw material, and uses copper durability except for obsidian,
     * which gets diamond durability.
     */
    public static void register() {
        for (ArpgCurrencyDefinition gem : ArpgInfusedGemService.GEMS) {
            // Drops the first eight characters without checking them, so an id like "infused_ruby"
            // yields "ruby"; an id shorter than the prefix throws StringIndexOutOfBoundsException.
            String material = gem.itemId().substring("infused_".length());
            // element() and rawMaterial() throw for any gem outside their five cases, so GEMS may
            // hold only those gems.
            ArpgDamageElement element = element(gem);
            int chargedDurability = ToolMaterial.DIAMOND.durability() * (gem == ArpgCurrencyDefinition.INFUSED_OBSIDIAN ? 2 : 1);
            registerSeries(material, gem, element, Tier.CHARGED, ToolMaterial.DIAMOND, chargedDurability, ArpgItems.byDefinition(gem));

            ToolMaterial lesserAttackMaterial = ToolMaterial.COPPER;
            int lesserDurability = gem == ArpgCurrencyDefinition.INFUSED_OBSIDIAN
                ? ToolMaterial.DIAMOND.durability()
                : ToolMaterial.COPPER.durability();
            registerSeries("lesser_" + material, gem, element, Tier.LESSER, lesserAttackMaterial, lesserDurability, rawMaterial(gem));
        }
    }

    private static void registerSeries(
        String itemPrefix,
        ArpgCurrencyDefinition gem,
        ArpgDamageElement element,
        Tier tier,
        ToolMaterial attackMaterial,
        int durability,
        Item repairItem
    ) {
        // One material is shared by every item in the series, so all of them have the same
        // durability and repair tag.
        ToolMaterial material = material(itemPrefix, attackMaterial, durability);
        // The sword passes fixed attack values of 3.0 and -2.4 whatever the stat tier.
        register(itemPrefix, "sword", gem, element, tier, baseItem(attackMaterial, "sword"), null,
            new Item.Properties().sword(material, 3.0F, -2.4F), material, repairItem);
        Item axeBase = baseItem(attackMaterial, "axe");
        // register() applies axe() a second time for family "axe", using the same stat base
        // values.
        register(itemPrefix, "axe", gem, element, tier, axeBase, null,
            new Item.Properties().axe(material, axeDamage(axeBase), axeSpeed(axeBase)), material, repairItem);
        register(itemPrefix, "spear", gem, element, tier, baseItem(attackMaterial, "spear"), null,
            spearProperties(material, attackMaterial), material, repairItem);
        // Custom kinds are registered in enum declaration order, after the three vanilla families.
        for (ArpgCustomWeapons.WeaponKind kind : ArpgCustomWeapons.WeaponKind.values()) {
            registerCustom(itemPrefix, gem, element, tier, kind, attackMaterial, material, repairItem);
        }
    }

    private static void registerCustom(
        String itemPrefix,
        ArpgCurrencyDefinition gem,
        ArpgDamageElement element,
        Tier tier,
        ArpgCustomWeapons.WeaponKind kind,
        ToolMaterial attackMaterial,
        ToolMaterial material,
        Item repairItem
    ) {
        Item statBase = baseItem(attackMaterial, kind.id());
        // Example: a material durability of 1000 with a multiplier of 1.5 gives
        // Math.round(1500.0F) = 1500.
        int finalDurability = Math.round(material.durability() * kind.durabilityMultiplier());
        // Damage and speed come from the attack material's tier tables, not from the derived
        // material.
        Item.Properties properties = ArpgCustomWeapons.weaponProperties(material, kind, customDamage(attackMaterial, kind), customSpeed(attackMaterial, kind))
            .durability(finalDurability);
        register(itemPrefix, kind.id(), gem, element, tier, statBase, kind, properties, material, repairItem);
    }

    private static void register(
        String itemPrefix,
        String family,
        ArpgCurrencyDefinition gem,
        ArpgDamageElement element,
        Tier tier,
        Item statBase,
        ArpgCustomWeapons.WeaponKind kind,
        Item.Properties properties,
        ToolMaterial material,
        Item repairItem
    ) {
        // Example: prefix "lesser_ruby" and family "axe" give runeforged:lesser_ruby_axe.
        Identifier id = Identifier.fromNamespaceAndPath("runeforged", itemPrefix + "_" + family);
        properties.setId(ResourceKey.create(Registries.ITEM, id))
            .repairable(repairItem);
        // A non-null kind always yields an ArpgCustomWeaponItem. Otherwise the axe gets axe()
        // applied with the stat base's numbers, and the sword and spear use their properties
        // unchanged.
        Item item = kind != null
            ? new ArpgCustomWeaponItem(kind, material, properties)
            : "axe".equals(family)
                ? new Item(properties.axe(material, axeDamage(statBase), axeSpeed(statBase)))
                : new Item(properties);
        Registry.register(BuiltInRegistries.ITEM, id, item);
        // The Definition is stored under the very item instance just registered, which is what
        // definition(ItemStack) looks up.
        WEAPONS.put(item, new Definition(item, statBase, family, gem, element, tier));
    }

    /**
     * Copies the attack material's blocks, mining speed, damage bonus and enchantability. It
     * replaces only the durability and the repair tag, which becomes
     * runeforged:<prefix>_tool_materials.
     */
    private static ToolMaterial material(String itemPrefix, ToolMaterial attackMaterial, int durability) {
        return new ToolMaterial(
            attackMaterial.incorrectBlocksForDrops(),
            durability,
            attackMaterial.speed(),
            attackMaterial.attackDamageBonus(),
            attackMaterial.enchantmentValue(),
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", itemPrefix + "_tool_materials"))
        );
    }

    /**
     * Supplies the repair item for the lesser series only; the charged series repairs with the gem
     * item.
     */
    private static Item rawMaterial(ArpgCurrencyDefinition gem) {
        return switch (gem) {
            case INFUSED_OBSIDIAN -> Items.OBSIDIAN;
            case INFUSED_AMETHYST -> Items.AMETHYST_SHARD;
            case INFUSED_LAPIS_LAZULI -> Items.LAPIS_LAZULI;
            case INFUSED_RUBY -> Items.REDSTONE;
            case INFUSED_EMERALD -> Items.EMERALD;
            default -> throw new IllegalArgumentException("Not a weapon gem: " + gem);
        };
    }

    private static ArpgDamageElement element(ArpgCurrencyDefinition gem) {
        return switch (gem) {
            case INFUSED_OBSIDIAN -> ArpgDamageElement.PHYSICAL;
            case INFUSED_AMETHYST -> ArpgDamageElement.LIGHTNING;
            case INFUSED_LAPIS_LAZULI -> ArpgDamageElement.ICE;
            case INFUSED_RUBY -> ArpgDamageElement.FIRE;
            case INFUSED_EMERALD -> ArpgDamageElement.HOLY;
            default -> throw new IllegalArgumentException("Not a weapon gem: " + gem);
        };
    }

    /**
     * Copper and iron are matched by identity; any other material falls through to the diamond
     * items. A family string outside the seven cases throws.
     */
    private static Item baseItem(ToolMaterial material, String family) {
        if (material == ToolMaterial.COPPER) {
            return switch (family) {
                case "sword" -> Items.COPPER_SWORD;
                case "axe" -> Items.COPPER_AXE;
                case "spear" -> Items.COPPER_SPEAR;
                case "dagger" -> ArpgCustomWeapons.COPPER_DAGGER;
                case "rapier" -> ArpgCustomWeapons.COPPER_RAPIER;
                case "greatsword" -> ArpgCustomWeapons.COPPER_GREATSWORD;
                case "scythe" -> ArpgCustomWeapons.COPPER_SCYTHE;
                default -> throw new IllegalArgumentException("Unknown weapon family: " + family);
            };
        }
        if (material == ToolMaterial.IRON) {
            return switch (family) {
                case "sword" -> Items.IRON_SWORD;
                case "axe" -> Items.IRON_AXE;
                case "spear" -> Items.IRON_SPEAR;
                case "dagger" -> ArpgCustomWeapons.IRON_DAGGER;
                case "rapier" -> ArpgCustomWeapons.IRON_RAPIER;
                case "greatsword" -> ArpgCustomWeapons.IRON_GREATSWORD;
                case "scythe" -> ArpgCustomWeapons.IRON_SCYTHE;
                default -> throw new IllegalArgumentException("Unknown weapon family: " + family);
            };
        }
        return switch (family) {
            case "sword" -> Items.DIAMOND_SWORD;
            case "axe" -> Items.DIAMOND_AXE;
            case "spear" -> Items.DIAMOND_SPEAR;
            case "dagger" -> ArpgCustomWeapons.DIAMOND_DAGGER;
            case "rapier" -> ArpgCustomWeapons.DIAMOND_RAPIER;
            case "greatsword" -> ArpgCustomWeapons.DIAMOND_GREATSWORD;
            case "scythe" -> ArpgCustomWeapons.DIAMOND_SCYTHE;
            default -> throw new IllegalArgumentException("Unknown weapon family: " + family);
        };
    }

    /**
     * Returns a whole-number attack damage; any material that is neither copper nor iron uses the
     * last table. Example: a rapier gets 5 on copper and 7 on diamond, while the greatsword gets
     * 12 on every tier.
     */
    private static int customDamage(ToolMaterial material, ArpgCustomWeapons.WeaponKind kind) {
        if (material == ToolMaterial.COPPER) {
            return switch (kind) {
                case DAGGER -> 4;
                case RAPIER -> 5;
                case GREATSWORD -> 12;
                case SCYTHE -> 6;
            };
        }
        if (material == ToolMaterial.IRON) {
            return switch (kind) {
                case DAGGER -> 4;
                case RAPIER -> 6;
                case GREATSWORD -> 12;
                case SCYTHE -> 6;
            };
        }
        return switch (kind) {
            case DAGGER -> 4;
            case RAPIER -> 7;
            case GREATSWORD -> 12;
            case SCYTHE -> 7;
        };
    }

    /**
     * Only iron and diamond override the dagger, greatsword and scythe speeds. The rapier, and
     * every kind on copper or any other material, keeps kind.attackSpeed().
     */
    private static float customSpeed(ToolMaterial material, ArpgCustomWeapons.WeaponKind kind) {
        if (material == ToolMaterial.IRON) {
            return switch (kind) {
                case DAGGER -> 2.3F;
                case GREATSWORD -> 0.7F;
                case SCYTHE -> 1.2F;
                default -> kind.attackSpeed();
            };
        }
        if (material == ToolMaterial.DIAMOND) {
            return switch (kind) {
                case DAGGER -> 2.4F;
                case GREATSWORD -> 0.8F;
                case SCYTHE -> 1.2F;
                default -> kind.attackSpeed();
            };
        }
        return kind.attackSpeed();
    }

    /**
     * Chosen by stat base identity, so copper axes hit hardest (7.0), iron axes get 6.0 and
     * anything else gets 5.0.
     */
    private static float axeDamage(Item statBase) {
        if (statBase == Items.COPPER_AXE) {
            return 7.0F;
        }
        if (statBase == Items.IRON_AXE) {
            return 6.0F;
        }
        return 5.0F;
    }

    /**
     * Slower axes pair with the higher damage above: copper is -3.2, iron -3.1 and anything else
     * -3.0.
     */
    private static float axeSpeed(Item statBase) {
        if (statBase == Items.COPPER_AXE) {
            return -3.2F;
        }
        if (statBase == Items.IRON_AXE) {
            return -3.1F;
        }
        return -3.0F;
    }

    /**
     * statMaterial picks one of three fixed sets of nine tuning values, while material supplies
     * the durability and repair tag. Any material other than copper or iron takes the last set.
     */
    private static Item.Properties spearProperties(ToolMaterial material, ToolMaterial statMaterial) {
        if (statMaterial == ToolMaterial.COPPER) {
            return new Item.Properties().spear(material, 0.85F, 0.82F, 0.65F, 4.0F, 12.0F, 8.25F, 5.1F, 12.5F, 4.6F);
        }
        if (statMaterial == ToolMaterial.IRON) {
            return new Item.Properties().spear(material, 0.95F, 0.95F, 0.6F, 2.5F, 11.0F, 6.75F, 5.1F, 11.25F, 4.6F);
        }
        return new Item.Properties().spear(material, 1.05F, 1.075F, 0.5F, 3.0F, 10.0F, 6.5F, 5.1F, 10.0F, 4.6F);
    }

    /**
     * Returns an unmodifiable snapshot, so later registrations do not show up in a list already
     * returned.
     */
    public static List<Definition> definitions() {
        return List.copyOf(WEAPONS.values());
    }

    public static Definition definition(ItemStack stack) {
        // Null and empty stacks short-circuit to null before the map lookup; stacks of
        // unregistered items also give null.
        return stack == null || stack.isEmpty() ? null : WEAPONS.get(stack.getItem());
    }

    public static boolean isGemWeapon(ItemStack stack) {
        return definition(stack) != null;
    }

    public static boolean isLesser(ItemStack stack) {
        Definition definition = definition(stack);
        return definition != null && definition.tier() == Tier.LESSER;
    }

    public static boolean isCharged(ItemStack stack) {
        Definition definition = definition(stack);
        return definition != null && definition.tier() == Tier.CHARGED;
    }

    /**
     * True for every registered weapon except the obsidian ones, since only obsidian maps to
     * PHYSICAL.
     */
    public static boolean hasNativeElementalBase(ItemStack stack) {
        Definition definition = definition(stack);
        return definition != null && definition.element() != ArpgDamageElement.PHYSICAL;
    }

    public static double elementalBaseDamage(ItemStack stack, ArpgDamageElement element, double baseDamage) {
        Definition definition = definition(stack);
        // Example: a fire weapon asked for FIRE with base 8 returns 8, and with base -3 returns 0.
        // Asked for ICE, or called with a non-gem stack, it returns 0.
        return definition != null && definition.element() == element ? Math.max(0.0D, baseDamage) : 0.0D;
    }

    public enum Tier {
        LESSER,
        CHARGED
    }

    /**
     * statBase is the vanilla or custom item whose numbers the weapon copied; family is "sword",
     * "axe", "spear" or a custom kind id.
     */
    public record Definition(
        Item item,
        Item statBase,
        String family,
        ArpgCurrencyDefinition gem,
        ArpgDamageElement element,
        Tier tier
    ) {
    }
}
