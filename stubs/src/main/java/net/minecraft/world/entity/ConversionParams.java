// Stand-in for the game's ConversionParams: only the members the stand-in Mob.convertTo reads, plain state.
package net.minecraft.world.entity;

public record ConversionParams(ConversionType type) {
    @FunctionalInterface
    public interface AfterConversion<T extends Mob> {
        void finalizeConversion(T mob);
    }
}
