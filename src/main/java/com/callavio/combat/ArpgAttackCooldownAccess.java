/*
 * Cooldown hooks, in ticks, that ArpgAttackCooldowns uses when a player implements them to read,
 * set or override attack timing.
 */
package com.callavio.combat;

public interface ArpgAttackCooldownAccess {
	float callavio$getAttackStrengthDelayOverride();

	void callavio$setAttackStrengthDelayOverride(float delayOverride);

	void callavio$clearAttackStrengthDelayOverride();

	float callavio$getRemainingAttackCooldownTicks();

	float callavio$getRemainingOffhandCooldownTicks();

	void callavio$applyAttackCooldown(float totalRemainingTicks, float offhandRemainingTicks);
}
