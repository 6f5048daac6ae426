/*
 * Starts the program once for the whole class through TestSupport.start, with two tasks that run
 * /bin/true. The first test checks the queue, the Tasks window list, the startup count and the
 * tray popup menu. The second test overwrites the task file with unreadable text and expects
 * loadTasks to fall back to the ".previous" copy. Both tests share the static application, and the
 * first reads only state loaded at the start, so it does not depend on what the second writes.
 */
package com.dalvara.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.data.Task;
import com.dalvara.ts.ui.frame.TaskListFrame;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start from WinStarter, the task file and the tray menu.
 */
class StartTest {

	/**
	 * Set once in start() and shared by both tests.
	 */
	private static TaskTillDawnApplication application;

	@BeforeAll
	static void start() throws Exception {
		Properties tasks = new Properties();
		TestSupport.addTask(tasks, 0, "Backup", new File("/bin/true"), "MANUAL_EXECUTION");
		TestSupport.addTask(tasks, 1, "Cleanup", new File("/bin/true"), "INTERVAL_IN_SECONDS");
		application = TestSupport.start(tasks);
	}

	@Test
	void startQueuesTheStoredTasksAndListsThemInTheTasksWindow() throws Exception {

		// The queue keeps the order of the indices 0 and 1 from the file.
		Task[] queued = application.getTaskManager().getTasksInQueue();
		assertEquals(2, queued.length);
		assertEquals("Backup", queued[0].getName());
		assertEquals("Cleanup", queued[1].getName());
		assertTrue(application.getTaskManager().isAlive());

		TaskListFrame frame = TestSupport.onEdt(() -> application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class));
		TestSupport.waitUntil(frame::isShowing, "the Tasks window");
		assertEquals("Tasks", frame.getTitle());
		JList<?> list = TestSupport.find(frame, JList.class, l -> true).get(0);
		// The model size is read on the event thread; the element reads that follow call the model
		// directly.
		assertEquals(2, (int) TestSupport.onEdt(() -> list.getModel().getSize()));
		assertEquals("Backup", ((Task) list.getModel().getElementAt(0)).getName());
		assertEquals("Cleanup", ((Task) list.getModel().getElementAt(1)).getName());

		// TestSupport.start cleared the preferences before this start, so the count begins from
		// nothing and reads 1.
		assertEquals(1, application.getApplicationStartupCount());

		// one tray menu item per task beside the commands
		assertTrue(SystemTray.isSupported(), "a tray is needed (trayer)");
		// Exactly one tray icon is expected, so icons[0] is that icon.
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icons.length);
		// The popup labels are collected in item order on the event thread.
		List<String> items = TestSupport.onEdt(() -> {
			List<String> labels = new ArrayList<String>();
			for (int i = 0; i < icons[0].getPopupMenu().getItemCount(); i++) {
				labels.add(icons[0].getPopupMenu().getItem(i).getLabel());
			}
			return labels;
		});
		// containsAll ignores order and extra entries; each task appears as "- " followed by its
		// name.
		assertTrue(items.containsAll(Arrays.asList("Show task list", "- Backup", "- Cleanup", "New task", "About ...", "Check for updates ...",
				"Donate ...", "Preferences", "Pause scheduling", "Quit")), items.toString());
	}

	/**
	 * A task file that can't be read is replaced by its previous copy.
	 */
	@Test
	void brokenTaskFileFallsBackToThePreviousCopy() throws Exception {
		Properties previous = new Properties();
		TestSupport.addTask(previous, 0, "Kept", new File("/bin/true"), "MANUAL_EXECUTION");
		// The backup path is the task path plus ".previous", the same file startAsWinStarter
		// deletes before every start.
		File taskFile = new File(application.getTaskPropertiesFileNameAndPath());
		try (OutputStream out = new FileOutputStream(taskFile.getPath() + ".previous")) {
			previous.storeToXML(out, null);
		}
		// "broken" is not a valid XML properties file, so reading it fails and the fallback is
		// taken.
		Files.writeString(taskFile.toPath(), "broken");

		// Both loadTasks() and loadTasks(taskFile) must return the task from the copy, "Kept".
		Task[] loaded = application.loadTasks();
		assertEquals(1, loaded.length);
		assertEquals("Kept", loaded[0].getName());
		assertEquals("Kept", application.loadTasks(taskFile)[0].getName());
	}
}
