// Stand-in for JEI's IJeiRuntime: only the ingredient manager this mod asks for.
package mezz.jei.api.runtime;

public class IJeiRuntime {
    private final IIngredientManager ingredientManager;

    public IJeiRuntime(IIngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
    }

    public IIngredientManager getIngredientManager() {
        return ingredientManager;
    }
}
