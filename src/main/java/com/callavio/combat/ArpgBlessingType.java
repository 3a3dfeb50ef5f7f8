/*
 * Four blessing kinds, each holding a packed RGB color that tints blessing particles.
 */
package com.callavio.combat;

public enum ArpgBlessingType {
	SUN(0xFFE08A),
	SHADOW(0x9A7CFF),
	STORM(0x66D9FF),
	OTHERWORLD(0xFF7AC8);

	private final int color;

	ArpgBlessingType(int color) {
		this.color = color;
	}

	public int color() {
		return this.color;
	}
}
