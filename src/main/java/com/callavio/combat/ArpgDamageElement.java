/*
 * Lists the five damage elements, each paired with the lowercase name string that commandName
 * returns.
 */
package com.callavio.combat;

public enum ArpgDamageElement {
	PHYSICAL("physical"),
	FIRE("fire"),
	ICE("ice"),
	LIGHTNING("lightning"),
	HOLY("holy");

	private final String commandName;

	ArpgDamageElement(String commandName) {
		this.commandName = commandName;
	}

	public String commandName() {
		return this.commandName;
	}
}
