/*
 * Registers the running application to start at login, either as an OS X login item through an
 * AppleScript engine driving System Events or as a value under the current user's Windows Run
 * registry key, and removes it again. setAutostartEnabled resolves the .app bundle or .exe path
 * with getApplicationPath, asks isAutostartEnabled for the current state, and changes only what
 * that state requires. Both entries are keyed by the application name, while the stored value is
 * the canonical path. In debug mode, and on any platform other than OS X or Windows, both public
 * methods return false without touching the system.
 */
package com.dalvara.base.util.system;

import at.jta.Key;
import at.jta.RegistryErrorException;
import at.jta.Regor;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class AutostartHelper {

	/**
	 * FINE messages are wrapped in isLoggable checks so the concatenated strings are only built
	 * when they will be logged.
	 */
	private static final Logger logger = Logger.getLogger(AutostartHelper.class.getName());

	/**
	 * Returns true when the requested state was reached or no change was needed; returns false in
	 * debug mode, when no application path resolves, on other platforms, or when a script or
	 * registry step throws.
	 */
	public static boolean setAutostartEnabled(final boolean enable) {
		if (AbstractApplication.isDebug()) return false;

		// Null here means the code is not running from a matching .app bundle or .exe, so nothing
		// is registered.
		File path = getApplicationPath();
		if (path == null) return false;
		String pathString = null;
		try {
			// The canonical form is absolute, with no '.' or '..' segments, and it is what gets
			// stored as the login item path or Run value.
			pathString = path.getCanonicalPath();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to determine canonical path of application path!", e);
			return false;
		}


		// On OS X this state decides everything: an add is skipped when the item is present, and a
		// delete is skipped when it is absent.
		boolean autostartIsPresent = isAutostartEnabled();
		if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Autostart check result: " + autostartIsPresent + ", should be enabled: "+enable);

		switch (Starter.getApplication().getPlatform()) {
		case OS_X:
			if (enable && !autostartIsPresent) {
				// Add the value
				try {
					if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Adding AutoLaunchedApplicationDictionary key ("+pathString+") ...");
					ScriptEngineManager mgr = new ScriptEngineManager();
					ScriptEngine engine = mgr.getEngineByName("AppleScriptEngine");
					if (engine == null) {
						logger.log(Level.WARNING, "No AppleScript engine available!");
						return false;
					}
					// The script only defines a handler; the bindings below name setLoginItem as
					// the function to invoke and pass the canonical path as its argument.
					String script =
						"on setLoginItem(applicationPath)\n" +
				        "tell application \"System Events\" to make login item at end "
						    + "with properties {path: applicationPath, hidden: false}\n" +
				           "end setLoginItem\n"; 
					Bindings bindings = engine.getContext().getBindings(ScriptContext.ENGINE_SCOPE);
					bindings.put("javax_script_function", "setLoginItem");
					bindings.put("javax.script.argv", pathString);
					String returnValue = (String)engine.eval(script);
					if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Result: " + returnValue);
				} catch (ScriptException e) {
					logger.log(Level.WARNING, "Failed to write AutoLaunchedApplicationDictionary!", e);
					return false;
				}
			}
			else if (!enable && autostartIsPresent) {
				// Delete the value
				try {
					logger.log(Level.FINE, "Deleting AutoLaunchedApplicationDictionary key ...");
					ScriptEngineManager mgr = new ScriptEngineManager();
					ScriptEngine engine = mgr.getEngineByName("AppleScriptEngine");
					// Deletion looks the login item up by application name, not by path.
					String command = "tell application \"System Events\" to delete login item "
						+ "\""+Starter.getApplication().getApplicationName() + "\"";
					String returnValue = (String) engine.eval(command);	
					if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Result: " + returnValue);
				} catch (ScriptException e) {
					logger.log(Level.WARNING, "Failed to delete AutoLaunchedApplicationDictionary key!", e);
					return false;
				}
			}
			break;
			
		case WINDOWS:
			if (enable) {
				// Add the value
				if (autostartIsPresent) setAutostartEnabled(false);
				try {
					logger.log(Level.FINE, "Adding registry key for autostart ...");
					Regor regor = new Regor();
					// Values under this per-user key map a name to a command line; here the name
					// is the application name and the data is the canonical path.
					Key regKey = regor.openKey(Regor.HKEY_CURRENT_USER, 
							"Software\\Microsoft\\Windows\\CurrentVersion\\Run");
					if (regKey != null) {
						regor.saveValue(regKey, Starter.getApplication().getApplicationName(), pathString);
						regor.closeKey(regKey);
					}
					else {
						logger.log(Level.WARNING, "Failed to write registry key for autostart!");
						return false;
					}
				} catch (RegistryErrorException e) {
					logger.log(Level.WARNING, "Failed to write registry key for autostart!", e);
					return false;
				}
			}
			else if (!enable && autostartIsPresent) {
				// Delete the value
				try {
					logger.log(Level.FINE, "Deleting registry key for autostart ...");
					Regor regor = new Regor();
					Key regKey = regor.openKey(Regor.HKEY_CURRENT_USER, 
							"Software\\Microsoft\\Windows\\CurrentVersion\\Run");
					if (regKey != null) {
						regor.deleteEntry(regKey, Starter.getApplication().getApplicationName());
						regor.closeKey(regKey);
					}
					else {
						logger.log(Level.WARNING, "Failed to delete registry key for autostart!");
					}
				} catch (RegistryErrorException e) {
					logger.log(Level.WARNING, "Failed to delete registry key for autostart!", e);
					return false;
				}
			}
			break;
		default:
			return false;
		}
		
		return true;
	}

	/**
	 * On OS X the check passes only if the properties text of the login item named after the
	 * application contains both the quoted name and the 'ppth' token. On Windows it passes if any
	 * value name under Run equals the application name. A ScriptException or
	 * RegistryErrorException is logged and yields false.
	 */
	public static boolean isAutostartEnabled() {
		if (AbstractApplication.isDebug()) return false;

		logger.log(Level.FINE, "Checking whether autostart is already enabled...");

		switch (Starter.getApplication().getPlatform()) {
		case OS_X:
			try {
				ScriptEngineManager mgr = new ScriptEngineManager();
				ScriptEngine engine = mgr.getEngineByName("AppleScriptEngine");
				if (engine == null) {
					logger.log(Level.FINE, "No AppleScript engine available!");
					return false;
				}

				String command = "tell application \"System Events\" to get properties "
					+ "of login item \""+Starter.getApplication().getApplicationName() + "\"";
				String returnValue = (String) engine.eval(command);	
				if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Result: " + returnValue);
				
				// For an application named Foo, the text must contain "Foo" in double quotes and
				// 'ppth'; either substring alone gives false.
				return (returnValue.indexOf("\"" + Starter.getApplication().getApplicationName() + "\"") != -1 
						&& returnValue.indexOf("'ppth'") != -1);

			} catch (ScriptException e) {
				logger.log(Level.WARNING, "Failed to read AutoLaunchedApplicationDictionary!", e);
				return false;
			}

		case WINDOWS:
			try {
				Regor regor = new Regor();
				Key regKey = regor.openKey(Regor.HKEY_CURRENT_USER,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Run");
				if (regKey == null) return false;
				List<String> runKeys = regor.listValueNames(regKey);
				// The key is closed right after the names are listed; the loop only scans that
				// list.
				regor.closeKey(regKey);
				if (runKeys == null) return false;
				for (String key : runKeys) {
					// String.equals is case-sensitive, so a Run value differing only in case does
					// not count.
					if (key.equals(Starter.getApplication().getApplicationName())) return true;
				}
				return false;
			} catch (RegistryErrorException e) {
				logger.log(Level.WARNING, "Failed to read registry key for autostart!", e);
				return false;
			}

		default:
			return false;
		}
	}

	/**
	 * The code source path is the launch4j executable <exedir>/<AppName>.exe when that property is
	 * set (null if the file is missing), otherwise the location of the application class. OS X
	 * then cuts it back to the <AppName>.app directory, and Windows accepts it only if it ends in
	 * <AppName>.exe. Any other case gives null, except in debug mode.
	 */
	private static File getApplicationPath() {
		try {
			File codeSourcePath = null;
			if (System.getProperty("launch4j.exedir") != null) {
				codeSourcePath = new File(System.getProperty("launch4j.exedir")
						+ File.separator + Starter.getApplication().getApplicationName() + ".exe");
				if (codeSourcePath.exists() == false) return null;
			}
			else if (Starter.getApplication().getClass().getProtectionDomain().getCodeSource() != null) {
				codeSourcePath = new File(Starter.getApplication().getClass().getProtectionDomain()
							.getCodeSource().getLocation().toURI());
			}
			else {
				return null;
			}
			
			String codeSourcePathStr = codeSourcePath.getCanonicalPath();

			// Derive the application bundle or executable from the code source path
			File applicationPath = null;
			switch (Starter.getApplication().getPlatform()) {
			case OS_X:
				// Look for filename
				int appNameIndex = codeSourcePathStr.indexOf(File.separator
						+ Starter.getApplication().getApplicationName() + ".app" + File.separator);
				// Example: name Foo, path /Applications/Foo.app/Contents/Java/foo.jar gives index
				// 13; 13 + 3 + 5 = 21 keeps /Applications/Foo.app, where 5 covers the leading
				// separator plus ".app".
				if (appNameIndex != -1) {
					// Found it - keep everything up to and including the .app directory
					applicationPath = new File(codeSourcePathStr.substring(0, appNameIndex 
							+ Starter.getApplication().getApplicationName().length() + 5));
				}
				break;
			case WINDOWS:
				// A plain jar path fails this test and leaves applicationPath null, so only an exe
				// named after the application qualifies.
				if (codeSourcePathStr.endsWith(File.separator + 
						Starter.getApplication().getApplicationName() + ".exe")) {
					applicationPath = codeSourcePath;
				}
				break;
			default:
				break;
			}
			
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Determined jar path: " + codeSourcePath);
				logger.log(Level.FINE, "Determined application path: " + applicationPath);
			}
			
			// When in debug, return the jar path
			if (AbstractApplication.isDebug()) applicationPath = codeSourcePath;

			// setAutostartEnabled returns before calling this in debug mode, so the jar path
			// returned in debug only reaches other callers.
			return applicationPath;
		} catch (URISyntaxException e) {
			logger.log(Level.WARNING, "Failed to determine application path!", e);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to determine application path!", e);
		}
		// Reached only after a URI conversion or canonical-path failure.
		return null;
	}

	
}
