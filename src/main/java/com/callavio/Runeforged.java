/*
 * Fabric entry point for the mod: on initialization it loads four configuration objects, then
 * registers effects, data components, items, creative tabs, recipes, legacy-id migration and the
 * gameplay services, and finally logs one line. It also holds the current and legacy namespace
 * strings. The migration and text-compat classes use these strings to rewrite old registry ids and
 * translation keys.
 */
package com.callavio;

import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.combat.ArpgDamagePopupService;
import com.callavio.combat.ArpgOffhandAttackService;
import com.callavio.combat.ArpgWeaponSkillService;
import com.callavio.command.RuneforgedCommands;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.effect.ArpgMobEffects;
import com.callavio.item.ArpgAffixConfig;
import com.callavio.item.ArpgCompatConfig;
import com.callavio.item.ArpgCreativeTabs;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgItems;
import com.callavio.item.ArpgScytheHarvestService;
import com.callavio.loot.ArpgFishingLootService;
import com.callavio.monster.ArpgChestService;
import com.callavio.monster.ArpgMonsterConfig;
import com.callavio.monster.ArpgMonsterService;
import com.callavio.monster.ArpgNameplateDisplayService;
import com.callavio.recipe.ArpgRecipes;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runeforged implements ModInitializer {
    public static final String MOD_ID = "runeforged";
    /**
     * Old namespace that is still accepted; registry aliases and translation-key rewrites map it
     * onto MOD_ID.
     */
    public static final String LEGACY_MOD_ID = "callavio";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Rewrites only a namespace that is exactly the legacy id followed by a colon, e.g.
     * "callavio:iron_dagger" becomes "runeforged:iron_dagger". Other ids and null come back
     * unchanged.
     */
    public static String normalizeLegacyNamespace(String rawId) {
        if (rawId == null) {
            return null;
        }
        String legacyPrefix = LEGACY_MOD_ID + ":";
        // The substring cuts at the legacy id's length, not the prefix length, so the colon is
        // kept and MOD_ID is glued directly in front of it; a bare "callavio" with no colon does
        // not match and is returned as is.
        return rawId.startsWith(legacyPrefix)
                ? MOD_ID + rawId.substring(LEGACY_MOD_ID.length())
                : rawId;
    }

    @Override
    public void onInitialize() {
        // All four configs load ahead of every register call below.
        ArpgGeneralConfig.load();
        ArpgCompatConfig.load();
        ArpgAffixConfig.load();
        ArpgMonsterConfig.load();

        ArpgMobEffects.register();
        ArpgDataComponents.register();
        ArpgItems.register();
        ArpgCreativeTabs.register();
        ArpgRecipes.register();
        // This runs after the item, data component, recipe and creative tab registrations whose
        // ids it aliases.
        RuneforgedLegacyMigration.register();
        ArpgAdvancementService.register();
        ArpgChestService.register();
        ArpgFishingLootService.register();
        ArpgMonsterService.register();
        ArpgOffhandAttackService.register();
        ArpgWeaponSkillService.register();
        ArpgScytheHarvestService.register();
        ArpgDamagePopupService.register();
        ArpgNameplateDisplayService.register();
        RuneforgedWelcomeService.register();
        RuneforgedCommands.register();

        LOGGER.info("Runeforged combat and item systems initialized.");
    }
}
