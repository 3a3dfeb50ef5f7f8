// Stand-in for the game's ToolMaterial: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

// Durability, mining speed, attack bonus, enchantability and repair tag of a tool tier (the game's numbers).
public record ToolMaterial(int durability, float speed, float attackDamageBonus, int enchantmentValue, TagKey<Item> repairItems) {
    public static final ToolMaterial WOOD = new ToolMaterial(59, 2.0F, 0.0F, 15, repairTag("wooden_tool_materials"));
    public static final ToolMaterial STONE = new ToolMaterial(131, 4.0F, 1.0F, 5, repairTag("stone_tool_materials"));
    public static final ToolMaterial COPPER = new ToolMaterial(190, 5.0F, 1.0F, 13, repairTag("copper_tool_materials"));
    public static final ToolMaterial IRON = new ToolMaterial(250, 6.0F, 2.0F, 14, repairTag("iron_tool_materials"));
    public static final ToolMaterial DIAMOND = new ToolMaterial(1561, 8.0F, 3.0F, 10, repairTag("diamond_tool_materials"));
    public static final ToolMaterial GOLD = new ToolMaterial(32, 12.0F, 0.0F, 22, repairTag("gold_tool_materials"));
    public static final ToolMaterial NETHERITE = new ToolMaterial(2031, 9.0F, 4.0F, 15, repairTag("netherite_tool_materials"));

    private static TagKey<Item> repairTag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
