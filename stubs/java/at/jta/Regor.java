/*
 * Stand-in for the Windows registry library (at.jta): no registry can be had here.
 * It keeps the values of a key in the user preferences (node "at/jta/registry/<root>/<path>"),
 * so that they last between runs. Only the members AutostartHelper calls are here.
 */
package at.jta;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Reads and writes string values of registry keys.
 */
public class Regor {

	public static final int HKEY_CURRENT_USER = 0x80000001;

	public Regor() {
	}

	/**
	 * Opens (and creates) the key at the given path below the root key.
	 */
	public Key openKey(int root, String path) throws RegistryErrorException {
		return new Key(Preferences.userRoot().node("at/jta/registry/" + Integer.toHexString(root) + "/" + path.replace('\\', '/')));
	}

	public void saveValue(Key key, String name, String value) throws RegistryErrorException {
		key.getNode().put(name, value);
		flush(key);
	}

	public void deleteEntry(Key key, String name) throws RegistryErrorException {
		key.getNode().remove(name);
		flush(key);
	}

	public List<String> listValueNames(Key key) throws RegistryErrorException {
		try {
			return Arrays.asList(key.getNode().keys());
		} catch (BackingStoreException e) {
			throw new RegistryErrorException("Could not read key", e);
		}
	}

	public void closeKey(Key key) throws RegistryErrorException {
		flush(key);
	}

	private void flush(Key key) throws RegistryErrorException {
		try {
			key.getNode().flush();
		} catch (BackingStoreException e) {
			throw new RegistryErrorException("Could not write key", e);
		}
	}
}
