/*
 * Creates twenty-eight custom melee weapons, one for each of seven tool materials and four weapon
 * kinds, registers them in the item registry under the "runeforged" namespace, and records each
 * one in a material-to-kind lookup table. Query methods sort any stack into a kind: a custom kind
 * through its item class, or a vanilla sword, axe or spear through item tags. Implicit bonus
 * values are then derived from that kind. Two random hooks turn vanilla swords, axes and shovels
 * into other weapons of a given material, and both rely on that lookup table. All registration
 * happens during static initialization, so the table is filled before any lookup runs.
 */
package com.callavio.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.SwingAnimation;

public final class ArpgCustomWeapons {
	/**
	 * Probability that a replaceable sword is swapped at all. Its range is also split into equal
	 * bands that choose the replacement kind.
	 */
	private static final double REPLACEMENT_CHANCE = 0.60D;
	private static final double MONSTER_SHOVEL_KEEP_CHANCE = 0.25D;
	/**
	 * Static fields initialize in textual order, so this map must stay declared above the weapon
	 * constants; otherwise registerWeapon would write into a null map. Keys are compared by
	 * identity, so lookups work only with the ToolMaterial constants themselves.
	 */
	private static final Map<ToolMaterial, Map<WeaponKind, Item>> REGISTERED = new IdentityHashMap<>();

	/**
	 * Third argument is the damage shown on the tooltip. The optional fourth argument replaces the
	 * kind's default attack speed, so this dagger swings at 2.0 instead of 2.2.
	 */
	public static final Item WOODEN_DAGGER = registerWeapon(ToolMaterial.WOOD, WeaponKind.DAGGER, 3, 2.0F);
	public static final Item WOODEN_RAPIER = registerWeapon(ToolMaterial.WOOD, WeaponKind.RAPIER, 4);
	public static final Item WOODEN_GREATSWORD = registerWeapon(ToolMaterial.WOOD, WeaponKind.GREATSWORD, 10);
	public static final Item WOODEN_SCYTHE = registerWeapon(ToolMaterial.WOOD, WeaponKind.SCYTHE, 4);

	public static final Item STONE_DAGGER = registerWeapon(ToolMaterial.STONE, WeaponKind.DAGGER, 3);
	public static final Item STONE_RAPIER = registerWeapon(ToolMaterial.STONE, WeaponKind.RAPIER, 5);
	public static final Item STONE_GREATSWORD = registerWeapon(ToolMaterial.STONE, WeaponKind.GREATSWORD, 11);
	public static final Item STONE_SCYTHE = registerWeapon(ToolMaterial.STONE, WeaponKind.SCYTHE, 5);

	public static final Item COPPER_DAGGER = registerWeapon(ToolMaterial.COPPER, WeaponKind.DAGGER, 4);
	public static final Item COPPER_RAPIER = registerWeapon(ToolMaterial.COPPER, WeaponKind.RAPIER, 5);
	public static final Item COPPER_GREATSWORD = registerWeapon(ToolMaterial.COPPER, WeaponKind.GREATSWORD, 12);
	public static final Item COPPER_SCYTHE = registerWeapon(ToolMaterial.COPPER, WeaponKind.SCYTHE, 6);

	public static final Item IRON_DAGGER = registerWeapon(ToolMaterial.IRON, WeaponKind.DAGGER, 4, 2.3F);
	public static final Item IRON_RAPIER = registerWeapon(ToolMaterial.IRON, WeaponKind.RAPIER, 6);
	public static final Item IRON_GREATSWORD = registerWeapon(ToolMaterial.IRON, WeaponKind.GREATSWORD, 12, 0.7F);
	public static final Item IRON_SCYTHE = registerWeapon(ToolMaterial.IRON, WeaponKind.SCYTHE, 6, 1.2F);

	public static final Item GOLDEN_DAGGER = registerWeapon(ToolMaterial.GOLD, WeaponKind.DAGGER, 3);
	public static final Item GOLDEN_RAPIER = registerWeapon(ToolMaterial.GOLD, WeaponKind.RAPIER, 4);
	public static final Item GOLDEN_GREATSWORD = registerWeapon(ToolMaterial.GOLD, WeaponKind.GREATSWORD, 10);
	public static final Item GOLDEN_SCYTHE = registerWeapon(ToolMaterial.GOLD, WeaponKind.SCYTHE, 4);

	public static final Item DIAMOND_DAGGER = registerWeapon(ToolMaterial.DIAMOND, WeaponKind.DAGGER, 4, 2.4F);
	public static final Item DIAMOND_RAPIER = registerWeapon(ToolMaterial.DIAMOND, WeaponKind.RAPIER, 7);
	public static final Item DIAMOND_GREATSWORD = registerWeapon(ToolMaterial.DIAMOND, WeaponKind.GREATSWORD, 12, 0.8F);
	public static final Item DIAMOND_SCYTHE = registerWeapon(ToolMaterial.DIAMOND, WeaponKind.SCYTHE, 7, 1.2F);

	public static final Item NETHERITE_DAGGER = registerWeapon(ToolMaterial.NETHERITE, WeaponKind.DAGGER, 5, 2.4F);
	public static final Item NETHERITE_RAPIER = registerWeapon(ToolMaterial.NETHERITE, WeaponKind.RAPIER, 8);
	public static final Item NETHERITE_GREATSWORD = registerWeapon(ToolMaterial.NETHERITE, WeaponKind.GREATSWORD, 14, 0.8F);
	public static final Item NETHERITE_SCYTHE = registerWeapon(ToolMaterial.NETHERITE, WeaponKind.SCYTHE, 8, 1.2F);

	private ArpgCustomWeapons() {
	}

	public static void register() {
		// Forces class initialization so the weapons are in the registry.
	}

	/**
	 * Stack must be non-null. The kind predicates below share this rule through kindOf, and they
	 * return false for every item that is not a custom weapon.
	 */
	public static boolean isCustomWeapon(ItemStack stack) {
		return stack.getItem() instanceof ArpgCustomWeaponItem;
	}

	public static boolean isDagger(ItemStack stack) {
		return kindOf(stack) == WeaponKind.DAGGER;
	}

	public static boolean isRapier(ItemStack stack) {
		return kindOf(stack) == WeaponKind.RAPIER;
	}

	public static boolean isGreatsword(ItemStack stack) {
		return kindOf(stack) == WeaponKind.GREATSWORD;
	}

	public static boolean isScythe(ItemStack stack) {
		return kindOf(stack) == WeaponKind.SCYTHE;
	}

	/**
	 * Tag-based checks, so vanilla and other tagged items count. A null or empty stack is rejected
	 * before the item is looked up.
	 */
	private static boolean isSword(ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(ItemTags.SWORDS);
	}

	private static boolean isAxe(ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(ItemTags.AXES);
	}

	private static boolean isSpear(ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(ArpgItemTags.SPEARS);
	}

	/**
	 * Only greatswords and scythes qualify; every other item, including a vanilla sword, returns
	 * false.
	 */
	public static boolean supportsNativeSweep(ItemStack stack) {
		WeaponKind kind = kindOf(stack);
		return kind == WeaponKind.GREATSWORD || kind == WeaponKind.SCYTHE;
	}

	/**
	 * Dagger gives 15 and axe 10. Any other item in the sword tag gives 5, and everything else 0.
	 * The dagger test comes first, so an item that is both a dagger and an axe gets 15.
	 */
	public static double implicitCriticalStrikeChancePercent(ItemStack stack) {
		if (isDagger(stack) || isAxe(stack)) {
			return isDagger(stack) ? 15.0D : 10.0D;
		}
		return isSword(stack) ? 5.0D : 0.0D;
	}

	public static double implicitRetreatDistance(ItemStack stack) {
		return isRapier(stack) ? 0.5D : 0.0D;
	}

	/**
	 * Scythe is checked first and gets 25. A greatsword or any tagged sword gets 15.
	 */
	public static double implicitSweepingDamagePercent(ItemStack stack) {
		if (isScythe(stack)) {
			return 25.0D;
		}
		if (isGreatsword(stack) || isSword(stack)) {
			return 15.0D;
		}
		return 0.0D;
	}

	/**
	 * Greatsword gives 15 and a tagged axe gives 20. Both cannot apply to one item unless a
	 * greatsword is also in the axe tag, and then 15 wins.
	 */
	public static double implicitLeapAttackDamagePercent(ItemStack stack) {
		if (isGreatsword(stack)) {
			return 15.0D;
		}
		if (isAxe(stack)) {
			return 20.0D;
		}
		return 0.0D;
	}

	/**
	 * An offset added to normal reach: rapiers gain 0.25, daggers lose 0.25, and all else stays at
	 * 0.
	 */
	public static double implicitAttackRange(ItemStack stack) {
		if (isRapier(stack)) {
			return 0.25D;
		}
		if (isDagger(stack)) {
			return -0.25D;
		}
		return 0.0D;
	}

	public static double implicitDashAttackDamagePercent(ItemStack stack) {
		return isSpear(stack) ? 15.0D : 0.0D;
	}

	public static double implicitElementalDamagePercent(ItemStack stack) {
		return isScythe(stack) ? 50.0D : 0.0D;
	}

	/**
	 * Dagger -75 and rapier -50 shrink knockback. Greatsword and scythe +25 increase it.
	 */
	public static double implicitKnockbackDistancePercent(ItemStack stack) {
		if (isDagger(stack) || isRapier(stack)) {
			return isDagger(stack) ? -75.0D : -50.0D;
		}
		if (isGreatsword(stack) || isScythe(stack)) {
			return 25.0D;
		}
		return 0.0D;
	}

	/**
	 * True only for one of the seven vanilla swords in the "minecraft" namespace. Custom weapons
	 * and swords from other namespaces are excluded, and the path must match exactly.
	 */
	public static boolean isReplaceableGeneratedSword(ItemStack stack) {
		if (stack.isEmpty() || isCustomWeapon(stack)) {
			return false;
		}
		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (!"minecraft".equals(itemId.getNamespace())) {
			return false;
		}
		return materialFromSwordPath(itemId.getPath()).isPresent();
	}

	/**
	 * One roll decides both whether to replace and which kind to use. A roll of 0.60 or more keeps
	 * the stack, which is a 40% chance. Below that, each of the four kinds gets an equal 15% band.
	 */
	public static ItemStack maybeReplaceGeneratedSword(ItemStack stack, RandomSource random) {
		if (!isReplaceableGeneratedSword(stack)) {
			return stack;
		}
		double roll = random.nextDouble();
		if (roll >= REPLACEMENT_CHANCE) {
			return stack;
		}
		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		Optional<ToolMaterial> material = materialFromSwordPath(itemId.getPath());
		if (material.isEmpty()) {
			return stack;
		}
		// Band width is 0.60 / 4 = 0.15. A roll of 0.44 gives 0.44 / 0.15 = 2.93, truncated to
		// index 2, which is GREATSWORD. Math.min keeps a roll just under 0.60 from rounding past
		// the last index.
		int index = Math.min(WeaponKind.values().length - 1, (int) (roll / (REPLACEMENT_CHANCE / WeaponKind.values().length)));
		Item replacement = byMaterialAndKind(material.get(), WeaponKind.values()[index]);
		// The result keeps the original stack count. A missing table entry returns the input
		// unchanged.
		return replacement == null ? stack : stack.transmuteCopy(replacement, stack.getCount());
	}

	/**
	 * The material comes from the caller, not from the stack. A stone sword can therefore become
	 * any listed weapon of the given material. Custom weapons are candidates too, so they can be
	 * re-rolled.
	 */
	public static ItemStack maybeRandomizeMonsterWeapon(ItemStack stack, RandomSource random, ToolMaterial material) {
		if (stack.isEmpty() || random == null || material == null || !isMonsterWeaponCandidate(stack)) {
			return stack;
		}
		// Only vanilla shovels consume this extra roll: 25% keep the shovel, and the other 75%
		// fall through to the six-way pick.
		if (isReplaceableGeneratedShovel(stack) && random.nextDouble() < MONSTER_SHOVEL_KEEP_CHANCE) {
			return stack;
		}
		// Uniform choice: each of the six types has a 1/6 chance, vanilla sword and axe included.
		MonsterWeaponType type = MonsterWeaponType.VALUES[random.nextInt(MonsterWeaponType.VALUES.length)];
		Item replacement = monsterWeaponItem(material, type);
		return replacement == null ? stack : stack.transmuteCopy(replacement, stack.getCount());
	}

	/**
	 * Arguments follow the record's component order, in which dash attack comes before attack
	 * range. Keep the two in step when adding a bonus.
	 */
	public static ImplicitBonuses implicitBonuses(ItemStack stack) {
		return new ImplicitBonuses(
				implicitCriticalStrikeChancePercent(stack),
				implicitRetreatDistance(stack),
				implicitSweepingDamagePercent(stack),
				implicitLeapAttackDamagePercent(stack),
				implicitDashAttackDamagePercent(stack),
				implicitAttackRange(stack),
				implicitElementalDamagePercent(stack),
				implicitKnockbackDistancePercent(stack)
		);
	}

	/**
	 * Returns null for any item that is not a custom weapon, so comparisons against a kind are
	 * simply false.
	 */
	private static WeaponKind kindOf(ItemStack stack) {
		return stack.getItem() instanceof ArpgCustomWeaponItem customWeapon ? customWeapon.weaponKind() : null;
	}

	/**
	 * Uses the kind's default attack speed.
	 */
	private static Item registerWeapon(ToolMaterial material, WeaponKind kind, int displayedDamage) {
		return registerWeapon(material, kind, displayedDamage, kind.attackSpeed());
	}

	private static Item registerWeapon(ToolMaterial material, WeaponKind kind, int displayedDamage, float attackSpeed) {
		Identifier itemId = Identifier.fromNamespaceAndPath("runeforged", materialPrefix(material) + "_" + kind.id());
		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, itemId);
		// The tooltip shows player base damage 1 plus the floored material bonus plus this value.
		// With a material bonus of 2.0, a displayed 12 becomes 12 - 1 - 2 = 9.
		int attackDamage = displayedDamage - 1 - (int) Math.floor(material.attackDamageBonus());
		// Player base attack speed is 4.0, so the modifier is the target minus 4. A greatsword at
		// 0.6 gets -3.4.
		float internalAttackSpeed = attackSpeed - 4.0F;
		Item.Properties properties = new Item.Properties().sword(material, attackDamage, internalAttackSpeed);
		if (kind == WeaponKind.RAPIER || kind == WeaponKind.DAGGER) {
			// Stab length in ticks is 20 / attackSpeed, rounded and at least 1. A dagger at 2.2
			// gives 9.09, which rounds to 9, and a rapier at 1.5 gives 13.33, which rounds to 13.
			int durationTicks = Math.max(1, Math.round(20.0F / attackSpeed));
			properties = properties.component(DataComponents.SWING_ANIMATION, new SwingAnimation(SwingAnimationType.STAB, durationTicks));
		}
		// Only daggers have a multiplier other than 1. With a material durability of 250, the
		// dagger gets round(187.5) = 188.
		if (kind.durabilityMultiplier() != 1.0F) {
			properties = properties.durability(Math.round(material.durability() * kind.durabilityMultiplier()));
		}
		Item item = new ArpgCustomWeaponItem(kind, material, properties.setId(itemKey));
		// Records the item in the lookup table before registering it. The value returned is the
		// registry's result, which becomes the public constant.
		REGISTERED.computeIfAbsent(material, ignored -> new IdentityHashMap<>()).put(kind, item);
		return Registry.register(BuiltInRegistries.ITEM, itemId, item);
	}

	/**
	 * Null when the material has no registered weapons or that kind is missing. Callers then keep
	 * the original stack.
	 */
	private static Item byMaterialAndKind(ToolMaterial material, WeaponKind kind) {
		Map<WeaponKind, Item> byKind = REGISTERED.get(material);
		return byKind != null ? byKind.get(kind) : null;
	}

	/**
	 * Custom weapons pass regardless of namespace. Vanilla items qualify when their path names one
	 * of the seven material variants of sword, axe or shovel.
	 */
	private static boolean isMonsterWeaponCandidate(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		if (isCustomWeapon(stack)) {
			return true;
		}
		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (!"minecraft".equals(itemId.getNamespace())) {
			return false;
		}
		String path = itemId.getPath();
		return materialFromSwordPath(path).isPresent()
				|| materialFromAxePath(path).isPresent()
				|| materialFromShovelPath(path).isPresent();
	}

	private static boolean isReplaceableGeneratedShovel(ItemStack stack) {
		if (stack.isEmpty() || isCustomWeapon(stack)) {
			return false;
		}
		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (!"minecraft".equals(itemId.getNamespace())) {
			return false;
		}
		return materialFromShovelPath(itemId.getPath()).isPresent();
	}

	/**
	 * SWORD and AXE map to vanilla items; the other four map to the custom weapons in the table.
	 * Any branch can return null for a material outside the seven.
	 */
	private static Item monsterWeaponItem(ToolMaterial material, MonsterWeaponType type) {
		return switch (type) {
			case SWORD -> swordByMaterial(material);
			case AXE -> axeByMaterial(material);
			case DAGGER -> byMaterialAndKind(material, WeaponKind.DAGGER);
			case RAPIER -> byMaterialAndKind(material, WeaponKind.RAPIER);
			case GREATSWORD -> byMaterialAndKind(material, WeaponKind.GREATSWORD);
			case SCYTHE -> byMaterialAndKind(material, WeaponKind.SCYTHE);
		};
	}

	/**
	 * Returns null for a material outside the seven, so the monster hook leaves the stack
	 * unchanged.
	 */
	private static Item swordByMaterial(ToolMaterial material) {
		if (material == ToolMaterial.WOOD) {
			return Items.WOODEN_SWORD;
		}
		if (material == ToolMaterial.STONE) {
			return Items.STONE_SWORD;
		}
		if (material == ToolMaterial.COPPER) {
			return Items.COPPER_SWORD;
		}
		if (material == ToolMaterial.IRON) {
			return Items.IRON_SWORD;
		}
		if (material == ToolMaterial.GOLD) {
			return Items.GOLDEN_SWORD;
		}
		if (material == ToolMaterial.DIAMOND) {
			return Items.DIAMOND_SWORD;
		}
		if (material == ToolMaterial.NETHERITE) {
			return Items.NETHERITE_SWORD;
		}
		return null;
	}

	private static Item axeByMaterial(ToolMaterial material) {
		if (material == ToolMaterial.WOOD) {
			return Items.WOODEN_AXE;
		}
		if (material == ToolMaterial.STONE) {
			return Items.STONE_AXE;
		}
		if (material == ToolMaterial.COPPER) {
			return Items.COPPER_AXE;
		}
		if (material == ToolMaterial.IRON) {
			return Items.IRON_AXE;
		}
		if (material == ToolMaterial.GOLD) {
			return Items.GOLDEN_AXE;
		}
		if (material == ToolMaterial.DIAMOND) {
			return Items.DIAMOND_AXE;
		}
		if (material == ToolMaterial.NETHERITE) {
			return Items.NETHERITE_AXE;
		}
		return null;
	}

	/**
	 * Exact path match with no namespace check of its own; callers check for "minecraft" first.
	 */
	private static Optional<ToolMaterial> materialFromSwordPath(String path) {
		if ("wooden_sword".equals(path)) {
			return Optional.of(ToolMaterial.WOOD);
		}
		if ("stone_sword".equals(path)) {
			return Optional.of(ToolMaterial.STONE);
		}
		if ("copper_sword".equals(path)) {
			return Optional.of(ToolMaterial.COPPER);
		}
		if ("iron_sword".equals(path)) {
			return Optional.of(ToolMaterial.IRON);
		}
		if ("golden_sword".equals(path)) {
			return Optional.of(ToolMaterial.GOLD);
		}
		if ("diamond_sword".equals(path)) {
			return Optional.of(ToolMaterial.DIAMOND);
		}
		if ("netherite_sword".equals(path)) {
			return Optional.of(ToolMaterial.NETHERITE);
		}
		return Optional.empty();
	}

	private static Optional<ToolMaterial> materialFromAxePath(String path) {
		if ("wooden_axe".equals(path)) {
			return Optional.of(ToolMaterial.WOOD);
		}
		if ("stone_axe".equals(path)) {
			return Optional.of(ToolMaterial.STONE);
		}
		if ("copper_axe".equals(path)) {
			return Optional.of(ToolMaterial.COPPER);
		}
		if ("iron_axe".equals(path)) {
			return Optional.of(ToolMaterial.IRON);
		}
		if ("golden_axe".equals(path)) {
			return Optional.of(ToolMaterial.GOLD);
		}
		if ("diamond_axe".equals(path)) {
			return Optional.of(ToolMaterial.DIAMOND);
		}
		if ("netherite_axe".equals(path)) {
			return Optional.of(ToolMaterial.NETHERITE);
		}
		return Optional.empty();
	}

	private static Optional<ToolMaterial> materialFromShovelPath(String path) {
		if ("wooden_shovel".equals(path)) {
			return Optional.of(ToolMaterial.WOOD);
		}
		if ("stone_shovel".equals(path)) {
			return Optional.of(ToolMaterial.STONE);
		}
		if ("copper_shovel".equals(path)) {
			return Optional.of(ToolMaterial.COPPER);
		}
		if ("iron_shovel".equals(path)) {
			return Optional.of(ToolMaterial.IRON);
		}
		if ("golden_shovel".equals(path)) {
			return Optional.of(ToolMaterial.GOLD);
		}
		if ("diamond_shovel".equals(path)) {
			return Optional.of(ToolMaterial.DIAMOND);
		}
		if ("netherite_shovel".equals(path)) {
			return Optional.of(ToolMaterial.NETHERITE);
		}
		return Optional.empty();
	}

	/**
	 * Throws for any material outside the seven. Because it runs from registerWeapon during static
	 * initialization, that exception would make class initialization fail.
	 */
	private static String materialPrefix(ToolMaterial material) {
		if (material == ToolMaterial.WOOD) {
			return "wooden";
		}
		if (material == ToolMaterial.STONE) {
			return "stone";
		}
		if (material == ToolMaterial.COPPER) {
			return "copper";
		}
		if (material == ToolMaterial.IRON) {
			return "iron";
		}
		if (material == ToolMaterial.GOLD) {
			return "golden";
		}
		if (material == ToolMaterial.DIAMOND) {
			return "diamond";
		}
		if (material == ToolMaterial.NETHERITE) {
			return "netherite";
		}
		throw new IllegalArgumentException("Unsupported material: " + material);
	}

	/**
	 * attackSpeed is the default tooltip speed, which individual constants may override.
	 * durabilityMultiplier scales the material's durability.
	 */
	public enum WeaponKind {
		DAGGER("dagger", 2.2F, 0.75F),
		RAPIER("rapier", 1.5F, 1.0F),
		GREATSWORD("greatsword", 0.6F, 1.0F),
		SCYTHE("scythe", 1.1F, 1.0F);

		private final String id;
		private final float attackSpeed;
		private final float durabilityMultiplier;

		WeaponKind(String id, float attackSpeed, float durabilityMultiplier) {
			this.id = id;
			this.attackSpeed = attackSpeed;
			this.durabilityMultiplier = durabilityMultiplier;
		}

		public String id() {
			return this.id;
		}

		public float attackSpeed() {
			return this.attackSpeed;
		}

		public float durabilityMultiplier() {
			return this.durabilityMultiplier;
		}
	}

	/**
	 * Bonus values derived from a stack's weapon kind or item tags, gathered from the implicit
	 * methods.
	 */
	public record ImplicitBonuses(
			double criticalStrikeChancePercent,
			double retreatDistance,
			double sweepingDamagePercent,
			double leapAttackDamagePercent,
			double dashAttackDamagePercent,
			double attackRange,
			double elementalDamagePercent,
			double knockbackDistancePercent
	) {
		/**
		 * Every component but knockback counts as empty when zero or negative. A stack whose only
		 * bonus is a negative attack range would be empty, while one with negative knockback alone
		 * would not.
		 */
		public boolean isEmpty() {
			return this.criticalStrikeChancePercent <= 0.0D
					&& this.retreatDistance <= 0.0D
					&& this.sweepingDamagePercent <= 0.0D
					&& this.leapAttackDamagePercent <= 0.0D
					&& this.dashAttackDamagePercent <= 0.0D
					&& this.attackRange <= 0.0D
					&& this.elementalDamagePercent <= 0.0D
					&& this.knockbackDistancePercent == 0.0D;
		}
	}

	/**
	 * Pool for the monster hook: vanilla sword and axe plus the four custom kinds.
	 */
	private enum MonsterWeaponType {
		SWORD,
		AXE,
		DAGGER,
		RAPIER,
		GREATSWORD,
		SCYTHE;

		/**
		 * Cached once because values() returns a new array on every call.
		 */
		private static final MonsterWeaponType[] VALUES = values();
	}
}
