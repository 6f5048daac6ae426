/*
 * Runs a first start with fresh preferences through the Windows starter on its own thread, clicks
 * through the setup assistant, and checks that autostart is on, the autoStartup and
 * checkForUpdatesOnStartup preferences are true and the Tasks window opens. Autostart is turned
 * off again at the end.
 */
package com.dalvara.ts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvara.base.util.system.AutostartHelper;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.ui.dialog.SetupDialog;
import com.dalvara.ts.ui.frame.TaskListFrame;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The setup assistant on the first start, and autostart through the Windows
 * registry stand-in.
 */
class FirstStartTest {

	@Test
	void setupAssistantTurnsAutostartOnThenTheTasksWindowOpens() throws Exception {
		File exeFolder = new File(System.getProperty("user.home"), "exe");
		exeFolder.mkdirs();
		// An empty file serves as the executable in the folder that the system property below
		// names.
		Files.write(new File(exeFolder, "Task Till Dawn.exe").toPath(), new byte[0]);
		System.setProperty("launch4j.exedir", exeFolder.getPath());
		TestSupport.freshPreferences();

		Thread starter = new Thread(() -> {
			try {
				TestSupport.startAsWinStarter(new Properties());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		starter.start();

		Window setup = TestSupport.waitForWindow(window -> window instanceof SetupDialog, "the setup assistant");
		TestSupport.onEdt(() -> {
			TestSupport.click(setup, "Next >");
			return null;
		});
		TestSupport.onEdt(() -> {
			TestSupport.click(setup, "Done");
			return null;
		});
		TestSupport.waitUntil(AutostartHelper::isAutostartEnabled, "autostart enabled");
		// Waits at most 20 seconds; the assertions run even if the starter thread has not ended by
		// then.
		starter.join(20000);

		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();
		assertTrue(application.getPreferences().getBoolean("autoStartup", false));
		assertTrue(application.getPreferences().getBoolean("checkForUpdatesOnStartup", false));
		TestSupport.waitForWindow(window -> window instanceof TaskListFrame, "the Tasks window");

		// Turns autostart off again so it does not stay enabled after the test.
		assertTrue(AutostartHelper.setAutostartEnabled(false));
		assertFalse(AutostartHelper.isAutostartEnabled());
	}
}
