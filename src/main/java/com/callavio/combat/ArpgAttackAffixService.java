/*
 * Works out how much physical, fire, ice, lightning and holy damage a melee weapon hit deals,
 * applies the elemental part and the on-hit effects once the hit has landed, and limits monster
 * damage with a configurable soft cap. The resolveAttack overloads all end in one pipeline: base
 * physical, flat bonuses, element conversion, transmutation states, stacked multipliers, attacker
 * helmet, enchant elements, then armor ignore. That pipeline writes state onto the weapon stack
 * (order and triad states, the rune nature element), so each call counts as one hit. The
 * AttackBreakdown it returns is then passed to applyPostHitEffects or to the mob soft cap, and
 * each applies its part separately.
 */
package com.callavio.combat;

import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;
import com.callavio.monster.ArpgEliteAffix;
import com.callavio.monster.ArpgEliteMonsterService;
import com.callavio.monster.ArpgMonsterService;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ArpgAttackAffixService {

    /**
     * Scales the retreat push down while the attacker is off the ground and not riding; for
     * example, a 2.0 retreat becomes 1.0.
     */
    private static final double AIRBORNE_RAPIER_RETREAT_MULTIPLIER = 0.5D;

    private ArpgAttackAffixService() {
    }

    /**
     * Player form: uses the player's held weapon, with no extra armor ignore and full flat and
     * enchant scales.
     */
    public static AttackBreakdown resolveAttack(
            Player attacker,
            Entity target,
            float originalDamage,
            float basePhysicalDamage,
            boolean criticalAttack,
            boolean dashAttack
    ) {
        return resolveAttack(attacker, attacker.getWeaponItem(), target, originalDamage, basePhysicalDamage, criticalAttack, dashAttack, 0.0D);
    }

    public static AttackBreakdown resolveAttack(
            LivingEntity attacker,
            ItemStack weaponItem,
            Entity target,
            float originalDamage,
            float basePhysicalDamage,
            boolean criticalAttack,
            boolean dashAttack
    ) {
        return resolveAttack(attacker, weaponItem, target, originalDamage, basePhysicalDamage, criticalAttack, dashAttack, 0.0D);
    }

    /**
     * Adds a flat armor-ignore value on top of the weapon's own, and keeps both damage scales at
     * 1.0.
     */
    public static AttackBreakdown resolveAttack(
            LivingEntity attacker,
            ItemStack weaponItem,
            Entity target,
            float originalDamage,
            float basePhysicalDamage,
            boolean criticalAttack,
            boolean dashAttack,
            double extraIgnoreArmorFlat
    ) {
        return resolveAttack(attacker, weaponItem, target, originalDamage, basePhysicalDamage, criticalAttack, dashAttack, extraIgnoreArmorFlat, 1.0D, 1.0D);
    }

    /**
     * Ranged weapons and stackless weapon stats skip the pipeline entirely and return
     * originalDamage as plain physical damage. Every call moves the weapon's transmutation states
     * and rune nature element forward, so calling it twice for one swing counts as two hits on the
     * item. flatDamageScale scales only the weapon's flat physical and flat elemental values, and
     * enchantDamageScale scales only the enchant elements. Both scales are clamped to 0..1.
     */
    public static AttackBreakdown resolveAttack(
            LivingEntity attacker,
            ItemStack weaponItem,
            Entity target,
            float originalDamage,
            float basePhysicalDamage,
            boolean criticalAttack,
            boolean dashAttack,
            double extraIgnoreArmorFlat,
            double flatDamageScale,
            double enchantDamageScale
    ) {
        if (ArpgWeaponHelper.isRangedWeapon(weaponItem)) {
            return AttackBreakdown.onlyPhysical(originalDamage);
        }
        ArpgWeaponCombatStats weapon = ArpgWeaponCombatStats.from(weaponItem);
        if (weapon.isEmpty()) {
            return AttackBreakdown.onlyPhysical(originalDamage);
        }

        double damageScale = damageScale(flatDamageScale);
        double enchantDamageScaleValue = damageScale(enchantDamageScale);
        boolean criticalStrike = shouldCriticalStrike(attacker, weapon);
        // originalDamage above basePhysicalDamage is taken to be the vanilla enchant bonus. It is
        // kept aside and added back after every multiplier, so it is never multiplied.
        double baseVanillaPhysical = Math.max(0.0F, basePhysicalDamage);
        double enchantRawBonus = Math.max(0.0D, originalDamage - baseVanillaPhysical);
        double critBaseMultiplier = criticalAttack ? 1.5D : 1.0D;
        // A vanilla critical attack has already multiplied the base by 1.5. That is undone here
        // and reapplied through critBaseMultiplier, so it stacks with every other multiplier
        // instead of only the base. Example: base 9 with a crit becomes 6; with +20% base physical
        // that is 7.2, plus 3 flat is 10.2, and +10% physical gives 11.22.
        double baseVanillaNoCrit = criticalAttack ? (baseVanillaPhysical / 1.5D) : baseVanillaPhysical;
        double customBasePhysical = Math.max(0.0D, baseVanillaNoCrit) * basePhysicalDamageMultiplier(weapon);
        customBasePhysical += weapon.physicalDamage() * damageScale;
        customBasePhysical *= 1.0D + weapon.physicalDamagePercent() / 100.0D;
        customBasePhysical = Math.max(0.0D, customBasePhysical);

        // The random element is picked only when the weapon has random conversion to offer. When
        // nothing is picked, randomConversionPercent stays 0, so no physical damage is lost to it.
        ArpgDamageElement randomConvertedElement = pickRandomConversionElement(attacker, weapon, weaponItem);
        double randomConversionPercent = randomConvertedElement == null ? 0.0D : weapon.availableRandomElementalConversionPercent();
        // Static and random conversion together are capped at 100%, so remaining physical never
        // goes negative. Example: 30% static plus 20% random leaves 11.22 × 0.5 = 5.61 physical.
        double totalPhysicalConversionPercent = Math.min(
                100.0D,
                weapon.staticPhysicalConversionPercent() + randomConversionPercent
        );
        double remainingPhysical = customBasePhysical * (1.0D - totalPhysicalConversionPercent / 100.0D);
        // Each element's converted share is worked out from the full pre-conversion physical
        // value, not from what remains after the other elements.
        double fireConverted = convertedPhysicalDamage(weapon, ArpgDamageElement.FIRE, randomConvertedElement, randomConversionPercent, customBasePhysical);
        double iceConverted = convertedPhysicalDamage(weapon, ArpgDamageElement.ICE, randomConvertedElement, randomConversionPercent, customBasePhysical);
        double lightningConverted = convertedPhysicalDamage(weapon, ArpgDamageElement.LIGHTNING, randomConvertedElement, randomConversionPercent, customBasePhysical);
        double holyConverted = convertedPhysicalDamage(weapon, ArpgDamageElement.HOLY, randomConvertedElement, randomConversionPercent, customBasePhysical);

        double fireDamage = scaledElementalDamage(weapon, ArpgDamageElement.FIRE, fireConverted, damageScale);
        double iceDamage = scaledElementalDamage(weapon, ArpgDamageElement.ICE, iceConverted, damageScale);
        double lightningDamage = scaledElementalDamage(weapon, ArpgDamageElement.LIGHTNING, lightningConverted, damageScale);
        double holyDamage = scaledElementalDamage(weapon, ArpgDamageElement.HOLY, holyConverted, damageScale);
        // The buckets hold physical, a zero slot, and then the four elements in the order the
        // transmutation service expects.
        ArpgWeaponTransmutationService.DamageBuckets transmutationBuckets = new ArpgWeaponTransmutationService.DamageBuckets(
                remainingPhysical,
                0.0D,
                fireDamage,
                iceDamage,
                lightningDamage,
                holyDamage
        );
        // The total-random element is picked only when the weapon has that conversion, so the
        // attacker's random source is not consumed otherwise.
        ArpgDamageElement totalRandomElement = weapon.totalRandomElementConversionPercent() > 0.0D
                ? ArpgWeaponTransmutationService.pickRandomElement(attacker)
                : null;
        // The transmutation steps run in a fixed order: total random conversion, origin, order,
        // then triad. Each step takes the buckets the step before it returned. The two update
        // calls run after the final buckets are known and write the new state back onto weaponItem
        // for the next hit.
        transmutationBuckets = ArpgWeaponTransmutationService.applyTotalRandomElementConversion(transmutationBuckets, weapon, totalRandomElement);
        transmutationBuckets = ArpgWeaponTransmutationService.applyOriginState(transmutationBuckets, weapon);
        transmutationBuckets = ArpgWeaponTransmutationService.applyOrderState(transmutationBuckets, weapon);
        transmutationBuckets = ArpgWeaponTransmutationService.applyTriadState(transmutationBuckets, weapon);
        ArpgWeaponTransmutationService.updateOrderStateAfterHit(weaponItem, transmutationBuckets, weapon);
        ArpgWeaponTransmutationService.updateTriadStateAfterHit(weaponItem, weapon);
        remainingPhysical = transmutationBuckets.physicalDamage();
        fireDamage = transmutationBuckets.fireDamage();
        iceDamage = transmutationBuckets.iceDamage();
        lightningDamage = transmutationBuckets.lightningDamage();
        holyDamage = transmutationBuckets.holyDamage();

        // These undead and human flags are passed on only to decide the giant-elite bonus. The
        // percentage bonus itself comes from familyDamagePercent.
        boolean undeadSlayer = weapon.undeadDamagePercent() > 0.0D && ArpgWeaponCombatStats.isUndeadTarget(target);
        boolean humanSlayer = weapon.humanDamagePercent() > 0.0D && ArpgWeaponCombatStats.isHumanTarget(target);
        double slayerPercent = weapon.familyDamagePercent(target);
        double giantEliteMultiplier = resolveGiantEliteSlayerMultiplier(weaponItem, weapon, target, undeadSlayer, humanSlayer);
        // The slayer flag is raised by either a family percentage or a giant-elite multiplier
        // above 1. It is only reported in the result and does not change the damage.
        boolean slayerTriggered = slayerPercent > 0.0D || giantEliteMultiplier > 1.0D;
        double blessingPercent = weapon.situationalBlessingPercent(attacker);
        double slayerMultiplier = Math.max(0.0D, 1.0D + (slayerPercent + blessingPercent) / 100.0D);
        double allDamageMultiplier = Math.max(0.0D, 1.0D + weapon.allDamagePercent() / 100.0D);
        double legendaryAllMultiplier = Math.max(0.0D, 1.0D + weapon.legendaryAllDamagePercent() / 100.0D);
        double uniqueAllMultiplier = Math.max(0.0D, 1.0D + weapon.uniqueAllDamagePercent() / 100.0D);
        // A rolled critical strike adds a base 50% plus the weapon's crit damage percent. Example:
        // 30% crit damage gives 1.8. It stacks with the 1.5 from a vanilla critical attack.
        double critMultiplier = criticalStrike
                ? Math.max(0.0D, 1.0D + (50.0D + weapon.criticalStrikeDamagePercent()) / 100.0D)
                : 1.0D;
        // The single-wield bonus needs a non-null attacker whose offhand is empty.
        double singleWieldMultiplier = weapon.singleWieldDamagePercent() > 0.0D && attacker != null && attacker.getOffhandItem().isEmpty()
                ? Math.max(0.0D, 1.0D + weapon.singleWieldDamagePercent() / 100.0D)
                : 1.0D;
        // The leap bonus uses the vanilla criticalAttack flag, not the rolled criticalStrike.
        double leapAttackMultiplier = criticalAttack && weapon.leapAttackDamagePercent() > 0.0D
                ? 1.0D + weapon.leapAttackDamagePercent() / 100.0D
                : 1.0D;
        double dashAttackMultiplier = dashAttack && weapon.dashAttackDamagePercent() > 0.0D
                ? 1.0D + weapon.dashAttackDamagePercent() / 100.0D
                : 1.0D;
        // Every general multiplier is multiplied together once, then applied in the same way to
        // physical and to all four elements.
        double specialMultiplier = critBaseMultiplier * slayerMultiplier * giantEliteMultiplier * allDamageMultiplier * legendaryAllMultiplier
                * uniqueAllMultiplier * critMultiplier * singleWieldMultiplier * leapAttackMultiplier * dashAttackMultiplier;
        remainingPhysical *= specialMultiplier;
        fireDamage *= specialMultiplier;
        iceDamage *= specialMultiplier;
        lightningDamage *= specialMultiplier;
        holyDamage *= specialMultiplier;
        // The cursed percentages are read with the crit result, so a crit can change them.
        // Physical and elemental damage get separate cursed multipliers.
        double cursedPhysicalMultiplier = Math.max(0.0D, 1.0D + weapon.effectiveCursedPhysicalDamagePercent(criticalStrike) / 100.0D);
        double cursedElementalMultiplier = Math.max(0.0D, 1.0D + weapon.effectiveCursedElementalDamagePercent(criticalStrike) / 100.0D);
        remainingPhysical *= cursedPhysicalMultiplier;
        fireDamage *= cursedElementalMultiplier;
        iceDamage *= cursedElementalMultiplier;
        lightningDamage *= cursedElementalMultiplier;
        holyDamage *= cursedElementalMultiplier;
        // Holy damage is left out of this reduction on purpose; only fire, ice and lightning are
        // scaled.
        double nonHolyElementalReductionMultiplier = nonHolyElementalDamageMultiplier(weapon);
        fireDamage *= nonHolyElementalReductionMultiplier;
        iceDamage *= nonHolyElementalReductionMultiplier;
        lightningDamage *= nonHolyElementalReductionMultiplier;

        // The attacker's helmet multipliers fall back to 1.0 when there is no attacker.
        ArpgArmorCombatStats attackerArmorStats = attacker == null ? null : ArpgArmorCombatStats.from(attacker);
        double helmetPhysicalDamageMultiplier = helmetPhysicalDamageMultiplier(attackerArmorStats);
        double helmetElementalDamageMultiplier = helmetElementalDamageMultiplier(attackerArmorStats);
        remainingPhysical *= helmetPhysicalDamageMultiplier;
        fireDamage *= helmetElementalDamageMultiplier;
        iceDamage *= helmetElementalDamageMultiplier;
        lightningDamage *= helmetElementalDamageMultiplier;
        holyDamage *= helmetElementalDamageMultiplier;

        // Enchant elements are added after all multipliers, scaled only by the enchant scale, and
        // never go below zero.
        fireDamage += Math.max(0.0D, weapon.enchantFireDamage() * enchantDamageScaleValue);
        iceDamage += Math.max(0.0D, weapon.enchantIceDamage() * enchantDamageScaleValue);
        lightningDamage += Math.max(0.0D, weapon.enchantLightningDamage() * enchantDamageScaleValue);
        holyDamage += Math.max(0.0D, weapon.enchantHolyDamage() * enchantDamageScaleValue);
        double physicalDamage = remainingPhysical + enchantRawBonus;

        // The armor ignore works on physical damage including the enchant bonus. It raises the raw
        // value so that, after armor, it matches what the hit would deal against less armor.
        physicalDamage = applyPhysicalArmorIgnore(target, (float) physicalDamage, weapon, extraIgnoreArmorFlat);
        float finalPhysicalDamage = (float) Math.max(0.0D, physicalDamage);
        // While any element is positive, physical damage is kept at a small positive value instead
        // of zero.
        if (finalPhysicalDamage <= 0.0F && (fireDamage > 0.0D || iceDamage > 0.0D || lightningDamage > 0.0D || holyDamage > 0.0D)) {
            finalPhysicalDamage = 0.001F;
        }
        // The nature element is moved forward only after this hit has read it in
        // pickRandomConversionElement, so the next hit sees the next element.
        ArpgRuneCursedService.advanceNatureElement(weaponItem);
        return new AttackBreakdown(
                finalPhysicalDamage,
                (float) Math.max(0.0D, fireDamage),
                (float) Math.max(0.0D, iceDamage),
                (float) Math.max(0.0D, lightningDamage),
                (float) Math.max(0.0D, holyDamage),
                criticalStrike,
                slayerTriggered
        );
    }

    /**
     * A negative percent below -100 would flip the sign, so the result is clamped at zero.
     */
    private static double basePhysicalDamageMultiplier(ArpgWeaponCombatStats weapon) {
        if (weapon == null) {
            return 1.0D;
        }
        return Math.max(0.0D, 1.0D + weapon.basePhysicalDamagePercent() / 100.0D);
    }

    /**
     * Clamps a scale into 0..1. For example, 1.7 becomes 1 and -0.2 becomes 0, so a scale can only
     * reduce flat values.
     */
    private static double damageScale(double scale) {
        return Math.max(0.0D, Math.min(1.0D, scale));
    }

    /**
     * The flat element (scaled) and the converted damage are added together first. The element's
     * own multiplier applies only when that sum is positive; otherwise the result is 0.
     */
    private static double scaledElementalDamage(
            ArpgWeaponCombatStats weapon,
            ArpgDamageElement element,
            double convertedDamage,
            double damageScale
    ) {
        double baseDamage = weapon.flatElementalDamage(element) * damageScale + Math.max(0.0D, convertedDamage);
        if (baseDamage <= 0.0D) {
            return 0.0D;
        }
        return baseDamage * weapon.elementalMultiplier(element);
    }

    private static double nonHolyElementalDamageMultiplier(ArpgWeaponCombatStats weapon) {
        if (weapon == null) {
            return 1.0D;
        }
        return Math.max(0.0D, 1.0D + weapon.nonHolyElementalTotalDamagePercent() / 100.0D);
    }

    private static double helmetPhysicalDamageMultiplier(ArpgArmorCombatStats armorStats) {
        return armorStats == null ? 1.0D : armorStats.helmetPhysicalDamageMultiplier();
    }

    private static double helmetElementalDamageMultiplier(ArpgArmorCombatStats armorStats) {
        return armorStats == null ? 1.0D : armorStats.helmetElementalDamageMultiplier();
    }

    /**
     * Resolves the full attack, including its side effects on the weapon, and keeps only the
     * physical part.
     */
    public static float modifyMainHitDamage(
            Player attacker,
            Entity target,
            float originalDamage,
            float basePhysicalDamage,
            boolean criticalAttack,
            boolean dashAttack
    ) {
        return resolveAttack(attacker, target, originalDamage, basePhysicalDamage, criticalAttack, dashAttack).physicalDamage();
    }

    /**
     * Living targets take only the physical part here, because applyPostHitEffects applies the
     * elements separately. Other entities get the whole total in one hit.
     */
    public static float primaryHitDamageForTarget(Entity target, AttackBreakdown breakdown) {
        if (breakdown == null) {
            return 0.0F;
        }
        if (target instanceof LivingEntity) {
            return Math.max(0.0F, breakdown.physicalDamage());
        }
        return Math.max(0.0F, breakdown.totalDamage());
    }

    /**
     * Resolves with zero original and base damage, so physical comes only from the weapon's flat
     * stats. This still moves the weapon's state forward.
     */
    public static float applyPostHitEffects(Player attacker, Entity target) {
        return applyPostHitEffects(attacker, target, resolveAttack(attacker, target, 0.0F, 0.0F, false, false));
    }

    public static float applyPostHitEffects(Player attacker, Entity target, AttackBreakdown breakdown) {
        return applyPostHitEffects((LivingEntity) attacker, attacker.getWeaponItem(), target, breakdown);
    }

    /**
     * A null attacker falls back to an empty weapon stack.
     */
    public static float applyPostHitEffects(LivingEntity attacker, Entity target, AttackBreakdown breakdown) {
        ItemStack weaponItem = attacker == null ? ItemStack.EMPTY : attacker.getWeaponItem();
        return applyPostHitEffects(attacker, weaponItem, target, breakdown);
    }

    public static float applyPostHitEffects(Player attacker, ItemStack weaponItem, Entity target, AttackBreakdown breakdown) {
        return applyPostHitEffects((LivingEntity) attacker, weaponItem, target, breakdown);
    }

    /**
     * Does nothing and returns 0 unless the target is living. The return value is the displayed
     * total: the physical part estimated after armor plus whatever the elemental sequence reports.
     * Cursed penalties and the retreat push run on every living hit, before the alive check. A
     * target already dead still takes the elemental sequence and the advancement hook, but gets no
     * particles and no unique on-hit effects.
     */
    public static float applyPostHitEffects(LivingEntity attacker, ItemStack weaponItem, Entity target, AttackBreakdown breakdown) {
        if (target instanceof LivingEntity livingTarget) {
            ItemStack effectiveWeaponItem = weaponItem == null ? ItemStack.EMPTY : weaponItem;
            ArpgWeaponCombatStats weapon = ArpgWeaponCombatStats.from(effectiveWeaponItem);
            float resistancePenetrationPercent = (float) Math.max(0.0D, weapon.elementalResistancePenetrationPercent());
            float armorPenetrationFlat = (float) Math.max(0.0D, weapon.ignoreArmorFlat());
            float displayedPhysicalDamage = resolveDisplayedPhysicalDamage(target, effectiveWeaponItem, breakdown);
            float totalDisplayedDamage = displayedPhysicalDamage;
            ArpgCursedPenaltyService.applySuccessfulHitPenalties(attacker, effectiveWeaponItem);

            // applyRetreat reads attacker coordinates, so callers must pass a non-null attacker
            // whenever the weapon has a retreat distance.
            applyRetreat(attacker, target, weapon.retreatDistance());

            if (!livingTarget.isAlive()) {
                if (breakdown != null && !breakdown.isEmpty()) {
                    totalDisplayedDamage += ArpgDamageService.applyElementalDamageSequence(
                            livingTarget,
                            attacker,
                            attacker,
                            breakdown.fireDamage(),
                            breakdown.iceDamage(),
                            breakdown.lightningDamage(),
                            breakdown.holyDamage(),
                            breakdown.totalDamage(),
                            resistancePenetrationPercent,
                            armorPenetrationFlat
                    );
                }
                ArpgAdvancementService.onWeaponAttackKilled(livingTarget, attacker, breakdown);
                return totalDisplayedDamage;
            }

            // The blessing particle appears only when a blessing actually adds damage for this
            // attacker.
            double blessingPercent = weapon.situationalBlessingPercent(attacker);
            ArpgBlessingType blessingType = blessingPercent > 0.0D ? weapon.activeBlessing(attacker) : null;
            if (blessingType != null) {
                ArpgBlessingParticleService.spawn(livingTarget, blessingType);
            }
            if (breakdown != null && breakdown.criticalStrike()) {
                ArpgCriticalParticleService.spawn(livingTarget);
            }

            // isEmpty means no elemental part. A purely physical hit skips the elemental sequence,
            // the unique on-hit effects and the advancement hook.
            if (breakdown != null && !breakdown.isEmpty()) {
                totalDisplayedDamage += ArpgDamageService.applyElementalDamageSequence(
                        livingTarget,
                        attacker,
                        attacker,
                        breakdown.fireDamage(),
                        breakdown.iceDamage(),
                        breakdown.lightningDamage(),
                        breakdown.holyDamage(),
                        breakdown.totalDamage(),
                        resistancePenetrationPercent,
                        armorPenetrationFlat
                );
                ArpgUniqueAffixService.applyWeaponOnHitEffects(attacker, attacker, livingTarget, effectiveWeaponItem, breakdown);
                ArpgAdvancementService.onWeaponAttackKilled(livingTarget, attacker, breakdown);
                return totalDisplayedDamage;
            }
            return totalDisplayedDamage;
        }
        return 0.0F;
    }

    public static float resolveDisplayedPhysicalDamage(Entity target, ItemStack weaponItem, AttackBreakdown breakdown) {
        if (breakdown == null) {
            return 0.0F;
        }
        return resolveDisplayedPhysicalDamage(target, weaponItem, breakdown.physicalDamage());
    }

    /**
     * Estimates the physical damage left after the target's armor and toughness, for display.
     * Weapons with piercing physical damage skip the armor step. Non-living targets and amounts of
     * zero or less are returned unchanged, except that negatives are clamped to 0.
     */
    public static float resolveDisplayedPhysicalDamage(Entity target, ItemStack weaponItem, float sourcePhysicalDamage) {
        float requestedPhysicalDamage = Math.max(0.0F, sourcePhysicalDamage);
        if (requestedPhysicalDamage <= 0.0F) {
            return requestedPhysicalDamage;
        }
        if (target instanceof LivingEntity livingTarget) {
            if (ArpgUniqueAffixService.usesPiercingPhysical(weaponItem)) {
                return requestedPhysicalDamage;
            }
            float armorValue = livingTarget.getArmorValue();
            float armorToughness = (float) Math.max(0.0D, livingTarget.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            return (float) Math.max(0.0D, simulatePhysicalDamageAfterArmor(requestedPhysicalDamage, armorValue, armorToughness));
        }
        return requestedPhysicalDamage;
    }

    /**
     * Scales every part of the breakdown by the same factor, so their ratios stay the same.
     * Example: a total of 30 capped to 17.5 gives a factor of about 0.583, so 12 physical becomes
     * 7.0. The crit and slayer flags are copied over as they are.
     */
    public static AttackBreakdown applyMobTotalDamageSoftCap(LivingEntity attacker, AttackBreakdown breakdown) {
        if (breakdown == null) {
            return null;
        }
        var mobSoftCapConfig = com.callavio.config.ArpgGeneralConfig.current().combat().monsterDamageSoftCap();
        if (!mobSoftCapConfig.enabled()) {
            return breakdown;
        }
        float totalDamage = breakdown.totalDamage();
        if (totalDamage <= 0.0F) {
            return breakdown;
        }
        float effectiveTotalDamage = softCapMobTotalDamage(attacker, totalDamage, mobSoftCapConfig, false);
        // If the cap would not lower the total, the original breakdown object is returned.
        if (effectiveTotalDamage >= totalDamage) {
            return breakdown;
        }

        float multiplier = Math.max(0.0F, effectiveTotalDamage / totalDamage);
        float physicalDamage = Math.max(0.0F, breakdown.physicalDamage() * multiplier);
        float fireDamage = Math.max(0.0F, breakdown.fireDamage() * multiplier);
        float iceDamage = Math.max(0.0F, breakdown.iceDamage() * multiplier);
        float lightningDamage = Math.max(0.0F, breakdown.lightningDamage() * multiplier);
        float holyDamage = Math.max(0.0F, breakdown.holyDamage() * multiplier);

        if (physicalDamage <= 0.0F && (fireDamage > 0.0F || iceDamage > 0.0F || lightningDamage > 0.0F || holyDamage > 0.0F)) {
            physicalDamage = 0.001F;
        }

        return new AttackBreakdown(
                physicalDamage,
                fireDamage,
                iceDamage,
                lightningDamage,
                holyDamage,
                breakdown.criticalStrike(),
                breakdown.slayerTriggered()
        );
    }

    /**
     * Creeper attackers are treated as explosions here, which raises their thresholds in
     * specialThresholdScale.
     */
    public static float applyMobDirectDamageSoftCap(LivingEntity attacker, float damage) {
        if (damage <= 0.0F) {
            return damage;
        }
        var mobSoftCapConfig = com.callavio.config.ArpgGeneralConfig.current().combat().monsterDamageSoftCap();
        if (!mobSoftCapConfig.enabled()) {
            return damage;
        }

        return softCapMobTotalDamage(attacker, damage, mobSoftCapConfig, (attacker instanceof Creeper));
    }

    static float applyPhysicalArmorIgnore(Entity target, float totalPhysicalDamage, ArpgWeaponCombatStats weapon) {
        return applyPhysicalArmorIgnore(target, totalPhysicalDamage, weapon, 0.0D);
    }

    /**
     * A weapon with full ignoreArmor returns the damage unchanged. Otherwise the extra and weapon
     * flat ignore values, each clamped at zero, are added together, then scaled by the elite
     * service for this target. Nothing changes when the result is zero or less.
     */
    static float applyPhysicalArmorIgnore(Entity target, float totalPhysicalDamage, ArpgWeaponCombatStats weapon, double extraIgnoreArmorFlat) {
        if (totalPhysicalDamage <= 0.0F || !(target instanceof LivingEntity livingTarget)) {
            return totalPhysicalDamage;
        }
        if (weapon != null && weapon.ignoreArmor()) {
            return totalPhysicalDamage;
        }
        double totalIgnoreArmorFlat = Math.max(0.0D, extraIgnoreArmorFlat);
        if (weapon != null) {
            totalIgnoreArmorFlat += Math.max(0.0D, weapon.ignoreArmorFlat());
        }
        totalIgnoreArmorFlat = ArpgEliteMonsterService.scaleArmorPenetration(livingTarget, totalIgnoreArmorFlat);
        if (totalIgnoreArmorFlat <= 0.0D) {
            return totalPhysicalDamage;
        }
        return (float) Math.max(0.0D, applyPartialArmorIgnore(livingTarget, totalPhysicalDamage, totalIgnoreArmorFlat));
    }

    /**
     * Walks the configured segments in order, multiplying the part of the damage inside each
     * threshold band by that segment's multiplier. Thresholds are scaled and never move backwards.
     * A null or negative upToTotalDamage means no upper limit and ends the walk. Example with
     * scale 1 and segments (10, ×1), (20, ×0.5), (none, ×0.25): 30 damage gives 10 + 5 + 2.5 =
     * 17.5.
     */
    private static float softCapMobTotalDamage(
            LivingEntity attacker,
            float totalDamage,
            com.callavio.config.ArpgGeneralConfig.MonsterDamageSoftCapConfig config,
            boolean explosionLike
    ) {
        if (totalDamage <= 0.0F) {
            return totalDamage;
        }
        if (config.segments() == null || config.segments().isEmpty()) {
            return totalDamage;
        }

        float thresholdScale = resolveSoftCapThresholdScale(attacker, config, explosionLike);

        float remaining = totalDamage;
        float effectiveTotal = 0.0F;
        float previousThreshold = 0.0F;
        float lastMultiplier = 1.0F;

        for (var segment : config.segments()) {
            if (segment == null) {
                continue;
            }
            float multiplier = (float) Math.max(0.0D, segment.multiplier());
            lastMultiplier = multiplier;

            Double thresholdRaw = segment.upToTotalDamage();
            boolean infiniteThreshold = thresholdRaw == null || thresholdRaw < 0.0D;
            float threshold = infiniteThreshold
                    ? Float.POSITIVE_INFINITY
                    : (float) Math.max(previousThreshold, thresholdRaw * thresholdScale);

            float capacity = Float.isInfinite(threshold)
                    ? remaining
                    : Math.min(remaining, Math.max(0.0F, threshold - previousThreshold));

            // A band with no room, such as a threshold at or below the previous one, still moves
            // previousThreshold forward.
            if (capacity <= 0.0F) {
                previousThreshold = threshold;
                continue;
            }

            effectiveTotal += capacity * multiplier;
            remaining -= capacity;
            previousThreshold = threshold;

            if (remaining <= 0.0F || infiniteThreshold) {
                return effectiveTotal;
            }
        }

        // Damage beyond the last finite threshold uses the last segment's multiplier. Null
        // segments are skipped and do not change it.
        effectiveTotal += remaining * lastMultiplier;
        return effectiveTotal;
    }

    private static boolean isHardDifficulty(LivingEntity attacker) {
        return attacker != null
                && attacker.level() != null
                && attacker.level().getDifficulty() == Difficulty.HARD;
    }

    /**
     * The percentage bonuses add together: hard difficulty plus monster level. The result is then
     * multiplied by the special per-type scale. Example: a 20% hard bonus plus level 5 at 2% per
     * level gives 1.3, and a warden doubles that to 2.6.
     */
    private static float resolveSoftCapThresholdScale(
            LivingEntity attacker,
            com.callavio.config.ArpgGeneralConfig.MonsterDamageSoftCapConfig config,
            boolean explosionLike
    ) {
        float bonusPercent = 0.0F;
        if (isHardDifficulty(attacker)) {
            bonusPercent += (float) Math.max(0.0D, config.hardDifficultyThresholdBonusPercent());
        }
        bonusPercent += monsterLevelThresholdBonusPercent(attacker, config);
        float baseScale = Math.max(0.0F, 1.0F + bonusPercent / 100.0F);
        baseScale *= specialThresholdScale(attacker, explosionLike);
        return Math.max(0.0F, baseScale);
    }

    /**
     * The creeper multiplier applies only on the explosion path, and a powered creeper gets twice
     * the threshold room of a normal one. All other types are matched by exact entity type, and
     * anything not listed gets 1.0.
     */
    private static float specialThresholdScale(LivingEntity attacker, boolean explosionLike) {
        if (attacker == null) {
            return 1.0F;
        }
        if (explosionLike && attacker instanceof Creeper creeper) {
            return creeper.isPowered() ? 5.0F : 2.5F;
        }

        EntityType<?> type = attacker.getType();
        if (type == EntityTypes.WARDEN) {
            return 2.0F;
        }
        if (type == EntityTypes.ENDER_DRAGON || type == EntityTypes.WITHER) {
            return 2.0F;
        }
        if (type == EntityTypes.RAVAGER
                || type == EntityTypes.IRON_GOLEM
                || type == EntityTypes.VINDICATOR
                || type == EntityTypes.PIGLIN_BRUTE) {
            return 1.5F;
        }
        if (type == EntityTypes.WITHER_SKELETON
                || type == EntityTypes.BREEZE
                || type == EntityTypes.ELDER_GUARDIAN
                || type == EntityTypes.ENDERMAN) {
            return 1.25F;
        }
        return 1.0F;
    }

    private static float monsterLevelThresholdBonusPercent(
            LivingEntity attacker,
            com.callavio.config.ArpgGeneralConfig.MonsterDamageSoftCapConfig config
    ) {
        // Monster level applies only on a server level. A zero or negative per-level percent turns
        // it off.
        if (attacker == null || config == null || !(attacker.level() instanceof ServerLevel serverLevel)) {
            return 0.0F;
        }
        double perLevelPercent = Math.max(0.0D, config.thresholdBonusPerMonsterLevelPercent());
        if (perLevelPercent <= 0.0D) {
            return 0.0F;
        }
        int monsterLevel = ArpgMonsterService.getMonsterLevel(attacker, serverLevel);
        return (float) Math.max(0.0D, monsterLevel * perLevelPercent);
    }

    /**
     * Only players roll critical strikes. Example: 25% chance means nextDouble() < 0.25.
     */
    private static boolean shouldCriticalStrike(LivingEntity attacker, ArpgWeaponCombatStats weapon) {
        return attacker instanceof Player
                && weapon.criticalStrikeChancePercent() > 0.0D
                && attacker.getRandom().nextDouble() < weapon.criticalStrikeChancePercent() / 100.0D;
    }

    private static ArpgDamageElement pickRandomConversionElement(LivingEntity attacker, ArpgWeaponCombatStats weapon, ItemStack weaponItem) {
        if (attacker == null || weapon.availableRandomElementalConversionPercent() <= 0.0D) {
            return null;
        }
        // The rune's current nature element is used when present. Otherwise one of the four
        // elements is drawn with equal chance from the attacker's random source.
        ArpgDamageElement currentElement = ArpgRuneCursedService.currentNatureElement(weaponItem);
        if (currentElement != null) {
            return currentElement;
        }
        ArpgDamageElement[] choices = {
                ArpgDamageElement.FIRE,
                ArpgDamageElement.ICE,
                ArpgDamageElement.LIGHTNING,
                ArpgDamageElement.HOLY
        };
        return choices[attacker.getRandom().nextInt(choices.length)];
    }

    /**
     * Adds the weapon's fixed conversion for this element to the random share, when the random
     * pick matches. Example: 11.22 physical with 20% random going to fire adds 2.244 fire.
     */
    private static double convertedPhysicalDamage(
            ArpgWeaponCombatStats weapon,
            ArpgDamageElement element,
            ArpgDamageElement randomElement,
            double randomConversionPercent,
            double customPhysicalDamage
    ) {
        double converted = weapon.convertedPhysicalDamage(element, customPhysicalDamage);
        if (randomElement == element && randomConversionPercent > 0.0D && customPhysicalDamage > 0.0D) {
            converted += customPhysicalDamage * randomConversionPercent / 100.0D;
        }
        return converted;
    }

    /**
     * Finds the raw damage that, against the target's full armor, comes out the same as rawAmount
     * would against armor lowered by ignorePoints. Normal armor handling can then apply unchanged.
     * Example: if 10 raw leaves 8 against the lowered armor but 6 against full armor, it searches
     * for the raw value that leaves 8 against full armor. The result is never below rawAmount.
     */
    private static double applyPartialArmorIgnore(LivingEntity target, double rawAmount, double ignorePoints) {
        if (target == null || rawAmount <= 0.0D || ignorePoints <= 0.0D) {
            return rawAmount;
        }
        float armor = Math.max(0.0F, target.getArmorValue());
        float armorToughness = (float) Math.max(0.0D, target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        if (armor <= 0.0F) {
            return rawAmount;
        }
        float reducedArmor = Math.max(0.0F, armor - (float) ignorePoints);
        double desiredAfterReduction = simulatePhysicalDamageAfterArmor(rawAmount, reducedArmor, armorToughness);
        double currentAfterReduction = simulatePhysicalDamageAfterArmor(rawAmount, armor, armorToughness);
        // The tolerance stops any search when lowering the armor gains nothing, such as when the
        // armor is already past its effective cap.
        if (desiredAfterReduction <= currentAfterReduction + 1.0E-6D) {
            return rawAmount;
        }
        double low = rawAmount;
        double high = Math.max(rawAmount, desiredAfterReduction);
        // The upper bound doubles until it reaches the target or hits max(1024, 64 × raw), which
        // keeps the loop finite. Bisection then runs 16 fixed rounds and returns the upper side,
        // so the result is never less than needed.
        while (simulatePhysicalDamageAfterArmor(high, armor, armorToughness) < desiredAfterReduction && high < Math.max(1024.0D, rawAmount * 64.0D)) {
            high *= 2.0D;
        }
        for (int i = 0; i < 16; i++) {
            double mid = (low + high) * 0.5D;
            if (simulatePhysicalDamageAfterArmor(mid, armor, armorToughness) < desiredAfterReduction) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return Math.max(rawAmount, high);
    }

    /**
     * Zero or negative damage becomes 0 and zero armor returns the amount unchanged. Otherwise it
     * uses the project's extended armor formula, capped at MAX_EFFECTIVE_ARMOR.
     */
    private static double simulatePhysicalDamageAfterArmor(double rawAmount, float armor, float armorToughness) {
        if (rawAmount <= 0.0D) {
            return 0.0D;
        }
        if (armor <= 0.0F) {
            return rawAmount;
        }
        return ArpgAttributeCaps.damageAfterExtendedArmor((float) rawAmount, armor, armorToughness, ArpgAttributeCaps.MAX_EFFECTIVE_ARMOR);
    }

    /**
     * Passes an empty stack, so hasWeaponAffix is false and the giant bonus depends only on
     * giantDamagePercent.
     */
    static double resolveGiantEliteSlayerMultiplier(ArpgWeaponCombatStats weapon, Entity target) {
        boolean undeadSlayer = weapon != null && weapon.undeadDamagePercent() > 0.0D && ArpgWeaponCombatStats.isUndeadTarget(target);
        boolean humanSlayer = weapon != null && weapon.humanDamagePercent() > 0.0D && ArpgWeaponCombatStats.isHumanTarget(target);
        return resolveGiantEliteSlayerMultiplier(ItemStack.EMPTY, weapon, target, undeadSlayer, humanSlayer);
    }

    static double resolveGiantEliteSlayerMultiplier(ItemStack weaponItem, ArpgWeaponCombatStats weapon, Entity target) {
        boolean undeadSlayer = weapon != null && weapon.undeadDamagePercent() > 0.0D && ArpgWeaponCombatStats.isUndeadTarget(target);
        boolean humanSlayer = weapon != null && weapon.humanDamagePercent() > 0.0D && ArpgWeaponCombatStats.isHumanTarget(target);
        return resolveGiantEliteSlayerMultiplier(weaponItem, weapon, target, undeadSlayer, humanSlayer);
    }

    /**
     * Gives 1.0 unless the target is a living elite with the GIANT affix. On a giant, a giant
     * affix doubles it, and each triggered undead or human slayer flag multiplies it by 1.5.
     * Because each affix check includes its own flag, a true flag alone is enough, so the most is
     * 2 × 1.5 × 1.5 = 4.5.
     */
    static double resolveGiantEliteSlayerMultiplier(
            ItemStack weaponItem,
            ArpgWeaponCombatStats weapon,
            Entity target,
            boolean undeadSlayerTriggered,
            boolean humanSlayerTriggered
    ) {
        if (weapon == null
                || !(target instanceof LivingEntity livingTarget)
                || !ArpgEliteMonsterService.hasAffix(livingTarget, ArpgEliteAffix.GIANT)) {
            return 1.0D;
        }
        boolean giantAffix = hasWeaponAffix(weaponItem, "giant_damage") || weapon.giantDamagePercent() > 0.0D;
        boolean undeadAffix = hasWeaponAffix(weaponItem, "undead_damage") || undeadSlayerTriggered;
        boolean humanAffix = hasWeaponAffix(weaponItem, "human_damage") || humanSlayerTriggered;
        double multiplier = 1.0D;
        if (giantAffix) {
            multiplier *= 2.0D;
        }
        if (undeadAffix && undeadSlayerTriggered) {
            multiplier *= 1.5D;
        }
        if (humanAffix && humanSlayerTriggered) {
            multiplier *= 1.5D;
        }
        return multiplier;
    }

    /**
     * Searches the weapon's stored data without creating it, across random, legendary, fixed,
     * sealed fixed, cursed and unique affixes. An empty or missing stack, or a blank id, gives
     * false.
     */
    private static boolean hasWeaponAffix(ItemStack weaponItem, String affixId) {
        if (weaponItem == null || weaponItem.isEmpty() || affixId == null || affixId.isBlank()) {
            return false;
        }
        ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(weaponItem);
        if (data == null) {
            return false;
        }
        return hasAffix(data.affixes(), affixId)
                || (data.legendaryAffix() != null && affixId.equals(data.legendaryAffix().affixId()))
                || hasAffix(data.fixedAffixes(), affixId)
                || hasAffix(data.sealedFixedAffixes(), affixId)
                || (data.cursedAffix() != null && affixId.equals(data.cursedAffix().affixId()))
                || (data.uniqueAffix() != null && affixId.equals(data.uniqueAffix().affixId()));
    }

    private static boolean hasAffix(java.util.List<ArpgAffixInstance> affixes, String affixId) {
        if (affixes == null || affixes.isEmpty()) {
            return false;
        }
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null && affixId.equals(affix.affixId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the attacker straight away from the target on the horizontal plane. The push is added
     * to its current velocity. Attackers standing almost exactly on the target get no push, to
     * avoid dividing by near zero.
     */
    private static void applyRetreat(LivingEntity attacker, Entity target, double retreatDistance) {
        if (retreatDistance <= 0.0D) {
            return;
        }
        double dx = attacker.getX() - target.getX();
        double dz = attacker.getZ() - target.getZ();
        double distanceSqr = dx * dx + dz * dz;
        if (distanceSqr < 1.0E-6D) {
            return;
        }
        double distance = Math.sqrt(distanceSqr);
        double actualRetreatDistance = adjustAirborneRetreatDistance(attacker, retreatDistance);
        Vec3 push = new Vec3((dx / distance) * actualRetreatDistance, 0.0D, (dz / distance) * actualRetreatDistance);
        attacker.setDeltaMovement(attacker.getDeltaMovement().add(push));
        // Marks the velocity change so the server sends it to the client, as vanilla knockback
        // does.
        attacker.hurtMarked = true;
    }

    /**
     * Elytra gliding cancels the retreat fully. Being airborne without riding halves it, and
     * standing on the ground or riding keeps the full distance.
     */
    private static double adjustAirborneRetreatDistance(LivingEntity attacker, double retreatDistance) {
        if (retreatDistance <= 0.0D || attacker == null) {
            return retreatDistance;
        }
        if (attacker.isFallFlying()) {
            return 0.0D;
        }
        if (!attacker.onGround() && !attacker.isPassenger()) {
            return retreatDistance * AIRBORNE_RAPIER_RETREAT_MULTIPLIER;
        }
        return retreatDistance;
    }

    /**
     * One resolved hit, split into physical and four elemental parts, plus whether a rolled crit
     * and a slayer bonus took part.
     */
    public record AttackBreakdown(
            float physicalDamage,
            float fireDamage,
            float iceDamage,
            float lightningDamage,
            float holyDamage,
            boolean criticalStrike,
            boolean slayerTriggered
    ) {
        public static AttackBreakdown onlyPhysical(float physicalDamage) {
            return new AttackBreakdown(Math.max(0.0F, physicalDamage), 0.0F, 0.0F, 0.0F, 0.0F, false, false);
        }

        /**
         * Each part is clamped at zero before summing, so a negative part cannot lower the total.
         */
        public float totalDamage() {
            return Math.max(0.0F, physicalDamage)
                    + Math.max(0.0F, fireDamage)
                    + Math.max(0.0F, iceDamage)
                    + Math.max(0.0F, lightningDamage)
                    + Math.max(0.0F, holyDamage);
        }

        /**
         * Looks only at the elemental parts, so a hit with physical damage alone still counts as
         * empty.
         */
        public boolean isEmpty() {
            return fireDamage <= 0.0F && iceDamage <= 0.0F && lightningDamage <= 0.0F && holyDamage <= 0.0F;
        }
    }
}
