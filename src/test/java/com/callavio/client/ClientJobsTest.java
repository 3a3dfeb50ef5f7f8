package com.callavio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;
import com.callavio.client.mixin.BufferSourceAccessor;
import com.callavio.client.render.ArpgItemRenderStateAccess;
import com.callavio.client.render.ArpgItemStackRenderStateLayersAccess;
import com.callavio.client.render.ArpgLayerRenderStateAccess;
import com.callavio.client.render.ArpgModelPartSubmitAccess;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgAffixTier;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgItems;
import com.callavio.item.ArpgPreviewStacks;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.recipe.ArpgSpecialCurrencyUpgradeRecipe;
import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.api.constants.RecipeTypes;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The client jobs and the details key, on the client side the launcher starts (`client`: client mixins woven). */
@Tag("client")
class ClientJobsTest {
    private static final Path GENERAL = FabricLoader.getInstance().getConfigDir().resolve("runeforged-general.json");

    private static Launcher.Client client() {
        try {
            return Launcher.startClient();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** After the client entrypoint the glint render types exist; the client's buffers get one fixed buffer each. */
    @Test
    void clientStartGivesEachQualityGlintAFixedBuffer() {
        client();
        RenderBuffers buffers = new RenderBuffers(0);
        Set<String> names = ((BufferSourceAccessor) buffers.bufferSource()).callavio$getFixedBuffers().keySet().stream()
                .map(RenderType::name).collect(Collectors.toSet());
        for (String suffix : List.of("magic", "rare", "legendary", "cursed", "alien_cursed", "rune_cursed", "rune_cursed_weapon")) {
            for (String kind : List.of("glint_", "glint_translucent_", "entity_glint_", "armor_entity_glint_")) {
                assertTrue(names.contains("callavio_" + kind + suffix), kind + suffix);
            }
        }
    }

    /** Opens the config screen as Mod Menu does: the entrypoint's factory, then the client shows it. */
    private static Screen openConfigScreen() {
        ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).getFirst();
        Screen screen = api.getModConfigScreenFactory().create(null);
        client().minecraft().setScreenAndShow(screen);
        return screen;
    }

    // Widgets: 3 labels, 15 toggles (the first: monster levels), then Reset, Cancel, Done.
    private static Button widget(Screen screen, int index) {
        return (Button) screen.children().get(index);
    }

    /** A toggle pressed, then Done writes it; Cancel writes nothing; Reset shows the defaults. */
    @Test
    void configScreenSavesOnDoneOnlyAndResetsToDefaults() throws IOException {
        client();
        TestGame.generalConfig(null);
        try {
            String defaults = Files.readString(GENERAL);
            Screen screen = openConfigScreen();
            assertEquals(21, screen.children().size());
            assertEquals("Monster Levels [ON]", widget(screen, 3).getMessage().getString());
            widget(screen, 3).onPress();
            assertEquals("Monster Levels [OFF]", widget(screen, 3).getMessage().getString());
            widget(screen, 19).onPress(); // Cancel
            assertEquals(defaults, Files.readString(GENERAL));
            assertTrue(ArpgGeneralConfig.current().monsterProgression().levelsEnabled());

            screen = openConfigScreen();
            widget(screen, 3).onPress();
            assertEquals("Done", widget(screen, 20).getMessage().getString());
            widget(screen, 20).onPress();
            assertTrue(Files.readString(GENERAL).contains("\"levels_enabled\": false"));
            assertFalse(ArpgGeneralConfig.current().monsterProgression().levelsEnabled());
            assertNull(client().minecraft().screen);

            // Reopened, the screen shows the saved OFF; Reset brings back the default ON without saving.
            screen = openConfigScreen();
            assertEquals("Monster Levels [OFF]", widget(screen, 3).getMessage().getString());
            widget(screen, 18).onPress();
            assertEquals(21, screen.children().size());
            assertEquals("Monster Levels [ON]", widget(screen, 3).getMessage().getString());
            assertFalse(ArpgGeneralConfig.current().monsterProgression().levelsEnabled());
        } finally {
            TestGame.generalConfig(null);
        }
    }

    /** The JEI registrations; each upgrade JEI shows is one the crafting grid makes. */
    @Test
    void jeiPluginRegistersWhatTheGameMakes() {
        Launcher.Client client = client();
        assertEquals(List.of("runeforged:smithing"), client.categories().categories().stream()
                .map(category -> category.getRecipeType().uid().toString()).toList());
        assertEquals("Upgrade Gear", client.categories().categories().getFirst().getTitle().getString());
        assertEquals(List.of(Items.SMITHING_TABLE), client.catalysts().catalysts().values().stream().flatMap(List::stream).toList());
        assertFalse(client.recipes().recipes().get(client.categories().categories().getFirst().getRecipeType()).isEmpty());
        // The upgrades: one per enchant currency (shaping, reinforcement, tempering, ascension); JEI
        // draws each through the crafting extension, and that grid in a crafting table gives JEI's output.
        List<RecipeHolder<CraftingRecipe>> upgrades = client.recipes().recipes(RecipeTypes.CRAFTING).stream()
                .filter(holder -> holder.value() instanceof ArpgSpecialCurrencyUpgradeRecipe).toList();
        assertEquals(4, upgrades.size());
        CraftingMenu menu = new CraftingMenu(1, TestGame.player().getInventory(), Launcher.server().getRecipeManager());
        for (RecipeHolder<CraftingRecipe> upgrade : upgrades) {
            List<ItemStack> grid = client.categoryExtensions().getCraftingCategory().getIngredients(upgrade).stream()
                    .map(slot -> slot.resolveForStacks().getFirst()).toList();
            for (int cell = 0; cell < grid.size(); cell++) {
                menu.getSlot(1 + cell).set(grid.get(cell));
            }
            ItemStack made = menu.getSlot(CraftingMenu.RESULT_SLOT).getItem();
            assertTrue(ItemStack.isSameItemSameComponents(upgrade.value().display().getFirst().result().resolveForStacks().getFirst(), made));
            for (int cell = 0; cell < grid.size(); cell++) {
                menu.getSlot(1 + cell).set(ItemStack.EMPTY);
            }
        }
        // Rune-cursed recipes come from the rune currencies ringed around a weapon.
        assertTrue(client.recipes().recipes(RecipeTypes.CRAFTING).stream()
                .anyMatch(holder -> holder.value().group().equals("runeforged:rune_cursed")));
        // Subtypes: a preview weapon's stacks are told apart by their weapon data and rune archetype.
        assertTrue(client.subtypes().subtypes().get(Items.IRON_SWORD).containsAll(List.of(ArpgDataComponents.WEAPON_DATA, ArpgDataComponents.RUNE_ARCHETYPE)));
        // Every extra stack gets both aliases; the upgrade results too (4 more).
        assertEquals(client.extraIngredients().extraItemStacks().size() + 4, client.aliases().aliases().get("rf").size());
        assertEquals(client.aliases().aliases().get("rf").size(), client.aliases().aliases().get("runeforged").size());
    }

    /** What JEI's list hides: generic quality previews and sealed or special currencies; extra stacks and plain currencies stay. */
    @Test
    void jeiHidesCreativeOnlyPreviews() {
        Launcher.Client client = client();
        List<ItemStack> hidden = client.ingredients().removedItemStacks();
        // The test tab's sample quality iron swords and its preview currencies go.
        assertTrue(hidden.stream().anyMatch(stack -> stack.is(Items.IRON_SWORD)));
        assertTrue(hidden.stream().anyMatch(stack -> stack.get(ArpgDataComponents.SPECIAL_CURRENCY_DATA) != null));
        for (ItemStack stack : hidden) {
            boolean genericPreview = stack.get(ArpgDataComponents.WEAPON_DATA) != null && stack.get(ArpgDataComponents.RUNE_ARCHETYPE) == null;
            boolean sealedOrSpecial = Boolean.TRUE.equals(stack.get(ArpgDataComponents.SEALED_CURRENCY))
                    || stack.get(ArpgDataComponents.SPECIAL_CURRENCY_DATA) != null;
            assertTrue(genericPreview || sealedOrSpecial, stack.toString());
            assertFalse(stack.is(ArpgItems.CELESTIAL_FRAGMENT));
        }
        for (ItemStack extra : client.extraIngredients().extraItemStacks()) {
            assertTrue(client.ingredients().getAllItemStacks().contains(extra), extra.toString());
        }
    }

    /** The quality the resolver stores, the glint type its submit is drawn with, and the rune overlay's layer. */
    @Test
    void runeWeaponGetsRuneGlintAndAnEmissiveOverlay() {
        client();
        ItemStack rune = ArpgPreviewStacks.ironRuneWeapons().stream().filter(ArpgCustomWeapons::isDagger).findFirst().orElseThrow();
        String archetype = rune.get(ArpgDataComponents.RUNE_ARCHETYPE);
        // The host's loaded models: one layer for the dagger, one for its overlay.
        ModelManager models = new ModelManager();
        models.putItemModel(BuiltInRegistries.ITEM.getKey(rune.getItem()), (state, stack, resolver, context, level, owner, seed) -> state.newLayer());
        models.putItemModel(Identifier.fromNamespaceAndPath("runeforged", "rune_overlay/dagger_" + archetype),
                (state, stack, resolver, context, level, owner, seed) -> state.newLayer());
        ItemStackRenderState renderState = new ItemStackRenderState();
        ItemModelResolver modelResolver = new ItemModelResolver(models);
        modelResolver.updateForTopItem(renderState, rune, ItemDisplayContext.GUI, null, null, 0);

        ArpgItemRenderStateAccess access = (ArpgItemRenderStateAccess) renderState;
        assertEquals(ArpgItemQuality.CURSED, access.callavio$getGlintQuality());
        assertEquals(ArpgCursedVariant.RUNE_WEAPON, access.callavio$getCursedVariantGlint());
        // The dagger's layer shows the foil; the overlay's is emissive, drawn after the glint, without foil.
        ArpgItemStackRenderStateLayersAccess layers = (ArpgItemStackRenderStateLayersAccess) renderState;
        assertEquals(2, layers.callavio$getActiveLayerCount());
        assertEquals(ItemStackRenderState.FoilType.STANDARD, layers.callavio$getLayer(0).foilType());
        ItemStackRenderState.LayerRenderState overlay = layers.callavio$getLayer(1);
        assertEquals(ItemStackRenderState.FoilType.NONE, overlay.foilType());
        assertTrue(((ArpgLayerRenderStateAccess) overlay).callavio$isEmissive());
        assertTrue(((ArpgLayerRenderStateAccess) overlay).callavio$shouldSubmitAfterGlint());

        // The game submits the state, then a common enchanted book's (its model has foil): the
        // dagger's foil is drawn with the rune weapon glint, the book's with the game's glint.
        SubmitNodeCollection collection = new SubmitNodeCollection();
        renderState.submit(collection);
        models.putItemModel(BuiltInRegistries.ITEM.getKey(Items.ENCHANTED_BOOK),
                (state, stack, resolver, context, level, owner, seed) -> state.newLayer().setFoilType(ItemStackRenderState.FoilType.STANDARD));
        modelResolver.updateForTopItem(renderState, new ItemStack(Items.ENCHANTED_BOOK), ItemDisplayContext.GUI, null, null, 0);
        renderState.submit(collection);
        new ItemFeatureRenderer().render(collection.getItemSubmits());
        List<ItemFeatureRenderer.Submit> submits = collection.getItemSubmits();
        assertEquals(3, submits.size());
        assertEquals("callavio_glint_rune_cursed_weapon", submits.get(0).foilRenderType().name());
        assertNull(submits.get(1).foilRenderType());
        assertEquals("glint", submits.get(2).foilRenderType().name());
    }

    /** Special models (a trident's, drawn as model parts): the queued part submit carries the stack's quality. */
    @Test
    void specialModelSubmitCarriesTheStacksQuality() {
        client();
        ItemStack trident = new ItemStack(Items.TRIDENT);
        ArpgWeaponHelper.setWeaponData(trident, new ArpgWeaponData(ArpgItemQuality.LEGENDARY, List.of()));
        ModelManager models = new ModelManager();
        models.putItemModel(BuiltInRegistries.ITEM.getKey(Items.TRIDENT),
                (state, stack, resolver, context, level, owner, seed) -> state.newLayer().setupSpecialModel(RenderTypes.entityGlint()));
        ItemStackRenderState renderState = new ItemStackRenderState();
        new ItemModelResolver(models).updateForTopItem(renderState, trident, ItemDisplayContext.GUI, null, null, 0);
        SubmitNodeCollection collection = new SubmitNodeCollection();
        renderState.submit(collection);
        SubmitNodeStorage.ModelPartSubmit submit = collection.getModelPartStorage().modelPartSubmits().values().iterator().next().getFirst();
        assertEquals(ArpgItemQuality.LEGENDARY, ((ArpgModelPartSubmitAccess) (Object) submit).callavio$getGlintQuality());
    }

    /** The details key: Alt held on the client's window expands the currency and the weapon tooltips. */
    @Test
    void holdingAltShowsTooltipDetails() {
        client();
        ItemStack stone = new ItemStack(ArpgItems.REFORGING_STONE);
        List<String> collapsed = tooltip(stone);
        assertTrue(collapsed.contains("Can upgrade equipment material at Smithing Table"), collapsed.toString());
        // A legendary sword's tooltip (ItemStackMixin) has hold-details content: the hint shows until Alt is held.
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        ArpgWeaponHelper.setWeaponData(sword, new ArpgWeaponData(ArpgItemQuality.LEGENDARY, List.of()));
        assertTrue(tooltip(sword).contains("[Hold Alt for details]"), tooltip(sword).toString());
        // A sun-blessing sword's details name its condition in English.
        ItemStack sunSword = new ItemStack(Items.IRON_SWORD);
        ArpgWeaponHelper.setWeaponData(sunSword, new ArpgWeaponData(ArpgItemQuality.MAGIC,
                List.of(new ArpgAffixInstance("sun_blessing_percent", ArpgAffixTier.T1, 0.0F))));
        client().minecraft().getWindow().setKeyDown(InputConstants.KEY_LALT, true);
        try {
            List<String> expanded = tooltip(stone);
            assertFalse(expanded.contains("Can upgrade equipment material at Smithing Table"));
            assertTrue(expanded.stream().anyMatch(line -> line.startsWith("At Smithing Table, use Reforging Stone")), expanded.toString());
            assertFalse(tooltip(sword).contains("[Hold Alt for details]"));
            assertTrue(tooltip(sunSword).contains(" Active when: day in the Overworld"), tooltip(sunSword).toString());
        } finally {
            client().minecraft().getWindow().setKeyDown(InputConstants.KEY_LALT, false);
        }
    }

    private static List<String> tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, TestGame.player(), TooltipFlag.NORMAL).stream()
                .map(Component::getString).toList();
    }
}
