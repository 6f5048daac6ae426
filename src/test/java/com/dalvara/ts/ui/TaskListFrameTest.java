/*
 * Drives the Tasks window and the task configuration window the way a user would, and checks the
 * result in the task manager's queue, its schedule and the saved task store. Setup starts the
 * application once with two manual tasks and keeps the open Tasks window in a shared static field.
 * The first test creates a task and passes every input check along the way. Another test inserts
 * and removes a queued task above the selection, then closes and reopens the window, putting the
 * new window back in the shared field. The last test edits, duplicates and removes the selected
 * task.
 */
package com.dalvara.ts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvara.ts.TestSupport;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.data.Task;
import com.dalvara.ts.ui.frame.TaskConfigurationFrame;
import com.dalvara.ts.ui.frame.TaskListFrame;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A new task through the task configuration window, edit, duplicate and remove
 * from the Tasks window, and tasks dropped on its list.
 */
class TaskListFrameTest {

	private static TaskTillDawnApplication application;
	private static TaskListFrame frame;

	@BeforeAll
	static void start() throws Exception {
		Properties tasks = new Properties();
		// Two manual tasks are loaded, so "Existing" sits at index 0 of the queue, which the edit
		// and removal test relies on.
		TestSupport.addTask(tasks, 0, "Existing", TestSupport.script("ok.sh", "exit 0"), "MANUAL_EXECUTION");
		TestSupport.addTask(tasks, 1, "Kept", TestSupport.script("ok.sh", "exit 0"), "MANUAL_EXECUTION");
		application = TestSupport.start(tasks);
		// The window is taken from the UI manager's registry, so the tests act on the same
		// instance the application shows.
		frame = TestSupport.onEdt(() -> application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class));
	}

	@Test
	void newTaskIsCheckedThenQueuedScheduledAndSaved() throws Exception {
		TestSupport.onEdt(() -> {
			TestSupport.click(frame, "New task");
			return null;
		});
		// The radio button check confirms the new task window opens with "Execute every" already
		// selected.
		TaskConfigurationFrame config = (TaskConfigurationFrame) TestSupport.waitForWindow(w -> w instanceof TaskConfigurationFrame, "the task window");
		assertTrue(TestSupport.find(config, JRadioButton.class, b -> "Execute every".equals(b.getText())).get(0).isSelected());
		// The click runs through later instead of onEdt, so this thread stays free to answer the
		// message the click brings up.
		TestSupport.later(() -> TestSupport.click(config, "Create task"));
		assertEquals("Please specify a name for the task.", TestSupport.answerOptionPane("OK"));

		TestSupport.onEdt(() -> {
			TestSupport.find(config, JTextField.class, f -> true).get(0).setText("Nightly");
			return null;
		});
		TestSupport.later(() -> TestSupport.click(config, "Create task"));
		assertEquals("Please select a file or an application.", TestSupport.answerOptionPane("OK"));

		File script = TestSupport.script("nightly.sh", "exit 0");
		TestSupport.later(() -> TestSupport.click(config, "Select file ..."));
		// The file dialog is found as whichever window contains a JFileChooser, then the script is
		// chosen in it.
		JFileChooser chooser = TestSupport.find(TestSupport.waitForWindow(w -> !TestSupport.find(w, JFileChooser.class, c -> true).isEmpty(), "the file dialog"),
				JFileChooser.class, c -> true).get(0);
		TestSupport.onEdt(() -> {
			chooser.setSelectedFile(script);
			chooser.approveSelection();
			return null;
		});

		TestSupport.onEdt(() -> {
			TestSupport.find(config, JRadioButton.class, b -> "Execute every".equals(b.getText())).get(0).doClick();
			// The interval field is found by its initial text, either 3600 or 1, and filled with a
			// non-number to trigger the whole-number check.
			TestSupport.find(config, JTextField.class, f -> "3600".equals(f.getText()) || "1".equals(f.getText())).get(0).setText("x");
			return null;
		});
		TestSupport.later(() -> TestSupport.click(config, "Create task"));
		assertEquals("The interval must be a whole number.", TestSupport.answerOptionPane("OK"));

		TestSupport.onEdt(() -> {
			// The field still holding "x" is the interval field, so the valid value 10 goes into
			// the right place.
			TestSupport.find(config, JTextField.class, f -> "x".equals(f.getText())).get(0).setText("10");
			TestSupport.click(config, "Create task");
			return null;
		});
		TestSupport.waitUntil(() -> !config.isShowing(), "the task window to close");
		// The new task is expected at the end of the queue, the last element of getTasksInQueue.
		Task created = application.getTaskManager().getTasksInQueue()[application.getTaskManager().getTasksInQueue().length - 1];
		assertEquals("Nightly", created.getName());
		assertEquals(Task.Interval.INTERVAL_IN_SECONDS, created.getInterval());
		assertNotNull(application.getTaskManager().getNextPlannedExecution(created));
		// Reloading from storage proves the task was saved as well as queued.
		Task[] stored = application.loadTasks();
		assertEquals("Nightly", stored[stored.length - 1].getName());
		JList<?> list = TestSupport.find(frame, JList.class, l -> true).get(0);
		// The list may catch up later than the queue, so the test waits until the two sizes match.
		TestSupport.waitUntil(() -> list.getModel().getSize() == application.getTaskManager().getTasksInQueue().length, "the new task in the list");
	}

	/**
	 * A task dropped above the selected one, or taken away again, leaves the selection on
	 * its task; closing the window empties list and selection together.
	 */
	@Test
	void selectionStaysOnItsTaskWhenRowsAreInsertedAndRemovedAbove() throws Exception {
		JList<?> list = TestSupport.find(frame, JList.class, l -> true).get(0);
		// The last row is selected, so an insert at index 0 lands above it and shifts its index.
		Object selected = TestSupport.onEdt(() -> {
			list.setSelectedIndex(list.getModel().getSize() - 1);
			return list.getSelectedValue();
		});
		Task dropped = new Task();
		dropped.setName("Dropped");
		dropped.setExecutableFile(TestSupport.script("dropped.sh", "exit 0"));
		dropped.setInterval(Task.Interval.MANUAL_EXECUTION);
		application.getTaskManager().insertTaskIntoQueue(dropped, 0);
		TestSupport.waitUntil(() -> list.getModel().getElementAt(0) == dropped, "the dropped task in the list");
		// assertSame compares identity: the selection must follow the same task object, not stay
		// on a row number.
		assertSame(selected, TestSupport.onEdt(list::getSelectedValue));
		application.getTaskManager().removeTaskFromQueue(dropped);
		TestSupport.waitUntil(() -> list.getModel().getElementAt(0) != dropped, "the dropped task gone");
		assertSame(selected, TestSupport.onEdt(list::getSelectedValue));

		TestSupport.onEdt(() -> {
			// Closing is sent as a WINDOW_CLOSING event, the way the window's close button would
			// send it.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		TestSupport.waitUntil(() -> list.getModel().getSize() == 0, "the list emptied");
		assertNull(TestSupport.onEdt(list::getSelectedValue));
		// The closed window is replaced in the shared field with a freshly shown one, so the other
		// tests still find a live Tasks window.
		frame = TestSupport.onEdt(() -> {
			application.showTaskListWindow();
			return application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class);
		});
	}

	@Test
	void editDuplicateAndRemoveActOnTheSelectedTask() throws Exception {
		// The lookup uses the id string set up for the "Existing" task.
		Task existing = application.getTaskManager().getTaskForId("id-Existing");
		JList<?> list = TestSupport.find(frame, JList.class, l -> true).get(0);
		TestSupport.onEdt(() -> {
			list.setSelectedIndex(0);
			frame.editSelectedTasks();
			return null;
		});
		TaskConfigurationFrame edit = (TaskConfigurationFrame) TestSupport.waitForWindow(w -> w instanceof TaskConfigurationFrame, "the edit window");
		// Identity, not equality: the edit window must work on the queued task itself.
		assertTrue(edit.getTask() == existing);
		assertEquals("Edit task \"Existing\"", edit.getTitle());
		TestSupport.onEdt(() -> {
			edit.dispose();
			frame.duplicateSelectedTasks();
			return null;
		});
		TaskConfigurationFrame copy = (TaskConfigurationFrame) TestSupport.waitForWindow(w -> w instanceof TaskConfigurationFrame, "the copy window");
		assertEquals("Existing (copy)", copy.getTask().getName());
		// The copy must get a new id, or it would clash with the original in the queue.
		assertTrue(!copy.getTask().getId().equals(existing.getId()));
		TestSupport.onEdt(() -> {
			copy.dispose();
			return null;
		});

		TestSupport.later(frame::showTaskRemovalConfirmationDialog);
		// Cancel must leave the task at index 0 in both the queue and the list model.
		TestSupport.answerOptionPane("Cancel");
		assertEquals(0, application.getTaskManager().indexOfTaskInQueue(existing));
		assertEquals(existing, list.getModel().getElementAt(0));
		TestSupport.later(frame::showTaskRemovalConfirmationDialog);
		TestSupport.answerOptionPane("OK");
		// The removal is checked by waiting for indexOfTaskInQueue to return -1.
		TestSupport.waitUntil(() -> application.getTaskManager().indexOfTaskInQueue(existing) == -1, "the removal");
	}
}
