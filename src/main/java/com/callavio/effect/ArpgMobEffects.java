/*
 * Registers one harmful mob effect, healing_denial, under the runeforged namespace and exposes its
 * registry holder. The registration runs in the static initializer of HEALING_DENIAL, so calling
 * the empty register() loads the class and registers the effect.
 */
package com.callavio.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class ArpgMobEffects {
    /**
     * The colour passed here is the effect's display colour; the category marks the effect as
     * harmful.
     */
    public static final Holder.Reference<MobEffect> HEALING_DENIAL = register(
            "healing_denial",
            new SimpleMobEffect(MobEffectCategory.HARMFUL, 0xFF3B04));

    private ArpgMobEffects() {
    }

    /**
     * Has no body on purpose: the call only forces class initialization, which performs the
     * registration above.
     */
    public static void register() {
    }

    private static Holder.Reference<MobEffect> register(String name, MobEffect effect) {
        Identifier effectId = Identifier.fromNamespaceAndPath("runeforged", name);
        ResourceKey<MobEffect> effectKey = ResourceKey.create(Registries.MOB_EFFECT, effectId);
        // Registers the effect and returns a Holder.Reference bound to the runeforged key in one
        // step.
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, effectKey, effect);
    }

    /**
     * Minimal concrete MobEffect that passes only a category and a colour to the superclass.
     */
    private static final class SimpleMobEffect extends MobEffect {
        private SimpleMobEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }
}
