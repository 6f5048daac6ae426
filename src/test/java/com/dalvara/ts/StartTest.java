package com.dalvara.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.data.Task;
import com.dalvara.ts.ui.frame.TaskListFrame;

import java.awt.SystemTray;
import java.io.File;
import java.util.Properties;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

/**
 * Job 1: the start from WinStarter.
 */
class StartTest {

	@Test
	void startQueuesTheStoredTasksAndListsThemInTheTasksWindow() throws Exception {
		Properties tasks = new Properties();
		TestSupport.addTask(tasks, 0, "Backup", new File("/bin/true"), "MANUAL_EXECUTION");
		TestSupport.addTask(tasks, 1, "Cleanup", new File("/bin/true"), "INTERVAL_IN_SECONDS");
		TaskTillDawnApplication application = TestSupport.start(tasks);

		Task[] queued = application.getTaskManager().getTasksInQueue();
		assertEquals(2, queued.length);
		assertEquals("Backup", queued[0].getName());
		assertEquals("Cleanup", queued[1].getName());
		assertTrue(application.getTaskManager().isAlive());

		TaskListFrame frame = TestSupport.onEdt(() -> application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class));
		TestSupport.waitUntil(frame::isShowing, "the Tasks window");
		assertEquals("Tasks", frame.getTitle());
		JList<?> list = TestSupport.find(frame, JList.class, l -> true).get(0);
		assertEquals(2, (int) TestSupport.onEdt(() -> list.getModel().getSize()));
		assertEquals("Backup", ((Task) list.getModel().getElementAt(0)).getName());
		assertEquals("Cleanup", ((Task) list.getModel().getElementAt(1)).getName());

		if (SystemTray.isSupported()) {
			assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
		}
		assertEquals(1, application.getApplicationStartupCount());
	}
}
