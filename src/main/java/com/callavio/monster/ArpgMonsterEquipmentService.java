package com.callavio.monster;

import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgMaterialUpgradeService;
import com.callavio.mixin.MobEquipmentInvoker;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ToolMaterial;

/**
 * Picks monster armor and weapon materials. Armor climbs one ladder, EliteArmorMaterial, and an
 * armor type is a rung's ordinal: 0 none up to 5 diamond. Weapons follow the same ladder, with
 * wood on the leather rung and stone on the chainmail rung.
 */
public final class ArpgMonsterEquipmentService {
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
    /**
     * Indexed by armor type. The NONE rung has no weapon material.
     */
    private static final ToolMaterial[] WEAPON_MATERIALS = {
            null,
            ToolMaterial.WOOD,
            ToolMaterial.STONE,
            ToolMaterial.COPPER,
            ToolMaterial.IRON,
            ToolMaterial.DIAMOND
    };

    private ArpgMonsterEquipmentService() {
    }

    /**
     * The rung of the ladder piece the stack is. Empty stacks and armor off the ladder (golden,
     * netherite, turtle) rank 0, like NONE.
     */
    public static int armorMaterialRank(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return EliteArmorMaterial.NONE.ordinal();
        }
        for (EliteArmorMaterial material : EliteArmorMaterial.values()) {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                if (armorItemFor(slot, material) == stack.getItem()) {
                    return material.ordinal();
                }
            }
        }
        return EliteArmorMaterial.NONE.ordinal();
    }

    /**
     * The affix count picks the pool (1 magic up to 4 or more cursed). The elite then takes the
     * better of that roll and the roll a plain monster of its level gets, so an elite never wears
     * less than level scaling could give.
     */
    public static int rollEliteArmorType(int effectiveLevel, int affixCount, RandomSource random) {
        int affixType = rollEliteArmorMaterial(random, ArpgItemQuality.fromEliteAffixCount(affixCount)).ordinal();
        return Math.max(affixType, rollLevelArmorType(effectiveLevel, random));
    }

    /**
     * Empty for NONE, for a type outside the ladder and for a slot that takes no armor.
     */
    public static ItemStack armorPieceForType(EquipmentSlot slot, int armorType) {
        if (armorType < 0 || armorType >= EliteArmorMaterial.values().length) {
            return ItemStack.EMPTY;
        }
        return itemStackOf(armorItemFor(slot, EliteArmorMaterial.values()[armorType]));
    }

    public static ItemStack rollEliteArmorPiece(Mob mob, EquipmentSlot slot, int effectiveLevel, int affixCount) {
        return armorPieceForType(slot, rollEliteArmorType(effectiveLevel, affixCount, mob.getRandom()));
    }

    /**
     * Re-rolls the weapon type through ArpgCustomWeapons at a material from the level roll. The
     * weapon's own material is a floor, so the roll never downgrades it; a material off the ladder
     * (gold, netherite) is kept as it is. Shovels have no own material here, so a NONE roll leaves
     * them unchanged. The caller must use the returned stack.
     */
    public static ItemStack randomizeMonsterWeapon(ItemStack stack, RandomSource random, int monsterLevel) {
        if (stack.isEmpty() || random == null) {
            return stack;
        }
        ToolMaterial ownMaterial = weaponMaterial(stack);
        int ownType = weaponMaterialType(ownMaterial);
        ToolMaterial material = ownMaterial;
        if (ownMaterial == null || ownType >= 0) {
            int type = Math.max(ownType, rollLevelArmorType(monsterLevel, random));
            if (type > 0) {
                material = WEAPON_MATERIALS[type];
            }
        }
        return ArpgCustomWeapons.maybeRandomizeMonsterWeapon(stack, random, material);
    }

    /**
     * First the monster gets its default equipment, slots then enchantments, with the level's
     * difficulty at its position. Then one level roll per monster: every worn ladder piece below
     * it is replaced by that rung's piece for its slot. Empty slots and pieces off the ladder are
     * left alone.
     */
    public static void applyNonEliteArmorScaling(Mob mob, ServerLevel level, int monsterLevel) {
        if (mob == null || level == null) {
            return;
        }
        DifficultyInstance difficulty = level.getCurrentDifficultyAt(mob.blockPosition());
        MobEquipmentInvoker invoker = (MobEquipmentInvoker) mob;
        invoker.callavio$populateDefaultEquipmentSlots(mob.getRandom(), difficulty);
        invoker.callavio$populateDefaultEquipmentEnchantments(level, mob.getRandom(), difficulty);
        int type = rollLevelArmorType(monsterLevel, mob.getRandom());
        if (type <= EliteArmorMaterial.NONE.ordinal()) {
            return;
        }
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            int currentType = armorMaterialRank(mob.getItemBySlot(slot));
            if (currentType <= EliteArmorMaterial.NONE.ordinal() || currentType >= type) {
                continue;
            }
            ItemStack upgraded = armorPieceForType(slot, type);
            if (!upgraded.isEmpty()) {
                mob.setItemSlot(slot, upgraded);
            }
        }
    }

    /**
     * The monster quality roll of the level picks the pool, as the affix count does for elites.
     */
    private static int rollLevelArmorType(int monsterLevel, RandomSource random) {
        return rollEliteArmorMaterial(random, ArpgGeneratedWeaponService.rollMonsterWeaponQuality(monsterLevel, random)).ordinal();
    }

    private static Item armorItemFor(EquipmentSlot slot, EliteArmorMaterial material) {
        return switch (slot) {
            case HEAD -> helmetFor(material);
            case CHEST -> chestplateFor(material);
            case LEGS -> leggingsFor(material);
            case FEET -> bootsFor(material);
            default -> null;
        };
    }

    /**
     * Null for anything that is not a sword, axe, spear or custom weapon of the seven tool
     * materials.
     */
    private static ToolMaterial weaponMaterial(ItemStack stack) {
        return switch (ArpgMaterialUpgradeService.currentMaterialId(stack).orElse("")) {
            case "wooden" -> ToolMaterial.WOOD;
            case "stone" -> ToolMaterial.STONE;
            case "copper" -> ToolMaterial.COPPER;
            case "iron" -> ToolMaterial.IRON;
            case "golden" -> ToolMaterial.GOLD;
            case "diamond" -> ToolMaterial.DIAMOND;
            case "netherite" -> ToolMaterial.NETHERITE;
            default -> null;
        };
    }

    /**
     * -1 for no material and for materials off the ladder. Compared by reference, like the
     * material checks in ArpgCustomWeapons.
     */
    private static int weaponMaterialType(ToolMaterial material) {
        for (int type = 1; type < WEAPON_MATERIALS.length; type++) {
            if (material != null && WEAPON_MATERIALS[type] == material) {
                return type;
            }
        }
        return -1;
    }

    private static EliteArmorMaterial rollEliteArmorMaterial(RandomSource random, ArpgItemQuality quality) {
        EliteArmorMaterial[] pool = switch (quality) {
            case COMMON -> new EliteArmorMaterial[]{EliteArmorMaterial.NONE};
            case MAGIC -> new EliteArmorMaterial[]{
                    EliteArmorMaterial.NONE,
                    EliteArmorMaterial.LEATHER,
                    EliteArmorMaterial.CHAINMAIL,
                    EliteArmorMaterial.COPPER,
                    EliteArmorMaterial.IRON
            };
            case RARE -> new EliteArmorMaterial[]{
                    EliteArmorMaterial.LEATHER,
                    EliteArmorMaterial.CHAINMAIL,
                    EliteArmorMaterial.COPPER,
                    EliteArmorMaterial.IRON
            };
            case LEGENDARY -> new EliteArmorMaterial[]{
                    EliteArmorMaterial.CHAINMAIL,
                    EliteArmorMaterial.IRON
            };
            case CURSED -> new EliteArmorMaterial[]{
                    EliteArmorMaterial.IRON,
                    EliteArmorMaterial.DIAMOND
            };
        };
        return pool[random.nextInt(pool.length)];
    }

    private static ItemStack itemStackOf(Item item) {
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static Item helmetFor(EliteArmorMaterial material) {
        return switch (material) {
            case NONE -> Items.AIR;
            case LEATHER -> Items.LEATHER_HELMET;
            case CHAINMAIL -> Items.CHAINMAIL_HELMET;
            case COPPER -> Items.COPPER_HELMET;
            case IRON -> Items.IRON_HELMET;
            case DIAMOND -> Items.DIAMOND_HELMET;
        };
    }

    private static Item chestplateFor(EliteArmorMaterial material) {
        return switch (material) {
            case NONE -> Items.AIR;
            case LEATHER -> Items.LEATHER_CHESTPLATE;
            case CHAINMAIL -> Items.CHAINMAIL_CHESTPLATE;
            case COPPER -> Items.COPPER_CHESTPLATE;
            case IRON -> Items.IRON_CHESTPLATE;
            case DIAMOND -> Items.DIAMOND_CHESTPLATE;
        };
    }

    private static Item leggingsFor(EliteArmorMaterial material) {
        return switch (material) {
            case NONE -> Items.AIR;
            case LEATHER -> Items.LEATHER_LEGGINGS;
            case CHAINMAIL -> Items.CHAINMAIL_LEGGINGS;
            case COPPER -> Items.COPPER_LEGGINGS;
            case IRON -> Items.IRON_LEGGINGS;
            case DIAMOND -> Items.DIAMOND_LEGGINGS;
        };
    }

    private static Item bootsFor(EliteArmorMaterial material) {
        return switch (material) {
            case NONE -> Items.AIR;
            case LEATHER -> Items.LEATHER_BOOTS;
            case CHAINMAIL -> Items.CHAINMAIL_BOOTS;
            case COPPER -> Items.COPPER_BOOTS;
            case IRON -> Items.IRON_BOOTS;
            case DIAMOND -> Items.DIAMOND_BOOTS;
        };
    }

    private enum EliteArmorMaterial {
        NONE,
        LEATHER,
        CHAINMAIL,
        COPPER,
        IRON,
        DIAMOND
    }
}
