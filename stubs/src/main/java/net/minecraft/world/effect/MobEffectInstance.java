// Stand-in for the game's MobEffectInstance: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.effect;

import java.util.Objects;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() {
        return this.effect;
    }

    public boolean is(Holder<MobEffect> effect) {
        return this.effect.equals(effect) || this.effect.value() == effect.value();
    }

    public int getDuration() {
        return this.duration;
    }

    public int getAmplifier() {
        return this.amplifier;
    }

    // A duration of -1 stands for an infinite effect, which scaling leaves alone.
    public MobEffectInstance withScaledDuration(float scale) {
        if (this.duration == -1) {
            return this;
        }
        return new MobEffectInstance(this.effect, Math.max(0, Math.round(this.duration * scale)), this.amplifier, this.ambient, this.visible, this.showIcon);
    }

    // Counts the duration down by one tick; returns false once the effect has run out.
    public boolean tick() {
        // Only counts the duration down; the game's tick also takes the entity and applies the
        // effect's per-tick work.
        if (this.duration == -1) {
            return true;
        }
        if (this.duration > 0) {
            this.duration--;
        }
        return this.duration > 0;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MobEffectInstance that
                && this.duration == that.duration && this.amplifier == that.amplifier
                && this.ambient == that.ambient && this.visible == that.visible
                && this.showIcon == that.showIcon && this.effect.equals(that.effect);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.effect, this.duration, this.amplifier, this.ambient, this.visible, this.showIcon);
    }

    @Override
    public String toString() {
        // The x part always shows here, while the game leaves it out when the amplifier is zero.
        return this.effect + " x " + (this.amplifier + 1) + ", Duration: " + this.duration;
    }
}
