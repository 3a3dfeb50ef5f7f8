/*
 * Builds custom glint render types once, in the static initializer, for seven quality and
 * cursed-variant combinations, and serves them from four maps keyed by the normalized pair. Each
 * registration creates one texture identifier and four render types that share it: item glint,
 * translucent item glint, entity glint and armor glint. Lookups normalize through resolveKey,
 * which applies the same rules as the rendering context's resolveState, so a non-CURSED quality
 * carrying a variant still finds its entry. Combinations never registered, including COMMON and a
 * null quality, come back as null from every getter. The boolean overloads map true to ALIEN and
 * false to NORMAL.
 */
package com.callavio.client.render;

import com.callavio.client.mixin.RenderTypeAccessor;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;

public final class ArpgQualityGlintRenderTypes {
    private record GlintKey(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
    }

    /**
     * Each map holds one entry per registered key, and register fills all four together, so they
     * share the same key set.
     */
    private static final Map<GlintKey, RenderType> GLINT = new HashMap<>();
    private static final Map<GlintKey, RenderType> GLINT_TRANSLUCENT = new HashMap<>();
    private static final Map<GlintKey, RenderType> ENTITY_GLINT = new HashMap<>();
    private static final Map<GlintKey, RenderType> ARMOR_ENTITY_GLINT = new HashMap<>();

    static {
        // Only MAGIC, RARE, LEGENDARY and CURSED are registered, so COMMON has no glint render
        // type in any map.
        register(ArpgItemQuality.MAGIC, ArpgCursedVariant.NORMAL, "magic");
        register(ArpgItemQuality.RARE, ArpgCursedVariant.NORMAL, "rare");
        register(ArpgItemQuality.LEGENDARY, ArpgCursedVariant.NORMAL, "legendary");
        register(ArpgItemQuality.CURSED, ArpgCursedVariant.NORMAL, "cursed");
        register(ArpgItemQuality.CURSED, ArpgCursedVariant.ALIEN, "alien_cursed");
        register(ArpgItemQuality.CURSED, ArpgCursedVariant.RUNE, "rune_cursed");
        register(ArpgItemQuality.CURSED, ArpgCursedVariant.RUNE_WEAPON, "rune_cursed_weapon");
    }

    private ArpgQualityGlintRenderTypes() {
    }

    /**
     * A first getter call would trigger the same initialization, so this only controls when the
     * render types are built.
     */
    public static void bootstrap() {
        // Calling this forces the static initializer to build the render types.
    }

    public static RenderType getGlint(ArpgItemQuality quality) {
        return getGlint(quality, ArpgCursedVariant.NORMAL);
    }

    /**
     * true selects ALIEN and false selects NORMAL, so the rune variants can be reached only
     * through the enum overload.
     */
    public static RenderType getGlint(ArpgItemQuality quality, boolean alienCursed) {
        return getGlint(quality, alienCursed ? ArpgCursedVariant.ALIEN : ArpgCursedVariant.NORMAL);
    }

    public static RenderType getGlint(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        // Example: (RARE, ALIEN) resolves to (RARE, NORMAL) and finds the rare type, while
        // (COMMON, anything) finds no entry and returns null.
        return GLINT.get(resolveKey(quality, cursedVariant));
    }

    public static RenderType getGlintTranslucent(ArpgItemQuality quality) {
        return getGlintTranslucent(quality, ArpgCursedVariant.NORMAL);
    }

    public static RenderType getGlintTranslucent(ArpgItemQuality quality, boolean alienCursed) {
        return getGlintTranslucent(quality, alienCursed ? ArpgCursedVariant.ALIEN : ArpgCursedVariant.NORMAL);
    }

    public static RenderType getGlintTranslucent(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        return GLINT_TRANSLUCENT.get(resolveKey(quality, cursedVariant));
    }

    public static RenderType getEntityGlint(ArpgItemQuality quality) {
        return getEntityGlint(quality, ArpgCursedVariant.NORMAL);
    }

    public static RenderType getEntityGlint(ArpgItemQuality quality, boolean alienCursed) {
        return getEntityGlint(quality, alienCursed ? ArpgCursedVariant.ALIEN : ArpgCursedVariant.NORMAL);
    }

    public static RenderType getEntityGlint(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        return ENTITY_GLINT.get(resolveKey(quality, cursedVariant));
    }

    public static RenderType getArmorEntityGlint(ArpgItemQuality quality) {
        return getArmorEntityGlint(quality, ArpgCursedVariant.NORMAL);
    }

    public static RenderType getArmorEntityGlint(ArpgItemQuality quality, boolean alienCursed) {
        return getArmorEntityGlint(quality, alienCursed ? ArpgCursedVariant.ALIEN : ArpgCursedVariant.NORMAL);
    }

    public static RenderType getArmorEntityGlint(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        return ARMOR_ENTITY_GLINT.get(resolveKey(quality, cursedVariant));
    }

    /**
     * For the suffix "rare" the texture is runeforged:textures/misc/glint_rare.png. The render
     * types are named callavio_glint_rare, callavio_glint_translucent_rare,
     * callavio_entity_glint_rare and callavio_armor_entity_glint_rare. Suffixes must
     * differ between calls, or the names clash.
     */
    private static void register(ArpgItemQuality quality, ArpgCursedVariant cursedVariant, String textureSuffix) {
        // Normalizing here keeps stored keys identical to the keys the getters build, so a put and
        // a later get land on the same entry.
        GlintKey key = resolveKey(quality, cursedVariant);
        // All textures live under the runeforged namespace, while the render type names use the
        // callavio prefix.
        Identifier texture = Identifier.fromNamespaceAndPath("runeforged",
                "textures/misc/glint_" + textureSuffix + ".png");

        GLINT.put(key, createItemGlint("glint_" + textureSuffix, texture, false));
        GLINT_TRANSLUCENT.put(key, createItemGlint("glint_translucent_" + textureSuffix, texture, true));
        ENTITY_GLINT.put(key, createEntityGlint("entity_glint_" + textureSuffix, texture));
        ARMOR_ENTITY_GLINT.put(key, createArmorGlint("armor_entity_glint_" + textureSuffix, texture));
    }

    /**
     * A null quality becomes COMMON, and any non-CURSED quality drops its variant to NORMAL, since
     * only cursed glints are registered with variants.
     */
    private static GlintKey resolveKey(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        ArpgItemQuality resolvedQuality = quality == null ? ArpgItemQuality.COMMON : quality;
        ArpgCursedVariant resolvedVariant = resolvedQuality == ArpgItemQuality.CURSED && cursedVariant != null
                ? cursedVariant
                : ArpgCursedVariant.NORMAL;
        return new GlintKey(resolvedQuality, resolvedVariant);
    }

    /**
     * Item glints use GLINT_TEXTURING, and the translucent flag is the only difference between the
     * two item types.
     */
    private static RenderType createItemGlint(String name, Identifier texture, boolean translucent) {
        RenderSetup.RenderSetupBuilder builder = RenderSetup.builder(RenderPipelines.GLINT)
                .withTexture("Sampler0", texture)
                .setTextureTransform(TextureTransform.GLINT_TEXTURING);
        // Only the translucent type redirects output to ITEM_ENTITY_TARGET; the opaque one keeps
        // the builder's default target.
        if (translucent) {
            builder.setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET);
        }

        return RenderTypeAccessor.callavio$create("callavio_" + name, builder.createRenderSetup());
    }

    /**
     * Differs from the item glint only in using ENTITY_GLINT_TEXTURING for the texture transform.
     */
    private static RenderType createEntityGlint(String name, Identifier texture) {
        RenderSetup setup = RenderSetup.builder(RenderPipelines.GLINT)
                .withTexture("Sampler0", texture)
                .setTextureTransform(TextureTransform.ENTITY_GLINT_TEXTURING)
                .createRenderSetup();

        return RenderTypeAccessor.callavio$create("callavio_" + name, setup);
    }

    /**
     * Adds VIEW_OFFSET_Z_LAYERING on top of the armor texture transform, and is the only builder
     * here that sets a layering transform.
     */
    private static RenderType createArmorGlint(String name, Identifier texture) {
        RenderSetup setup = RenderSetup.builder(RenderPipelines.GLINT)
                .withTexture("Sampler0", texture)
                .setTextureTransform(TextureTransform.ARMOR_ENTITY_GLINT_TEXTURING)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup();

        return RenderTypeAccessor.callavio$create("callavio_" + name, setup);
    }
}
