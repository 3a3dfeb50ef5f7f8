/*
 * Spawns a server-side burst of dust around a living target to mark a blessing. The dust is tinted
 * from the blessing's color and finished with a particle specific to the blessing type.
 * Client-side calls and null arguments do nothing.
 */
package com.callavio.combat;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class ArpgBlessingParticleService {
	private ArpgBlessingParticleService() {
	}

	public static void spawn(LivingEntity target, ArpgBlessingType blessingType) {
		if (target == null || blessingType == null || !(target.level() instanceof ServerLevel level)) {
			return;
		}

		int primaryColor = blessingType.color();
		int accentColor = blendColor(primaryColor, 0xFFFFFF, 0.55F);
		DustColorTransitionOptions burstDust = new DustColorTransitionOptions(
				blendColor(primaryColor, 0xFFFFFF, 0.15F),
				accentColor,
				1.16F
		);
		DustParticleOptions coreDust = new DustParticleOptions(blendColor(accentColor, 0xFFFFFF, 0.3F), 0.84F);
		// The radius is at least 0.32 blocks for narrow targets, and the center sits at 58% of the
		// hitbox height.
		double radius = Math.max(0.32, target.getBbWidth() * 0.5);
		double centerY = target.getY() + target.getBbHeight() * 0.58;
		// Places eight dust points evenly around the ring, alternating slightly up and down. With
		// a count of 0, sendParticles treats the offsets as a motion vector, which here points
		// outward from the target.
		for (int i = 0; i < 8; i++) {
			double angle = Math.PI * 2.0 * i / 8.0;
			double x = target.getX() + Math.cos(angle) * radius;
			double z = target.getZ() + Math.sin(angle) * radius;
			double y = centerY + (i % 2 == 0 ? 0.1 : -0.04);
			double velocityX = (x - target.getX()) * 0.1;
			double velocityZ = (z - target.getZ()) * 0.1;
			level.sendParticles(burstDust, x, y, z, 0, velocityX, 0.08, velocityZ, 1.0);
		}
		level.sendParticles(coreDust, target.getX(), centerY, target.getZ(), 0, 0.0, 0.1, 0.0, 1.0);
		level.sendParticles(coreDust, target.getX(), centerY + 0.1, target.getZ(), 0, 0.0, 0.06, 0.0, 1.0);
		level.sendParticles(coreDust, target.getX(), centerY + 0.18, target.getZ(), 0, 0.0, 0.05, 0.0, 1.0);
		level.sendParticles(ParticleTypes.END_ROD, target.getX(), centerY + 0.08, target.getZ(), 4, 0.12, 0.14, 0.12, 0.0);

		// The switch covers all four blessing types, each adding its own vanilla particle.
		switch (blessingType) {
			case SUN -> level.sendParticles(ParticleTypes.CRIT, target.getX(), centerY + 0.04, target.getZ(), 6, 0.12, 0.12, 0.12, 0.0);
			case SHADOW -> level.sendParticles(ParticleTypes.PORTAL, target.getX(), centerY + 0.02, target.getZ(), 7, 0.14, 0.14, 0.14, 0.04);
			case STORM -> level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), centerY + 0.02, target.getZ(), 7, 0.14, 0.14, 0.14, 0.01);
			case OTHERWORLD -> level.sendParticles(ParticleTypes.WITCH, target.getX(), centerY + 0.02, target.getZ(), 7, 0.14, 0.14, 0.14, 0.01);
		}
	}


	/**
	 * Blends each RGB channel of the packed ints linearly, with mix clamped to 0..1. Blending
	 * black toward white at 0.5 gives 128 per channel, since 127.5 rounds up. Bits above the low
	 * 24 are dropped.
	 */
	private static int blendColor(int fromColor, int toColor, float mix) {
		float clampedMix = Math.max(0.0F, Math.min(1.0F, mix));
		int fromRed = (fromColor >> 16) & 0xFF;
		int fromGreen = (fromColor >> 8) & 0xFF;
		int fromBlue = fromColor & 0xFF;
		int toRed = (toColor >> 16) & 0xFF;
		int toGreen = (toColor >> 8) & 0xFF;
		int toBlue = toColor & 0xFF;
		int red = Math.round(fromRed + (toRed - fromRed) * clampedMix);
		int green = Math.round(fromGreen + (toGreen - fromGreen) * clampedMix);
		int blue = Math.round(fromBlue + (toBlue - fromBlue) * clampedMix);
		return (red << 16) | (green << 8) | blue;
	}
}
