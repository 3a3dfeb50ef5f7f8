// Stand-in for the game's SoundEvents: only the members this mod calls, plain state, no game rules.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

// No sound-event registry exists among the stand-ins, so the constants only carry their ids.
public final class SoundEvents {
    public static final SoundEvent FIRECHARGE_USE = register("item.firecharge.use");
    public static final SoundEvent GENERIC_EXPLODE = register("entity.generic.explode");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("entity.lightning_bolt.impact");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("entity.player.attack.sweep");
    public static final SoundEvent RAID_HORN = register("event.raid.horn");
    public static final SoundEvent SHIELD_BREAK = register("item.shield.break");

    private SoundEvents() {
    }

    private static SoundEvent register(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }
}
