/*
 * Makes each stack's render state carry its ARPG glint quality and, for cursed weapons, an extra
 * rune overlay model. After vanilla appends the stack's layers, the hook works out the quality and
 * cursed variant and stores them on the state. It also adds them to the model identity and forces
 * standard foil when the quality has glint. The overlay model is then looked up by weapon family
 * and archetype, and the layers it appends are made emissive, submitted after glint and given no
 * foil. The stored values are read later when the state is submitted.
 */
package com.callavio.client.mixin;

import com.callavio.client.ArpgClientRenderCompat;
import com.callavio.client.render.ArpgItemRenderStateAccess;
import com.callavio.client.render.ArpgItemStackRenderStateLayersAccess;
import com.callavio.client.render.ArpgLayerRenderStateAccess;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgItemTags;
import com.callavio.item.ArpgWeaponHelper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.MissingItemModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Aligns item model glint with ARPG quality:
 *
 * <ol>
 *   <li><strong>Quality tint</strong> — the visual quality and cursed variant are stored on
 *       the render state, and every active layer is forced to standard foil when the quality
 *       has a glint.</li>
 *
 *   <li><strong>Cursed rune overlay</strong> — cursed weapons with a rune archetype get an
 *       overlay model appended; its layers are emissive, submitted after the glint and carry
 *       no foil of their own.</li>
 * </ol>
 */
@Mixin(ItemModelResolver.class)
public abstract class ItemModelResolverMixin {
    /**
     * Supplies the lookup in callavio$appendRuneOverlay, which resolves the overlay ID against the
     * loaded item models.
     */
    @Shadow
    @Final
    private ModelManager modelManager;
    /**
     * Runs after the item layers are appended and applies ARPG's quality and cursed-overlay
     * rules to the render state.
     */
    @Inject(method = "appendItemLayers", at = @At("TAIL"))
    private void callavio$storeQualityForGlint(
            ItemStackRenderState renderState,
            ItemStack stack,
            ItemDisplayContext displayContext,
            Level level,
            ItemOwner itemOwner,
            int seed,
            CallbackInfo ci
    ) {
        boolean allowCustomGlint = ArpgClientRenderCompat.allowsCustomQualityGlint(stack);
        boolean hasRuneArchetype = stack.get(ArpgDataComponents.RUNE_ARCHETYPE) != null;
        // When custom glint is disallowed, quality falls back to COMMON, which in turn forces
        // variant NORMAL and rules out the overlay.
        ArpgItemQuality quality = allowCustomGlint ? ArpgWeaponHelper.peekVisualQuality(stack) : ArpgItemQuality.COMMON;
        ArpgCursedVariant cursedVariant = allowCustomGlint && quality == ArpgItemQuality.CURSED
                ? ArpgWeaponHelper.getVisualCursedVariant(stack)
                : ArpgCursedVariant.NORMAL;
        // All three conditions are required: a cursed stack without a RUNE_ARCHETYPE component, or
        // a non-cursed stack with one, gets no overlay.
        boolean shouldAppendRuneOverlay = allowCustomGlint && quality == ArpgItemQuality.CURSED && hasRuneArchetype;

        ArpgItemRenderStateAccess renderAccess = (ArpgItemRenderStateAccess) renderState;
        renderAccess.callavio$setGlintQuality(quality);
        renderAccess.callavio$setCursedVariantGlint(cursedVariant);

        // Include quality and variant in the model identity so render states differ per quality.
        renderState.appendModelIdentityElement(quality);
        renderState.appendModelIdentityElement(cursedVariant);

        // This runs before the overlay is appended, so overlay layers are never forced to
        // STANDARD. They get NONE in callavio$appendRuneOverlay instead.
        if (quality.hasGlint()) {
            renderAccess.callavio$forceStandardFoil();
        }

        if (shouldAppendRuneOverlay) {
            callavio$appendRuneOverlay(renderState, stack, displayContext, level, itemOwner, seed);
        }
    }

    /**
     * Sets {@code foilType = NONE} on every active layer, marks the state animated and adds
     * the foil type to the model identity.
     */
    private static void callavio$forceNoFoil(ItemStackRenderState renderState) {
        ArpgItemStackRenderStateLayersAccess layersAccess = (ArpgItemStackRenderStateLayersAccess) renderState;
        int count = layersAccess.callavio$getActiveLayerCount();
        if (count <= 0) return;
        for (int i = 0; i < count; i++) {
            ItemStackRenderState.LayerRenderState layer = layersAccess.callavio$getLayer(i);
            if (layer != null) {
                layer.setFoilType(ItemStackRenderState.FoilType.NONE);
            }
        }
        renderState.setAnimated();
        renderState.appendModelIdentityElement(ItemStackRenderState.FoilType.NONE);
    }

    private void callavio$appendRuneOverlay(
            ItemStackRenderState renderState,
            ItemStack stack,
            ItemDisplayContext displayContext,
            Level level,
            ItemOwner itemOwner,
            int seed
    ) {
        // An archetype string outside the accepted set stops here, before any identifier is built
        // from it.
        String archetype = callavio$sanitizeRuneArchetype(stack.get(ArpgDataComponents.RUNE_ARCHETYPE));
        if (archetype == null) return;

        // Stacks outside the listed weapon families give null and get no overlay.
        String familyKey = callavio$weaponFamilyKey(stack, displayContext);
        if (familyKey == null) return;

        // For example, a cursed sword with archetype molten resolves
        // runeforged:rune_overlay/sword_molten, and a spear held in hand resolves
        // runeforged:rune_overlay/spear_in_hand_molten.
        Identifier overlayModelId = Identifier.fromNamespaceAndPath("runeforged", "rune_overlay/" + familyKey + "_" + archetype);
        ItemModel overlayModel = modelManager.getItemModel(overlayModelId);
        // An ID with no loaded model yields the missing-model placeholder, so the overlay is
        // skipped rather than appended.
        if (overlayModel instanceof MissingItemModel) return;

        ArpgItemStackRenderStateLayersAccess layersAccess = (ArpgItemStackRenderStateLayersAccess) renderState;
        // Layers from this index onward after update are treated as the overlay's. With two base
        // layers, indexes 0 and 1 keep their foil and only index 2 onward is changed.
        int layerStart = layersAccess.callavio$getActiveLayerCount();
        // ItemModel.update takes a ClientLevel, so any other Level is passed as null.
        ClientLevel clientLevel = level instanceof ClientLevel cl ? cl : null;

        // Runs the overlay model with the same state, stack, context, owner and seed as the base
        // item, appending its layers after the existing ones.
        overlayModel.update(
                renderState,
                stack,
                (ItemModelResolver) (Object) this,
                displayContext,
                clientLevel,
                itemOwner,
                seed
        );

        int layerEnd = layersAccess.callavio$getActiveLayerCount();
        for (int i = layerStart; i < layerEnd; i++) {
            ItemStackRenderState.LayerRenderState layer = layersAccess.callavio$getLayer(i);
            if (layer == null) continue;
            ArpgLayerRenderStateAccess layerAccess = (ArpgLayerRenderStateAccess) layer;
            layerAccess.callavio$setEmissive(true);
            layerAccess.callavio$setSubmitAfterGlint(true);
            // Overrides any foil type that the overlay model's update set on these layers.
            layer.setFoilType(ItemStackRenderState.FoilType.NONE);
        }
    }

    /**
     * Accepts only these eight exact archetype names; any other value, including a different
     * casing, maps to null and aborts the overlay.
     */
    private static String callavio$sanitizeRuneArchetype(String archetype) {
        if (archetype == null) return null;
        return switch (archetype) {
            case "foundation", "military", "molten", "purification", "resonance", "bloodthirst", "ancient", "nature" ->
                    archetype;
            default -> null;
        };
    }

    /**
     * Checks run in this order and the first match wins. A stack that is both a custom weapon and
     * in a vanilla tag, such as a dagger also tagged as a sword, therefore maps to the custom key.
     */
    private static String callavio$weaponFamilyKey(ItemStack stack, ItemDisplayContext displayContext) {
        if (ArpgCustomWeapons.isDagger(stack)) {
            return "dagger";
        }
        if (ArpgCustomWeapons.isRapier(stack)) {
            return "rapier";
        }
        if (ArpgCustomWeapons.isGreatsword(stack)) {
            return "greatsword";
        }
        if (ArpgCustomWeapons.isScythe(stack)) {
            return "scythe";
        }
        if (stack.is(ArpgItemTags.SPEARS)) {
            // GUI, ground, item-frame and shelf views use the plain spear overlay; every other
            // context, such as held in hand, uses spear_in_hand.
            return switch (displayContext) {
                case GUI, GROUND, FIXED, ON_SHELF -> "spear";
                default -> "spear_in_hand";
            };
        }
        if (stack.is(net.minecraft.tags.ItemTags.SWORDS)) {
            return "sword";
        }
        if (stack.is(net.minecraft.tags.ItemTags.AXES)) {
            return "axe";
        }
        // Null tells the caller to skip the overlay.
        return null;
    }

}
