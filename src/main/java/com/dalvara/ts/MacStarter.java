/*
 * Starts the application on OS X, first hiding the Dock icon when not in debug mode and the stored
 * preference asks for it.
 */
package com.dalvara.ts;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.constants.PrefConstants;
import com.dalvara.ts.core.TaskTillDawnApplication;

import java.util.prefs.Preferences;

/**
 * Starter für OS X
 * 
 * 
 */
public class MacStarter extends Starter {

	public static void main (String[] args) {
		if (!AbstractApplication.isDebug()) {
			Preferences p = Preferences.userRoot().node("com/dalvara/TaskTillDawn");
			if (p.getBoolean(PrefConstants.HIDE_DOCK_ICON, PrefConstants.HIDE_DOCK_ICON_DEFAULT)) {
				// Set before the application instance is obtained, so it is in place before AWT
				// starts up.
				System.setProperty( "apple.awt.UIElement", "true" );
			}
		}
		
		AbstractApplication app = TaskTillDawnApplication.getInstance();
		app.setPlatform(AbstractApplication.Platform.OS_X);
		startApplication(app, args);
	}

}
