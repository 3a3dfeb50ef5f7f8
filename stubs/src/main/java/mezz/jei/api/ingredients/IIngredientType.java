// Stand-in for JEI's IIngredientType: a kind of ingredient JEI lists, by name and class.
package mezz.jei.api.ingredients;

public record IIngredientType<T>(String uid, Class<? extends T> ingredientClass) {
}
