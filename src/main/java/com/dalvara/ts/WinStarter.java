/*
 * Starts on Windows by taking the application singleton, setting its platform to Windows and
 * passing it with the arguments to the inherited start routine.
 */
package com.dalvara.ts;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.core.TaskTillDawnApplication;

/**
 * Starter für Windows
 * 
 * 
 */
public class WinStarter extends Starter {

	public static void main (String[] args) {
		AbstractApplication app = TaskTillDawnApplication.getInstance();
		app.setPlatform(AbstractApplication.Platform.WINDOWS);
		startApplication(app, args);
	}

}
