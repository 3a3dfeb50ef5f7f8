// Stand-in for the game's AdvancementNode: only the members this mod calls, plain state, no game rules.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;

public class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    /**
     * Filled but never read here; the game's class exposes children() and parent() to walk the
     * tree.
     */
    private final List<AdvancementNode> children = new ArrayList<>();

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
    }

    public AdvancementHolder holder() {
        return holder;
    }

    public Advancement advancement() {
        return holder.value();
    }

    public AdvancementNode root() {
        AdvancementNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    void addChild(AdvancementNode child) {
        children.add(child);
    }
}
