/*
 * Holds a masterwork quality value and up to MAX_AFFIXES affix ids, serialized by a codec whose
 * fields default to 0.0 and an empty list. The compact constructor clamps quality to 0 through
 * OVERLIMIT_MAX_QUALITY and rounds it. It also drops null and blank ids and removes duplicates,
 * keeping the first occurrence order.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;

public record ArpgMasterworkData(double quality, List<String> affixIds) {
	public static final Codec<ArpgMasterworkData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.DOUBLE.optionalFieldOf("quality", 0.0D).forGetter(ArpgMasterworkData::quality),
			Codec.STRING.listOf().optionalFieldOf("affix_ids", List.of()).forGetter(ArpgMasterworkData::affixIds)
	).apply(instance, ArpgMasterworkData::new));

	public ArpgMasterworkData {
		quality = ArpgMasterworkService.roundQuality(Math.max(0.0D, Math.min(ArpgMasterworkService.OVERLIMIT_MAX_QUALITY, quality)));
		LinkedHashSet<String> normalizedIds = new LinkedHashSet<>();
		if (affixIds != null) {
			for (String affixId : affixIds) {
				if (affixId == null || affixId.isBlank()) {
					continue;
				}
				normalizedIds.add(affixId);
				// The size is checked after each add, so the list stops growing once it reaches
				// the cap.
				if (normalizedIds.size() >= ArpgMasterworkService.MAX_AFFIXES) {
					break;
				}
			}
		}
		affixIds = List.copyOf(normalizedIds);
	}
}
