// Stand-in for the game's DisplayInfo: only the members this mod calls, plain state, no game rules.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    /**
     * These six fields are stored but unreadable here; the game's class has getters for them, such
     * as getTitle() and isHidden().
     */
    private final Component title;
    private final Component description;
    private final AdvancementType type;
    private final boolean showToast;
    private final boolean announceChat;
    private final boolean hidden;
    private float x;
    private float y;

    public DisplayInfo(Component title, Component description, AdvancementType type, boolean showToast,
            boolean announceChat, boolean hidden) {
        this.title = title;
        this.description = description;
        this.type = type;
        this.showToast = showToast;
        this.announceChat = announceChat;
        this.hidden = hidden;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
