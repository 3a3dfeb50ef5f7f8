// Stand-in for the game's AdvancementType: only the members this mod calls, plain state, no game rules.
package net.minecraft.advancements;

public enum AdvancementType {
    TASK("task"),
    CHALLENGE("challenge"),
    GOAL("goal");

    private final String name;

    AdvancementType(String name) {
        this.name = name;
    }

    public static AdvancementType byName(String name) {
        for (AdvancementType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return TASK;
    }
}
