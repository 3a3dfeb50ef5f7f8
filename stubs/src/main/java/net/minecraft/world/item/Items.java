// Stand-in for the game's Items: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item.Properties;
import net.minecraft.world.item.enchantment.ItemEnchantments;

// The vanilla items this mod names, each registered in BuiltInRegistries.ITEM as minecraft:<lower_name>.
// Numbers (durability, damage, speed, armor) are the game's published item stats.
public final class Items {
    public static final Item AIR = register("air", new Properties());
    public static final Item WOODEN_SWORD = register("wooden_sword", new Properties().sword(ToolMaterial.WOOD, 3.0F, -2.4F));
    public static final Item STONE_SWORD = register("stone_sword", new Properties().sword(ToolMaterial.STONE, 3.0F, -2.4F));
    public static final Item COPPER_SWORD = register("copper_sword", new Properties().sword(ToolMaterial.COPPER, 3.0F, -2.4F));
    public static final Item IRON_SWORD = register("iron_sword", new Properties().sword(ToolMaterial.IRON, 3.0F, -2.4F));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Properties().sword(ToolMaterial.GOLD, 3.0F, -2.4F));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Properties().sword(ToolMaterial.DIAMOND, 3.0F, -2.4F));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Properties().sword(ToolMaterial.NETHERITE, 3.0F, -2.4F));
    public static final Item WOODEN_AXE = register("wooden_axe", new Properties().axe(ToolMaterial.WOOD, 6.0F, -3.2F));
    public static final Item STONE_AXE = register("stone_axe", new Properties().axe(ToolMaterial.STONE, 7.0F, -3.2F));
    public static final Item COPPER_AXE = register("copper_axe", new Properties().axe(ToolMaterial.COPPER, 7.0F, -3.2F));
    public static final Item IRON_AXE = register("iron_axe", new Properties().axe(ToolMaterial.IRON, 6.0F, -3.1F));
    public static final Item GOLDEN_AXE = register("golden_axe", new Properties().axe(ToolMaterial.GOLD, 6.0F, -3.0F));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Properties().axe(ToolMaterial.DIAMOND, 5.0F, -3.0F));
    public static final Item NETHERITE_AXE = register("netherite_axe", new Properties().axe(ToolMaterial.NETHERITE, 5.0F, -3.0F));
    public static final Item WOODEN_SPEAR = register("wooden_spear", new Properties().spear(ToolMaterial.WOOD));
    public static final Item STONE_SPEAR = register("stone_spear", new Properties().spear(ToolMaterial.STONE));
    public static final Item COPPER_SPEAR = register("copper_spear", new Properties().spear(ToolMaterial.COPPER));
    public static final Item IRON_SPEAR = register("iron_spear", new Properties().spear(ToolMaterial.IRON));
    public static final Item GOLDEN_SPEAR = register("golden_spear", new Properties().spear(ToolMaterial.GOLD));
    public static final Item DIAMOND_SPEAR = register("diamond_spear", new Properties().spear(ToolMaterial.DIAMOND));
    public static final Item NETHERITE_SPEAR = register("netherite_spear", new Properties().spear(ToolMaterial.NETHERITE));
    public static final Item LEATHER_HELMET = register("leather_helmet", new Properties().armor(EquipmentSlot.HEAD, 55, 1, 0.0F, 0.0F, 15, "leather"));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Properties().armor(EquipmentSlot.CHEST, 80, 3, 0.0F, 0.0F, 15, "leather"));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new Properties().armor(EquipmentSlot.LEGS, 75, 2, 0.0F, 0.0F, 15, "leather"));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Properties().armor(EquipmentSlot.FEET, 65, 1, 0.0F, 0.0F, 15, "leather"));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new Properties().armor(EquipmentSlot.HEAD, 165, 2, 0.0F, 0.0F, 12, "chain"));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new Properties().armor(EquipmentSlot.CHEST, 240, 5, 0.0F, 0.0F, 12, "chain"));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", new Properties().armor(EquipmentSlot.LEGS, 225, 4, 0.0F, 0.0F, 12, "chain"));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", new Properties().armor(EquipmentSlot.FEET, 195, 1, 0.0F, 0.0F, 12, "chain"));
    public static final Item COPPER_HELMET = register("copper_helmet", new Properties().armor(EquipmentSlot.HEAD, 121, 2, 0.0F, 0.0F, 8, "copper"));
    public static final Item COPPER_CHESTPLATE = register("copper_chestplate", new Properties().armor(EquipmentSlot.CHEST, 176, 4, 0.0F, 0.0F, 8, "copper"));
    public static final Item COPPER_LEGGINGS = register("copper_leggings", new Properties().armor(EquipmentSlot.LEGS, 165, 3, 0.0F, 0.0F, 8, "copper"));
    public static final Item COPPER_BOOTS = register("copper_boots", new Properties().armor(EquipmentSlot.FEET, 143, 1, 0.0F, 0.0F, 8, "copper"));
    public static final Item IRON_HELMET = register("iron_helmet", new Properties().armor(EquipmentSlot.HEAD, 165, 2, 0.0F, 0.0F, 9, "iron"));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Properties().armor(EquipmentSlot.CHEST, 240, 6, 0.0F, 0.0F, 9, "iron"));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Properties().armor(EquipmentSlot.LEGS, 225, 5, 0.0F, 0.0F, 9, "iron"));
    public static final Item IRON_BOOTS = register("iron_boots", new Properties().armor(EquipmentSlot.FEET, 195, 2, 0.0F, 0.0F, 9, "iron"));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new Properties().armor(EquipmentSlot.HEAD, 77, 2, 0.0F, 0.0F, 25, "gold"));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new Properties().armor(EquipmentSlot.CHEST, 112, 5, 0.0F, 0.0F, 25, "gold"));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new Properties().armor(EquipmentSlot.LEGS, 105, 3, 0.0F, 0.0F, 25, "gold"));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new Properties().armor(EquipmentSlot.FEET, 91, 1, 0.0F, 0.0F, 25, "gold"));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Properties().armor(EquipmentSlot.HEAD, 363, 3, 2.0F, 0.0F, 10, "diamond"));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Properties().armor(EquipmentSlot.CHEST, 528, 8, 2.0F, 0.0F, 10, "diamond"));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new Properties().armor(EquipmentSlot.LEGS, 495, 6, 2.0F, 0.0F, 10, "diamond"));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new Properties().armor(EquipmentSlot.FEET, 429, 3, 2.0F, 0.0F, 10, "diamond"));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new Properties().armor(EquipmentSlot.HEAD, 407, 3, 3.0F, 0.1F, 15, "netherite"));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Properties().armor(EquipmentSlot.CHEST, 592, 8, 3.0F, 0.1F, 15, "netherite"));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new Properties().armor(EquipmentSlot.LEGS, 555, 6, 3.0F, 0.1F, 15, "netherite"));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", new Properties().armor(EquipmentSlot.FEET, 481, 3, 3.0F, 0.1F, 15, "netherite"));
    public static final Item BOW = register("bow", new Properties().durability(384).enchantable(1), BowItem::new);
    public static final Item CROSSBOW = register("crossbow", new Properties().durability(465).enchantable(1), CrossbowItem::new);
    /**
     * ARROW is a plain Item here, while the game builds it as its own arrow item class, so nothing
     * arrow-specific happens when it is used or shot.
     */
    public static final Item ARROW = register("arrow", new Properties());
    public static final Item SHIELD = register("shield", new Properties().durability(336), ShieldItem::new);
    /**
     * TRIDENT and MACE are plain Items with only durability, enchantability and weapon stats,
     * unlike the game, which gives each its own item class with throwing or smash-attack
     * behaviour.
     */
    public static final Item TRIDENT = register("trident", new Properties().durability(250).enchantable(1).weaponStats(8.0F, -2.9F));
    public static final Item MACE = register("mace", new Properties().durability(500).enchantable(15).weaponStats(5.0F, -3.4F));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Properties());
    /**
     * CRAFTING_TABLE, SMITHING_TABLE and OBSIDIAN are plain Items with no block behind them,
     * unlike the game, where they are block items that place their block.
     */
    public static final Item CRAFTING_TABLE = register("crafting_table", new Properties());
    public static final Item SMITHING_TABLE = register("smithing_table", new Properties());
    public static final Item EMERALD = register("emerald", new Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Properties());
    public static final Item OBSIDIAN = register("obsidian", new Properties());
    public static final Item REDSTONE = register("redstone", new Properties());
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Properties().stacksTo(1).component(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));

    // The vanilla item tags the game's own data puts these items in.
    static {
        // The game fills item tags from data-pack tag files when data loads; this stub instead
        // writes tag entries straight into the registry, and only for the swords, axes and spears
        // tags.
        for (Item item : List.of(WOODEN_SWORD, STONE_SWORD, COPPER_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD)) {
            BuiltInRegistries.ITEM.addToTag(ItemTags.SWORDS, BuiltInRegistries.ITEM.getKey(item));
        }
        for (Item item : List.of(WOODEN_AXE, STONE_AXE, COPPER_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE)) {
            BuiltInRegistries.ITEM.addToTag(ItemTags.AXES, BuiltInRegistries.ITEM.getKey(item));
        }
        for (Item item : List.of(WOODEN_SPEAR, STONE_SPEAR, COPPER_SPEAR, IRON_SPEAR, GOLDEN_SPEAR, DIAMOND_SPEAR, NETHERITE_SPEAR)) {
            BuiltInRegistries.ITEM.addToTag(ItemTags.SPEARS, BuiltInRegistries.ITEM.getKey(item));
        }
    }

    private Items() {
    }

    private static Item register(String name, Properties properties) {
        return register(name, properties, Item::new);
    }

    private static Item register(String name, Properties properties, Function<Properties, Item> factory) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        Item item = factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
