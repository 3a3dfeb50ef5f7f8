/*
 * Turns an affixable armor piece into a copy of a higher material by combining it with a plain
 * base piece of that material, and reports the material id of a weapon or armor stack.
 * createMaterialUpgradeResult sends affixable weapons to ArpgSpecialWeaponVariantService and armor
 * to resolveArmorUpgradeTargetItem. That method checks the source, the base piece, a shared slot
 * and a strict rise in rank before createArmorMaterialUpgradedResult builds the result. Material
 * ids come from the registry path for vanilla gear and from the tool material for
 * ArpgCustomWeaponItem. The result keeps the source's components and ARPG weapon data but takes
 * the base piece's durability.
 */
package com.callavio.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ArpgMaterialUpgradeService {
    /**
     * Known armor material prefixes; a registry path must be exactly one of these, an underscore
     * and a suffix below, so any other path, such as turtle_helmet, yields no id.
     */
    private static final List<String> ARMOR_MATERIAL_IDS = List.of(
            "leather",
            "golden",
            "copper",
            "chainmail",
            "iron",
            "diamond",
            "netherite");
    /**
     * Piece suffixes matched after the material prefix; for example iron, an underscore and
     * chestplate matches iron_chestplate.
     */
    private static final List<String> ARMOR_SUFFIXES = List.of(
            "helmet",
            "chestplate",
            "leggings",
            "boots");

    private ArpgMaterialUpgradeService() {}

    /**
     * The weapon lookup wins, and the armor path match runs only when it yields nothing; null or
     * empty stacks give empty from both.
     */
    public static Optional<String> currentMaterialId(ItemStack stack) {
        Optional<String> weaponMaterialId = weaponMaterialId(stack);
        return weaponMaterialId.isPresent() ? weaponMaterialId : armorMaterialId(stack);
    }

    /**
     * The first argument may be a weapon or an armor piece despite its name; weapons are checked
     * first, and anything that is neither gives empty.
     */
    public static Optional<ItemStack> createMaterialUpgradeResult(ItemStack selectedWeapon, ItemStack selectedMaterial) {
        if (ArpgWeaponHelper.isAffixableWeapon(selectedWeapon)) {
            return ArpgSpecialWeaponVariantService.createMaterialReforgedResult(selectedWeapon, selectedMaterial);
        }
        if (ArpgWeaponHelper.isAffixableArmor(selectedWeapon)) {
            return createArmorMaterialUpgradedResult(selectedWeapon, selectedMaterial);
        }
        return Optional.empty();
    }

    private static Optional<ItemStack> createArmorMaterialUpgradedResult(ItemStack sourceArmor, ItemStack material) {
        Optional<Item> targetItem = resolveArmorUpgradeTargetItem(sourceArmor, material);
        if (targetItem.isEmpty()) {
            return Optional.empty();
        }

        // transmuteCopy carries the source's component changes onto one target item, so the
        // source's enchantments, name and other data survive the material change.
        ItemStack result = sourceArmor.transmuteCopy(targetItem.get(), 1);
        // Runs after the copy so the base piece's durability overrides any damage values carried
        // over from the source.
        copyDurabilityState(material, result);
        // Weapon data from the source is set again on the result through ArpgWeaponHelper; when
        // the source has none, ARPG data on the copy is cleared instead.
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(sourceArmor);
        if (weaponData != null) {
            ArpgWeaponHelper.setWeaponData(result, weaponData);
        } else {
            ArpgWeaponHelper.clearArpgData(result);
        }
        return Optional.of(result);
    }

    private static Optional<Item> resolveArmorUpgradeTargetItem(ItemStack sourceArmor, ItemStack material) {
        // The source may carry enchantments and affixes, but the base piece must be untouched;
        // failing either check ends the lookup.
        if (!isArmorUpgradeSource(sourceArmor) || !isPlainBaseArmor(material)) {
            return Optional.empty();
        }

        EquipmentSlot sourceSlot = armorSlot(sourceArmor);
        EquipmentSlot targetSlot = armorSlot(material);
        // A null slot means the source fits none of the four armor checks; pieces for different
        // slots, such as a helmet and boots, never combine.
        if (sourceSlot == null || sourceSlot != targetSlot) {
            return Optional.empty();
        }

        Optional<String> sourceMaterialId = armorMaterialId(sourceArmor);
        Optional<String> targetMaterialId = armorMaterialId(material);
        // Example: a leather source (rank 1) with a diamond base (rank 6) passes, a golden source
        // with an iron base fails because both rank 5, and a diamond source with a chainmail base
        // fails because 4 is not above 6.
        if (sourceMaterialId.isEmpty()
                || targetMaterialId.isEmpty()
                || sourceMaterialId.get().equals(targetMaterialId.get())
                || !canUpgradeArmorMaterial(sourceMaterialId.get(), targetMaterialId.get())) {
            return Optional.empty();
        }

        Item targetItem = standardArmorItem(targetMaterialId.get(), sourceSlot);
        // The rebuilt item must be the very item in the base slot, so a successful result is a
        // standard armor item of the base's material and slot.
        return targetItem != null && targetItem == material.getItem() ? Optional.of(targetItem) : Optional.empty();
    }

    /**
     * The source must be a single affixable armor piece with a recognised material; only CURSED
     * quality blocks it, and any other quality passes.
     */
    private static boolean isArmorUpgradeSource(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.getCount() == 1
                && ArpgWeaponHelper.isAffixableArmor(stack)
                && armorMaterialId(stack).isPresent()
                && ArpgWeaponHelper.peekQuality(stack) != ArpgItemQuality.CURSED;
    }

    // A plain, unmodified common armor piece: no ARPG data, custom name or enchantments.
    private static boolean isPlainBaseArmor(ItemStack stack) {
        if (stack == null
                || stack.isEmpty()
                || stack.getCount() != 1
                || !ArpgWeaponHelper.isAffixableArmor(stack)
                || ArpgWeaponHelper.peekQuality(stack) != ArpgItemQuality.COMMON
                || armorMaterialId(stack).isEmpty()) {
            return false;
        }
        if (ArpgWeaponHelper.peekWeaponData(stack) != null
                || stack.get(ArpgDataComponents.SPECIAL_WEAPON_VARIANT) != null
                || stack.get(ArpgDataComponents.RUNE_ARCHETYPE) != null
                || stack.get(ArpgDataComponents.PENDING_AFFIX_ROLL) != null
                || stack.get(ArpgDataComponents.PREVIEW_NOTES) != null
                || stack.get(DataComponents.CUSTOM_NAME) != null) {
            return false;
        }

        // Applied and stored enchantments both disqualify the piece; a missing component is read
        // as empty.
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        if (!enchantments.isEmpty()) {
            return false;
        }
        ItemEnchantments storedEnchantments = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        return storedEnchantments.isEmpty();
    }

    private static Optional<String> weaponMaterialId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        // Custom weapons are identified by their tool material, so their registry paths need not
        // follow the vanilla naming pattern.
        if (stack.getItem() instanceof ArpgCustomWeaponItem customWeapon) {
            return Optional.of(materialId(customWeapon.material()));
        }
        // Only the path is compared and the namespace is ignored; diamond_axe gives diamond, while
        // iron_pickaxe matches no pattern and gives empty.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (String materialId : List.of("wooden", "stone", "copper", "iron", "golden", "diamond", "netherite")) {
            if (path.equals(materialId + "_sword")
                    || path.equals(materialId + "_axe")
                    || path.equals(materialId + "_spear")) {
                return Optional.of(materialId);
            }
        }
        return Optional.empty();
    }

    private static Optional<String> armorMaterialId(ItemStack stack) {
        // Only affixable armor is considered, so a matching path on any other item is not enough.
        if (stack == null || stack.isEmpty() || !ArpgWeaponHelper.isAffixableArmor(stack)) {
            return Optional.empty();
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (String materialId : ARMOR_MATERIAL_IDS) {
            for (String suffix : ARMOR_SUFFIXES) {
                // Example: chainmail_boots matches chainmail with the boots suffix and returns
                // chainmail.
                if (path.equals(materialId + "_" + suffix)) {
                    return Optional.of(materialId);
                }
            }
        }
        return Optional.empty();
    }

    private static String materialId(ToolMaterial material) {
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
        // Any tool material outside the seven listed falls back to iron.
        return "iron";
    }

    private static boolean canUpgradeArmorMaterial(String sourceMaterialId, String targetMaterialId) {
        // A strictly greater rank is required, so golden and iron, which share a rank, cannot
        // upgrade into each other; an unknown id ranks -1.
        return armorMaterialRank(targetMaterialId) > armorMaterialRank(sourceMaterialId);
    }

    private static int armorMaterialRank(String materialId) {
        // Rank 2 is unused, and golden shares rank 5 with iron.
        return switch (materialId) {
            case "leather" -> 1;
            case "copper" -> 3;
            case "chainmail" -> 4;
            case "golden", "iron" -> 5;
            case "diamond" -> 6;
            case "netherite" -> 7;
            default -> -1;
        };
    }

    private static EquipmentSlot armorSlot(ItemStack stack) {
        // Checked as helmet, chestplate, leggings, boots in that order; null means the stack fits
        // none of them, which the caller treats as not upgradable.
        if (ArpgWeaponHelper.isAffixableHelmet(stack)) {
            return EquipmentSlot.HEAD;
        }
        if (ArpgWeaponHelper.isAffixableChestplate(stack)) {
            return EquipmentSlot.CHEST;
        }
        if (ArpgWeaponHelper.isAffixableLeggings(stack)) {
            return EquipmentSlot.LEGS;
        }
        if (ArpgWeaponHelper.isAffixableBoots(stack)) {
            return EquipmentSlot.FEET;
        }
        return null;
    }

    private static Item standardArmorItem(String materialId, EquipmentSlot slot) {
        // Null, blank or unknown material ids give null, as do a null slot and any slot other than
        // the four armor slots.
        if (materialId == null || materialId.isBlank() || slot == null) {
            return null;
        }
        return switch (slot) {
            case HEAD -> switch (materialId) {
                case "leather" -> Items.LEATHER_HELMET;
                case "golden" -> Items.GOLDEN_HELMET;
                case "copper" -> Items.COPPER_HELMET;
                case "chainmail" -> Items.CHAINMAIL_HELMET;
                case "iron" -> Items.IRON_HELMET;
                case "diamond" -> Items.DIAMOND_HELMET;
                case "netherite" -> Items.NETHERITE_HELMET;
                default -> null;
            };
            case CHEST -> switch (materialId) {
                case "leather" -> Items.LEATHER_CHESTPLATE;
                case "golden" -> Items.GOLDEN_CHESTPLATE;
                case "copper" -> Items.COPPER_CHESTPLATE;
                case "chainmail" -> Items.CHAINMAIL_CHESTPLATE;
                case "iron" -> Items.IRON_CHESTPLATE;
                case "diamond" -> Items.DIAMOND_CHESTPLATE;
                case "netherite" -> Items.NETHERITE_CHESTPLATE;
                default -> null;
            };
            case LEGS -> switch (materialId) {
                case "leather" -> Items.LEATHER_LEGGINGS;
                case "golden" -> Items.GOLDEN_LEGGINGS;
                case "copper" -> Items.COPPER_LEGGINGS;
                case "chainmail" -> Items.CHAINMAIL_LEGGINGS;
                case "iron" -> Items.IRON_LEGGINGS;
                case "diamond" -> Items.DIAMOND_LEGGINGS;
                case "netherite" -> Items.NETHERITE_LEGGINGS;
                default -> null;
            };
            case FEET -> switch (materialId) {
                case "leather" -> Items.LEATHER_BOOTS;
                case "golden" -> Items.GOLDEN_BOOTS;
                case "copper" -> Items.COPPER_BOOTS;
                case "chainmail" -> Items.CHAINMAIL_BOOTS;
                case "iron" -> Items.IRON_BOOTS;
                case "diamond" -> Items.DIAMOND_BOOTS;
                case "netherite" -> Items.NETHERITE_BOOTS;
                default -> null;
            };
            default -> null;
        };
    }

    // The upgraded piece takes over the durability of the base armor it was made from.
    private static void copyDurabilityState(ItemStack selectedMaterial, ItemStack result) {
        if (selectedMaterial == null || result == null || selectedMaterial.isEmpty() || result.isEmpty()) {
            return;
        }
        // Example: a base piece at 30 damage out of 165 gives the result max 165 and damage 30; a
        // base with no durability makes the result drop both components.
        int maxDamage = selectedMaterial.getMaxDamage();
        if (maxDamage > 0) {
            result.set(DataComponents.MAX_DAMAGE, maxDamage);
            result.set(DataComponents.DAMAGE, selectedMaterial.getDamageValue());
        } else {
            result.remove(DataComponents.MAX_DAMAGE);
            result.remove(DataComponents.DAMAGE);
        }
    }
}
