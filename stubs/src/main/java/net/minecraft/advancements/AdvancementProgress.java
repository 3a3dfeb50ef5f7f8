// Stand-in for the game's AdvancementProgress: only the members this mod calls, plain state, no game rules.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

// Done when every criterion is granted (an advancement without criteria is never done).
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = Set.copyOf(criteria);
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && completed.add(criterion);
    }

    public boolean isDone() {
        return !criteria.isEmpty() && completed.containsAll(criteria);
    }

    public Iterable<String> getCompletedCriteria() {
        return Set.copyOf(completed);
    }
}
