/*
 * Adjusts ranged weapon behaviour from weapon stats: extra projectiles, free ammo, bow draw time,
 * crossbow charge time and projectile speed. It also computes arrow damage split into physical,
 * fire, ice, lightning and holy parts. At impact, modifyArrowPhysicalDamage scales, converts and
 * multiplies the damage, then stores the split on the arrow through ArpgProjectileAffixAccess.
 * applyArrowPostHitEffects later reads those stored values back to apply the elemental damage and
 * on-hit effects. recordProjectileOrigin must run at launch for the distance bonus to count, and
 * computeFullChargeShotDamage gives a target-free, roll-free estimate of one shot.
 */
package com.callavio.combat;

import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;
import com.callavio.monster.ArpgMonsterService;
import com.callavio.monster.ArpgProjectileAffixAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

public final class ArpgRangedCombatService {
    /**
     * The distance bonus is zero up to 8 blocks from the launch origin, grows linearly, and
     * reaches its full value at 24 blocks.
     */
    private static final double DISTANCE_DAMAGE_START = 8.0D;
    private static final double DISTANCE_DAMAGE_CAP = 24.0D;
    /**
     * These three values feed only baseArrowDamage. With no speed bonus a bow gives ceil(3.0 × 1.0
     * × 2.0) = 6 and a crossbow gives ceil(3.15 × 2.0) = ceil(6.3) = 7.
     */
    private static final double ARROW_BASE_DAMAGE = 2.0D;
    private static final double BOW_FULL_DRAW_POWER = 3.0D;
    private static final double CROSSBOW_ARROW_POWER = 3.15D;

    private ArpgRangedCombatService() {
    }

    /**
     * Adds at most one projectile, rolled once against the weapon's extra-projectile chance. For
     * example, 25% passes when nextDouble() < 0.25. Non-living shooters and non-ranged weapons
     * keep the original count.
     */
    public static int modifyProjectileCount(ServerLevel serverLevel, ItemStack weaponStack, Entity shooter, int originalCount) {
        if (!(shooter instanceof LivingEntity livingShooter) || !ArpgWeaponHelper.isRangedWeapon(weaponStack)) {
            return originalCount;
        }
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weaponStack);
        if (stats.extraProjectileChancePercent() <= 0.0D) {
            return originalCount;
        }
        return livingShooter.getRandom().nextDouble() < stats.extraProjectileChancePercent() / 100.0D
                ? originalCount + 1
                : originalCount;
    }

    /**
     * Returning 0 makes the shot consume no ammo. A use that is already zero or negative is passed
     * through without a roll.
     */
    public static int modifyAmmoUse(ServerLevel serverLevel, ItemStack weaponStack, ItemStack projectileStack, LivingEntity shooter, int originalAmmoUse) {
        if (originalAmmoUse <= 0 || !ArpgWeaponHelper.isRangedWeapon(weaponStack)) {
            return originalAmmoUse;
        }
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weaponStack);
        if (stats.infiniteAmmoChancePercent() <= 0.0D) {
            return originalAmmoUse;
        }
        return shooter.getRandom().nextDouble() < stats.infiniteAmmoChancePercent() / 100.0D
                ? 0
                : originalAmmoUse;
    }

    /**
     * Multiplies the use ticks by 1 + percent/100, with the factor floored at 0.10 and the result
     * at least 1. For example, 40 ticks at +25% becomes 50, so a full draw is reached in fewer
     * real ticks. A percent within 1e-6 of zero skips the rounding entirely.
     */
    public static int modifyBowUseTicks(ItemStack weaponStack, int originalUseTicks) {
        if (!ArpgWeaponHelper.isBow(weaponStack)) {
            return originalUseTicks;
        }
        double speedPercent = ArpgWeaponCombatStats.from(weaponStack).bowDrawSpeedPercent();
        if (Math.abs(speedPercent) < 0.000001D) {
            return originalUseTicks;
        }
        return Math.max(1, (int) Math.round(originalUseTicks * Math.max(0.10D, 1.0D + speedPercent / 100.0D)));
    }

    /**
     * Returns seconds using 20 ticks per second. A crossbow reuses the game's charge duration. A
     * bow divides the 20-tick base by the same floored multiplier, so +25% gives 20 / 1.25 = 16
     * ticks, or 0.8 s. Empty stacks and other items give 0.
     */
    public static double fullChargeSeconds(ItemStack weaponStack, LivingEntity shooter) {
        if (weaponStack.isEmpty()) {
            return 0.0D;
        }
        if (ArpgWeaponHelper.isCrossbow(weaponStack)) {
            return CrossbowItem.getChargeDuration(weaponStack, shooter) / 20.0D;
        }
        if (!ArpgWeaponHelper.isBow(weaponStack)) {
            return 0.0D;
        }
        double speedPercent = ArpgWeaponCombatStats.from(weaponStack).bowDrawSpeedPercent();
        double speedMultiplier = Math.max(0.10D, 1.0D + speedPercent / 100.0D);
        return BowFullDrawTicks.BASE / speedMultiplier / 20.0D;
    }

    /**
     * Divides the charge duration by the speed multiplier, so positive percents shorten it. For
     * example, 25 ticks at +50% gives 25 / 1.5 ≈ 16.7, rounded to 17. The 0.10 floor limits
     * slowdowns to ten times the original, and the result is never below 1.
     */
    public static int modifyCrossbowChargeDuration(ItemStack weaponStack, int originalChargeDuration) {
        if (!ArpgWeaponHelper.isCrossbow(weaponStack)) {
            return originalChargeDuration;
        }
        double speedPercent = ArpgWeaponCombatStats.from(weaponStack).crossbowChargeSpeedPercent();
        if (Math.abs(speedPercent) < 0.000001D) {
            return originalChargeDuration;
        }
        return Math.max(1, (int) Math.round(originalChargeDuration / Math.max(0.10D, 1.0D + speedPercent / 100.0D)));
    }

    /**
     * Any non-empty stack's stats apply here, with no ranged-weapon check. For example, a speed of
     * 1.0 at +20% becomes 1.2, and −95% is held at 0.10 of the original.
     */
    public static float modifyProjectileSpeed(ItemStack weaponStack, float originalSpeed) {
        if (weaponStack.isEmpty()) {
            return originalSpeed;
        }
        double speedPercent = ArpgWeaponCombatStats.from(weaponStack).projectileSpeedPercent();
        if (Math.abs(speedPercent) < 0.000001D) {
            return originalSpeed;
        }
        return (float) (originalSpeed * Math.max(0.10D, 1.0D + speedPercent / 100.0D));
    }

    /**
     * Stores the projectile's current position, so it must be called while the projectile is still
     * at its start point. computeDistanceDamagePercent measures from this origin and gives no
     * bonus if it was never set.
     */
    public static void recordProjectileOrigin(Projectile projectile) {
        if (projectile instanceof ArpgProjectileAffixAccess access) {
            access.callavio$setLaunchOrigin(projectile.getX(), projectile.getY(), projectile.getZ());
        }
    }

    /**
     * Builds the full damage split for one arrow hit. It returns only the primary-hit amount and
     * leaves the other parts on the arrow for applyArrowPostHitEffects.
     */
    public static float modifyArrowPhysicalDamage(AbstractArrow arrow, Entity target, float originalDamage) {
        // A non-living or missing owner becomes null. The later steps tolerate null: no crit roll,
        // no resonant element, and neutral helmet multipliers.
        LivingEntity livingOwner = arrow.getOwner() instanceof LivingEntity owner ? owner : null;
        // Mob owners get their level scaling first, with negative input clamped to zero, so every
        // later multiplier works on the scaled value.
        float scaledBaseDamage = livingOwner instanceof Mob
                ? ArpgMonsterService.scaleOutgoingDamageByMonsterLevel(livingOwner, Math.max(0.0F, originalDamage))
                : originalDamage;
        ItemStack weaponStack = weaponFromArrow(arrow);
        // With no weapon, only the mob direct-damage soft cap applies and nothing is stored on the
        // arrow. applyArrowPostHitEffects also returns early in this case.
        if (weaponStack.isEmpty()) {
            return livingOwner instanceof Mob
                    ? ArpgAttackAffixService.applyMobDirectDamageSoftCap(livingOwner, scaledBaseDamage)
                    : scaledBaseDamage;
        }
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weaponStack);
        // Empty stats take the same early path as a missing weapon.
        if (stats.isEmpty()) {
            return livingOwner instanceof Mob
                    ? ArpgAttackAffixService.applyMobDirectDamageSoftCap(livingOwner, scaledBaseDamage)
                    : scaledBaseDamage;
        }

        // Only player owners can roll a critical strike.
        boolean criticalStrike = livingOwner instanceof Player
                && stats.criticalStrikeChancePercent() > 0.0D
                && livingOwner.getRandom().nextDouble() < stats.criticalStrikeChancePercent() / 100.0D;

        // Flat physical damage is added before the percent bonus. For example, base 6 at +50% base
        // gives 9, plus 3 flat gives 12, and +25% then gives 15.
        double basePhysicalDamage = Math.max(0.0D, scaledBaseDamage) * basePhysicalDamageMultiplier(stats);
        double totalPhysicalDamage = (basePhysicalDamage + stats.physicalDamage())
                * (1.0D + stats.physicalDamagePercent() / 100.0D);
        totalPhysicalDamage = Math.max(0.0D, totalPhysicalDamage);

        // The resonant element receives the random conversion share. It is null when there is no
        // owner or no random conversion, and then the random percent counts as zero.
        ArpgDamageElement resonantElement = pickRandomConversionElement(livingOwner, stats, weaponStack);
        double randomConversionPercent = resonantElement != null ? stats.availableRandomElementalConversionPercent() : 0.0D;
        // The capped total decides how much physical damage remains. For example, 60% static plus
        // 50% random caps at 100%, leaving no physical damage.
        double totalConversionPercent = Math.min(100.0D, stats.staticPhysicalConversionPercent() + randomConversionPercent);

        double remainingPhysicalDamage = totalPhysicalDamage * (1.0D - totalConversionPercent / 100.0D);
        // Each element receives its static conversion. Only the resonant element also receives the
        // random share, as computed in convertedPhysicalDamage.
        double convertedFire = convertedPhysicalDamage(stats, ArpgDamageElement.FIRE, resonantElement, randomConversionPercent, totalPhysicalDamage);
        double convertedIce = convertedPhysicalDamage(stats, ArpgDamageElement.ICE, resonantElement, randomConversionPercent, totalPhysicalDamage);
        double convertedLightning = convertedPhysicalDamage(stats, ArpgDamageElement.LIGHTNING, resonantElement, randomConversionPercent, totalPhysicalDamage);
        double convertedHoly = convertedPhysicalDamage(stats, ArpgDamageElement.HOLY, resonantElement, randomConversionPercent, totalPhysicalDamage);

        // Each converted amount passes through the weapon's scaling for that element before
        // transmutation.
        double fireDamage = stats.scaledElementalDamage(ArpgDamageElement.FIRE, convertedFire);
        double iceDamage = stats.scaledElementalDamage(ArpgDamageElement.ICE, convertedIce);
        double lightningDamage = stats.scaledElementalDamage(ArpgDamageElement.LIGHTNING, convertedLightning);
        double holyDamage = stats.scaledElementalDamage(ArpgDamageElement.HOLY, convertedHoly);

        // The generic element bucket starts at zero here because the random share has already gone
        // to a concrete element.
        ArpgWeaponTransmutationService.DamageBuckets transmutationBuckets = new ArpgWeaponTransmutationService.DamageBuckets(
                remainingPhysicalDamage,
                0.0D,
                fireDamage,
                iceDamage,
                lightningDamage,
                holyDamage
        );
        // A total-conversion element is rolled only when that stat is positive; otherwise the
        // transform receives null.
        ArpgDamageElement totalConversionElement = stats.totalRandomElementConversionPercent() > 0.0D
                ? ArpgWeaponTransmutationService.pickRandomElement(livingOwner)
                : null;
        // The transforms run in a fixed order: total random conversion, origin, order, then triad.
        // Each step returns new buckets that feed the next.
        transmutationBuckets = ArpgWeaponTransmutationService.applyTotalRandomElementConversion(transmutationBuckets, stats, totalConversionElement);
        transmutationBuckets = ArpgWeaponTransmutationService.applyOriginState(transmutationBuckets, stats);
        transmutationBuckets = ArpgWeaponTransmutationService.applyOrderState(transmutationBuckets, stats);
        transmutationBuckets = ArpgWeaponTransmutationService.applyTriadState(transmutationBuckets, stats);
        // These two calls update the transmutation state stored on the weapon stack, so every hit
        // can change the next one. The estimate path does not call them.
        ArpgWeaponTransmutationService.updateOrderStateAfterHit(weaponStack, transmutationBuckets, stats);
        ArpgWeaponTransmutationService.updateTriadStateAfterHit(weaponStack, stats);

        remainingPhysicalDamage = transmutationBuckets.physicalDamage();
        fireDamage = transmutationBuckets.fireDamage();
        iceDamage = transmutationBuckets.iceDamage();
        lightningDamage = transmutationBuckets.lightningDamage();
        holyDamage = transmutationBuckets.holyDamage();

        // The undead and human flags only feed the giant/elite slayer resolver. slayerTriggered
        // itself comes from the family percent or a giant/elite multiplier above 1.
        boolean undeadSlayerTriggered = stats.undeadDamagePercent() > 0.0D && ArpgWeaponCombatStats.isUndeadTarget(target);
        boolean humanSlayerTriggered = stats.humanDamagePercent() > 0.0D && ArpgWeaponCombatStats.isHumanTarget(target);
        double familyPercent = stats.familyDamagePercent(target);
        double giantEliteSlayerMultiplier = ArpgAttackAffixService.resolveGiantEliteSlayerMultiplier(
                weaponStack,
                stats,
                target,
                undeadSlayerTriggered,
                humanSlayerTriggered
        );
        boolean slayerTriggered = familyPercent > 0.0D || giantEliteSlayerMultiplier > 1.0D;
        double blessingPercent = stats.situationalBlessingPercent(livingOwner);
        // Family and blessing percents add before they multiply. For example, 20 + 10 gives 1.30.
        double slayerBlessingMultiplier = Math.max(0.0D, 1.0D + (familyPercent + blessingPercent) / 100.0D);
        double allDamageMultiplier = Math.max(0.0D, 1.0D + stats.allDamagePercent() / 100.0D);
        double legendaryAllDamageMultiplier = Math.max(0.0D, 1.0D + stats.legendaryAllDamagePercent() / 100.0D);
        double uniqueAllDamageMultiplier = Math.max(0.0D, 1.0D + stats.uniqueAllDamagePercent() / 100.0D);
        double distanceMultiplier = Math.max(0.0D, 1.0D + computeDistanceDamagePercent(arrow, stats.distanceDamagePercent()) / 100.0D);
        // A crit adds a base 50% plus the crit damage stat. For example, +30% gives a factor of
        // 1.80.
        double critDamageMultiplier = criticalStrike ? Math.max(0.0D, 1.0D + (50.0D + stats.criticalStrikeDamagePercent()) / 100.0D) : 1.0D;
        // All of these factors multiply together and apply equally to every damage bucket.
        double nonEnchantMultiplier = slayerBlessingMultiplier
                * giantEliteSlayerMultiplier
                * allDamageMultiplier
                * legendaryAllDamageMultiplier
                * uniqueAllDamageMultiplier
                * distanceMultiplier
                * critDamageMultiplier;
        remainingPhysicalDamage *= nonEnchantMultiplier;
        fireDamage *= nonEnchantMultiplier;
        iceDamage *= nonEnchantMultiplier;
        lightningDamage *= nonEnchantMultiplier;
        holyDamage *= nonEnchantMultiplier;

        // The cursed penalties depend on whether this hit crit. Each factor is clamped so damage
        // cannot turn negative.
        double physicalPenaltyMultiplier = Math.max(0.0D, 1.0D + stats.effectiveCursedPhysicalDamagePercent(criticalStrike) / 100.0D);
        double elementalPenaltyMultiplier = Math.max(0.0D, 1.0D + stats.effectiveCursedElementalDamagePercent(criticalStrike) / 100.0D);
        remainingPhysicalDamage *= physicalPenaltyMultiplier;
        fireDamage *= elementalPenaltyMultiplier;
        iceDamage *= elementalPenaltyMultiplier;
        lightningDamage *= elementalPenaltyMultiplier;
        holyDamage *= elementalPenaltyMultiplier;
        // This factor applies to fire, ice and lightning only; holy damage is left out.
        double nonHolyElementalPenaltyMultiplier = nonHolyElementalDamageMultiplier(stats);
        fireDamage *= nonHolyElementalPenaltyMultiplier;
        iceDamage *= nonHolyElementalPenaltyMultiplier;
        lightningDamage *= nonHolyElementalPenaltyMultiplier;

        // The attacker's helmet multipliers come from its armor. Without a living owner, both
        // multipliers fall back to 1.0.
        ArpgArmorCombatStats attackerArmorStats = livingOwner != null ? ArpgArmorCombatStats.from(livingOwner) : null;
        double helmetPhysicalDamageMultiplier = helmetPhysicalDamageMultiplier(attackerArmorStats);
        double helmetElementalDamageMultiplier = helmetElementalDamageMultiplier(attackerArmorStats);
        remainingPhysicalDamage *= helmetPhysicalDamageMultiplier;
        fireDamage *= helmetElementalDamageMultiplier;
        iceDamage *= helmetElementalDamageMultiplier;
        lightningDamage *= helmetElementalDamageMultiplier;
        holyDamage *= helmetElementalDamageMultiplier;
        // Armor-ignore adjusts only the clamped physical part. Elemental parts are clamped
        // separately below.
        float physicalDamage = ArpgAttackAffixService.applyPhysicalArmorIgnore(target, (float) Math.max(0.0D, remainingPhysicalDamage), stats);
        float storedFire = (float) Math.max(0.0D, fireDamage);
        float storedIce = (float) Math.max(0.0D, iceDamage);
        float storedLightning = (float) Math.max(0.0D, lightningDamage);
        float storedHoly = (float) Math.max(0.0D, holyDamage);
        // Keep a tiny physical hit so fully elemental arrows still register a hit
        if (physicalDamage <= 0.0F && (storedFire > 0.0F || storedIce > 0.0F || storedLightning > 0.0F || storedHoly > 0.0F)) {
            physicalDamage = 0.001F;
        }
        ArpgAttackAffixService.AttackBreakdown breakdown = new ArpgAttackAffixService.AttackBreakdown(
                physicalDamage,
                storedFire,
                storedIce,
                storedLightning,
                storedHoly,
                criticalStrike,
                slayerTriggered
        );
        // The mob total-damage soft cap may reduce any part. The locals are re-read so the values
        // stored on the arrow match the capped breakdown.
        if (livingOwner instanceof Mob) {
            breakdown = ArpgAttackAffixService.applyMobTotalDamageSoftCap(livingOwner, breakdown);
            physicalDamage = breakdown.physicalDamage();
            storedFire = breakdown.fireDamage();
            storedIce = breakdown.iceDamage();
            storedLightning = breakdown.lightningDamage();
            storedHoly = breakdown.holyDamage();
            criticalStrike = breakdown.criticalStrike();
        }
        // The stored values are what applyArrowPostHitEffects reads back. Arrows that do not
        // implement the interface store nothing.
        if (arrow instanceof ArpgProjectileAffixAccess access) {
            access.callavio$setPendingPhysicalDamage(physicalDamage);
            access.callavio$setPendingFireDamage(storedFire);
            access.callavio$setPendingIceDamage(storedIce);
            access.callavio$setPendingLightningDamage(storedLightning);
            access.callavio$setPendingHolyDamage(storedHoly);
            access.callavio$setPendingCriticalStrike(criticalStrike);
        }
        // Advances the nature element on the weapon after each hit. pickRandomConversionElement
        // prefers this element on later hits.
        ArpgRuneCursedService.advanceNatureElement(weaponStack);
        // The breakdown decides how much of the damage the vanilla hit deals to this target.
        // Elemental parts are applied later through the elemental damage sequence.
        return ArpgAttackAffixService.primaryHitDamageForTarget(target, breakdown);
    }

    /**
     * Returns the total damage to display. It gives 0 when there is no weapon, no living owner,
     * empty stats, or an arrow without the pending-damage interface.
     */
    public static float applyArrowPostHitEffects(AbstractArrow arrow, LivingEntity target) {
        ItemStack weaponStack = weaponFromArrow(arrow);
        if (weaponStack.isEmpty()) {
            return 0.0F;
        }
        Entity owner = arrow.getOwner();
        if (!(owner instanceof LivingEntity livingOwner)) {
            return 0.0F;
        }
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weaponStack);
        if (stats.isEmpty()) {
            return 0.0F;
        }
        if (!(arrow instanceof ArpgProjectileAffixAccess access)) {
            return 0.0F;
        }

        double blessingPercent = stats.situationalBlessingPercent(livingOwner);
        // Blessing particles spawn only when the blessing percent is positive and an active
        // blessing resolves.
        ArpgBlessingType activeBlessing = blessingPercent > 0.0D ? stats.activeBlessing(livingOwner) : null;
        if (activeBlessing != null) {
            ArpgBlessingParticleService.spawn(target, activeBlessing);
        }
        // The crit flag is read from the arrow rather than rolled again, so it matches the damage
        // computed at impact.
        boolean criticalStrike = access.callavio$getPendingCriticalStrike();
        if (criticalStrike) {
            ArpgCriticalParticleService.spawn(target);
        }
        float physicalDamage = access.callavio$getPendingPhysicalDamage();
        float fireDamage = access.callavio$getPendingFireDamage();
        float iceDamage = access.callavio$getPendingIceDamage();
        float lightningDamage = access.callavio$getPendingLightningDamage();
        float holyDamage = access.callavio$getPendingHolyDamage();
        // Here the slayer flag uses only the family percent; the giant/elite multiplier is not
        // checked.
        ArpgAttackAffixService.AttackBreakdown breakdown = new ArpgAttackAffixService.AttackBreakdown(
                physicalDamage,
                fireDamage,
                iceDamage,
                lightningDamage,
                holyDamage,
                criticalStrike,
                stats.familyDamagePercent(target) > 0.0D
        );
        // The sum of the clamped parts is passed into the elemental sequence as the hit's total
        // damage.
        float totalDamage = Math.max(0.0F, physicalDamage)
                + Math.max(0.0F, fireDamage)
                + Math.max(0.0F, iceDamage)
                + Math.max(0.0F, lightningDamage)
                + Math.max(0.0F, holyDamage);
        // The display total starts from the physical amount resolved for this target and then adds
        // whatever the elemental sequence reports.
        float displayedTotalDamage = ArpgAttackAffixService.resolveDisplayedPhysicalDamage(target, weaponStack, physicalDamage);
        // Both penetration values are clamped to be non-negative before they reach the damage
        // sequence.
        float resistancePenetrationPercent = (float) Math.max(0.0D, stats.elementalResistancePenetrationPercent());
        float armorPenetrationFlat = (float) Math.max(0.0D, stats.ignoreArmorFlat());
        displayedTotalDamage += ArpgDamageService.applyElementalDamageSequence(
                target,
                livingOwner,
                arrow,
                fireDamage,
                iceDamage,
                lightningDamage,
                holyDamage,
                totalDamage,
                resistancePenetrationPercent,
                armorPenetrationFlat
        );
        // On-hit effects, cursed hit penalties and the kill-advancement check run in this order,
        // and all of them receive the same breakdown.
        ArpgUniqueAffixService.applyWeaponOnHitEffects(livingOwner, arrow, target, weaponStack, breakdown);
        ArpgCursedPenaltyService.applySuccessfulHitPenalties(livingOwner, weaponStack);
        ArpgAdvancementService.onWeaponAttackKilled(target, livingOwner, breakdown);
        return displayedTotalDamage;
    }

    /**
     * Estimates one full-charge shot with no target and no random rolls. It leaves out crits,
     * slayer, distance, helmet and soft caps, and does not update transmutation state. Its cursed
     * penalties use the stats that do not depend on a crit.
     */
    public static double computeFullChargeShotDamage(ItemStack weaponStack, LivingEntity shooter) {
        if (weaponStack.isEmpty() || !ArpgWeaponHelper.isRangedWeapon(weaponStack)) {
            return 0.0D;
        }
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weaponStack);
        // Uses the base damage implied by a full-power arrow rather than a real projectile.
        double originalDamage = baseArrowDamage(weaponStack, stats);
        double totalPhysicalDamage = originalDamage * basePhysicalDamageMultiplier(stats);
        totalPhysicalDamage = (totalPhysicalDamage + stats.physicalDamage())
                * (1.0D + stats.physicalDamagePercent() / 100.0D);
        totalPhysicalDamage = Math.max(0.0D, totalPhysicalDamage);

        // The whole random conversion is counted because no element is rolled. That share goes
        // into the generic element bucket.
        double randomConversionPercent = stats.availableRandomElementalConversionPercent();
        double totalConversionPercent = Math.min(100.0D, stats.staticPhysicalConversionPercent() + randomConversionPercent);

        double remainingPhysicalDamage = totalPhysicalDamage * (1.0D - totalConversionPercent / 100.0D);
        double convertedFire = stats.convertedPhysicalDamage(ArpgDamageElement.FIRE, totalPhysicalDamage);
        double convertedIce = stats.convertedPhysicalDamage(ArpgDamageElement.ICE, totalPhysicalDamage);
        double convertedLightning = stats.convertedPhysicalDamage(ArpgDamageElement.LIGHTNING, totalPhysicalDamage);
        double convertedHoly = stats.convertedPhysicalDamage(ArpgDamageElement.HOLY, totalPhysicalDamage);

        double randomConverted = totalPhysicalDamage * randomConversionPercent / 100.0D;
        // The generic bucket is scaled only by the general elemental percent. For example, 20
        // physical at 50% random gives 10, and +20% elemental gives 12.
        double genericElementDamage = Math.max(0.0D, randomConverted) * (1.0D + stats.elementalDamagePercent() / 100.0D);
        double fireDamage = stats.scaledElementalDamage(ArpgDamageElement.FIRE, convertedFire);
        double iceDamage = stats.scaledElementalDamage(ArpgDamageElement.ICE, convertedIce);
        double lightningDamage = stats.scaledElementalDamage(ArpgDamageElement.LIGHTNING, convertedLightning);
        double holyDamage = stats.scaledElementalDamage(ArpgDamageElement.HOLY, convertedHoly);

        ArpgWeaponTransmutationService.DamageBuckets transmutationBuckets = new ArpgWeaponTransmutationService.DamageBuckets(
                remainingPhysicalDamage,
                genericElementDamage,
                fireDamage,
                iceDamage,
                lightningDamage,
                holyDamage
        );
        // Passing null as the total-conversion element keeps the estimate free of random rolls.
        transmutationBuckets = ArpgWeaponTransmutationService.applyTotalRandomElementConversion(transmutationBuckets, stats, null);
        transmutationBuckets = ArpgWeaponTransmutationService.applyOriginState(transmutationBuckets, stats);
        transmutationBuckets = ArpgWeaponTransmutationService.applyOrderState(transmutationBuckets, stats);
        transmutationBuckets = ArpgWeaponTransmutationService.applyTriadState(transmutationBuckets, stats);

        remainingPhysicalDamage = transmutationBuckets.physicalDamage();
        genericElementDamage = transmutationBuckets.elementDamage();
        fireDamage = transmutationBuckets.fireDamage();
        iceDamage = transmutationBuckets.iceDamage();
        lightningDamage = transmutationBuckets.lightningDamage();
        holyDamage = transmutationBuckets.holyDamage();

        double allDamageMultiplier = Math.max(0.0D, 1.0D + stats.allDamagePercent() / 100.0D);
        double legendaryAllDamageMultiplier = Math.max(0.0D, 1.0D + stats.legendaryAllDamagePercent() / 100.0D);
        double uniqueAllDamageMultiplier = Math.max(0.0D, 1.0D + stats.uniqueAllDamagePercent() / 100.0D);
        // With no shooter, the blessing factor stays at 1.
        double blessingMultiplier = shooter == null ? 1.0D : Math.max(0.0D, 1.0D + stats.situationalBlessingPercent(shooter) / 100.0D);
        double panelMultiplier = allDamageMultiplier * legendaryAllDamageMultiplier * uniqueAllDamageMultiplier * blessingMultiplier;
        remainingPhysicalDamage *= panelMultiplier;
        genericElementDamage *= panelMultiplier;
        fireDamage *= panelMultiplier;
        iceDamage *= panelMultiplier;
        lightningDamage *= panelMultiplier;
        holyDamage *= panelMultiplier;

        double physicalPenaltyMultiplier = Math.max(0.0D, 1.0D + stats.cursedPhysicalDamagePercent() / 100.0D);
        double elementalPenaltyMultiplier = Math.max(0.0D, 1.0D + stats.cursedElementalDamagePercent() / 100.0D);
        remainingPhysicalDamage *= physicalPenaltyMultiplier;
        genericElementDamage *= elementalPenaltyMultiplier;
        fireDamage *= elementalPenaltyMultiplier;
        iceDamage *= elementalPenaltyMultiplier;
        lightningDamage *= elementalPenaltyMultiplier;
        holyDamage *= elementalPenaltyMultiplier;
        double nonHolyElementalPenaltyMultiplier = nonHolyElementalDamageMultiplier(stats);
        fireDamage *= nonHolyElementalPenaltyMultiplier;
        iceDamage *= nonHolyElementalPenaltyMultiplier;
        lightningDamage *= nonHolyElementalPenaltyMultiplier;

        // Each part is clamped at zero before summing, so a negative bucket cannot lower the
        // total.
        return Math.max(0.0D, remainingPhysicalDamage)
                + Math.max(0.0D, genericElementDamage)
                + Math.max(0.0D, fireDamage)
                + Math.max(0.0D, iceDamage)
                + Math.max(0.0D, lightningDamage)
                + Math.max(0.0D, holyDamage);
    }

    /**
     * A null weapon item becomes EMPTY, so callers only need isEmpty checks.
     */
    private static ItemStack weaponFromArrow(AbstractArrow arrow) {
        ItemStack weaponStack = arrow.getWeaponItem();
        return weaponStack == null ? ItemStack.EMPTY : weaponStack;
    }

    /**
     * Ceil rounds up the base damage. For example, a crossbow at +10% speed gives ceil(3.15 × 1.1
     * × 2.0) = ceil(6.93) = 7.
     */
    private static double baseArrowDamage(ItemStack weaponStack, ArpgWeaponCombatStats stats) {
        double projectilePower = ArpgWeaponHelper.isCrossbow(weaponStack) ? CROSSBOW_ARROW_POWER : BOW_FULL_DRAW_POWER;
        double projectileSpeedMultiplier = Math.max(0.10D, 1.0D + stats.projectileSpeedPercent() / 100.0D);
        return Math.ceil(projectilePower * projectileSpeedMultiplier * ARROW_BASE_DAMAGE);
    }

    /**
     * Returns a percent that rises linearly between the start and cap distances. For example, at
     * 16 blocks with a 40% maximum the progress is (16 − 8) / 16 = 0.5, giving 20%.
     */
    private static double computeDistanceDamagePercent(Projectile projectile, double maxPercent) {
        if (maxPercent <= 0.0D || !(projectile instanceof ArpgProjectileAffixAccess access) || !access.callavio$hasLaunchOrigin()) {
            return 0.0D;
        }
        double distance = projectile.position().distanceTo(access.callavio$getLaunchOrigin());
        if (distance <= DISTANCE_DAMAGE_START) {
            return 0.0D;
        }
        if (distance >= DISTANCE_DAMAGE_CAP) {
            return maxPercent;
        }
        double progress = (distance - DISTANCE_DAMAGE_START) / (DISTANCE_DAMAGE_CAP - DISTANCE_DAMAGE_START);
        return maxPercent * progress;
    }

    /**
     * Null stats give a neutral 1.0. A percent below −100 is clamped to a zero multiplier.
     */
    private static double basePhysicalDamageMultiplier(ArpgWeaponCombatStats stats) {
        return stats == null ? 1.0D : Math.max(0.0D, 1.0D + stats.basePhysicalDamagePercent() / 100.0D);
    }

    /**
     * Same clamping as the base multiplier, applied to the total damage percent for non-holy
     * elements.
     */
    private static double nonHolyElementalDamageMultiplier(ArpgWeaponCombatStats stats) {
        return stats == null ? 1.0D : Math.max(0.0D, 1.0D + stats.nonHolyElementalTotalDamagePercent() / 100.0D);
    }

    private static double helmetPhysicalDamageMultiplier(ArpgArmorCombatStats armorStats) {
        return armorStats == null ? 1.0D : armorStats.helmetPhysicalDamageMultiplier();
    }

    private static double helmetElementalDamageMultiplier(ArpgArmorCombatStats armorStats) {
        return armorStats == null ? 1.0D : armorStats.helmetElementalDamageMultiplier();
    }

    /**
     * Rolls the element that receives the random conversion share. The weapon's current nature
     * element takes priority; otherwise one of the four elements is picked with equal chance.
     */
    private static ArpgDamageElement pickRandomConversionElement(LivingEntity attacker, ArpgWeaponCombatStats stats, ItemStack weaponStack) {
        if (attacker == null || stats.availableRandomElementalConversionPercent() <= 0.0D) {
            return null;
        }
        ArpgDamageElement natureElement = ArpgRuneCursedService.currentNatureElement(weaponStack);
        if (natureElement != null) {
            return natureElement;
        }
        ArpgDamageElement[] elements = new ArpgDamageElement[]{
                ArpgDamageElement.FIRE,
                ArpgDamageElement.ICE,
                ArpgDamageElement.LIGHTNING,
                ArpgDamageElement.HOLY
        };
        return elements[attacker.getRandom().nextInt(elements.length)];
    }

    /**
     * Adds the random share only to the resonant element, and only when both the random percent
     * and the total physical damage are positive.
     */
    private static double convertedPhysicalDamage(
            ArpgWeaponCombatStats stats,
            ArpgDamageElement element,
            ArpgDamageElement resonantElement,
            double randomConversionPercent,
            double totalPhysicalDamage
    ) {
        double converted = stats.convertedPhysicalDamage(element, totalPhysicalDamage);
        if (resonantElement == element && randomConversionPercent > 0.0D && totalPhysicalDamage > 0.0D) {
            converted += totalPhysicalDamage * randomConversionPercent / 100.0D;
        }
        return converted;
    }

    /**
     * BASE is the tick count of an unmodified full bow draw. fullChargeSeconds divides it by the
     * draw-speed multiplier.
     */
    private static final class BowFullDrawTicks {
        private static final double BASE = 20.0D;
    }
}
