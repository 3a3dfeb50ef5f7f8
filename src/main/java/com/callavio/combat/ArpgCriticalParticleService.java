/*
 * Spawns a small server-side particle burst around a living target: four dust specks on a ring
 * around its body near mid-height, one dust puff at the center and two vanilla crit particles.
 * Nothing happens for a null target or on the client, because only a ServerLevel can send
 * particles to players.
 */
package com.callavio.combat;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class ArpgCriticalParticleService {
	private static final DustParticleOptions PRIMARY = new DustParticleOptions(0xFFF1A8, 0.55F);
	private static final DustParticleOptions ACCENT = new DustParticleOptions(0xFFFFFF, 0.42F);

	private ArpgCriticalParticleService() {
	}

	public static void spawn(LivingEntity target) {
		if (target == null || !(target.level() instanceof ServerLevel level)) {
			return;
		}

		// Ring radius scales with hitbox width but never drops below 0.14 blocks; a width of 0.6
		// gives 0.108, which is raised to 0.14.
		double ringRadius = Math.max(0.14D, target.getBbWidth() * 0.18D);
		double centerY = target.getY() + target.getBbHeight() * 0.58D;
		for (int index = 0; index < 4; index++) {
			// The four angles are a quarter turn apart, and each gets up to 0.25 radians of random
			// jitter so the ring differs on every hit.
			double angle = (Math.PI * 2.0D * index / 4.0D) + target.getRandom().nextDouble() * 0.25D;
			double particleX = target.getX() + Math.cos(angle) * ringRadius;
			double particleZ = target.getZ() + Math.sin(angle) * ringRadius;
			// Vertical jitter is uniform within plus or minus 0.08 around the center height.
			double particleY = centerY + target.getRandom().nextDouble() * 0.16D - 0.08D;
			level.sendParticles(PRIMARY, particleX, particleY, particleZ, 1, 0.01D, 0.01D, 0.01D, 0.0D);
		}

		level.sendParticles(ACCENT, target.getX(), centerY, target.getZ(), 1, 0.03D, 0.05D, 0.03D, 0.0D);
		level.sendParticles(ParticleTypes.CRIT, target.getX(), centerY, target.getZ(), 2, 0.08D, 0.10D, 0.08D, 0.0D);
	}
}
