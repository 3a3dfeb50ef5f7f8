/*
 * Reads affix ids from a weapon stack's data and acts on them. It answers whether a stack is
 * unbreakable, kept on death or uses piercing physical damage, adds lightning and fire bursts
 * after a player's hit, and heals from armor every 100 ticks. It also carries kept-on-death stacks
 * over to the respawned player. All lookups go through ArpgWeaponHelper.peekWeaponData, and a
 * stack whose data is null counts as having no affix. Keeping items needs rememberKeptOnDeathItem
 * on the dying entity first; restoreKeptOnDeathItems later drains those copies into the new
 * player's inventory.
 */
package com.callavio.combat;

import com.callavio.item.ArpgSoulboundAccess;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ArpgUniqueAffixService {
    /**
     * These ids are matched by exact string equality against each affix's affixId().
     */
    public static final String UNIQUE_UNBREAKABLE = "unique_unbreakable";
    public static final String UNIQUE_ALL_DAMAGE_PERCENT = "unique_all_damage_percent";
    public static final String UNIQUE_ALL_DAMAGE_REDUCTION_PERCENT = "unique_all_damage_reduction_percent";
    public static final String LEGENDARY_ALL_DAMAGE_PERCENT = "legendary_all_damage_percent";
    public static final String LEGENDARY_ALL_DAMAGE_REDUCTION_PERCENT = "legendary_all_damage_reduction_percent";
    public static final String UNIQUE_REGEN_PER_5S = "unique_regen_per_5s";
    public static final String UNIQUE_LIGHTNING_ON_HIT = "unique_lightning_on_hit";
    public static final String UNIQUE_EXPLOSION_ON_HIT = "unique_explosion_on_hit";
    public static final String UNIQUE_IGNORE_ARMOR = "unique_ignore_armor";
    public static final String UNIQUE_KEEP_ON_DEATH = "unique_keep_on_death";

    private static final double EXPLOSION_RADIUS = 2.5D;
    /**
     * Scales the strike base from the damage service down to a fifth, so a base of 10 gives a
     * 2-damage strike.
     */
    private static final float UNIQUE_LIGHTNING_STRIKE_DAMAGE_MULTIPLIER = 0.20F;

    private ArpgUniqueAffixService() {
    }

    /**
     * Only the single unique-affix slot is checked, unlike hasAffix, which searches every slot.
     * Null weapon data or an empty unique slot gives false.
     */
    public static boolean hasUniqueAffix(ItemStack stack, String affixId) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        return weaponData != null
                && weaponData.uniqueAffix() != null
                && affixId.equals(weaponData.uniqueAffix().affixId());
    }

    public static boolean shouldBeUnbreakable(ItemStack stack) {
        return hasUniqueAffix(stack, UNIQUE_UNBREAKABLE);
    }

    public static boolean shouldKeepOnDeath(ItemStack stack) {
        return hasUniqueAffix(stack, UNIQUE_KEEP_ON_DEATH);
    }

    public static boolean usesPiercingPhysical(ItemStack stack) {
        return hasUniqueAffix(stack, UNIQUE_IGNORE_ARMOR);
    }

    /**
     * True for six unique ids; the two unique percent ids, both legendary ids and any unknown id
     * give false. A null id throws, as a string switch does on null.
     */
    public static boolean hideNumericDisplay(String affixId) {
        return switch (affixId) {
            case UNIQUE_UNBREAKABLE,
                    UNIQUE_REGEN_PER_5S,
                    UNIQUE_LIGHTNING_ON_HIT,
                    UNIQUE_EXPLOSION_ON_HIT,
                    UNIQUE_IGNORE_ARMOR,
                    UNIQUE_KEEP_ON_DEATH -> true;
            default -> false;
        };
    }

    public static void applyWeaponOnHitEffects(LivingEntity attacker,
                                               Entity directEntity,
                                               LivingEntity target,
                                               ItemStack weaponStack,
                                               ArpgAttackAffixService.AttackBreakdown breakdown) {
        // Only a player's hit in a server world triggers effects, and the breakdown is required
        // because both bursts read damage from it.
        if (!(attacker instanceof Player) || !(attacker.level() instanceof ServerLevel level) || breakdown == null) {
            return;
        }

        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weaponStack);
        // Negative stat values are clamped to zero before being passed as penetration to every
        // secondary hit below.
        float resistancePenetrationPercent = (float) Math.max(0.0D, stats.elementalResistancePenetrationPercent());
        float armorPenetrationFlat = (float) Math.max(0.0D, stats.ignoreArmorFlat());
        // Three conditions must all hold: the weapon stat flag, a lightning-side affix in any
        // slot, and lightning damage in this hit.
        if (stats.lightningOnHit() && hasLightningSideAffix(weaponStack) && breakdown.lightningDamage() > 0.0F) {
            float attackTotalDamage = breakdown.totalDamage();
            // The base comes from the attack's total damage, not its lightning part; for instance,
            // a base of 40 yields an 8-damage strike.
            float uniqueStrikeDamage = ArpgDamageService.lightningStrikeBonusBaseDamage(attackTotalDamage)
                    * UNIQUE_LIGHTNING_STRIKE_DAMAGE_MULTIPLIER;
            if (ArpgDamageService.applySecondary(
                    target,
                    attacker,
                    directEntity,
                    uniqueStrikeDamage,
                    ArpgDamageElement.LIGHTNING,
                    resistancePenetrationPercent,
                    armorPenetrationFlat)) {
                // The visual plays only when applySecondary returns true.
                ArpgDamageService.spawnVanillaLightningStrikeEffect(level, target);
            }
        }

        // Same three-part gate as lightning, using the fire stat flag, a fire-side affix and this
        // hit's fire damage.
        if (stats.explosionOnHit() && hasFireSideAffix(weaponStack) && breakdown.fireDamage() > 0.0F) {
            level.playSound(null,
                    target.getX(),
                    target.getY(),
                    target.getZ(),
                    SoundEvents.GENERIC_EXPLODE,
                    SoundSource.PLAYERS,
                    0.75F,
                    1.1F);
            // One emitter with no spread, raised by 30 percent of the target's height.
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.3D,
                    target.getZ(),
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D);
            // The area is the target's box grown by 2.5 on every side, so it is a box, not a
            // sphere. Dead entities, the attacker, the target and every player are left out.
            List<LivingEntity> victims = level.getEntitiesOfClass(
                    LivingEntity.class,
                    target.getBoundingBox().inflate(EXPLOSION_RADIUS),
                    candidate -> candidate.isAlive()
                            && candidate != attacker
                            && candidate != target
                            && !(candidate instanceof Player));
            for (LivingEntity victim : victims) {
                // Each victim takes the hit's full fire damage, unscaled; the result of
                // applySecondary is not used here.
                ArpgDamageService.applySecondary(
                        victim,
                        attacker,
                        directEntity,
                        breakdown.fireDamage(),
                        ArpgDamageElement.FIRE,
                        resistancePenetrationPercent,
                        armorPenetrationFlat);
            }
        }
    }

    /**
     * Server-side armor regeneration for a living entity, skipped for dead ones.
     */
    public static void applyArmorTickEffects(LivingEntity livingEntity) {
        if (!(livingEntity.level() instanceof ServerLevel) || !livingEntity.isAlive()) {
            return;
        }
        // Runs once every 100 ticks (5 seconds).
        if (livingEntity.tickCount % 100 != 0) {
            return;
        }

        ArpgArmorCombatStats armorStats = ArpgArmorCombatStats.from(livingEntity);
        // Heals by the full regen stat only when below max, so 4.0 restores 4 health per 100
        // ticks.
        if (armorStats.regenPer5Seconds() > 0.0D && livingEntity.getHealth() < livingEntity.getMaxHealth()) {
            livingEntity.heal((float) armorStats.regenPer5Seconds());
        }
    }

    public static void rememberKeptOnDeathItem(Entity owner, ItemStack stack) {
        // Only entities implementing ArpgSoulboundAccess can store items, and only non-empty
        // stacks with the keep-on-death unique are stored.
        if (!(owner instanceof ArpgSoulboundAccess soulboundAccess) || stack.isEmpty() || !shouldKeepOnDeath(stack)) {
            return;
        }
        // A copy is stored, so later changes to the dropped stack do not touch the kept one.
        soulboundAccess.callavio$rememberKeptOnDeathItem(stack.copy());
    }

    public static void restoreKeptOnDeathItems(ServerPlayer restoredPlayer, ServerPlayer oldPlayer) {
        if (!(oldPlayer instanceof ArpgSoulboundAccess soulboundAccess)) {
            return;
        }
        // Items are drained from the old player, and each non-empty stack is put back into the
        // restored player's inventory.
        for (ItemStack stack : soulboundAccess.callavio$drainKeptOnDeathItems()) {
            if (!stack.isEmpty()) {
                restoredPlayer.getInventory().placeItemBackInInventory(stack);
            }
        }
    }

    /**
     * Returns the shared Unit instance for use as a marker value.
     */
    public static Unit unbreakableMarker() {
        return Unit.INSTANCE;
    }

    /**
     * True if any slot holds flat lightning damage or physical-as-lightning conversion.
     */
    private static boolean hasLightningSideAffix(ItemStack stack) {
        return hasAffix(stack, "lightning_damage") || hasAffix(stack, "physical_as_lightning_percent");
    }

    private static boolean hasFireSideAffix(ItemStack stack) {
        return hasAffix(stack, "fire_damage") || hasAffix(stack, "physical_as_fire_percent");
    }

    /**
     * Searches rolled affixes, the legendary slot, fixed and sealed fixed affixes, the cursed slot
     * and the unique slot. It stops at the first match, and null weapon data gives false.
     */
    private static boolean hasAffix(ItemStack stack, String affixId) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        if (weaponData == null) {
            return false;
        }

        return weaponData.affixes().stream().anyMatch(affix -> affixId.equals(affix.affixId()))
                || (weaponData.legendaryAffix() != null && affixId.equals(weaponData.legendaryAffix().affixId()))
                || weaponData.fixedAffixes().stream().anyMatch(affix -> affixId.equals(affix.affixId()))
                || weaponData.sealedFixedAffixes().stream().anyMatch(affix -> affixId.equals(affix.affixId()))
                || (weaponData.cursedAffix() != null && affixId.equals(weaponData.cursedAffix().affixId()))
                || (weaponData.uniqueAffix() != null && affixId.equals(weaponData.uniqueAffix().affixId()));
    }
}
