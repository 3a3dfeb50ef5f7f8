/*
 * Lays out the runeforged progression tab by writing fixed x and y grid coordinates into the
 * display info of known advancement nodes. apply goes through a hard-coded list of identifiers.
 * For each one, position looks it up in the given tree and changes its display in place. x works
 * as column depth: 0 for the root, 1 for branch heads, and 2 to 4 for their entries. y is the row,
 * and each branch keeps to its own band of rows. The values are written into the tree, so apply
 * must run after the nodes are loaded.
 */
package com.callavio.advancement;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.Identifier;

public final class ArpgAdvancementLayoutService {
	/**
	 * Every identifier below is built through id in the runeforged namespace, and apply places
	 * each one exactly once.
	 */
	private static final Identifier ROOT = id("progression/root");
	private static final Identifier LEGEND_BEGINS = id("progression/legend_begins");
	private static final Identifier FIRST_SHAPING = id("progression/first_shaping");
	private static final Identifier REINFORCEMENT_NOVICE = id("progression/reinforcement_novice");
	private static final Identifier REFORGED_RESOLVE = id("progression/reforged_resolve");
	private static final Identifier STRIPPED_TRUTH = id("progression/stripped_truth");
	private static final Identifier TEMPERING_TRANSFORMATION = id("progression/tempering_transformation");
	private static final Identifier FIVEFOLD_FATE = id("progression/fivefold_fate");
	private static final Identifier EDICT_RECAST = id("progression/edict_recast");
	private static final Identifier PENANCE_CHOICE = id("progression/penance_choice");
	private static final Identifier CROWNED_NAME = id("progression/crowned_name");
	private static final Identifier RUNIC_CRAFT = id("progression/runic_craft");
	private static final Identifier SCRIPT_IN_STONE = id("progression/script_in_stone");
	private static final Identifier CHEST_BLESSING = id("progression/chest_blessing");
	private static final Identifier FISHER_OF_FATES = id("progression/fisher_of_fates");
	private static final Identifier SILVER_TONGUE = id("progression/silver_tongue");
	private static final Identifier ROADS_OF_FORTUNE = id("progression/roads_of_fortune");
	private static final Identifier FIVE_PRINCIPLES = id("progression/five_principles");
	private static final Identifier DARK_FOREST = id("progression/dark_forest");
	private static final Identifier SPECIAL_EDGE = id("progression/special_edge");
	private static final Identifier SEALED_CHOICE = id("progression/sealed_choice");
	private static final Identifier CYCLES_RETURN = id("progression/cycles_return");
	private static final Identifier TOUCH_THE_FORBIDDEN = id("progression/touch_the_forbidden");
	private static final Identifier ANCIENT_SEAL = id("progression/ancient_seal");
	private static final Identifier PENANCE_AND_EDICT = id("progression/penance_and_edict");
	private static final Identifier RUNE_AND_CURSE = id("progression/rune_and_curse");
	private static final Identifier OMINOUS_OBJECT = id("progression/ominous_object");
	private static final Identifier RUNE_MARK = id("progression/rune_mark");
	private static final Identifier FOUNDATION_MARK = id("progression/foundation_mark");
	private static final Identifier MILITARY_MARK = id("progression/military_mark");
	private static final Identifier MOLTEN_MARK = id("progression/molten_mark");
	private static final Identifier PURIFICATION_MARK = id("progression/purification_mark");
	private static final Identifier RESONANCE_MARK = id("progression/resonance_mark");
	private static final Identifier BLOODTHIRST_MARK = id("progression/bloodthirst_mark");
	private static final Identifier ANCIENT_MARK = id("progression/ancient_mark");
	private static final Identifier NATURE_MARK = id("progression/nature_mark");
	private static final Identifier SIX_MARKS_ONE_NAME = id("progression/six_marks_one_name");
	private static final Identifier SECOND_FATE = id("progression/second_fate");
	private static final Identifier BASIC_LAWS = id("progression/basic_laws");
	private static final Identifier ELEMENTAL_POWER = id("progression/elemental_power");
	private static final Identifier FIRE_POWER = id("progression/fire_power");
	private static final Identifier ICE_POWER = id("progression/ice_power");
	private static final Identifier LIGHTNING_POWER = id("progression/lightning_power");
	private static final Identifier HOLY_POWER = id("progression/holy_power");
	private static final Identifier MELTING = id("progression/melting");
	private static final Identifier COOLING = id("progression/cooling");
	private static final Identifier FOURFOLD_ANSWER = id("progression/fourfold_answer");
	private static final Identifier MARTIAL_PATH = id("progression/martial_path");
	private static final Identifier WAR_ART_AWAKENING = id("progression/war_art_awakening");
	private static final Identifier SEASONED_BY_BATTLE = id("progression/seasoned_by_battle");
	private static final Identifier VETERAN_OF_HUNDRED_BATTLES = id("progression/veteran_of_hundred_battles");
	private static final Identifier OFFHAND_INSTINCT = id("progression/offhand_instinct");
	private static final Identifier NAMED_FEAR = id("progression/named_fear");
	private static final Identifier CROWN_BREAKER = id("progression/crown_breaker");
	private static final Identifier NONSTANDARD_WEAPON = id("progression/nonstandard_weapon");
	private static final Identifier VARIANT_REFORGING = id("progression/variant_reforging");
	private static final Identifier ARMORY_CATALOG = id("progression/armory_catalog");
	private static final Identifier SHAPE_AND_WAY = id("progression/shape_and_way");
	private static final Identifier RETURN_TO_SIMPLICITY = id("progression/return_to_simplicity");

	/**
	 * Only the static layout calls are meant to be used.
	 */
	private ArpgAdvancementLayoutService() {
	}

	/**
	 * Each position call is independent, so an identifier missing from the tree is skipped and a
	 * partly loaded tree gets a partial layout without errors.
	 */
	public static void apply(AdvancementTree tree) {
		// A null tree changes nothing instead of throwing.
		if (tree == null) {
			return;
		}
		// The root sits alone in column 0, and y 22 puts it near the middle of the full row span
		// of 1 to 45.
		position(tree, ROOT, 0.0F, 22.0F);
		position(tree, LEGEND_BEGINS, 1.0F, 4.5F);

		position(tree, FIRST_SHAPING, 2.0F, 1.0F);
		position(tree, REINFORCEMENT_NOVICE, 2.0F, 2.0F);
		position(tree, REFORGED_RESOLVE, 2.0F, 3.0F);
		position(tree, STRIPPED_TRUTH, 2.0F, 4.0F);
		position(tree, TEMPERING_TRANSFORMATION, 2.0F, 5.0F);
		position(tree, FIVEFOLD_FATE, 2.0F, 6.0F);
		position(tree, EDICT_RECAST, 2.0F, 7.0F);
		position(tree, PENANCE_CHOICE, 2.0F, 8.0F);
		position(tree, CROWNED_NAME, 2.0F, 9.0F);

		// This branch head's entries use half-step rows 11.5 to 19.5, which keeps the band clear
		// of rows 1 to 9 above it and 21.5 onward below it.
		position(tree, RUNIC_CRAFT, 1.0F, 15.0F);
		position(tree, SCRIPT_IN_STONE, 2.0F, 11.5F);
		position(tree, CHEST_BLESSING, 2.0F, 12.5F);
		position(tree, FISHER_OF_FATES, 2.0F, 13.5F);
		position(tree, SILVER_TONGUE, 2.0F, 14.5F);
		// A column 3 node on the same y as a column 2 node sits directly to its right in that row,
		// as here at 15.5 and for SEALED_CHOICE at 17.5.
		position(tree, DARK_FOREST, 2.0F, 15.5F);
		position(tree, ROADS_OF_FORTUNE, 3.0F, 15.5F);
		position(tree, FIVE_PRINCIPLES, 2.0F, 16.5F);
		position(tree, SPECIAL_EDGE, 2.0F, 17.5F);
		position(tree, SEALED_CHOICE, 3.0F, 17.5F);
		position(tree, CYCLES_RETURN, 2.0F, 18.5F);
		position(tree, PENANCE_AND_EDICT, 2.0F, 19.5F);

		// RUNE_AND_CURSE, RUNE_MARK and SIX_MARKS_ONE_NAME share y 25.5, the centre of the eight
		// column 3 marks at rows 22 to 29, since (22 + 29) / 2 = 25.5, so that row runs straight
		// across the middle of the fan.
		position(tree, RUNE_AND_CURSE, 1.0F, 25.5F);
		position(tree, TOUCH_THE_FORBIDDEN, 2.0F, 21.5F);
		position(tree, ANCIENT_SEAL, 2.0F, 22.5F);
		position(tree, OMINOUS_OBJECT, 2.0F, 23.5F);
		position(tree, RUNE_MARK, 2.0F, 25.5F);
		position(tree, FOUNDATION_MARK, 3.0F, 22.0F);
		position(tree, MILITARY_MARK, 3.0F, 23.0F);
		position(tree, MOLTEN_MARK, 3.0F, 24.0F);
		position(tree, PURIFICATION_MARK, 3.0F, 25.0F);
		position(tree, RESONANCE_MARK, 3.0F, 26.0F);
		position(tree, BLOODTHIRST_MARK, 3.0F, 27.0F);
		position(tree, ANCIENT_MARK, 3.0F, 28.0F);
		position(tree, NATURE_MARK, 3.0F, 29.0F);
		position(tree, SIX_MARKS_ONE_NAME, 4.0F, 25.5F);
		// The band's last column 2 entry is at 30.5, below the fan's final row of 29.
		position(tree, SECOND_FATE, 2.0F, 30.5F);

		// The column 2 entries here run from 32 to 37, and MELTING and COOLING sit half a row
		// above and below ELEMENTAL_POWER's row 32 in column 3.
		position(tree, BASIC_LAWS, 1.0F, 34.0F);
		position(tree, ELEMENTAL_POWER, 2.0F, 32.0F);
		position(tree, MELTING, 3.0F, 31.5F);
		position(tree, COOLING, 3.0F, 32.5F);
		position(tree, FIRE_POWER, 2.0F, 33.0F);
		position(tree, ICE_POWER, 2.0F, 34.0F);
		position(tree, LIGHTNING_POWER, 2.0F, 35.0F);
		position(tree, HOLY_POWER, 2.0F, 36.0F);
		position(tree, FOURFOLD_ANSWER, 2.0F, 37.0F);

		// In the last band, rows 39 to 45, VARIANT_REFORGING at 42 and ARMORY_CATALOG at 43 sit
		// half a row either side of NONSTANDARD_WEAPON at 42.5.
		position(tree, MARTIAL_PATH, 1.0F, 41.0F);
		position(tree, WAR_ART_AWAKENING, 2.0F, 39.0F);
		position(tree, OFFHAND_INSTINCT, 2.0F, 40.0F);
		position(tree, NAMED_FEAR, 2.0F, 41.0F);
		position(tree, CROWN_BREAKER, 3.0F, 41.0F);
		position(tree, NONSTANDARD_WEAPON, 2.0F, 42.5F);
		position(tree, VARIANT_REFORGING, 3.0F, 42.0F);
		position(tree, ARMORY_CATALOG, 3.0F, 43.0F);
		position(tree, SHAPE_AND_WAY, 2.0F, 44.0F);
		position(tree, RETURN_TO_SIMPLICITY, 3.0F, 44.0F);
		position(tree, SEASONED_BY_BATTLE, 2.0F, 45.0F);
		position(tree, VETERAN_OF_HUNDRED_BATTLES, 3.0F, 45.0F);
	}

	/**
	 * The location is written only when the node exists and carries display info; any other node
	 * is left untouched.
	 */
	private static void position(AdvancementTree tree, Identifier id, float x, float y) {
		AdvancementNode node = tree.get(id);
		if (node == null) {
			return;
		}
		// setLocation changes the display object held by the node, so anything that later reads
		// this node sees the new position.
		node.advancement().display().ifPresent(display -> display.setLocation(x, y));
	}

	/**
	 * If no advancement exists under this namespace and path, position finds no node and skips it.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("runeforged", path);
	}
}
