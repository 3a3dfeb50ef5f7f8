// Stand-in for the game's TooltipDisplay: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.component;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;

// Whether a tooltip is shown at all, and which components' lines are hidden.
public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    public boolean shows(DataComponentType<?> type) {
        return !this.hideTooltip && !this.hiddenComponents.contains(type);
    }
}
