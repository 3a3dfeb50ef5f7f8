// Stand-in for JEI's IVanillaRecipeFactory: builds plain shaped crafting recipes for JEI to show.
package mezz.jei.api.recipe.vanilla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public class IVanillaRecipeFactory {
    public ShapedRecipeBuilder createShapedRecipeBuilder(CraftingBookCategory category, SlotDisplay result) {
        return new ShapedRecipeBuilder(category, result);
    }

    public static class ShapedRecipeBuilder {
        private final CraftingBookCategory category;
        private final SlotDisplay result;
        private final Map<Character, Ingredient> ingredients = new HashMap<>();
        private final Map<Character, SlotDisplay> displays = new HashMap<>();
        private final List<String> pattern = new ArrayList<>();
        private String group = "";

        private ShapedRecipeBuilder(CraftingBookCategory category, SlotDisplay result) {
            this.category = category;
            this.result = result;
        }

        // The slot shows the ingredient's items.
        public ShapedRecipeBuilder define(char key, Ingredient ingredient) {
            return define(key, ingredient, new SlotDisplay.Composite(ingredient.items().stream()
                    .map(item -> (SlotDisplay) new SlotDisplay.ItemSlotDisplay(item)).toList()));
        }

        public ShapedRecipeBuilder define(char key, Ingredient ingredient, SlotDisplay display) {
            ingredients.put(key, ingredient);
            displays.put(key, display);
            return this;
        }

        public ShapedRecipeBuilder pattern(String row) {
            pattern.add(row);
            return this;
        }

        public ShapedRecipeBuilder group(String group) {
            this.group = group;
            return this;
        }

        public CraftingRecipe build() {
            return new ShapedRecipe(category, List.copyOf(pattern), Map.copyOf(ingredients), Map.copyOf(displays), result, group);
        }
    }

    // A shaped recipe as JEI shows it: each pattern key is an ingredient, a space is an empty slot.
    public record ShapedRecipe(CraftingBookCategory category, List<String> pattern, Map<Character, Ingredient> ingredients,
            Map<Character, SlotDisplay> displays, SlotDisplay result, String group) implements CraftingRecipe {
        private static final RecipeSerializer<ShapedRecipe> SERIALIZER = new RecipeSerializer<>(null, null);

        @Override
        public boolean matches(CraftingInput input, net.minecraft.world.level.Level level) {
            // No mirrored match is tried in this stub, unlike Minecraft's shaped recipes, which by
            // default also accept the pattern flipped left to right.
            if (input.width() != pattern.getFirst().length() || input.height() != pattern.size()) {
                return false;
            }
            for (int y = 0; y < pattern.size(); y++) {
                for (int x = 0; x < pattern.get(y).length(); x++) {
                    char key = pattern.get(y).charAt(x);
                    ItemStack stack = input.getItem(x, y);
                    if (key == ' ' ? !stack.isEmpty() : !ingredients.get(key).test(stack)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public ItemStack assemble(CraftingInput input) {
            return result.resolveForStacks().getFirst();
        }

        @Override
        public RecipeSerializer<ShapedRecipe> getSerializer() {
            return SERIALIZER;
        }

        @Override
        public PlacementInfo placementInfo() {
            // Spaces are dropped here, so the list holds only filled slots, where Minecraft's
            // shaped recipe builds its placement info from optionals that keep empty slots in
            // place.
            return PlacementInfo.create(pattern.stream().flatMap(row -> row.chars().mapToObj(key -> (char) key))
                    .filter(key -> key != ' ').map(ingredients::get).toList());
        }

        @Override
        public String group() {
            return group;
        }

        @Override
        public List<RecipeDisplay> display() {
            List<SlotDisplay> slots = pattern.stream().flatMap(row -> row.chars().mapToObj(key -> (char) key))
                    .map(key -> key == ' ' ? SlotDisplay.Empty.INSTANCE : displays.get(key)).toList();
            return List.of(new ShapedCraftingRecipeDisplay(pattern.getFirst().length(), pattern.size(), slots, result,
                    new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
        }
    }
}
