/*
 * Defines a 3x3 crafting recipe that turns eight copies of a base material, placed around a plain
 * infusion gem, into one infused gem. Each instance is bound to a single infused-gem definition,
 * read from a "gem" string field by a codec that rejects any id outside the infused gem set. The
 * same codec also backs the network stream codec. matches and assemble share one grid check, and
 * placementInfo and display describe the same ring-and-centre layout to the recipe book.
 */
package com.callavio.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.callavio.item.ArpgCurrencyDefinition;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgInfusedGemService;
import com.callavio.item.ArpgItems;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public final class ArpgInfusedGemCraftingRecipe extends CustomRecipe {
    /**
     * Decoding runs the same check as the constructor, so bad data becomes a DataResult error
     * instead of the constructor's exception; encoding writes back the gem's item id.
     */
    private static final Codec<ArpgInfusedGemCraftingRecipe> CODEC = Codec.STRING.comapFlatMap(
            id -> ArpgCurrencyDefinition.byItemId(id).filter(ArpgInfusedGemService.GEMS::contains).isPresent()
                    ? DataResult.success(new ArpgInfusedGemCraftingRecipe(id))
                    : DataResult.error(() -> "Not an infused gem: " + id),
            recipe -> recipe.gem.itemId());
    public static final MapCodec<ArpgInfusedGemCraftingRecipe> MAP_CODEC = CODEC.fieldOf("gem");
    public static final StreamCodec<RegistryFriendlyByteBuf, ArpgInfusedGemCraftingRecipe> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    public static final RecipeSerializer<ArpgInfusedGemCraftingRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);
    /**
     * Always a member of ArpgInfusedGemService.GEMS, since the constructor refuses anything else.
     */
    private final ArpgCurrencyDefinition gem;

    public ArpgInfusedGemCraftingRecipe(String gemId) {
        // orElseThrow throws NoSuchElementException for an unknown id or for a currency that is
        // not an infused gem.
        this.gem = ArpgCurrencyDefinition.byItemId(gemId).filter(ArpgInfusedGemService.GEMS::contains).orElseThrow();
    }

    /**
     * Maps each infused gem to the vanilla item that fills the eight outer slots; for example,
     * INFUSED_RUBY needs eight redstone. Any other definition throws, so a gem added to GEMS
     * without a case here breaks matching, placement and display.
     */
    public static Item material(ArpgCurrencyDefinition gem) {
        return switch (gem) {
            case INFUSED_OBSIDIAN -> Items.OBSIDIAN;
            case INFUSED_AMETHYST -> Items.AMETHYST_SHARD;
            case INFUSED_LAPIS_LAZULI -> Items.LAPIS_LAZULI;
            case INFUSED_RUBY -> Items.REDSTONE;
            case INFUSED_EMERALD -> Items.EMERALD;
            default -> throw new IllegalArgumentException("Not an infused gem");
        };
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return valid(input);
    }

    private boolean valid(CraftingInput input) {
        // The loop below reads exactly nine items, so any other grid shape is rejected first to
        // keep the indexing in range.
        if (input.width() != 3 || input.height() != 3) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            ItemStack stack = input.items().get(i);
            // Slot 4 is the centre of the 3x3 grid.
            if (i == 4) {
                // The centre must be an infusion gem that carries no special currency data, so a
                // marked stack never matches.
                if (!stack.is(ArpgItems.INFUSION_GEM) || ArpgCurrencyService.hasSpecialCurrencyData(stack)) {
                    return false;
                }
            } else if (!stack.is(material(this.gem))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // Re-checks the grid and returns an empty stack on failure; otherwise it returns a single
        // infused gem.
        return valid(input) ? new ItemStack(ArpgItems.byDefinition(this.gem)) : ItemStack.EMPTY;
    }

    @Override
    public CraftingBookCategory category() {
        return CraftingBookCategory.MISC;
    }

    @Override
    public boolean isSpecial() {
        // Because the recipe is not flagged as special, placementInfo and display below describe
        // it to the recipe book.
        return false;
    }

    @Override
    public PlacementInfo placementInfo() {
        var ring = Ingredient.of(material(this.gem));
        // Follows the same row-major order as valid, with index 4 as the infusion gem and the
        // other eight as the material; the special-data check is only applied in valid.
        return PlacementInfo.create(List.of(ring, ring, ring, ring, Ingredient.of(ArpgItems.INFUSION_GEM), ring, ring, ring, ring));
    }

    @Override
    public List<RecipeDisplay> display() {
        var ring = new SlotDisplay.ItemSlotDisplay(material(this.gem));
        // Shows the same layout as placementInfo, with the infused gem as the result and the
        // crafting table as the station.
        return List.of(new ShapedCraftingRecipeDisplay(3, 3,
                List.of(ring, ring, ring, ring,
                        new SlotDisplay.ItemSlotDisplay(ArpgItems.INFUSION_GEM),
                        ring, ring, ring, ring),
                new SlotDisplay.ItemSlotDisplay(ArpgItems.byDefinition(this.gem)),
                new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
    }

    @Override
    public RecipeSerializer<ArpgInfusedGemCraftingRecipe> getSerializer() {
        return SERIALIZER;
    }
}
