/*
 * Shows a temporary level-and-name label above ordinary (non-elite) hostile monsters after a
 * player damages them, and takes it down again later. onSuccessfulDamageTaken records the damage
 * tick and an "overridden" flag on the monster through ArpgMonsterLevelAccess, builds the label
 * text and hands it to ArpgNameplateDisplayService with an expiry tick. tick, called per entity,
 * restores the original nameplate once the timeout has passed or the config switch is off. clear
 * and clearGeneratedCustomName reset the shared flag and tick, with Long.MIN_VALUE meaning "no
 * damage recorded".
 */
package com.callavio.monster;

import com.callavio.config.ArpgGeneralConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class ArpgMonsterNameplateService {
    /**
     * Serves both as the display expiry offset and as tick()'s timeout; tick restores only when
     * strictly more than 100 ticks have passed.
     */
    private static final long NAMEPLATE_TIMEOUT_TICKS = 100L;
    private static final int NORMAL_NAME_COLOR = 0xFFFFFF;

    private ArpgMonsterNameplateService() {
    }

    /**
     * Only server-side monsters that are Enemy and carry ArpgMonsterLevelAccess qualify, and only
     * for player damage to non-elite monsters.
     */
    public static void onSuccessfulDamageTaken(LivingEntity livingEntity, DamageSource damageSource) {
        if (!(livingEntity.level() instanceof ServerLevel serverLevel)
                || !(livingEntity instanceof Enemy)
                || !(livingEntity instanceof ArpgMonsterLevelAccess monsterAccess)) {
            return;
        }

        if (!ArpgGeneralConfig.current().display().normalMonsterNameplatesEnabled()) {
            return;
        }

        if (!isPlayerDamage(damageSource)) {
            return;
        }

        if (monsterAccess.callavio$isEliteMonster()) {
            return;
        }

        // The damage tick and flag are stored before showing so tick() can time the label out.
        // Example: damage at 5000 gives expiry 5100; tick() restores at 5101, where 5101 - 5000 =
        // 101 > 100.
        long gameTime = serverLevel.getGameTime();
        monsterAccess.callavio$setMonsterNameplateLastDamageTick(gameTime);
        monsterAccess.callavio$setMonsterNameplateOverridden(true);
        Component nameplateText = buildNormalMonsterName(livingEntity, serverLevel);
        ArpgNameplateDisplayService.show(livingEntity, nameplateText, gameTime + NAMEPLATE_TIMEOUT_TICKS);
    }

    /**
     * Counts both the attributed entity and the direct entity, so either a player as owner or a
     * player as direct hitter qualifies.
     */
    private static boolean isPlayerDamage(DamageSource damageSource) {
        return damageSource != null && (damageSource.getEntity() instanceof Player || damageSource.getDirectEntity() instanceof Player);
    }

    public static void tick(LivingEntity livingEntity) {
        if (!(livingEntity.level() instanceof ServerLevel serverLevel)
                || !(livingEntity instanceof Enemy)
                || !(livingEntity instanceof ArpgMonsterLevelAccess monsterAccess)) {
            return;
        }

        // Switching the config off also takes down labels already shown, and this branch runs
        // before the elite check.
        if (!ArpgGeneralConfig.current().display().normalMonsterNameplatesEnabled()) {
            if (monsterAccess.callavio$isMonsterNameplateOverridden()) {
                restoreOriginalNameplate(livingEntity, monsterAccess);
            }
            return;
        }

        // Elites and monsters without a shown label are left untouched.
        if (monsterAccess.callavio$isEliteMonster() || !monsterAccess.callavio$isMonsterNameplateOverridden()) {
            return;
        }

        long ticksSinceDamage = ticksSinceMonsterNameplateDamage(serverLevel, monsterAccess);
        if (ticksSinceDamage <= NAMEPLATE_TIMEOUT_TICKS) {
            return;
        }

        restoreOriginalNameplate(livingEntity, monsterAccess);
    }

    /**
     * Queues the display's removal and resets the flag and the damage-tick sentinel, so a later
     * tick() does nothing until new damage arrives.
     */
    public static void clear(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return;
        }
        ArpgNameplateDisplayService.hide(livingEntity);
        if (livingEntity instanceof ArpgMonsterLevelAccess monsterAccess) {
            monsterAccess.callavio$setMonsterNameplateOverridden(false);
            monsterAccess.callavio$setMonsterNameplateLastDamageTick(Long.MIN_VALUE);
        }
    }

    /**
     * Removes a custom name only if it looks generated: the text starts with "<lv.", ends with ">"
     * and contains this entity type's translation key somewhere in its component tree. A name
     * built without a level starts with just "<", so it does not match.
     */
    public static void clearGeneratedCustomName(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return;
        }

        Component custom = livingEntity.getCustomName();
        if (!isGeneratedNormalCustomName(livingEntity, custom)) {
            return;
        }

        livingEntity.setCustomName(null);
        livingEntity.setCustomNameVisible(false);
        if (livingEntity instanceof ArpgMonsterLevelAccess monsterAccess) {
            monsterAccess.callavio$setMonsterNameplateOverridden(false);
            monsterAccess.callavio$setMonsterNameplateLastDamageTick(Long.MIN_VALUE);
        }
    }

    /**
     * The Long.MIN_VALUE sentinel maps to Long.MAX_VALUE, so "never damaged" counts as timed out,
     * and the subtraction is never made with the sentinel.
     */
    private static long ticksSinceMonsterNameplateDamage(ServerLevel serverLevel, ArpgMonsterLevelAccess monsterAccess) {
        long last = monsterAccess.callavio$getMonsterNameplateLastDamageTick();
        if (last == Long.MIN_VALUE) {
            return Long.MAX_VALUE;
        }
        return serverLevel.getGameTime() - last;
    }

    private static void restoreOriginalNameplate(LivingEntity livingEntity, ArpgMonsterLevelAccess monsterAccess) {
        clear(livingEntity);
    }

    private static boolean isGeneratedNormalCustomName(LivingEntity livingEntity, Component component) {
        if (component == null) {
            return false;
        }

        String text = component.getString();
        if (!text.startsWith("<lv.") || !text.endsWith(">")) {
            return false;
        }

        String key = entityTypeTranslationKey(livingEntity);
        return key != null && containsTranslationKey(component, key);
    }

    private static String entityTypeTranslationKey(LivingEntity livingEntity) {
        if (livingEntity != null && livingEntity.getType().getDescription().getContents() instanceof TranslatableContents contents) {
            return contents.getKey();
        }
        return null;
    }

    /**
     * Depth-first search over the component and its siblings; it returns true on the first
     * TranslatableContents whose key matches.
     */
    private static boolean containsTranslationKey(Component component, String key) {
        if (component == null || key == null) {
            return false;
        }

        if (component.getContents() instanceof TranslatableContents contents && key.equals(contents.getKey())) {
            return true;
        }

        for (Component sibling : component.getSiblings()) {
            if (containsTranslationKey(sibling, key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: a level 12 monster with levels enabled gives "<lv.12 | " + type name + ">". With
     * levels off or level 0 it gives "<" + type name + ">". Each part is white and non-italic, and
     * the type description is copied before it is styled.
     */
    private static Component buildNormalMonsterName(LivingEntity livingEntity, ServerLevel serverLevel) {
        int monsterLevel = ArpgMonsterService.getMonsterLevel(livingEntity, serverLevel);
        boolean showLevel = ArpgGeneralConfig.current().monsterProgression().levelsEnabled()
                && monsterLevel > 0;
        MutableComponent name = Component.literal(showLevel ? "<lv." + monsterLevel : "<")
                .withStyle(style -> style.withColor(NORMAL_NAME_COLOR).withItalic(false));

        if (showLevel) {
            name.append(Component.literal(" | ").withStyle(style -> style.withColor(NORMAL_NAME_COLOR).withItalic(false)));
        }

        name.append(livingEntity.getType().getDescription().copy()
                .withStyle(style -> style.withColor(NORMAL_NAME_COLOR).withItalic(false)));
        name.append(Component.literal(">").withStyle(style -> style.withColor(NORMAL_NAME_COLOR).withItalic(false)));
        return name;
    }
}
