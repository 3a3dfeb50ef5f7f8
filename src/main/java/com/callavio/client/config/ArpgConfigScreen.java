/*
 * Shows a two-column screen of fifteen on/off toggles for the mod's general settings and writes
 * them back to ArpgGeneralConfig. The constructor copies the current config into boolean fields,
 * and refreshWidgets builds every label and button from those fields. Each toggle flips its field
 * through a getter/setter pair, so nothing is saved while the user clicks. Reset loads the
 * defaults into the fields and rebuilds the widgets. Done merges the fields into a fresh copy of
 * the current config, saves it and returns to the parent screen, while Cancel and closing the
 * screen return without saving.
 */
package com.callavio.client.config;

import com.callavio.config.ArpgGeneralConfig;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ArpgConfigScreen extends Screen {
    /**
     * Two 158-wide columns plus the 12-pixel gap give a 328-pixel block centred on the screen.
     */
    private static final int BUTTON_WIDTH = 158;
    private static final int BUTTON_HEIGHT = 20;
    private static final int COLUMN_GAP = 12;
    /**
     * Row pitch is the 20-pixel button height plus a 2-pixel gap.
     */
    private static final int ROW_GAP = 22;

    /**
     * Colors are plain 0xRRGGBB values passed to style.withColor.
     */
    private static final int TITLE_COLOR = 0xFFFFFF;
    private static final int LABEL_COLOR = 0xFFFFFF;
    private static final int COMBAT_SECTION_COLOR = 0xFFD37A;
    private static final int REWARDS_SECTION_COLOR = 0x9ED6FF;
    private static final int ENABLED_COLOR = 0x66D17A;
    private static final int DISABLED_COLOR = 0xE06C75;

    /**
     * Screen restored by closeToParent, whether or not the user saved.
     */
    private final Screen parent;

    /**
     * Working copies of the settings: the buttons only change these, and they reach the config
     * file only through saveAndClose.
     */
    private boolean monsterLevelsEnabled;
    private boolean deathLevelDownEnabled;
    private boolean randomElitesEnabled;
    private boolean weaponSkillsEnabled;
    private boolean infusionEnabled;
    private boolean monsterWeaponUpgradesEnabled;
    private boolean monsterArmorUpgradesEnabled;
    private boolean monsterCurrencyEnabled;
    private boolean eliteBonusLootEnabled;
    private boolean chestRewardsEnabled;
    private boolean fishingRewardsEnabled;
    private boolean damagePopupsEnabled;
    private boolean normalMonsterNameplatesEnabled;
    private boolean eliteMonsterNameplatesEnabled;
    private boolean eliteBossBarsEnabled;

    /**
     * Config is read once here, so unsaved edits are kept when init runs again; a new screen
     * instance starts from the saved values.
     */
    public ArpgConfigScreen(Screen parent) {
        super(Component.translatable("runeforged.config.title"));
        this.parent = parent;
        loadFromConfig(ArpgGeneralConfig.current());
    }

    @Override
    protected void init() {
        // init runs when the screen is first shown and again after a resize, so layout is
        // recomputed from the new width and height while the boolean fields keep their unsaved
        // values.
        refreshWidgets();
    }

    private void refreshWidgets() {
        // Needed because this method also runs from the Reset handler on a live screen; without
        // clearing, every widget would be added a second time.
        clearWidgets();

        // With width 400, leftX = 200 - 158 - 6 = 36 and rightX = 206, so the columns span 36 to
        // 364 and sit symmetrically around 200.
        int leftX = width / 2 - BUTTON_WIDTH - COLUMN_GAP / 2;
        int rightX = width / 2 + COLUMN_GAP / 2;
        // First toggle row; section headings sit at y 36 just above it and the title at y 18.
        int topY = 50;

        addCenteredLabel(18, title.copy().withStyle(style -> style.withColor(TITLE_COLOR).withItalic(false)));
        addLabel(leftX, 36, Component.translatable("runeforged.config.section.combat")
                .withStyle(style -> style.withColor(COMBAT_SECTION_COLOR).withItalic(false)));
        addLabel(rightX, 36, Component.translatable("runeforged.config.section.rewards")
                .withStyle(style -> style.withColor(REWARDS_SECTION_COLOR).withItalic(false)));

        addToggleButton(leftX, topY, "runeforged.config.option.monster_levels",
                "runeforged.config.option.monster_levels.tooltip",
                () -> monsterLevelsEnabled, value -> monsterLevelsEnabled = value);
        addToggleButton(leftX, topY + ROW_GAP, "runeforged.config.option.death_level_down",
                "runeforged.config.option.death_level_down.tooltip",
                () -> deathLevelDownEnabled, value -> deathLevelDownEnabled = value);
        addToggleButton(leftX, topY + ROW_GAP * 2, "runeforged.config.option.random_elites",
                "runeforged.config.option.random_elites.tooltip",
                () -> randomElitesEnabled, value -> randomElitesEnabled = value);
        addToggleButton(leftX, topY + ROW_GAP * 3, "runeforged.config.option.weapon_skills",
                "runeforged.config.option.weapon_skills.tooltip",
                () -> weaponSkillsEnabled, value -> weaponSkillsEnabled = value);
        addToggleButton(leftX, topY + ROW_GAP * 4, "runeforged.config.option.infusion",
                "runeforged.config.option.infusion.tooltip",
                () -> infusionEnabled, value -> infusionEnabled = value);
        addToggleButton(leftX, topY + ROW_GAP * 5, "runeforged.config.option.monster_weapons",
                "runeforged.config.option.monster_weapons.tooltip",
                () -> monsterWeaponUpgradesEnabled, value -> monsterWeaponUpgradesEnabled = value);
        addToggleButton(leftX, topY + ROW_GAP * 6, "runeforged.config.option.monster_armor",
                "runeforged.config.option.monster_armor.tooltip",
                () -> monsterArmorUpgradesEnabled, value -> monsterArmorUpgradesEnabled = value);

        // Right column has eight rows, the last at 50 + 22 * 7 = 204, one more than the left
        // column's last row at 182.
        addToggleButton(rightX, topY, "runeforged.config.option.monster_currency",
                "runeforged.config.option.monster_currency.tooltip",
                () -> monsterCurrencyEnabled, value -> monsterCurrencyEnabled = value);
        addToggleButton(rightX, topY + ROW_GAP, "runeforged.config.option.elite_bonus_loot",
                "runeforged.config.option.elite_bonus_loot.tooltip",
                () -> eliteBonusLootEnabled, value -> eliteBonusLootEnabled = value);
        addToggleButton(rightX, topY + ROW_GAP * 2, "runeforged.config.option.chest_rewards",
                "runeforged.config.option.chest_rewards.tooltip",
                () -> chestRewardsEnabled, value -> chestRewardsEnabled = value);
        addToggleButton(rightX, topY + ROW_GAP * 3, "runeforged.config.option.fishing_rewards",
                "runeforged.config.option.fishing_rewards.tooltip",
                () -> fishingRewardsEnabled, value -> fishingRewardsEnabled = value);
        addToggleButton(rightX, topY + ROW_GAP * 4, "runeforged.config.option.damage_popups",
                "runeforged.config.option.damage_popups.tooltip",
                () -> damagePopupsEnabled, value -> damagePopupsEnabled = value);
        addToggleButton(rightX, topY + ROW_GAP * 5, "runeforged.config.option.normal_monster_nameplates",
                "runeforged.config.option.normal_monster_nameplates.tooltip",
                () -> normalMonsterNameplatesEnabled, value -> normalMonsterNameplatesEnabled = value);
        addToggleButton(rightX, topY + ROW_GAP * 6, "runeforged.config.option.elite_monster_nameplates",
                "runeforged.config.option.elite_monster_nameplates.tooltip",
                () -> eliteMonsterNameplatesEnabled, value -> eliteMonsterNameplatesEnabled = value);
        addToggleButton(rightX, topY + ROW_GAP * 7, "runeforged.config.option.elite_boss_bars",
                "runeforged.config.option.elite_boss_bars.tooltip",
                () -> eliteBossBarsEnabled, value -> eliteBossBarsEnabled = value);

        // Three 100-wide buttons at offsets -154, -50 and +54 from the centre cover -154..-54,
        // -50..50 and 54..154, leaving 4-pixel gaps.
        int bottomY = height - 28;
        addRenderableWidget(Button.builder(Component.translatable("controls.reset"), button -> {
            // Only the working fields are replaced with defaults; nothing is saved until Done, and
            // the rebuild is required because the existing buttons hold labels built from the old
            // values.
            loadFromConfig(ArpgGeneralConfig.defaults());
            refreshWidgets();
        }).bounds(width / 2 - 154, bottomY, 100, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeToParent())
                .bounds(width / 2 - 50, bottomY, 100, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(width / 2 + 54, bottomY, 100, BUTTON_HEIGHT).build());
    }

    /**
     * Binds one button to one field through the getter and setter, so the same helper serves all
     * fifteen toggles.
     */
    private void addToggleButton(
            int x,
            int y,
            String labelKey,
            String tooltipKey,
            Supplier<Boolean> getter,
            Consumer<Boolean> setter
    ) {
        // Initial label reflects the field's value at build time, which after Reset is the
        // default.
        Button button = Button.builder(toggleLabel(labelKey, getter.get()), pressed -> {
                    // Reads the field through the getter at press time instead of a captured
                    // value, so repeated clicks alternate correctly.
                    boolean updated = !getter.get();
                    setter.accept(updated);
                    // Label is updated in place rather than rebuilding all widgets, so only the
                    // pressed button changes.
                    pressed.setMessage(toggleLabel(labelKey, updated));
                })
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable(tooltipKey)))
                .build();

        addRenderableWidget(button);
    }

    private void addLabel(int x, int y, Component message) {
        // Widget is sized to the text using the screen font, which is available only once the
        // screen is initialised, so labels are built from init rather than the constructor.
        StringWidget label = new StringWidget(message, font);
        label.setX(x);
        label.setY(y);
        addRenderableWidget(label);
    }

    private void addCenteredLabel(int y, Component message) {
        StringWidget label = new StringWidget(message, font);
        // Centres by half the text width: on a 400-wide screen a 120-pixel title starts at x 140.
        label.setX(width / 2 - label.getWidth() / 2);
        label.setY(y);
        addRenderableWidget(label);
    }

    /**
     * Builds "label [On]" or "label [Off]" with the label in white and the bracketed state in
     * green or red, the state word bold; italic is forced off on every part.
     */
    private Component toggleLabel(String labelKey, boolean enabled) {
        int stateColor = enabled ? ENABLED_COLOR : DISABLED_COLOR;
        return Component.empty()
                .append(Component.translatable(labelKey).withStyle(style -> style.withColor(LABEL_COLOR).withItalic(false)))
                .append(Component.literal(" "))
                .append(Component.literal("[").withStyle(style -> style.withColor(stateColor).withItalic(false)))
                .append(Component.translatable(enabled ? "options.on" : "options.off")
                        .withStyle(style -> style.withColor(stateColor).withBold(true).withItalic(false)))
                .append(Component.literal("]").withStyle(style -> style.withColor(stateColor).withItalic(false)));
    }

    /**
     * Used with both the current and the default config; reads exactly the fifteen booleans that
     * saveAndClose writes back.
     */
    private void loadFromConfig(ArpgGeneralConfig.GeneralConfig config) {
        monsterLevelsEnabled = config.monsterProgression().levelsEnabled();
        deathLevelDownEnabled = config.monsterProgression().deathLevelDownEnabled();
        randomElitesEnabled = config.elite().randomElitesEnabled();
        weaponSkillsEnabled = config.combat().weaponSkillsEnabled();
        infusionEnabled = config.combat().infusionEnabled();
        monsterWeaponUpgradesEnabled = config.monsterEquipment().weaponUpgradesEnabled();
        monsterArmorUpgradesEnabled = config.monsterEquipment().armorUpgradesEnabled();
        monsterCurrencyEnabled = config.loot().monsterCurrency().enabled();
        eliteBonusLootEnabled = config.loot().eliteBonus().enabled();
        chestRewardsEnabled = config.loot().chests().enabled();
        fishingRewardsEnabled = config.loot().fishing().enabled();
        damagePopupsEnabled = config.display().damagePopupsEnabled();
        normalMonsterNameplatesEnabled = config.display().normalMonsterNameplatesEnabled();
        eliteMonsterNameplatesEnabled = config.display().eliteMonsterNameplatesEnabled();
        eliteBossBarsEnabled = config.display().eliteBossBarsEnabled();
    }

    private void saveAndClose() {
        // Config is read again at save time, so every value not shown on this screen (version,
        // comments, numbers, weights, other flags) is carried over unchanged from what is current
        // now.
        ArpgGeneralConfig.GeneralConfig current = ArpgGeneralConfig.current();
        // Constructor arguments are positional, so each screen field must stay in the slot of the
        // matching component; a swapped pair of booleans would compile and silently save the wrong
        // setting.
        ArpgGeneralConfig.save(new ArpgGeneralConfig.GeneralConfig(
                current.configVersion(),
                current.comment(),
                current.migrateWithVersion(),
                new ArpgGeneralConfig.DisplayConfig(
                        current.display().comment(),
                        current.display().welcomeMessageMode(),
                        damagePopupsEnabled,
                        normalMonsterNameplatesEnabled,
                        eliteMonsterNameplatesEnabled,
                        eliteBossBarsEnabled
                ),
                new ArpgGeneralConfig.MonsterProgressionConfig(
                        current.monsterProgression().comment(),
                        monsterLevelsEnabled,
                        deathLevelDownEnabled,
                        current.monsterProgression().deathLevelDown(),
                        current.monsterProgression().randomBonusLevelsMax(),
                        current.monsterProgression().experienceBonusPerMonsterLevelPercent(),
                        current.monsterProgression().worldProgression()
                ),
                new ArpgGeneralConfig.EliteConfig(
                        current.elite().comment(),
                        randomElitesEnabled,
                        current.elite().randomEliteChunkCapEnabled(),
                        current.elite().baseSpawnChancePercent(),
                        current.elite().spawnChancePerLevelPercent(),
                        current.elite().maxRandomElitesPerChunk(),
                        current.elite().maxExtraPersistentElitesPerChunk(),
                        current.elite().bonusLevelsPerAffix(),
                        current.elite().maxDropLevel(),
                        current.elite().currencyRollsPerAffix(),
                        current.elite().extraBaseLootRolls(),
                        current.elite().experienceMultiplier(),
                        current.elite().armorDropBasePercent(),
                        current.elite().armorDropPerAffixPercent()
                ),
                new ArpgGeneralConfig.MonsterEquipmentConfig(
                        current.monsterEquipment().comment(),
                        monsterWeaponUpgradesEnabled,
                        monsterArmorUpgradesEnabled
                ),
                new ArpgGeneralConfig.LootConfig(
                        current.loot().comment(),
                        new ArpgGeneralConfig.MonsterCurrencyLootConfig(
                                current.loot().monsterCurrency().comment(),
                                monsterCurrencyEnabled,
                                current.loot().monsterCurrency().chanceMultiplier()
                        ),
                        new ArpgGeneralConfig.EliteBonusLootConfig(
                                current.loot().eliteBonus().comment(),
                                eliteBonusLootEnabled,
                                current.loot().eliteBonus().chanceMultiplier(),
                                current.loot().eliteBonus().countMultiplier()
                        ),
                        new ArpgGeneralConfig.FishingLootConfig(
                                current.loot().fishing().comment(),
                                fishingRewardsEnabled,
                                current.loot().fishing().replacementChanceMultiplier(),
                                current.loot().fishing().weights()
                        ),
                        new ArpgGeneralConfig.ChestLootConfig(
                                current.loot().chests().comment(),
                                chestRewardsEnabled,
                                current.loot().chests().extraRollChanceMultiplier(),
                                current.loot().chests().rewardCountMultiplier(),
                                current.loot().chests().ultraRareRewardsEnabled(),
                                current.loot().chests().extraWeaponRewardsEnabled()
                        )
                ),
                new ArpgGeneralConfig.CombatConfig(
                        current.combat().comment(),
                        weaponSkillsEnabled,
                        infusionEnabled,
                        current.combat().monsterDamageSoftCap(),
                        current.combat().resistance()
                )
        ));
        // Leaves only after save has returned, so the parent screen sees the updated config.
        closeToParent();
    }

    private void closeToParent() {
        // minecraft is set only once the screen has been shown, so closing a screen that was never
        // displayed does nothing.
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public void onClose() {
        closeToParent();
    }
}
