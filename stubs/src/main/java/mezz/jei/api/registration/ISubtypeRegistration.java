// Stand-in for JEI's ISubtypeRegistration: records which components tell each item's stacks apart.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;

public class ISubtypeRegistration {
    private final Map<Item, List<DataComponentType<?>>> subtypes = new LinkedHashMap<>();

    public void registerFromDataComponentTypes(Item item, DataComponentType<?>... types) {
        subtypes.put(item, List.of(types));
    }

    public Map<Item, List<DataComponentType<?>>> subtypes() {
        return subtypes;
    }
}
