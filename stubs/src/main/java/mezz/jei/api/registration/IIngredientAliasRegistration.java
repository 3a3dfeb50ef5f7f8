// Stand-in for JEI's IIngredientAliasRegistration: records the search aliases given to ingredients.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientType;

public class IIngredientAliasRegistration {
    // Alias -> the ingredients it finds, in registration order.
    private final Map<String, List<Object>> aliases = new LinkedHashMap<>();

    public <I> void addAliases(IIngredientType<I> type, Collection<I> ingredients, String alias) {
        aliases.computeIfAbsent(alias, key -> new ArrayList<>()).addAll(ingredients);
    }

    public Map<String, List<Object>> aliases() {
        return aliases;
    }
}
