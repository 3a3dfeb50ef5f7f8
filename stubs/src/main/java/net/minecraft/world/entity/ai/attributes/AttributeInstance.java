// Stand-in for the game's AttributeInstance: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<Identifier> permanentModifiers = new LinkedHashSet<>();
    private double baseValue;

    /**
     * Unlike the game's constructor, this one takes no change callback, so base-value and modifier
     * changes are reported to nothing and getValue recomputes each call.
     */
    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public double getBaseValue() {
        return this.baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(this.modifiers.values());
    }

    public AttributeModifier getModifier(Identifier id) {
        return this.modifiers.get(id);
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        this.modifiers.put(modifier.id(), modifier);
        this.permanentModifiers.remove(modifier.id());
    }

    public boolean removeModifier(Identifier id) {
        this.permanentModifiers.remove(id);
        return this.modifiers.remove(id) != null;
    }

    // Base plus flat additions, then each base multiplier, then each total multiplier, then the attribute's clamp.
    public double getValue() {
        double value = this.baseValue;
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                value += modifier.amount();
            }
        }
        double result = value;
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                result += value * modifier.amount();
            }
        }
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                result *= 1.0D + modifier.amount();
            }
        }
        return this.attribute.value().sanitizeValue(result);
    }
}
