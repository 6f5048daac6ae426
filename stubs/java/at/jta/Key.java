/*
 * Stand-in for the Windows registry library (at.jta): no registry can be had here.
 * It holds only what AutostartHelper calls; see Regor and the README.
 */
package at.jta;

import java.util.prefs.Preferences;

/**
 * An opened registry key of the stand-in, backed by a preferences node.
 */
public class Key {

	private final Preferences node;

	Key(Preferences node) {
		this.node = node;
	}

	Preferences getNode() {
		return this.node;
	}
}
