/*
 * Declares per-entity accessors for status timers, each stored as an expiry tick: ice slow,
 * lightning debuff, holy defense buff, teleport lock, creeper explosion lock and armor break. It
 * also declares accessors for an armor-break amount.
 */
package com.callavio.combat;

public interface ArpgResistanceStateAccess {
	void callavio$setIceSlowedExpireTick(int tick);

	int callavio$getIceSlowedExpireTick();

	void callavio$setLightningStruckDebuffExpireTick(int tick);

	int callavio$getLightningStruckDebuffExpireTick();

	void callavio$setHolyDefenseBuffExpireTick(int tick);

	int callavio$getHolyDefenseBuffExpireTick();

	void callavio$setTeleportLockedExpireTick(int tick);

	int callavio$getTeleportLockedExpireTick();

	void callavio$setCreeperExplosionLockedExpireTick(int tick);

	int callavio$getCreeperExplosionLockedExpireTick();
	void callavio$setArmorBreakExpireTick(int tick);

	int callavio$getArmorBreakExpireTick();

	void callavio$setArmorBreakAmount(double value);

	double callavio$getArmorBreakAmount();
}
