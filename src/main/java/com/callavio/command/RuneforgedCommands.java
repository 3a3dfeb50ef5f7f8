/*
 * Registers the /rf command tree through the Fabric command registration event and answers each
 * subcommand by sending translated chat lines to the command source. runCommand wraps every
 * executor, so a handler reports a user error by throwing an IllegalArgumentException whose
 * message is a translation key; runCommand turns it into a failure message and result 0. The
 * subcommands cover help and guide pages, a level breakdown from ArpgMonsterService with a
 * death-penalty restore and creative-only set/clear of a manual extra level, an expected-damage
 * readout for the main-hand item, and element info pages. Shared helpers build "label value" lines
 * and pipe-joined lines, and all numbers go through one synchronized DecimalFormat.
 */
package com.callavio.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.callavio.combat.ArpgBlessingType;
import com.callavio.combat.ArpgPanelDpsRatingService;
import com.callavio.combat.ArpgRangedCombatService;
import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgInfusionService;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.monster.ArpgMonsterService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class RuneforgedCommands {
	/**
	 * Prints at most two decimals and drops trailing zeros, so 3.456 becomes "3.46" and 2.0
	 * becomes "2". The instance is shared, and formatValue locks on it because DecimalFormat is
	 * not thread-safe.
	 */
	private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("0.##");

	private RuneforgedCommands() {
	}

	/**
	 * The tree is only built inside the callback, so this must run before the server fires the
	 * command registration event; each time the event fires, a fresh tree is registered on that
	 * dispatcher.
	 */
	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) ->
			dispatcher.register(createRootCommand("rf"))
		);
	}

	/**
	 * Every executor goes through runCommand. The "frost" literal passes the key segment "ice", so
	 * its translations live under info.ice. Brigadier limits extra_level to 1..100, so
	 * setManualExtraLevel never receives a value outside that range from this tree. The requires
	 * predicates hide set and clear from anyone who is not a creative player, and the handlers
	 * check this again when they run.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> createRootCommand(String root) {
		return Commands.literal(root)
			.then(Commands.literal("help")
				.executes(context -> runCommand(context.getSource(), () -> showRfHelp(context.getSource()))))
			.then(Commands.literal("guide")
				.executes(context -> runCommand(context.getSource(), () -> showRfGuide(context.getSource(), "index")))
				.then(Commands.literal("start")
					.executes(context -> runCommand(context.getSource(), () -> showRfGuide(context.getSource(), "start"))))
				.then(Commands.literal("forge")
					.executes(context -> runCommand(context.getSource(), () -> showRfGuide(context.getSource(), "forge"))))
				.then(Commands.literal("weapon")
					.executes(context -> runCommand(context.getSource(), () -> showRfGuide(context.getSource(), "weapon"))))
				.then(Commands.literal("elements")
					.executes(context -> runCommand(context.getSource(), () -> showRfGuide(context.getSource(), "elements"))))
				.then(Commands.literal("late")
					.executes(context -> runCommand(context.getSource(), () -> showRfGuide(context.getSource(), "late")))))
			.then(Commands.literal("level")
				.executes(context -> runCommand(context.getSource(), () -> showCurrentBaseLevel(context.getSource())))
				.then(Commands.literal("restore")
					.executes(context -> runCommand(context.getSource(), () -> restoreDeathLevelDown(context.getSource()))))
				.then(Commands.literal("set")
					.requires(RuneforgedCommands::canUseCreativeOnlyCommands)
					.then(Commands.argument("extra_level", IntegerArgumentType.integer(1, 100))
						.executes(context -> runCommand(
							context.getSource(),
							() -> setManualExtraLevel(context.getSource(), IntegerArgumentType.getInteger(context, "extra_level"))
						))))
				.then(Commands.literal("clear")
					.requires(RuneforgedCommands::canUseCreativeOnlyCommands)
					.executes(context -> runCommand(context.getSource(), () -> clearManualExtraLevel(context.getSource())))))
			.then(Commands.literal("dps")
				.executes(context -> runCommand(context.getSource(), () -> showHeldWeaponDps(context.getSource()))))
			.then(Commands.literal("info")
				.executes(context -> runCommand(context.getSource(), () -> showRfInfoIndex(context.getSource())))
				.then(Commands.literal("fire")
					.executes(context -> runCommand(context.getSource(), () -> showRfElementInfo(context.getSource(), "fire"))))
				.then(Commands.literal("frost")
					.executes(context -> runCommand(context.getSource(), () -> showRfElementInfo(context.getSource(), "ice"))))
				.then(Commands.literal("lightning")
					.executes(context -> runCommand(context.getSource(), () -> showRfElementInfo(context.getSource(), "lightning"))))
				.then(Commands.literal("holy")
					.executes(context -> runCommand(context.getSource(), () -> showRfElementInfo(context.getSource(), "holy")))));
	}

	/**
	 * Sends five fixed translated lines; it always returns 1 because nothing here can fail.
	 */
	private static int showRfHelp(CommandSourceStack source) {
		sendInfo(source, Component.translatable("command.runeforged.help.title"));
		sendInfo(source, Component.translatable("command.runeforged.help.guide"));
		sendInfo(source, Component.translatable("command.runeforged.help.level"));
		sendInfo(source, Component.translatable("command.runeforged.help.dps"));
		sendInfo(source, Component.translatable("command.runeforged.help.info"));
		return 1;
	}

	/**
	 * Tries keys line1 through lineN for the page and skips any line whose resolved text is blank,
	 * so a language file can blank out a line to shorten a page. For example, "forge" tries
	 * command.runeforged.guide.forge.line1 to line8.
	 */
	private static int showRfGuide(CommandSourceStack source, String page) {
		int lineCount = guideLineCount(page);
		for (int index = 1; index <= lineCount; index++) {
			Component line = Component.translatable("command.runeforged.guide." + page + ".line" + index);
			if (!line.getString().isBlank()) {
				sendInfo(source, line);
			}
		}
		return 1;
	}

	/**
	 * Only "index" and "forge" have 8 lines; start, weapon, elements, late and any unknown page
	 * name fall through to 6.
	 */
	private static int guideLineCount(String page) {
		return switch (page) {
			case "index" -> 8;
			case "forge" -> 8;
			default -> 6;
		};
	}

	private static int showRfInfoIndex(CommandSourceStack source) {
		sendInfo(source, Component.translatable("command.runeforged.info.index.title"));
		sendInfo(source, Component.translatable("command.runeforged.info.index.fire"));
		sendInfo(source, Component.translatable("command.runeforged.info.index.ice"));
		sendInfo(source, Component.translatable("command.runeforged.info.index.lightning"));
		sendInfo(source, Component.translatable("command.runeforged.info.index.holy"));
		return 1;
	}

	/**
	 * The element string is used directly as a key segment. Title, weak, resist and effect lines
	 * are always sent, while the environment line is sent only when its text is not blank.
	 */
	private static int showRfElementInfo(CommandSourceStack source, String element) {
		sendInfo(source, Component.translatable("command.runeforged.info." + element + ".title"));
		sendInfo(source, Component.translatable("command.runeforged.info." + element + ".weak"));
		sendInfo(source, Component.translatable("command.runeforged.info." + element + ".resist"));
		Component environment = Component.translatable("command.runeforged.info." + element + ".environment");
		if (!environment.getString().isBlank()) {
			sendInfo(source, environment);
		}
		sendInfo(source, Component.translatable("command.runeforged.info." + element + ".effect"));
		return 1;
	}

	/**
	 * The player is null when the source is not a player, for example the console. The position is
	 * the block containing the source's exact position. The output takes one of three shapes: a
	 * single "disabled" line; a summary with only the manual extra factor and the note, when a
	 * manual override is active; or the full list of factors that follows.
	 */
	private static int showCurrentBaseLevel(CommandSourceStack source) {
		ServerPlayer player = source.getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
		ArpgMonsterService.CurrentBaseLevelBreakdown breakdown = ArpgMonsterService.describeCurrentBaseLevel(
			source.getLevel(),
			BlockPos.containing(source.getPosition()),
			player
		);

		if (!breakdown.levelsEnabled()) {
			sendInfo(source, Component.translatable("command.runeforged.level.disabled"));
			return 1;
		}

		sendInfo(
			source,
			Component.translatable(
				"command.runeforged.level.summary",
				Integer.toString(breakdown.baseLevel())
			)
		);

		// A manual override returns early, so none of the area factors, the cap line or the
		// restore hint are shown in that case.
		if (breakdown.manualLevelOverrideActive()) {
			sendNonZeroFactor(
				source,
				"command.runeforged.level.factor.manual_extra",
				breakdown.manualExtraLevelContribution()
			);
			sendInfo(source, Component.translatable("command.runeforged.level.note"));
			return 1;
		}

		sendInfo(
			source,
			Component.translatable(
				"command.runeforged.level.raw_area",
				formatValue(breakdown.rawAreaLevel()),
				Integer.toString(breakdown.areaLevel())
			)
		);
		// Each factor line appears only when it is non-zero (see sendNonZeroFactor), so a plain
		// overworld spot may show just the raw area line and the note.
		sendNonZeroFactor(source, "command.runeforged.level.factor.difficulty", breakdown.difficultyContribution());
		sendNonZeroFactor(source, "command.runeforged.level.factor.distance", breakdown.distanceContribution());
		sendNonZeroFactor(source, "command.runeforged.level.factor.depth", breakdown.depthContribution());
		sendNonZeroFactor(source, "command.runeforged.level.factor.height", breakdown.heightContribution());
		// Dimension, wither and dragon contributions are added into one "dimension" line; for
		// example 2 + 1 + 0 is shown as "+3".
		sendNonZeroFactor(
			source,
			"command.runeforged.level.factor.dimension",
			breakdown.dimensionContribution() + breakdown.witherContribution() + breakdown.dragonContribution()
		);
		sendNonZeroFactor(source, "command.runeforged.level.factor.time", breakdown.timeContribution());
		sendNonZeroFactor(
			source,
			"command.runeforged.level.factor.manual_extra",
			breakdown.manualExtraLevelContribution()
		);
		sendNonZeroFactor(source, "command.runeforged.level.factor.minimum", breakdown.minimumContribution());
		sendNonZeroFactor(
			source,
			"command.runeforged.level.factor.death_down",
			breakdown.deathLevelDownContribution()
		);
		if (breakdown.capped()) {
			sendInfo(
				source,
				Component.translatable("command.runeforged.level.capped", Integer.toString(breakdown.levelCap()))
			);
		}
		// The restore hint appears only while a negative death level-down is in effect, which is
		// exactly the case where /rf level restore reports a change.
		if (breakdown.deathLevelDownContribution() < 0) {
			sendInfo(source, Component.translatable("command.runeforged.level.restore.hint"));
		}
		sendInfo(source, Component.translatable("command.runeforged.level.note"));
		return 1;
	}

	/**
	 * The service returns the adjustment that was in place before clearing. A negative value means
	 * a death penalty was removed; zero or a positive value is reported as no penalty. A
	 * non-player source throws, and runCommand turns that into a failure message.
	 */
	private static int restoreDeathLevelDown(CommandSourceStack source) {
		if (source.getEntity() instanceof ServerPlayer player) {
			int previousAdjustment = ArpgMonsterService.clearDeathLevelDownAdjustment(player);
			if (previousAdjustment < 0) {
				sendInfo(source, Component.translatable("command.runeforged.level.restore.restored"));
				return 1;
			}
			sendInfo(source, Component.translatable("command.runeforged.level.restore.no_death_down"));
			return 1;
		}
		throw new IllegalArgumentException("command.runeforged.error.player_only");
	}

	/**
	 * The confirmation reads the stored value back from the service rather than echoing
	 * extraLevel, so the message shows what the level actually holds.
	 */
	private static int setManualExtraLevel(CommandSourceStack source, int extraLevel) {
		requireCreativePlayer(source);
		ArpgMonsterService.setManualExtraLevel(source.getLevel(), extraLevel);
		sendInfo(source, Component.translatable("command.runeforged.level.set.applied", Integer.toString(ArpgMonsterService.manualExtraLevel(source.getLevel()))));
		return 1;
	}

	private static int clearManualExtraLevel(CommandSourceStack source) {
		requireCreativePlayer(source);
		// A return of zero or more is treated as a manual level that existed and was removed; a
		// negative return is reported as no manual level.
		int previousExtraLevel = ArpgMonsterService.clearManualExtraLevel(source.getLevel());
		if (previousExtraLevel >= 0) {
			sendInfo(source, Component.translatable("command.runeforged.level.clear.removed"));
			return 1;
		}
		sendInfo(source, Component.translatable("command.runeforged.level.clear.no_manual"));
		return 1;
	}

	/**
	 * This execution-time check throws translation keys that runCommand catches, and it applies
	 * even if the requires predicate was bypassed.
	 */
	private static void requireCreativePlayer(CommandSourceStack source) {
		if (!(source.getEntity() instanceof ServerPlayer player)) {
			throw new IllegalArgumentException("command.runeforged.error.player_only");
		}
		if (!player.isCreative()) {
			throw new IllegalArgumentException("command.runeforged.error.creative_only");
		}
	}

	/**
	 * Used by Brigadier's requires, so non-creative or non-player sources neither see nor can run
	 * set and clear.
	 */
	private static boolean canUseCreativeOnlyCommands(CommandSourceStack source) {
		return source.getEntity() instanceof ServerPlayer player && player.isCreative();
	}

	/**
	 * The headline number is rating.dps() from the rating service; the per-hit or per-shot values
	 * below it are computed here with crit, and for ranged weapons extra projectiles, folded in as
	 * expectations.
	 */
	private static int showHeldWeaponDps(CommandSourceStack source) {
		if (!(source.getEntity() instanceof LivingEntity livingEntity)) {
			throw new IllegalArgumentException("command.runeforged.error.living_entity_only");
		}

		ItemStack stack = getHeldWeapon(source, true);
		ArpgWeaponHelper.ensureDerivedComponents(stack);
		ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
		ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(stack);
		ArpgPanelDpsRatingService.RatingResult rating = ArpgPanelDpsRatingService.rate(stack, livingEntity);
		// The crit chance is clamped to 0..100 so expected-value maths never counts more than
		// every hit as a crit.
		double critChance = clampPercent(stats.criticalStrikeChancePercent());
		// Critical hits deal a base 50% bonus plus the weapon's critical damage percent
		double critMultiplier = 1.0 + (Math.max(0.0, 50.0 + stats.criticalStrikeDamagePercent()) / 100.0);
		// This is the average crit multiplier. With 20% chance and +30% crit damage,
		// critMultiplier is 1 + 80/100 = 1.8 and the expected value is 1 + 0.2 × 0.8 = 1.16. Crit
		// damage below -50% clamps the bonus to zero, which gives 1.0.
		double expectedCritMultiplier = 1.0 + ((critChance / 100.0) * Math.max(0.0, critMultiplier - 1.0));

		if (ArpgWeaponHelper.isRangedWeapon(stack)) {
			double damagePerShot = ArpgRangedCombatService.computeFullChargeShotDamage(stack, livingEntity);
			// Extra projectile chance adds the expected extra arrows: 40% gives x1.4, and 1.4 ×
			// 1.16 times the full-charge shot damage becomes the per-shot figure.
			double expectedProjectiles = 1.0 + (Math.max(0.0, stats.extraProjectileChancePercent()) / 100.0);
			double expectedDamagePerShot = damagePerShot * expectedCritMultiplier * expectedProjectiles;
			sendInfo(source, Component.translatable("command.runeforged.dps.summary.ranged", formatValue(rating.dps())));
			sendRatingLines(source, stack, rating);
			List<Component> statPairs = new ArrayList<>();
			statPairs.add(valuePair("command.runeforged.dps.value.damage_per_shot", formatValue(expectedDamagePerShot)));
			// The projectile multiplier is listed only when there is a positive chance; otherwise
			// it would always read x1.
			if (stats.extraProjectileChancePercent() > 0.0) {
				statPairs.add(valuePair("command.runeforged.dps.value.expected_projectiles", "x" + formatValue(expectedProjectiles)));
			}
			sendJoinedLine(source, statPairs);
			sendOptionalHintLines(source, stack, livingEntity, stats, weaponData);
			return 1;
		}

		double damagePerHit = ArpgWeaponHelper.computeRatingPanelDamage(stack, livingEntity);
		// A negative attack speed is shown as 0, followed by a "/s" suffix.
		double attackSpeed = Math.max(0.0, ArpgWeaponHelper.computeDisplayedAttackSpeed(stack));
		double expectedDamagePerHit = damagePerHit * expectedCritMultiplier;
		sendInfo(source, Component.translatable("command.runeforged.dps.summary.melee", formatValue(rating.dps())));
		sendRatingLines(source, stack, rating);
		List<Component> statPairs = new ArrayList<>();
		statPairs.add(valuePair("command.runeforged.dps.value.damage_per_hit", formatValue(expectedDamagePerHit)));
		statPairs.add(valuePair("command.runeforged.dps.value.attack_speed", formatValue(attackSpeed) + "/s"));
		sendJoinedLine(source, statPairs);
		sendOptionalHintLines(source, stack, livingEntity, stats, weaponData);
		return 1;
	}

	/**
	 * With allowAnyDamageableItem set, derived components are ensured first so that WEAPON_DATA
	 * exists where it can; then any damageable item or any stack carrying WEAPON_DATA passes.
	 * Without the flag, only affixable equipment passes. Failures throw translation keys.
	 */
	private static ItemStack getHeldWeapon(CommandSourceStack source, boolean allowAnyDamageableItem) {
		if (!(source.getEntity() instanceof LivingEntity livingEntity)) {
			throw new IllegalArgumentException("command.runeforged.error.living_entity_only");
		}

		ItemStack stack = livingEntity.getMainHandItem();
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("command.runeforged.error.hold_item");
		}

		if (allowAnyDamageableItem) {
			ArpgWeaponHelper.ensureDerivedComponents(stack);
			if (!stack.isDamageableItem() && stack.get(ArpgDataComponents.WEAPON_DATA) == null) {
				throw new IllegalArgumentException("command.runeforged.error.hold_damageable");
			}
		} else if (!ArpgWeaponHelper.isAffixableEquipment(stack)) {
			throw new IllegalArgumentException("command.runeforged.error.hold_affixable");
		}

		return stack;
	}

	/**
	 * Only IllegalArgumentException is caught, and its message must be a translation key because
	 * it is fed straight into Component.translatable. Any other exception is not caught here.
	 */
	private static int runCommand(CommandSourceStack source, CommandAction action) {
		try {
			return action.run();
		} catch (IllegalArgumentException exception) {
			source.sendFailure(Component.translatable(exception.getMessage()));
			return 0;
		}
	}

	private static void sendInfo(CommandSourceStack source, Component message) {
		// Passing false means the message goes only to this source and is not broadcast to other
		// operators.
		source.sendSuccess(() -> message, false);
	}

	private static void sendValueLine(CommandSourceStack source, String labelKey, String value) {
		sendValueLine(source, labelKey, Component.literal(value));
	}

	private static void sendValueLine(CommandSourceStack source, String labelKey, Component value) {
		// The common.line key receives the translated label as its first argument and the value as
		// its second.
		sendInfo(source, Component.translatable("command.runeforged.common.line", Component.translatable(labelKey), value));
	}

	private static Component valuePair(String labelKey, String value) {
		return valuePair(labelKey, Component.literal(value));
	}

	private static Component valuePair(String labelKey, Component value) {
		return Component.translatable("command.runeforged.common.line", Component.translatable(labelKey), value);
	}

	/**
	 * An empty list sends nothing; otherwise the parts are joined with " | " into one chat line,
	 * so three parts give "a | b | c".
	 */
	private static void sendJoinedLine(CommandSourceStack source, List<Component> parts) {
		if (parts.isEmpty()) {
			return;
		}
		MutableComponent line = Component.empty();
		for (int index = 0; index < parts.size(); index++) {
			if (index > 0) {
				line.append(Component.literal(" | "));
			}
			line.append(parts.get(index));
		}
		sendInfo(source, line);
	}

	private static void sendNonZeroFactor(CommandSourceStack source, String labelKey, double value) {
		// Values within 1e-6 of zero are treated as zero, so floating-point noise from the level
		// maths does not produce "+0" lines.
		if (Math.abs(value) < 1.0E-6) {
			return;
		}
		sendValueLine(source, labelKey, formatSignedValue(value));
	}

	private static double clampPercent(double value) {
		return Math.max(0.0, Math.min(100.0, value));
	}

	/**
	 * The lock serializes access to the shared DecimalFormat.
	 */
	private static String formatValue(double value) {
		synchronized (VALUE_FORMAT) {
			return VALUE_FORMAT.format(value);
		}
	}

	/**
	 * Only positive values get a "+" because negatives already carry "-": 2.5 gives "+2.5", -1
	 * gives "-1" and 0 gives "0".
	 */
	private static String formatSignedValue(double value) {
		String formatted = formatValue(value);
		return value > 0.0 ? "+" + formatted : formatted;
	}

	/**
	 * Nothing is sent when the rating found no match; otherwise grade, score and the reference
	 * table label share one line.
	 */
	private static void sendRatingLines(CommandSourceStack source, ItemStack stack, ArpgPanelDpsRatingService.RatingResult rating) {
		if (!rating.matched()) {
			return;
		}
		List<Component> parts = new ArrayList<>();
		parts.add(valuePair("command.runeforged.dps.value.rating", rating.grade()));
		parts.add(valuePair("command.runeforged.dps.value.score", formatValue(rating.score())));
		parts.add(valuePair("command.runeforged.dps.value.reference_table", ArpgSpecialWeaponVariantService.referenceTableLabel(stack)));
		sendJoinedLine(source, parts);
	}

	private static void sendOptionalHintLines(
		CommandSourceStack source,
		ItemStack stack,
		LivingEntity livingEntity,
		ArpgWeaponCombatStats stats,
		ArpgWeaponData weaponData
	) {
		List<Component> hints = new ArrayList<>();
		// The single-wield bonus is shown as an inactive hint when the off hand holds something.
		if (stats.singleWieldDamagePercent() > 0.0 && !livingEntity.getOffhandItem().isEmpty()) {
			hints.add(valuePair("command.runeforged.dps.value.inactive_single_wield", "+" + formatValue(stats.singleWieldDamagePercent()) + "%"));
		}
		ArpgBlessingType activeBlessing = stats.activeBlessing(livingEntity);
		// A blessing hint is built only when no blessing is active, using the largest of the four
		// blessing percents; when one is active the value is 0 and no hint is added.
		double inactiveBlessingPercent = activeBlessing == null ? bestBlessingPercent(stats) : 0.0;
		if (inactiveBlessingPercent > 0.0) {
			hints.add(valuePair("command.runeforged.dps.value.inactive_blessing", "+" + formatValue(inactiveBlessingPercent) + "%"));
		}
		// A null weaponData counts as not infused, so any infusible weapon without an infusion
		// affix gets the hint.
		if (ArpgInfusionService.isInfusibleWeapon(stack, weaponData)
			&& (weaponData == null || weaponData.infusionAffix() == null)) {
			hints.add(Component.translatable("command.runeforged.dps.hint.not_infused"));
		}
		sendJoinedLine(source, hints);

		// This line is separate from the hint line and is skipped when buildExcludedSummary
		// returns null.
		Component excluded = buildExcludedSummary(stats);
		if (excluded != null) {
			sendValueLine(source, "command.runeforged.dps.value.excluded", excluded);
		}
	}

	/**
	 * Starting from 0 means negative blessing values can never produce a hint.
	 */
	private static double bestBlessingPercent(ArpgWeaponCombatStats stats) {
		double best = 0.0;
		best = Math.max(best, stats.sunBlessingPercent());
		best = Math.max(best, stats.shadowBlessingPercent());
		best = Math.max(best, stats.stormBlessingPercent());
		best = Math.max(best, stats.otherworldBlessingPercent());
		return best;
	}

	/**
	 * Collects the situational bonuses shown under the excluded label, each only when positive.
	 * ignoreArmor takes precedence over the flat armor value, so at most one armor entry appears.
	 * Attack range is listed when it is non-zero, including negative values. It returns null
	 * instead of an empty component so the caller can skip the line.
	 */
	private static Component buildExcludedSummary(ArpgWeaponCombatStats stats) {
		List<Component> parts = new ArrayList<>();
		if (stats.undeadDamagePercent() > 0.0) {
			parts.add(translatedValue("affix_display.runeforged.undead_damage", formatSignedValue(stats.undeadDamagePercent()) + "%"));
		}
		if (stats.humanDamagePercent() > 0.0) {
			parts.add(translatedValue("affix_display.runeforged.human_damage", formatSignedValue(stats.humanDamagePercent()) + "%"));
		}
		if (stats.giantDamagePercent() > 0.0) {
			parts.add(translatedValue("affix_display.runeforged.giant_damage", formatSignedValue(stats.giantDamagePercent()) + "%"));
		}
		if (stats.dashAttackDamagePercent() > 0.0) {
			parts.add(translatedValue("affix.runeforged.dash_attack_damage", formatSignedValue(stats.dashAttackDamagePercent()) + "%"));
		}
		if (stats.leapAttackDamagePercent() > 0.0) {
			parts.add(translatedValue("affix.runeforged.leap_attack_damage", formatSignedValue(stats.leapAttackDamagePercent()) + "%"));
		}
		if (stats.distanceDamagePercent() > 0.0) {
			parts.add(translatedValue("affix.runeforged.distance_damage_percent", formatSignedValue(stats.distanceDamagePercent()) + "%"));
		}
		if (stats.elementalResistancePenetrationPercent() > 0.0) {
			parts.add(translatedValue("affix_display.runeforged.elemental_resistance_penetration", formatSignedValue(stats.elementalResistancePenetrationPercent()) + "%"));
		}
		if (stats.ignoreArmor()) {
			parts.add(Component.translatable("affix_display.runeforged.unique_ignore_armor"));
		} else if (stats.ignoreArmorFlat() > 0.0) {
			parts.add(translatedValue("tooltip.runeforged.special_bonus.armor_penetration", formatSignedValue(stats.ignoreArmorFlat())));
		}
		if (Math.abs(stats.attackRange()) > 1.0E-6) {
			parts.add(translatedValue("affix.runeforged.attack_range", formatSignedValue(stats.attackRange())));
		}
		return parts.isEmpty() ? null : joinComponents(parts, " | ");
	}

	/**
	 * Builds the label followed by a space and the value, for example an undead damage label
	 * followed by "+15%".
	 */
	private static Component translatedValue(String labelKey, String value) {
		return Component.empty().append(Component.translatable(labelKey)).append(Component.literal(" " + value));
	}

	/**
	 * This is the same join as sendJoinedLine but with any separator, and the component is
	 * returned instead of sent; an empty list yields an empty component.
	 */
	private static Component joinComponents(List<Component> parts, String separator) {
		MutableComponent line = Component.empty();
		for (int index = 0; index < parts.size(); index++) {
			if (index > 0) {
				line.append(Component.literal(separator));
			}
			line.append(parts.get(index));
		}
		return line;
	}

	/**
	 * Returns a primitive int command result, so runCommand can wrap any handler in its exception
	 * translation without boxing.
	 */
	@FunctionalInterface
	private interface CommandAction {
		int run();
	}
}
