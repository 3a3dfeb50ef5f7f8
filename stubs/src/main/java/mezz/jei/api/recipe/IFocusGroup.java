// Stand-in for JEI's IFocusGroup: what the viewer looked a recipe up by; none is kept here.
package mezz.jei.api.recipe;

public final class IFocusGroup {
    private IFocusGroup() {
    }
}
