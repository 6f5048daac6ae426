/*
 * Starts the program through MacStarter.main with preferences and a task file prepared by hand,
 * then checks the result on the event thread. The Tasks, About and preferences windows must each
 * carry a menu bar, and the tab container must be laid out again after switching preference tabs.
 * Enabling autostart must return false, and one manual task must run successfully. The speech
 * observer preference is switched on before the start, so the file named by SAY_FILE collects the
 * spoken start and run messages that the last wait reads.
 */
package com.dalvara.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.util.system.AutostartHelper;
import com.dalvara.base.util.ui.frame.AboutBoxFrame;
import com.dalvara.base.util.ui.panel.NetworkPreferencesTabPanel;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.data.Task;
import com.dalvara.ts.ui.frame.PreferencesFrame;
import com.dalvara.ts.ui.frame.TaskListFrame;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * The start on OS X, here with the stand-ins of "open" and "say" from stubs/bin.
 */
class MacStarterTest {

	@Test
	void macStarterGivesEveryWindowTheMenuBarAndRunsTasksThroughOpen() throws Exception {
		Preferences preferences = TestSupport.freshPreferences();
		// These are the same two settings TestSupport.start writes: the setup assistant is marked
		// as already run and the update check at startup is turned off.
		preferences.putInt("setupAssistantLastRun", 18);
		preferences.putBoolean("checkForUpdatesOnStartup", false);
		preferences.putBoolean("observer.TextToSpeechNotificationObserver", true);
		// SAY_FILE must be set in the environment, or new File(null) throws NullPointerException.
		// Deleting the file first means the final contains() checks can only match text written
		// during this run.
		File spoken = new File(System.getenv("SAY_FILE"));
		spoken.delete();
		// This test does not use TestSupport.start, so it writes the task file itself at the
		// Library path it expects the OS X start to read.
		File taskFile = new File(System.getProperty("user.home"), "Library/Application Support/Task Till Dawn/tasks.properties");
		taskFile.getParentFile().mkdirs();
		Properties tasks = new Properties();
		// computeNextExecution gives manual tasks no planned time, so the successful run counted
		// below is the one requested through tryToExecute.
		TestSupport.addTask(tasks, 0, "Opened", TestSupport.script("ok.sh", "exit 0"), "MANUAL_EXECUTION");
		try (OutputStream out = new FileOutputStream(taskFile)) {
			tasks.storeToXML(out, null);
		}

		MacStarter.main(new String[0]);
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();
		assertEquals(AbstractApplication.Platform.OS_X, application.getPlatform());

		// The window can be registered before it is showing, so the lookup is followed by a wait
		// rather than an immediate check.
		TaskListFrame list = TestSupport.onEdt(() -> application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class));
		TestSupport.waitUntil(list::isShowing, "the Tasks window");
		assertNotNull(list.getJMenuBar());
		// handleAbout and the lookup share one onEdt call, so the lookup sees the window that
		// handleAbout registered.
		AboutBoxFrame about = TestSupport.onEdt(() -> {
			application.handleAbout();
			return application.getUIManager().getLastRegisteredApplicationWindow(AboutBoxFrame.class);
		});
		assertNotNull(about.getJMenuBar());

		// a tab chosen again once the preferences show is laid out
		PreferencesFrame preferencesFrame = TestSupport.onEdt(() -> {
			application.handlePreferences();
			return application.getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class);
		});
		TestSupport.waitUntil(preferencesFrame::isShowing, "the preferences");
		// The parent of the Network tab's panel is the container that holds the tabs; it is kept
		// so its layout can be checked after switching back.
		Container tabPanel = TestSupport.onEdt(() -> {
			TestSupport.click(preferencesFrame, "Network");
			return TestSupport.find(preferencesFrame, NetworkPreferencesTabPanel.class, p -> true).get(0).getParent();
		});
		TestSupport.onEdt(() -> {
			TestSupport.click(preferencesFrame, "General");
			return null;
		});
		// isValid turns true once the container has been laid out after "General" was chosen;
		// without that, the wait fails after 20 seconds.
		TestSupport.waitUntil(tabPanel::isValid, "the General tab laid out");

		// with no AppleScript engine, the login item can't be made, and that is told
		File bundle = new File(System.getProperty("user.home"), "Task Till Dawn.app");
		// An empty file named like the executable goes inside a folder ending in .app, and
		// launch4j.exedir points at that folder. The system property stays set for any later test
		// in the same JVM.
		bundle.mkdirs();
		Files.write(new File(bundle, "Task Till Dawn.exe").toPath(), new byte[0]);
		System.setProperty("launch4j.exedir", bundle.getPath());
		assertFalse(AutostartHelper.setAutostartEnabled(true));

		// "Opened" is the only task in the file, so it is at index 0. Its options are set before
		// the run is requested.
		Task task = application.getTaskManager().getTasksInQueue()[0];
		task.setExecutionOptions(EnumSet.of(Task.ExecutionOptions.WAIT_FOR_TASK_TO_FINISH));
		application.getTaskManager().tryToExecute(task);
		TestSupport.waitUntil(() -> task.getSuccessfulExecutionCount() == 1, "the run through open");

		// the speech notifier hears the start and the run, through the stand-in of "say"
		TestSupport.waitUntil(() -> {
			try {
				String text = Files.readString(spoken.toPath());
				return text.contains("Task Till Dawn 1.91 has started.") && text.contains("Task \"Opened\" is being executed.");
			} catch (IOException e) {
				return false;
			}
		}, "the spoken notifications");
	}
}
