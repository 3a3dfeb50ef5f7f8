/*
 * Spawn egg that always summons a zombie carrying a forced-elite entity tag with the clamped affix
 * count, and always renders with the enchantment glint. The constructor bakes that tag into the
 * egg's ENTITY_DATA component. consumeForcedEliteAffixCount later reads the tag back from the
 * spawned entity and strips it.
 */
package com.callavio.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.TypedEntityData;

public final class ArpgEliteSpawnEggItem extends SpawnEggItem {
    private static final String FORCE_ELITE_TAG_PREFIX = "runeforged:force_elite:";

    private final ArpgItemQuality quality;

    public ArpgEliteSpawnEggItem(final Item.Properties properties, final int affixCount) {
        super(properties.component(
                DataComponents.ENTITY_DATA,
                TypedEntityData.of(EntityTypes.ZOMBIE, buildEntityTag(affixCount))
        ));
        // Example: an affix count of 7 is clamped to 4, so the tag reads the prefix followed by 4
        // and the quality comes from fromEliteAffixCount(4).
        this.quality = ArpgItemQuality.fromEliteAffixCount(clampAffixCount(affixCount));
    }

    @Override
    public boolean isFoil(final ItemStack stack) {
        return true;
    }

    public ArpgItemQuality visualQuality() {
        return this.quality;
    }

    // Removes every forced-elite tag from the entity and returns the highest requested affix count.
    public static int consumeForcedEliteAffixCount(final Entity entity) {
        if (entity == null) {
            return 0;
        }

        int resolvedAffixCount = 0;
        // Iterates over a copy because removeTag changes the entity's tag set during the loop; a
        // tag with a non-numeric suffix is still removed but adds nothing to the count.
        for (final String tag : List.copyOf(entity.entityTags())) {
            if (!tag.startsWith(FORCE_ELITE_TAG_PREFIX)) {
                continue;
            }

            entity.removeTag(tag);
            try {
                resolvedAffixCount = Math.max(resolvedAffixCount, Integer.parseInt(
                        tag.substring(FORCE_ELITE_TAG_PREFIX.length())
                ));
            } catch (final NumberFormatException ignored) {
            }
        }

        // Tags of 2 and 9 yield 9, which is clamped to 4; if no tag parses to a positive number,
        // the result is 0, which is not clamped up to 1.
        return resolvedAffixCount <= 0 ? 0 : clampAffixCount(resolvedAffixCount);
    }

    private static CompoundTag buildEntityTag(final int affixCount) {
        final CompoundTag tag = new CompoundTag();
        final ListTag tags = new ListTag();
        tags.add(StringTag.valueOf(FORCE_ELITE_TAG_PREFIX + clampAffixCount(affixCount)));
        tag.put("Tags", tags);
        return tag;
    }

    private static int clampAffixCount(final int affixCount) {
        return Math.max(1, Math.min(4, affixCount));
    }
}
