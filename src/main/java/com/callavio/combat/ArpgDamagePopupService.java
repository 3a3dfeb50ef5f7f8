/*
 * Shows floating damage numbers as temporary text display entities above hit targets. spawn only
 * queues a request. The end-of-server-tick handler installed by register spawns queued popups,
 * then walks the active list to move each popup through fixed height keyframes, dim its text late
 * in life and discard it after 18 ticks. Both lists are static, shared, and cleared when the
 * server stops. Text color follows a weak element or the dominant damage element, and exclamation
 * marks count weakness, critical and slayer triggers.
 */
package com.callavio.combat;

import com.mojang.math.Transformation;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.mixin.DisplayAccessor;
import com.callavio.mixin.TextDisplayAccessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArpgDamagePopupService {
	/**
	 * Popups last this many level game ticks from spawn before being discarded.
	 */
	private static final int LIFETIME_TICKS = 18;
	/**
	 * Ticks after spawn at which each keyframe fires; paired index by index with
	 * KEYFRAME_Y_OFFSETS, so both arrays must keep the same length.
	 */
	private static final int[] KEYFRAME_TICKS = {1, 4, 7, 10, 13, 16};
	/**
	 * Heights above the spawn point for each keyframe: the number rises, hangs, then drops below
	 * where it started.
	 */
	private static final double[] KEYFRAME_Y_OFFSETS = {0.32, 0.46, 0.52, 0.42, 0.18, -0.50};
	private static final int FADE_TICK_1 = 13;
	private static final int FADE_TICK_2 = 16;
	private static final float NORMAL_SCALE = 1.0F;
	private static final float CRIT_SCALE = 1.35F;
	private static final float VIEW_RANGE = 32.0F;
	/**
	 * Physical damage must exceed the top elemental bucket by more than this factor before the
	 * popup uses the physical color.
	 */
	private static final float ELEMENT_COLOR_BIAS_RATIO = 1.25F;
	/**
	 * Shared tolerance for resistance ties and for treating a damage amount as a whole number.
	 */
	private static final float RESISTANCE_TIE_EPSILON = 1.0E-3F;
	private static final List<DamagePopup> ACTIVE = new ArrayList<>();
	/**
	 * Requests queued by spawn and drained at the end of the next server tick.
	 */
	private static final List<PendingPopup> PENDING = new ArrayList<>();

	private ArpgDamagePopupService() {
	}

	/**
	 * Must be called once at startup; without it queued popups never spawn and active ones never
	 * animate or expire.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> tick());
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			ACTIVE.clear();
			PENDING.clear();
		});
	}

	/**
	 * Overload that displays the breakdown's own total damage.
	 */
	public static void spawn(LivingEntity target, ArpgAttackAffixService.AttackBreakdown breakdown) {
		if (breakdown == null) {
			return;
		}

		spawn(target, breakdown, breakdown.totalDamage());
	}

	public static void spawn(LivingEntity target, ArpgAttackAffixService.AttackBreakdown breakdown, float displayedTotalDamage) {
		if (target == null || breakdown == null || !ArpgGeneralConfig.current().display().damagePopupsEnabled()) {
			return;
		}
		if (!(target.level() instanceof ServerLevel)) {
			return;
		}

		// Negative totals clamp to zero, and a zero total produces no popup.
		float totalDamage = Math.max(0.0F, displayedTotalDamage);
		if (totalDamage <= 0.0F) {
			return;
		}

		// Deferred rather than spawned at once; the target's state is checked again in spawnNow
		// when the queue is drained.
		PENDING.add(new PendingPopup(target, breakdown, totalDamage));
	}

	private static void spawnNow(LivingEntity target, ArpgAttackAffixService.AttackBreakdown breakdown, float totalDamage) {
		// The target may have been removed or moved to another level between queueing and the
		// tick, so the checks are repeated here.
		if (target == null || breakdown == null || totalDamage <= 0.0F || !(target.level() instanceof ServerLevel level) || target.isRemoved()) {
			return;
		}

		ArpgDamageElement weaknessElement = weaknessElement(target, breakdown);
		// A weakness element takes priority over the dominant-damage element for the color.
		ArpgDamageElement displayElement = weaknessElement != null ? weaknessElement : dominantElement(breakdown);
		int color = colorForElement(displayElement);
		float scale = breakdown.criticalStrike() ? CRIT_SCALE : NORMAL_SCALE;
		// One mark each for weakness, critical strike and slayer trigger, so at most three.
		int exclamationCount = (weaknessElement != null ? 1 : 0) + (breakdown.criticalStrike() ? 1 : 0) + (breakdown.slayerTriggered() ? 1 : 0);
		String text = formatDamage(totalDamage, exclamationCount);

		Display.TextDisplay display = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level) {
			@Override
			public boolean shouldBeSaved() {
				// Popups are short-lived and never written with the chunk.
				return false;
			}
		};
		// Random horizontal jitter of up to 0.175 blocks each way keeps stacked hits from
		// overlapping exactly; the height is 62% of the hitbox plus 0.18.
		double x = target.getX() + (target.getRandom().nextDouble() - 0.5D) * 0.35D;
		double y = target.getY() + target.getBbHeight() * 0.62D + 0.18D;
		double z = target.getZ() + (target.getRandom().nextDouble() - 0.5D) * 0.35D;
		display.setPos(x, y, z);
		display.setNoGravity(true);
		display.setInvulnerable(true);
		display.addTag("callavio_damage_popup");

		Component component = Component.literal(text).withStyle(style -> style.withColor(color).withItalic(false));
		TextDisplayAccessor textDisplayAccessor = (TextDisplayAccessor) display;
		textDisplayAccessor.callavio$setText(component);
		textDisplayAccessor.callavio$setLineWidth(80);
		textDisplayAccessor.callavio$setBackgroundColor(0);
		textDisplayAccessor.callavio$setTextOpacity((byte) -1);
		textDisplayAccessor.callavio$setFlags((byte) 3);

		DisplayAccessor displayAccessor = (DisplayAccessor) display;
		displayAccessor.callavio$setBillboardConstraints(Display.BillboardConstraints.CENTER);
		displayAccessor.callavio$setPosRotInterpolationDuration(3);
		displayAccessor.callavio$setShadowStrength(0.0F);
		displayAccessor.callavio$setViewRange(VIEW_RANGE);
		displayAccessor.callavio$setGlowColorOverride(color);
		displayAccessor.callavio$setTransformation(scaleOnly(scale));
		displayAccessor.callavio$setBrightnessOverride(Brightness.FULL_BRIGHT);

		level.addFreshEntity(display);
		// Spawn and expiry use this level's game time, the same clock tick compares against.
		long spawnTick = level.getGameTime();
		ACTIVE.add(new DamagePopup(display, spawnTick, spawnTick + LIFETIME_TICKS, x, y, z));
	}

	/**
	 * Pending requests are spawned before the active list is walked, so a new popup is examined in
	 * the same tick. Its first keyframe at tick 1 does not fire yet, because gameTime still equals
	 * spawnTick.
	 */
	private static void tick() {
		if (ACTIVE.isEmpty() && PENDING.isEmpty()) {
			return;
		}

		if (!PENDING.isEmpty()) {
			for (PendingPopup pending : PENDING) {
				spawnNow(pending.target, pending.breakdown, pending.totalDamage);
			}
			PENDING.clear();
		}

		Iterator<DamagePopup> iterator = ACTIVE.iterator();
		while (iterator.hasNext()) {
			DamagePopup popup = iterator.next();
			Display.TextDisplay entity = popup.entity;
			// Entries whose entity was removed by other means are dropped without calling discard.
			if (entity == null || entity.isRemoved() || !(entity.level() instanceof ServerLevel level)) {
				iterator.remove();
				continue;
			}

			long gameTime = level.getGameTime();
			// Expiry is checked before keyframes, so the entity is discarded at tick 18 even if
			// keyframes remain.
			if (gameTime >= popup.expiresAtTick) {
				entity.discard();
				iterator.remove();
				continue;
			}

			int index = popup.nextKeyframeIndex;
			// At most one keyframe advances per server tick; after a stall the popup catches up
			// one keyframe per tick rather than jumping ahead.
			if (index < KEYFRAME_TICKS.length && gameTime >= popup.spawnTick + KEYFRAME_TICKS[index]) {
				int duration = interpolationDurationTicks(index, gameTime, popup.expiresAtTick);
				DisplayAccessor displayAccessor = (DisplayAccessor) entity;
				displayAccessor.callavio$setPosRotInterpolationDuration(duration);
				// The target Y is the spawn height plus the keyframe offset, reached over the
				// computed interpolation duration; keyframe 0 at tick 1 moves to +0.32 over 3
				// ticks.
				entity.setPos(popup.baseX, popup.baseY + KEYFRAME_Y_OFFSETS[index], popup.baseZ);

				TextDisplayAccessor textAccessor = (TextDisplayAccessor) entity;
				long relativeTick = gameTime - popup.spawnTick;
				// Opacity steps down at 13 and 16 ticks after spawn; it changes only inside this
				// keyframe branch, and those ticks match keyframe ticks.
				if (relativeTick >= FADE_TICK_2) {
					textAccessor.callavio$setTextOpacity((byte) 150);
				} else if (relativeTick >= FADE_TICK_1) {
					textAccessor.callavio$setTextOpacity((byte) 210);
				}

				popup.nextKeyframeIndex++;
			}
		}
	}

	/**
	 * For every keyframe but the last, the duration is the gap to the next keyframe (3 ticks in
	 * the current table). The last keyframe uses the ticks left until expiry: fired at tick 16
	 * with expiry at 18 it gives 2. The result is never below 1.
	 */
	private static int interpolationDurationTicks(int keyframeIndex, long gameTime, long expiresAtTick) {
		if (keyframeIndex + 1 < KEYFRAME_TICKS.length) {
			return Math.max(1, KEYFRAME_TICKS[keyframeIndex + 1] - KEYFRAME_TICKS[keyframeIndex]);
		}
		long remaining = expiresAtTick - gameTime;
		return (int) Math.max(1L, remaining);
	}

	/**
	 * Builds a transform with no translation or rotation and a uniform scale floored at 0.01.
	 */
	private static Transformation scaleOnly(float scale) {
		float clamped = Math.max(0.01F, scale);
		return new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(clamped, clamped, clamped), new Quaternionf());
	}

	/**
	 * Near-whole values print as integers, others with one decimal in the root locale so the
	 * separator is always a dot: 12.0004 becomes "12" and 12.46 becomes "12.5". The exclamation
	 * marks are appended after the number.
	 */
	private static String formatDamage(float amount, int exclamationCount) {
		float clamped = Math.max(0.0F, amount);
		String suffix = exclamationCount <= 0 ? "" : "!".repeat(exclamationCount);
		int rounded = Math.round(clamped);
		if (Math.abs(clamped - rounded) < RESISTANCE_TIE_EPSILON) {
			return Integer.toString(rounded) + suffix;
		}
		return String.format(Locale.ROOT, "%.1f", clamped) + suffix;
	}

	/**
	 * Negative buckets count as zero. Fire wins ties among elements, because a later element
	 * replaces the current pick only when strictly greater.
	 */
	private static ArpgDamageElement dominantElement(ArpgAttackAffixService.AttackBreakdown breakdown) {
		float physical = Math.max(0.0F, breakdown.physicalDamage());
		float fire = Math.max(0.0F, breakdown.fireDamage());
		float ice = Math.max(0.0F, breakdown.iceDamage());
		float lightning = Math.max(0.0F, breakdown.lightningDamage());
		float holy = Math.max(0.0F, breakdown.holyDamage());

		ArpgDamageElement dominantElemental = ArpgDamageElement.FIRE;
		float maxElemental = fire;
		if (ice > maxElemental) {
			maxElemental = ice;
			dominantElemental = ArpgDamageElement.ICE;
		}
		if (lightning > maxElemental) {
			maxElemental = lightning;
			dominantElemental = ArpgDamageElement.LIGHTNING;
		}
		if (holy > maxElemental) {
			maxElemental = holy;
			dominantElemental = ArpgDamageElement.HOLY;
		}

		// With no positive elemental damage, the popup uses the physical color.
		if (maxElemental <= 0.0F) {
			return ArpgDamageElement.PHYSICAL;
		}

		// Ties between physical and the strongest weapon-element bucket should favor the elemental color.
		if (maxElemental >= physical || physical <= maxElemental * ELEMENT_COLOR_BIAS_RATIO) {
			return dominantElemental;
		}

		return ArpgDamageElement.PHYSICAL;
	}

	private static int colorForElement(ArpgDamageElement element) {
		return
			switch (element) {
				case FIRE -> 0xFF7A24;
				case ICE -> 0x6FE2FF;
				case LIGHTNING -> 0x7B52FF;
				case HOLY -> 0xFFD36B;
				case PHYSICAL -> 0xCFCFCF;
			};
	}

	/**
	 * Considers only elements with positive damage whose total resistance on the target is below
	 * the configured threshold. The lowest resistance wins, and within the tie tolerance the
	 * larger damage wins. Elements are checked in the order fire, ice, lightning, holy, and an
	 * exact damage tie keeps the earlier one. Returns null when no element qualifies.
	 */
	private static ArpgDamageElement weaknessElement(LivingEntity target, ArpgAttackAffixService.AttackBreakdown breakdown) {
		if (target == null || breakdown == null) {
			return null;
		}

		float fireResistance = com.callavio.combat.ArpgDamageService.totalResistancePercent(target, ArpgDamageElement.FIRE);
		float iceResistance = com.callavio.combat.ArpgDamageService.totalResistancePercent(target, ArpgDamageElement.ICE);
		float lightningResistance = com.callavio.combat.ArpgDamageService.totalResistancePercent(target, ArpgDamageElement.LIGHTNING);
		float holyResistance = com.callavio.combat.ArpgDamageService.totalResistancePercent(target, ArpgDamageElement.HOLY);

		ArpgDamageElement selected = null;
		float selectedResistance = Float.POSITIVE_INFINITY;
		float selectedDamage = 0.0F;

		// The running resistance and damage change only when this candidate was chosen, and they
		// feed the next comparison.
		selected = selectWeaknessElement(selected, ArpgDamageElement.FIRE, fireResistance, breakdown.fireDamage(), selectedResistance, selectedDamage);
		if (selected == ArpgDamageElement.FIRE) {
			selectedResistance = fireResistance;
			selectedDamage = Math.max(0.0F, breakdown.fireDamage());
		}

		selected = selectWeaknessElement(selected, ArpgDamageElement.ICE, iceResistance, breakdown.iceDamage(), selectedResistance, selectedDamage);
		if (selected == ArpgDamageElement.ICE) {
			selectedResistance = iceResistance;
			selectedDamage = Math.max(0.0F, breakdown.iceDamage());
		}

		selected = selectWeaknessElement(selected, ArpgDamageElement.LIGHTNING, lightningResistance, breakdown.lightningDamage(), selectedResistance, selectedDamage);
		if (selected == ArpgDamageElement.LIGHTNING) {
			selectedResistance = lightningResistance;
			selectedDamage = Math.max(0.0F, breakdown.lightningDamage());
		}

		return selectWeaknessElement(selected, ArpgDamageElement.HOLY, holyResistance, breakdown.holyDamage(), selectedResistance, selectedDamage);
	}

	private static ArpgDamageElement selectWeaknessElement(
		ArpgDamageElement currentSelection,
		ArpgDamageElement candidateElement,
		float candidateResistance,
		float candidateDamage,
		float currentSelectedResistance,
		float currentHighestDamage
	) {
		float resolvedDamage = Math.max(0.0F, candidateDamage);
		// The threshold is read from the live config on every call; resistance at or above it
		// means the element is not shown as a weakness.
		float weaknessThreshold = (float) ArpgGeneralConfig.current().combat().resistance().weaknessDisplayThresholdPercent().doubleValue();
		if (resolvedDamage <= 0.0F || candidateResistance >= weaknessThreshold) {
			return currentSelection;
		}

		if (currentSelection == null || candidateResistance < currentSelectedResistance - RESISTANCE_TIE_EPSILON) {
			return candidateElement;
		}

		// Example: fire at resistance -20 dealing 3, then ice at -20.0005 dealing 5. Ice is within
		// the tolerance and deals more, so ice is chosen.
		if (Math.abs(candidateResistance - currentSelectedResistance) <= RESISTANCE_TIE_EPSILON && resolvedDamage > currentHighestDamage) {
			return candidateElement;
		}

		return currentSelection;
	}

	/**
	 * Tracks one spawned popup: its entity, timing, spawn position used as the base for keyframe
	 * offsets, and the index of the next keyframe to apply.
	 */
	private static final class DamagePopup {
		private final Display.TextDisplay entity;
		private final long spawnTick;
		private final long expiresAtTick;
		private final double baseX;
		private final double baseY;
		private final double baseZ;
		private int nextKeyframeIndex;

		private DamagePopup(Display.TextDisplay entity, long spawnTick, long expiresAtTick, double baseX, double baseY, double baseZ) {
			this.entity = entity;
			this.spawnTick = spawnTick;
			this.expiresAtTick = expiresAtTick;
			this.baseX = baseX;
			this.baseY = baseY;
			this.baseZ = baseZ;
			this.nextKeyframeIndex = 0;
		}
	}

	/**
	 * Queued request holding the arguments spawnNow needs.
	 */
	private static final class PendingPopup {
		private final LivingEntity target;
		private final ArpgAttackAffixService.AttackBreakdown breakdown;
		private final float totalDamage;

		private PendingPopup(LivingEntity target, ArpgAttackAffixService.AttackBreakdown breakdown, float totalDamage) {
			this.target = target;
			this.breakdown = breakdown;
			this.totalDamage = totalDamage;
		}
	}
}
