/*
 * Classifies a level and an entity's position into day, night, storm and otherworld conditions.
 * Day and night use the overworld clock wrapped into one 24000-tick day, and both are false
 * outside the overworld. Storm counts water anywhere, or overworld rain in a biome with
 * precipitation.
 */
package com.callavio.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class ArpgWorldConditionService {
    /**
     * Ticks 12300–12999 and 23000–23999 are neither day nor night.
     */
    private static final long DAY_END = 12300L;
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;

    private ArpgWorldConditionService() {}

    public static boolean isOverworld(Level level) {
        return Level.OVERWORLD.equals(level.dimension());
    }

    public static boolean isOverworldDay(Level level) {
        if (!isOverworld(level)) {
            return false;
        }
        long dayTime = normalizedDayTime(level);
        return dayTime < DAY_END;
    }

    public static boolean isOverworldNight(Level level) {
        if (!isOverworld(level)) {
            return false;
        }
        long dayTime = normalizedDayTime(level);
        return dayTime >= NIGHT_START && dayTime < NIGHT_END;
    }

    public static boolean isStormContext(Level level, LivingEntity entity) {
        if (level == null || entity == null) {
            return false;
        }
        // Water counts as a storm in any dimension, before the overworld and rain checks.
        if (entity.isInWater() || entity.isUnderWater()) {
            return true;
        }
        if (!isOverworld(level) || !level.isRaining()) {
            return false;
        }
        Biome biome = level.getBiome(entity.blockPosition()).value();
        return biome != null && biome.hasPrecipitation();
    }

    public static boolean isOtherworld(Level level) {
        return !isOverworld(level);
    }

    private static long normalizedDayTime(Level level) {
        long dayTime = level.getOverworldClockTime() % 24000L;
        // Wraps a negative remainder into [0, 24000); for example, -1000 becomes 23000.
        return dayTime < 0L ? dayTime + 24000L : dayTime;
    }
}
