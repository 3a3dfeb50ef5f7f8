/*
 * Emits server-side hit particles for an elemental damage proc on a living target, plus a larger
 * variant for holy heals. spawn picks a per-element primary and accent color, derives a lighter
 * sparkle tone with blendColor, and scales particle count and size in three tiers split at amounts
 * 6 and 12. Every hit draws a small ring of outward-drifting colour-transition dust around the
 * target's mid-height and a stacked core puff, then adds element-specific vanilla particles.
 * spawnHolyHealProc calls spawn with the holy element and layers its own ring and bursts on top.
 */
package com.callavio.combat;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class ArpgElementParticleService {
    /**
     * Tier thresholds: below 6 is the low tier, 6 up to under 12 the mid tier, and 12 or more the
     * high tier.
     */
    private static final float PARTICLE_MID_AMOUNT = 6.0F;
    private static final float PARTICLE_MAX_AMOUNT = 12.0F;

    private ArpgElementParticleService() {
    }

    /**
     * element must not be null, because the switches on it throw NullPointerException; a null
     * target, a non-positive amount or a client level emits nothing.
     */
    public static void spawn(LivingEntity target, ArpgDamageElement element, float amount) {
        if (target == null || amount <= 0.0F || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        int primary = primaryColor(element);
        int secondary = accentColor(element);
        // Moves each RGB channel of the accent 40% of the way toward 255, so a channel of 211
        // becomes 211 + 44 * 0.4 = 228.6, rounded to 229.
        int sparkle = blendColor(secondary, 0xFFFFFF, 0.40F);
        // For amount 3 this gives 3 sparks at scale 0.72, for amount 8 it gives 4 at 0.82, and for
        // 12 or more it gives 5 at 0.92.
        int sparkleCount = amount >= PARTICLE_MAX_AMOUNT ? 5 : amount >= PARTICLE_MID_AMOUNT ? 4 : 3;
        float sparkScale = amount >= PARTICLE_MAX_AMOUNT ? 0.92F : amount >= PARTICLE_MID_AMOUNT ? 0.82F : 0.72F;
        // A 0.6-wide mob gives 0.12, which the floor raises to 0.14 so the ring never collapses
        // onto the center.
        double ringRadius = Math.max(0.14D, target.getBbWidth() * 0.20D);
        // The vertical anchor sits 58% of the way up the hitbox, a little above its middle, and
        // every ring and core particle is placed relative to it.
        double yMid = target.getY() + target.getBbHeight() * 0.58D;

        DustColorTransitionOptions spark = new DustColorTransitionOptions(primary, sparkle, sparkScale);
        DustParticleOptions core = new DustParticleOptions(sparkle, sparkScale * 0.72F);

        for (int i = 0; i < sparkleCount; i++) {
            // Spaces the sparks evenly around the circle and adds up to 0.35 radians of random
            // jitter so repeated hits don't look identical; with 4 sparks the base angles are 0,
            // π/2, π and 3π/2.
            double angle = (Math.PI * 2.0D * i) / Math.max(1, sparkleCount) + target.getRandom().nextDouble() * 0.35D;
            double x = target.getX() + Math.cos(angle) * ringRadius;
            double z = target.getZ() + Math.sin(angle) * ringRadius;
            // Vertical jitter ranges from -0.09 up to just under 0.09.
            double yOffset = target.getRandom().nextDouble() * 0.18D - 0.09D;
            double y = yMid + yOffset;
            // Velocity is the spark's offset from the center scaled by 0.08, so it points straight
            // outward; at radius 0.14 that is about 0.011 horizontally.
            double vx = (x - target.getX()) * 0.08D;
            double vz = (z - target.getZ()) * 0.08D;
            // A count of 0 makes sendParticles treat (vx, 0.05, vz) as one particle's direction,
            // scaled by speed 1. Each spark therefore drifts outward from the mob instead of
            // scattering randomly.
            level.sendParticles(spark, x, y, z, 0, vx, 0.05D, vz, 1.0D);
        }

        // Subtle center puff ties proc location to the struck mob.
        level.sendParticles(core, target.getX(), yMid, target.getZ(), 0, 0.0D, 0.08D, 0.0D, 1.0D);
        // Two core puffs always stack 0.06 apart, and the mid and high tiers add a third one at
        // +0.12.
        level.sendParticles(core, target.getX(), yMid + 0.06D, target.getZ(), 0, 0.0D, 0.05D, 0.0D, 1.0D);
        if (amount >= PARTICLE_MID_AMOUNT) {
            level.sendParticles(core, target.getX(), yMid + 0.12D, target.getZ(), 0, 0.0D, 0.04D, 0.0D, 1.0D);
        }

        // No default branch: an element without a case here gets only the ring and core.
        switch (element) {
            case FIRE -> {
                int flames = amount >= PARTICLE_MAX_AMOUNT ? 6 : amount >= PARTICLE_MID_AMOUNT ? 4 : 3;
                int smoke = amount >= PARTICLE_MID_AMOUNT ? 2 : 1;
                // With a positive count, the three offsets act as a random spread around the point
                // and the last argument as speed, unlike the count-0 directional sends above.
                level.sendParticles(ParticleTypes.FLAME, target.getX(), yMid, target.getZ(), flames, 0.10D, 0.08D, 0.10D, 0.01D);
                level.sendParticles(ParticleTypes.SMOKE, target.getX(), yMid, target.getZ(), smoke, 0.06D, 0.06D, 0.06D, 0.005D);
            }
            case ICE -> {
                int flakes = amount >= PARTICLE_MAX_AMOUNT ? 6 : amount >= PARTICLE_MID_AMOUNT ? 4 : 3;
                level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), yMid, target.getZ(), flakes, 0.08D, 0.07D, 0.08D, 0.0D);
                if (amount >= PARTICLE_MID_AMOUNT) {
                    level.sendParticles(ParticleTypes.CLOUD, target.getX(), yMid, target.getZ(), 1, 0.05D, 0.04D, 0.05D, 0.0D);
                }
            }
            case LIGHTNING -> {
                // Lightning has only two sizes: 4 sparks at 12 or more, otherwise 3.
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), yMid, target.getZ(), amount >= PARTICLE_MAX_AMOUNT ? 4 : 3, 0.08D, 0.08D, 0.08D, 0.0D);
            }
            case HOLY -> {
                // Adds a single dust particle blended 65% from the holy primary toward the sparkle
                // tone, rising from just above the midpoint.
                level.sendParticles(new DustParticleOptions(blendColor(primary, sparkle, 0.65F), 0.52F), target.getX(), yMid + 0.02D, target.getZ(), 0, 0.0D, 0.06D, 0.0D, 1.0D);
                if (amount >= PARTICLE_MID_AMOUNT) {
                    level.sendParticles(ParticleTypes.END_ROD, target.getX(), yMid + 0.04D, target.getZ(), 2, 0.06D, 0.08D, 0.06D, 0.0D);
                }
            }
            case PHYSICAL -> {
                // Physical keeps the standard colored ring/core only.
            }
        }
    }

    /**
     * healAmount needs no positive check because it is raised to at least 6 first, so even a zero
     * or negative heal plays the mid-tier holy effect.
     */
    public static void spawnHolyHealProc(LivingEntity target, float healAmount) {
        if (target == null || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        float clamped = Math.max(PARTICLE_MID_AMOUNT, healAmount);
        spawn(target, ArpgDamageElement.HOLY, clamped);

        // Recomputed at 62% of the height, slightly above spawn's 58%, so the heal ring sits over
        // the hit burst.
        double yMid = target.getY() + target.getBbHeight() * 0.62D;
        int ringCount = clamped >= PARTICLE_MAX_AMOUNT ? 8 : 6;
        float burstScale = clamped >= PARTICLE_MAX_AMOUNT ? 0.64F : 0.56F;
        DustParticleOptions holyWhite = new DustParticleOptions(blendColor(0xFFD36B, 0xFFFFFF, 0.64F), burstScale);
        // Places 6 or 8 dust particles on a fixed 0.24 ring with no jitter; each moves outward at
        // 0.20 × 0.24 = 0.048 and upward at 0.15, a faster spread than the hit sparks.
        for (int i = 0; i < ringCount; i++) {
            double angle = (Math.PI * 2.0D * i) / ringCount;
            double radius = 0.24D;
            double x = target.getX() + Math.cos(angle) * radius;
            double z = target.getZ() + Math.sin(angle) * radius;
            double vx = (x - target.getX()) * 0.20D;
            double vz = (z - target.getZ()) * 0.20D;
            level.sendParticles(holyWhite, x, yMid, z, 0, vx, 0.15D, vz, 1.0D);
        }

        // Reinforce heal feedback (no hearts, no red particles).
        int endRods = clamped >= PARTICLE_MAX_AMOUNT ? 12 : 9;
        int crits = clamped >= PARTICLE_MAX_AMOUNT ? 8 : 6;
        level.sendParticles(ParticleTypes.END_ROD, target.getX(), yMid + 0.10D, target.getZ(), endRods, 0.26D, 0.20D, 0.26D, 0.02D);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), yMid + 0.05D, target.getZ(), crits, 0.20D, 0.14D, 0.20D, 0.0D);
    }

    /**
     * Both colour switch expressions have no default, so a new ArpgDamageElement constant needs a
     * case in each before this class compiles.
     */
    private static int primaryColor(ArpgDamageElement element) {
        return switch (element) {
            case FIRE -> 0xFF7A24;
            case ICE -> 0x6FE2FF;
            case LIGHTNING -> 0x7B52FF;
            case HOLY -> 0xFFD36B;
            case PHYSICAL -> 0xCFCFCF;
        };
    }

    private static int accentColor(ArpgDamageElement element) {
        return switch (element) {
            case FIRE -> 0xFFD395;
            case ICE -> 0xE1FAFF;
            case LIGHTNING -> 0xE1E6FF;
            case HOLY -> 0xFFF3C7;
            case PHYSICAL -> 0xE6E6E6;
        };
    }

    /**
     * t is clamped to 0..1 and each 8-bit channel is interpolated linearly and rounded; any alpha
     * byte in the inputs is dropped. Blending a channel of 100 toward 200 at t = 0.25 gives 125.
     */
    private static int blendColor(int from, int to, float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        int fr = (from >> 16) & 0xFF;
        int fg = (from >> 8) & 0xFF;
        int fb = from & 0xFF;
        int tr = (to >> 16) & 0xFF;
        int tg = (to >> 8) & 0xFF;
        int tb = to & 0xFF;

        int r = Math.round(fr + (tr - fr) * clamped);
        int g = Math.round(fg + (tg - fg) * clamped);
        int b = Math.round(fb + (tb - fb) * clamped);
        return (r << 16) | (g << 8) | b;
    }
}
