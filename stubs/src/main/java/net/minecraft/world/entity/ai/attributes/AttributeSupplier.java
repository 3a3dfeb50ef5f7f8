// Stand-in for the game's AttributeSupplier: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

// The base values a kind of entity starts with; attributes not listed start at their default.
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * An unlisted attribute falls back to its default here, where the game throws
     * IllegalArgumentException; likewise createInstance never returns null, unlike the game's.
     */
    public double getBaseValue(Holder<Attribute> attribute) {
        Double base = this.baseValues.get(attribute);
        return base != null ? base : attribute.value().getDefaultValue();
    }

    public double getValue(Holder<Attribute> attribute) {
        return attribute.value().sanitizeValue(this.getBaseValue(attribute));
    }

    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.setBaseValue(this.getBaseValue(attribute));
        return instance;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            this.baseValues.put(attribute, attribute.value().getDefaultValue());
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double baseValue) {
            this.baseValues.put(attribute, baseValue);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(this.baseValues);
        }
    }
}
