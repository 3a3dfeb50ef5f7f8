package com.callavio.monster;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.world.entity.LivingEntity;

/**
 * Lists elite monster affixes, each with a lowercase id, a category and an eligibility predicate
 * that defaults to always true. Giant and vanguard use checks from ArpgEliteMonsterService. byId
 * looks affixes up by id regardless of case, and rollPoolFor returns the affixes a given entity
 * may receive.
 */
public enum ArpgEliteAffix {
    HEAVY("heavy", Category.SURVIVAL),
    HEAVY_ARMOR("heavy_armor", Category.SURVIVAL),
    MOLTEN("molten", Category.SURVIVAL),
    CRYSTALLIZED("crystallized", Category.SURVIVAL),
    INSULATED("insulated", Category.SURVIVAL),
    CORRUPTED("corrupted", Category.SURVIVAL),
    ELEMENTAL_RESISTANCE("elemental_resistance", Category.SURVIVAL),
    GIANT("giant", Category.SURVIVAL, ArpgEliteMonsterService::canApplyGiantAffix),
    REVIVAL("revival", Category.SURVIVAL),
    LEECH("leech", Category.SURVIVAL),
    HASTE("haste", Category.OFFENSE),
    BERSERK("berserk", Category.OFFENSE),
    SHATTER("shatter", Category.OFFENSE),
    CONDUCTIVE("conductive", Category.OFFENSE),
    BURNING("burning", Category.OFFENSE),
    SLOWING("slowing", Category.OFFENSE),
    TYRANT("tyrant", Category.OFFENSE),
    DOMINATION("domination", Category.AURA),
    VANGUARD("vanguard", Category.AURA, ArpgEliteMonsterService::canSummonEliteReinforcement),
    CLUSTER("cluster", Category.AURA);

    /**
     * Ids must be unique, because toUnmodifiableMap throws on a duplicate key and the enum would
     * then fail to initialize.
     */
    private static final Map<String, ArpgEliteAffix> BY_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(ArpgEliteAffix::id, affix -> affix));

    private final String id;
    private final Category category;
    private final Predicate<LivingEntity> predicate;

    ArpgEliteAffix(String id, Category category) {
        this(id, category, entity -> true);
    }

    ArpgEliteAffix(String id, Category category, Predicate<LivingEntity> predicate) {
        this.id = id;
        this.category = category;
        this.predicate = predicate;
    }

    public String id() {
        return id;
    }

    public Category category() {
        return category;
    }

    public boolean isSurvival() {
        return category == Category.SURVIVAL;
    }

    public boolean canApplyTo(LivingEntity entity) {
        return predicate.test(entity);
    }

    public String translationKey() {
        return "elite_affix.runeforged." + id;
    }

    /**
     * The input is lowercased before lookup, so HEAVY and heavy both resolve; an unknown id
     * returns null, as does a null id.
     */
    public static ArpgEliteAffix byId(String id) {
        if (id == null) {
            return null;
        }
        return BY_ID.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * The result keeps declaration order and holds only affixes whose predicate accepts the
     * entity; the predicate is evaluated for each affix on every call.
     */
    public static List<ArpgEliteAffix> rollPoolFor(LivingEntity entity) {
        return Arrays.stream(values())
                .filter(affix -> affix.canApplyTo(entity))
                .toList();
    }

    public enum Category {
        SURVIVAL,
        OFFENSE,
        AURA
    }
}
