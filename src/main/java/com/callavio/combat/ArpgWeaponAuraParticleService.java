/*
 * Emits server-side particle auras around a living entity's held affixable weapon. tick first
 * checks the level, liveness, a staggered per-entity interval, invisibility and spectator mode. It
 * then takes the main-hand weapon, or the off-hand one if the main hand yields nothing. A weighted
 * roll over the weapon's elemental stats picks at most one element per pulse, and the active
 * blessing comes from the same stats. Either or both are drawn as dust trails along a line from an
 * estimated hand point to a tip point, built from the entity's yaw and a per-weapon-type profile.
 * Nothing is kept between calls.
 */
package com.callavio.combat;

import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgWeaponHelper;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ArpgWeaponAuraParticleService {
    /**
     * Pulse period in ticks. Adding the entity id to tickCount spreads entities across four
     * phases, so nearby entities do not all emit on the same tick.
     */
    private static final int AURA_INTERVAL_TICKS = 4;

    private ArpgWeaponAuraParticleService() {}

    public static void tick(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()) {
            return;
        }
        // Example: tickCount 10 and id 6 give 16 % 4 == 0, so this entity emits now and again at
        // tickCount 14.
        if (((entity.tickCount + entity.getId()) % AURA_INTERVAL_TICKS) != 0) {
            return;
        }
        if (entity.isInvisible()) {
            return;
        }
        if (entity instanceof Player player && player.isSpectator()) {
            return;
        }

        // Only one weapon is ever chosen, so an entity holding weapons in both hands shows just
        // one aura per pulse.
        HeldWeaponAura heldWeaponAura = resolveHeldWeaponAura(entity);
        if (heldWeaponAura == null) {
            return;
        }

        RandomSource random = entity.getRandom();
        // The element is rolled again on every pulse, so a weapon with several elements alternates
        // between them in proportion to their weights rather than blending them.
        ArpgDamageElement auraElement = rollAuraElement(heldWeaponAura.stats(), random);
        ArpgBlessingType activeBlessing = heldWeaponAura.activeBlessing();
        if (auraElement == null && activeBlessing == null) {
            return;
        }

        // The pose is computed only after something is known to be drawn, and both trails share
        // it.
        WeaponPose weaponPose = resolveWeaponPose(entity, heldWeaponAura.arm(), heldWeaponAura.stack());

        if (auraElement != null) {
            spawnElementAura(level, weaponPose, auraElement, random);
        }
        if (activeBlessing != null) {
            spawnBlessingAura(level, weaponPose, activeBlessing, random);
        }
    }

    /**
     * The main hand wins whenever it qualifies. The off hand is paired with the arm opposite the
     * entity's main arm, so the trail appears on the correct side.
     */
    private static HeldWeaponAura resolveHeldWeaponAura(LivingEntity entity) {
        HeldWeaponAura mainHandAura = buildHeldWeaponAura(entity, entity.getMainHandItem(), entity.getMainArm());
        if (mainHandAura != null) {
            return mainHandAura;
        }
        return buildHeldWeaponAura(entity, entity.getOffhandItem(), oppositeArm(entity.getMainArm()));
    }

    /**
     * Returns null for an empty or non-affixable stack, or when the stack has no elemental weight
     * and no blessing active for this particular entity; the blessing depends on the holder as
     * well as the stack.
     */
    private static HeldWeaponAura buildHeldWeaponAura(LivingEntity entity, ItemStack stack, HumanoidArm arm) {
        if (stack.isEmpty() || !ArpgWeaponHelper.isAffixableWeapon(stack)) {
            return null;
        }
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        ArpgBlessingType activeBlessing = stats.activeBlessing(entity);
        if (totalAuraWeight(stats) <= 0.0D && activeBlessing == null) {
            return null;
        }
        return new HeldWeaponAura(arm, stack, stats, activeBlessing);
    }

    /**
     * Weighted pick: a roll in [0, total) has each weight subtracted in the fixed order fire, ice,
     * lightning, holy, and the first element that drives it negative wins. Example: fire 2, ice 0,
     * lightning 1, holy 1 give a total of 4. A roll of 2.5 becomes 0.5 after fire, stays 0.5 after
     * ice and reaches -0.5 after lightning, so LIGHTNING is chosen. A zero weight never wins,
     * because subtracting it leaves a non-negative roll unchanged.
     */
    private static ArpgDamageElement rollAuraElement(ArpgWeaponCombatStats stats, RandomSource random) {
        double fireWeight = auraWeight(stats, ArpgDamageElement.FIRE);
        double iceWeight = auraWeight(stats, ArpgDamageElement.ICE);
        double lightningWeight = auraWeight(stats, ArpgDamageElement.LIGHTNING);
        double holyWeight = auraWeight(stats, ArpgDamageElement.HOLY);
        double totalWeight = fireWeight + iceWeight + lightningWeight + holyWeight;
        if (totalWeight <= 0.0D) {
            return null;
        }

        double roll = random.nextDouble() * totalWeight;
        if ((roll -= fireWeight) < 0.0D) {
            return ArpgDamageElement.FIRE;
        }
        if ((roll -= iceWeight) < 0.0D) {
            return ArpgDamageElement.ICE;
        }
        if ((roll -= lightningWeight) < 0.0D) {
            return ArpgDamageElement.LIGHTNING;
        }
        return holyWeight > 0.0D ? ArpgDamageElement.HOLY : null;
    }

    /**
     * Same sum that rollAuraElement uses as its total. Here it only decides whether the weapon can
     * show an element aura at all.
     */
    private static double totalAuraWeight(ArpgWeaponCombatStats stats) {
        return auraWeight(stats, ArpgDamageElement.FIRE)
                + auraWeight(stats, ArpgDamageElement.ICE)
                + auraWeight(stats, ArpgDamageElement.LIGHTNING)
                + auraWeight(stats, ArpgDamageElement.HOLY);
    }

    /**
     * Weight = flat damage clamped at zero plus conversion percent clamped at zero times 0.08;
     * lightning adds 1 when lightningOnHit is set. Example: fire damage 3 with 25%
     * physical-as-fire gives 3 + 2 = 5. PHYSICAL is 0, so it is never rolled.
     */
    private static double auraWeight(ArpgWeaponCombatStats stats, ArpgDamageElement element) {
        return switch (element) {
            case FIRE -> Math.max(0.0D, stats.fireDamage())
                    + Math.max(0.0D, stats.physicalAsFirePercent()) * 0.08D;
            case ICE -> Math.max(0.0D, stats.iceDamage())
                    + Math.max(0.0D, stats.physicalAsIcePercent()) * 0.08D;
            case LIGHTNING -> Math.max(0.0D, stats.lightningDamage())
                    + Math.max(0.0D, stats.physicalAsLightningPercent()) * 0.08D
                    + (stats.lightningOnHit() ? 1.0D : 0.0D);
            case HOLY -> Math.max(0.0D, stats.holyDamage())
                    + Math.max(0.0D, stats.physicalAsHolyPercent()) * 0.08D;
            case PHYSICAL -> 0.0D;
        };
    }

    /**
     * Uses only yaw, so pitch does not tilt the trail. forward = (-sin yaw, 0, cos yaw): yaw 0
     * gives +Z, yaw 90 gives -X. Crossing forward with up gives the entity's right side, e.g. (-1,
     * 0, 0) at yaw 0.
     */
    private static WeaponPose resolveWeaponPose(LivingEntity entity, HumanoidArm arm, ItemStack stack) {
        WeaponAuraProfile profile = weaponAuraProfile(stack);
        double radians = Math.toRadians(entity.getYRot());
        Vec3 flatForward = new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
        if (flatForward.lengthSqr() < 1.0E-6D) {
            flatForward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        flatForward = flatForward.normalize();

        Vec3 right = flatForward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0E-6D) {
            right = new Vec3(-1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();

        // sideAxis points toward the holding arm: +right for the right arm, -right for the left.
        double side = arm == HumanoidArm.RIGHT ? 1.0D : -1.0D;
        Vec3 sideAxis = right.scale(side);
        // Hand point = feet position raised by a fraction of bounding-box height, moved sideways
        // by a fraction of box width, then shifted by fixed block offsets. Example with the
        // default profile and a 1.8 by 0.6 box: 0.918 up minus 0.05 gives 0.868, 0.24 toward the
        // arm and 0.04 forward.
        Vec3 hand = new Vec3(
                entity.getX(),
                entity.getY() + (entity.getBbHeight() * profile.handHeightScale()),
                entity.getZ())
                .add(sideAxis.scale(entity.getBbWidth() * profile.handSideScale()))
                .add(flatForward.scale(profile.handForwardOffset()))
                .add(0.0D, profile.handVerticalOffset(), 0.0D);

        // Tip offsets are in blocks and are not scaled by entity size, so small and large holders
        // get the same blade length.
        Vec3 tip = hand.add(flatForward.scale(profile.tipForwardOffset()))
                .add(sideAxis.scale(profile.tipSideOffset()))
                .add(0.0D, profile.tipVerticalOffset(), 0.0D);

        Vec3 direction = tip.subtract(hand);
        // Keeps normalize from working on a zero vector if a profile ever places the tip on the
        // hand.
        if (direction.lengthSqr() < 1.0E-6D) {
            direction = flatForward;
        }

        return new WeaponPose(hand, tip, direction.normalize(), sideAxis, profile);
    }

    /**
     * Draws four blade points, each with about a 65% chance of a brighter core dust, then one core
     * at the tip, then with 70% chance an element-specific particle just behind the tip. Blade
     * progress is start + i * step plus jitter up to 35% of a step; the default profile gives
     * about 0.32, 0.49, 0.66 and 0.83.
     */
    private static void spawnElementAura(
            ServerLevel level,
            WeaponPose weaponPose,
            ArpgDamageElement element,
            RandomSource random) {
        WeaponAuraProfile profile = weaponPose.profile();
        int primaryColor = primaryColor(element);
        int accentColor = accentColor(element);
        // The trail fades from the element's primary colour to its accent colour lifted 24% toward
        // white.
        DustColorTransitionOptions bladeDust = new DustColorTransitionOptions(
                primaryColor,
                blendColor(accentColor, 0xFFFFFF, 0.24F),
                0.5F);
        DustParticleOptions coreDust = new DustParticleOptions(
                blendColor(accentColor, 0xFFFFFF, 0.42F),
                0.36F);

        for (int i = 0; i < 4; i++) {
            Vec3 position = pointAlongWeapon(
                    weaponPose,
                    profile.bladeStartProgress() + i * profile.bladeProgressStep() + random.nextDouble() * profile.bladeProgressStep() * 0.35D,
                    random,
                    profile.bladeSpread());
            Vec3 velocity = driftVelocity(weaponPose, random, 0.028D, 0.034D);
            spawnMovingParticle(level, bladeDust, position, velocity);
            if (random.nextFloat() < 0.65F) {
                Vec3 coreVelocity = velocity.scale(0.7D).add(0.0D, 0.01D, 0.0D);
                spawnMovingParticle(level, coreDust, position, coreVelocity);
            }
        }

        Vec3 tipPosition = pointAlongWeapon(weaponPose, profile.tipProgress(), random, profile.tipSpread());
        spawnMovingParticle(level, coreDust, tipPosition, driftVelocity(weaponPose, random, 0.024D, 0.04D));

        if (random.nextFloat() < 0.7F) {
            Vec3 secondaryPosition = pointAlongWeapon(
                    weaponPose,
                    Math.max(0.0D, profile.tipProgress() - 0.08D),
                    random,
                    profile.tipSpread() + 0.01D);
            // PHYSICAL never reaches this switch because its weight is always 0; default only
            // completes the switch.
            switch (element) {
                // With count 1, sendParticles treats the three offsets as a random spread box and
                // the last argument as speed.
                case FIRE -> level.sendParticles(
                        ParticleTypes.SMOKE,
                        secondaryPosition.x,
                        secondaryPosition.y,
                        secondaryPosition.z,
                        1,
                        0.03D,
                        0.04D,
                        0.03D,
                        0.006D);
                case ICE -> level.sendParticles(
                        ParticleTypes.SNOWFLAKE,
                        secondaryPosition.x,
                        secondaryPosition.y,
                        secondaryPosition.z,
                        1,
                        0.04D,
                        0.04D,
                        0.04D,
                        0.005D);
                case LIGHTNING -> level.sendParticles(
                        ParticleTypes.ELECTRIC_SPARK,
                        secondaryPosition.x,
                        secondaryPosition.y,
                        secondaryPosition.z,
                        1,
                        0.04D,
                        0.04D,
                        0.04D,
                        0.004D);
                case HOLY -> spawnMovingParticle(
                        level,
                        new DustParticleOptions(blendColor(primaryColor, accentColor, 0.55F), 0.26F),
                        secondaryPosition,
                        driftVelocity(weaponPose, random, 0.014D, 0.026D));
                default -> {
                }
            }
        }
    }

    /**
     * Blessing trail: six blade points with a fixed upward bias. Even indices always get a core
     * dust and odd ones about 55% of the time. Two core accents go at and just behind the tip,
     * then a burst specific to the blessing type.
     */
    private static void spawnBlessingAura(
            ServerLevel level,
            WeaponPose weaponPose,
            ArpgBlessingType blessingType,
            RandomSource random) {
        WeaponAuraProfile profile = weaponPose.profile();
        int primaryColor = blessingPrimaryColor(blessingType);
        int accentColor = blessingAccentColor(blessingType);
        DustColorTransitionOptions blessingDust = new DustColorTransitionOptions(
                blendColor(primaryColor, 0xFFFFFF, 0.1F),
                accentColor,
                0.58F);
        DustParticleOptions blessingCoreDust = new DustParticleOptions(
                blendColor(accentColor, 0xFFFFFF, 0.48F),
                0.42F);

        for (int i = 0; i < 6; i++) {
            // Steps are 85% of the blade step and are capped at 1.0. Example with the default
            // profile: i = 5 gives 0.36 + 0.7225 plus jitter, which the cap holds at the tip.
            Vec3 position = pointAlongWeapon(
                    weaponPose,
                    Math.min(1.0D, profile.bladeStartProgress() + 0.04D + i * (profile.bladeProgressStep() * 0.85D) + random.nextDouble() * 0.04D),
                    random,
                    profile.bladeSpread());
            Vec3 velocity = driftVelocity(
                    weaponPose,
                    random,
                    0.022D,
                    0.04D).add(0.0D, 0.014D, 0.0D);
            spawnMovingParticle(level, blessingDust, position, velocity);
            if (i % 2 == 0 || random.nextFloat() < 0.55F) {
                spawnMovingParticle(level, blessingCoreDust, position, velocity.scale(0.62D).add(0.0D, 0.01D, 0.0D));
            }
        }

        Vec3 accentPosition = pointAlongWeapon(weaponPose, profile.tipProgress(), random, profile.tipSpread());
        spawnMovingParticle(level, blessingCoreDust, accentPosition, driftVelocity(weaponPose, random, 0.02D, 0.044D));

        Vec3 secondaryAccentPosition = pointAlongWeapon(
                weaponPose,
                Math.max(0.0D, profile.tipProgress() - 0.08D),
                random,
                profile.tipSpread() + 0.008D);
        spawnMovingParticle(level, blessingCoreDust, secondaryAccentPosition, driftVelocity(weaponPose, random, 0.018D, 0.04D));

        // SUN adds a blended dust plus two END_ROD particles. The other types add four particles
        // of their own kind at the tip accent.
        switch (blessingType) {
            case SUN -> {
                spawnMovingParticle(
                        level,
                        new DustParticleOptions(blendColor(primaryColor, accentColor, 0.68F), 0.28F),
                        accentPosition,
                        driftVelocity(weaponPose, random, 0.016D, 0.028D));
                level.sendParticles(
                        ParticleTypes.END_ROD,
                        accentPosition.x,
                        accentPosition.y,
                        accentPosition.z,
                        2,
                        0.02D,
                        0.03D,
                        0.02D,
                        0.0D);
            }
            case SHADOW -> level.sendParticles(
                    ParticleTypes.PORTAL,
                    accentPosition.x,
                    accentPosition.y,
                    accentPosition.z,
                    4,
                    0.04D,
                    0.05D,
                    0.04D,
                    0.02D);
            case STORM -> level.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    accentPosition.x,
                    accentPosition.y,
                    accentPosition.z,
                    4,
                    0.05D,
                    0.05D,
                    0.05D,
                    0.01D);
            case OTHERWORLD -> level.sendParticles(
                    ParticleTypes.WITCH,
                    accentPosition.x,
                    accentPosition.y,
                    accentPosition.z,
                    4,
                    0.04D,
                    0.04D,
                    0.04D,
                    0.01D);
            default -> {
            }
        }
    }

    /**
     * Interpolates linearly from hand to tip with progress clamped to [0, 1], then adds centred
     * jitter: ±spread/2 sideways, ±0.65·spread vertically, ±0.175·spread along the blade. Example:
     * spread 0.05 keeps the sideways offset within ±0.025 blocks.
     */
    private static Vec3 pointAlongWeapon(
            WeaponPose weaponPose,
            double progress,
            RandomSource random,
            double spread) {
        Vec3 base = weaponPose.hand().add(weaponPose.tip().subtract(weaponPose.hand()).scale(Mth.clamp(progress, 0.0D, 1.0D)));
        double sideOffset = (random.nextDouble() - 0.5D) * spread;
        double verticalOffset = (random.nextDouble() - 0.5D) * spread * 1.3D;
        double forwardOffset = (random.nextDouble() - 0.5D) * spread * 0.35D;
        return base.add(weaponPose.sideAxis().scale(sideOffset))
                .add(weaponPose.direction().scale(forwardOffset))
                .add(0.0D, verticalOffset, 0.0D);
    }

    /**
     * Velocity mostly follows the blade direction and upward speed, each with a small random
     * boost, plus a sideways wobble within ±0.01.
     */
    private static Vec3 driftVelocity(
            WeaponPose weaponPose,
            RandomSource random,
            double forwardSpeed,
            double upwardSpeed) {
        return weaponPose.direction().scale(forwardSpeed + random.nextDouble() * 0.01D)
                .add(weaponPose.sideAxis().scale((random.nextDouble() - 0.5D) * 0.02D))
                .add(0.0D, upwardSpeed + random.nextDouble() * 0.012D, 0.0D);
    }

    /**
     * The first matching test wins, so the order of these checks matters. Arguments follow
     * WeaponAuraProfile's field order: four hand values, three tip offsets, blade start, step and
     * spread, then tip progress and spread.
     */
    private static WeaponAuraProfile weaponAuraProfile(ItemStack stack) {
        if (ArpgCustomWeapons.isScythe(stack)) {
            return new WeaponAuraProfile(
                    0.50D, 0.43D, 0.00D, -0.05D,
                    0.18D, 0.30D, 0.34D,
                    0.42D, 0.13D, 0.055D,
                    0.90D, 0.04D);
        }
        if (ArpgCustomWeapons.isGreatsword(stack)) {
            return new WeaponAuraProfile(
                    0.52D, 0.43D, 0.02D, -0.05D,
                    0.30D, 0.18D, 0.24D,
                    0.34D, 0.18D, 0.060D,
                    0.92D, 0.04D);
        }
        if (ArpgCustomWeapons.isRapier(stack)) {
            return new WeaponAuraProfile(
                    0.51D, 0.36D, 0.07D, -0.05D,
                    0.40D, 0.06D, 0.10D,
                    0.40D, 0.16D, 0.045D,
                    0.94D, 0.03D);
        }
        if (ArpgCustomWeapons.isDagger(stack)) {
            return new WeaponAuraProfile(
                    0.50D, 0.39D, 0.05D, -0.05D,
                    0.18D, 0.08D, 0.05D,
                    0.30D, 0.16D, 0.045D,
                    0.86D, 0.03D);
        }
        if (ArpgWeaponHelper.isRangedWeapon(stack)) {
            return new WeaponAuraProfile(
                    0.51D, 0.35D, 0.08D, -0.05D,
                    0.36D, 0.10D, 0.12D,
                    0.34D, 0.18D, 0.050D,
                    0.92D, 0.035D);
        }
        return new WeaponAuraProfile(
                0.51D, 0.40D, 0.04D, -0.05D,
                0.24D, 0.15D, 0.16D,
                0.32D, 0.17D, 0.050D,
                0.90D, 0.035D);
    }

    /**
     * Lerps each channel of 0xRRGGBB separately and floors the result; bits above 24 are dropped.
     * Example: black to white at mix 0.5 gives 127 per channel, 0x7F7F7F.
     */
    private static int blendColor(int fromColor, int toColor, float mix) {
        float clampedMix = Mth.clamp(mix, 0.0F, 1.0F);
        int fromRed = (fromColor >> 16) & 0xFF;
        int fromGreen = (fromColor >> 8) & 0xFF;
        int fromBlue = fromColor & 0xFF;
        int toRed = (toColor >> 16) & 0xFF;
        int toGreen = (toColor >> 8) & 0xFF;
        int toBlue = toColor & 0xFF;
        int red = Mth.floor(Mth.lerp(clampedMix, fromRed, toRed));
        int green = Mth.floor(Mth.lerp(clampedMix, fromGreen, toGreen));
        int blue = Mth.floor(Mth.lerp(clampedMix, fromBlue, toBlue));
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * With count 0, sendParticles spawns a single particle and uses the three offsets times the
     * final 1.0 as its velocity, which is what makes the drift work.
     */
    private static void spawnMovingParticle(
            ServerLevel level,
            DustParticleOptions particle,
            Vec3 position,
            Vec3 velocity) {
        level.sendParticles(
                particle,
                position.x,
                position.y,
                position.z,
                0,
                velocity.x,
                velocity.y,
                velocity.z,
                1.0D);
    }

    /**
     * Same velocity-mode send as the overload above, for colour-transition dust.
     */
    private static void spawnMovingParticle(
            ServerLevel level,
            DustColorTransitionOptions particle,
            Vec3 position,
            Vec3 velocity) {
        level.sendParticles(
                particle,
                position.x,
                position.y,
                position.z,
                0,
                velocity.x,
                velocity.y,
                velocity.z,
                1.0D);
    }

    private static int primaryColor(ArpgDamageElement element) {
        return switch (element) {
            case FIRE -> 0xFF6B1A;
            case ICE -> 0x75E7FF;
            case LIGHTNING -> 0x57C8FF;
            case HOLY -> 0xFFC957;
            case PHYSICAL -> 0xCFCFCF;
        };
    }

    private static int accentColor(ArpgDamageElement element) {
        return switch (element) {
            case FIRE -> 0xFFF2B3;
            case ICE -> 0xF2FDFF;
            case LIGHTNING -> 0xE8FDFF;
            case HOLY -> 0xFFF0BE;
            case PHYSICAL -> 0xE6E6E6;
        };
    }

    /**
     * Like blessingAccentColor, this switch has no default, so adding a blessing type fails to
     * compile until a colour is given here.
     */
    private static int blessingPrimaryColor(ArpgBlessingType blessingType) {
        return switch (blessingType) {
            case SUN -> 0xFFD34C;
            case SHADOW -> 0x8B5CFF;
            case STORM -> 0x3FE6FF;
            case OTHERWORLD -> 0xFF45C9;
        };
    }

    private static int blessingAccentColor(ArpgBlessingType blessingType) {
        return switch (blessingType) {
            case SUN -> 0xFFE8A8;
            case SHADOW -> 0xE2D6FF;
            case STORM -> 0xF0FFFF;
            case OTHERWORLD -> 0xFFD8F6;
        };
    }

    private static HumanoidArm oppositeArm(HumanoidArm arm) {
        return arm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * One qualifying hand: its arm, stack, parsed stats and the blessing active for the holder.
     */
    private record HeldWeaponAura(
            HumanoidArm arm,
            ItemStack stack,
            ArpgWeaponCombatStats stats,
            ArpgBlessingType activeBlessing) {
    }

    /**
     * World-space hand and tip points, a unit hand-to-tip direction and the signed side axis
     * toward the holding arm.
     */
    private record WeaponPose(
            Vec3 hand,
            Vec3 tip,
            Vec3 direction,
            Vec3 sideAxis,
            WeaponAuraProfile profile) {
    }

    /**
     * Height and side scales are fractions of the bounding box; the other offsets are in blocks.
     * Progress values are fractions of the hand-to-tip line, and spreads are jitter widths in
     * blocks.
     */
    private record WeaponAuraProfile(
            double handHeightScale,
            double handSideScale,
            double handForwardOffset,
            double handVerticalOffset,
            double tipForwardOffset,
            double tipSideOffset,
            double tipVerticalOffset,
            double bladeStartProgress,
            double bladeProgressStep,
            double bladeSpread,
            double tipProgress,
            double tipSpread) {
    }
}
