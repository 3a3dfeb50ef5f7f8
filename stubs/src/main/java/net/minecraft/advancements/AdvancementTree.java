// Stand-in for the game's AdvancementTree: only the members this mod calls, plain state, no game rules.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;

// Links advancements to their parents; one whose parent is missing is left out, as in the game.
public class AdvancementTree {
    private final Map<Identifier, AdvancementNode> nodes = new LinkedHashMap<>();
    private final Set<AdvancementNode> roots = new LinkedHashSet<>();

    public void addAll(Collection<AdvancementHolder> holders) {
        List<AdvancementHolder> pending = new ArrayList<>(holders);
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = pending.removeIf(this::tryInsert);
        }
    }

    private boolean tryInsert(AdvancementHolder holder) {
        AdvancementNode parent = null;
        if (holder.value().parent().isPresent()) {
            parent = nodes.get(holder.value().parent().get());
            if (parent == null) {
                return false;
            }
        }
        AdvancementNode node = new AdvancementNode(holder, parent);
        if (parent != null) {
            parent.addChild(node);
        } else {
            roots.add(node);
        }
        nodes.put(holder.id(), node);
        return true;
    }

    public AdvancementNode get(Identifier id) {
        return nodes.get(id);
    }

    public Collection<AdvancementNode> nodes() {
        return nodes.values();
    }
}
