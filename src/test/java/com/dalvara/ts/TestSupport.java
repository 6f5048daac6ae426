/*
 * Shared helpers that start the program as on Windows, build task file content, write shell
 * scripts, run code on the AWT event thread and poll with a 20-second limit. They also search
 * Swing component trees for windows, option panes, buttons and texts. start clears and seeds the
 * preferences before startAsWinStarter writes the task file and starts the application. find is
 * the recursive search that click, texts, waitForWindow callers and answerOptionPane build on.
 */
package com.dalvara.ts;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.core.TaskTillDawnApplication;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

/**
 * Starts the program as WinStarter does, with its own preferences and task file, and finds and
 * works its windows from a test.
 */
public final class TestSupport {

	/**
	 * Only static helpers; no instances.
	 */
	private TestSupport() {
	}

	/**
	 * @return the preferences of the program, emptied
	 */
	public static Preferences freshPreferences() throws Exception {
		// This is the node the tests treat as the program's preferences. clear() removes the keys
		// of this node only and leaves child nodes as they are.
		Preferences preferences = Preferences.userRoot().node("com/dalvara/TaskTillDawn");
		preferences.clear();
		return preferences;
	}

	/**
	 * Starts the program with the setup assistant already run and the given tasks file content.
	 */
	public static TaskTillDawnApplication start(Properties tasks) throws Exception {
		Preferences preferences = freshPreferences();
		preferences.putInt("setupAssistantLastRun", 18);
		preferences.putBoolean("checkForUpdatesOnStartup", false);
		return startAsWinStarter(tasks);
	}

	/**
	 * Writes the tasks to APPDATA/Task Till Dawn/tasks.properties and deletes any ".previous"
	 * copy, so a backup left by an earlier test (StartTest writes one) cannot be loaded. It forces
	 * Platform.WINDOWS before startApplication. If APPDATA is unset, File(String, String) treats
	 * the null parent as absent and the path becomes relative to the working directory.
	 */
	public static TaskTillDawnApplication startAsWinStarter(Properties tasks) throws Exception {
		File taskFile = new File(System.getenv("APPDATA"), "Task Till Dawn/tasks.properties");
		taskFile.getParentFile().mkdirs();
		Files.deleteIfExists(new File(taskFile.getPath() + ".previous").toPath());
		try (OutputStream out = new FileOutputStream(taskFile)) {
			tasks.storeToXML(out, "test tasks");
		}
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();
		application.setPlatform(AbstractApplication.Platform.WINDOWS);
		Starter.startApplication(application, new String[0]);
		// invokeAndWait of an empty callable returns only after the events the start queued before
		// it have been processed.
		onEdt(() -> null);
		return application;
	}

	/**
	 * Adds a task to a task file content.
	 */
	public static void addTask(Properties tasks, int index, String name, File file, String interval) {
		// Keys take the form key[index], and the id is "id-" plus the name. Adding "Backup" at 0
		// gives taskName[0]=Backup and taskId[0]=id-Backup, so two tasks with the same name would
		// share an id. Every task gets 3600 seconds, even a manual one.
		tasks.setProperty("taskName[" + index + "]", name);
		tasks.setProperty("taskId[" + index + "]", "id-" + name);
		tasks.setProperty("taskDescription[" + index + "]", "");
		tasks.setProperty("taskFile[" + index + "]", file.getPath());
		tasks.setProperty("taskInterval[" + index + "]", interval);
		tasks.setProperty("taskIntervalInSeconds[" + index + "]", "3600");
	}

	/**
	 * Writes an executable shell script into the test folder.
	 */
	public static File script(String name, String body) throws IOException {
		// Scripts go to user.home/scripts. Writing the same name again overwrites the file, which
		// several tests do with "ok.sh".
		File folder = new File(System.getProperty("user.home"), "scripts");
		folder.mkdirs();
		File file = new File(folder, name);
		Files.writeString(file.toPath(), "#!/bin/sh\n" + body + "\n");
		file.setExecutable(true);
		return file;
	}

	/**
	 * Runs the callable on the event thread and returns its result, which may be null. On the
	 * event thread itself it is called directly, because invokeAndWait throws an Error there.
	 * Exceptions thrown by the callable are caught there and rethrown on the calling thread.
	 */
	public static <T> T onEdt(Callable<T> callable) throws Exception {
		if (EventQueue.isDispatchThread()) {
			return callable.call();
		}
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/**
	 * Does not wait, unlike onEdt. This matters when the runnable opens a modal dialog, which
	 * would keep invokeAndWait from returning until the dialog closed.
	 */
	public static void later(Runnable runnable) {
		EventQueue.invokeLater(runnable);
	}

	/**
	 * The condition runs on the calling thread, not the event thread, every 50 ms. It is checked
	 * before the deadline test, so a condition already true passes at once. After 20000 ms it
	 * fails with an AssertionError that names what.
	 */
	public static void waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for: " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Waits for a showing window that the predicate accepts.
	 */
	public static Window waitForWindow(Predicate<Window> predicate, String what) throws InterruptedException {
		// Window.getWindows can include windows that are no longer shown, so isShowing filters
		// them out; the first match in array order wins.
		AtomicReference<Window> found = new AtomicReference<Window>();
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && predicate.test(window)) {
					found.set(window);
					return true;
				}
			}
			return false;
		}, what);
		return found.get();
	}

	/**
	 * Waits for an option pane dialog and answers it with the option of the given text.
	 * 
	 * @return the message it showed
	 */
	public static String answerOptionPane(String option) throws Exception {
		// The message goes through String.valueOf, so a non-string message becomes its toString
		// and null becomes "null". The option is clicked on the event thread, and the method
		// returns without waiting for the dialog to close.
		Window dialog = waitForWindow(window -> !find(window, JOptionPane.class, pane -> true).isEmpty(), "an option pane");
		JOptionPane pane = find(dialog, JOptionPane.class, p -> true).get(0);
		String message = String.valueOf(pane.getMessage());
		onEdt(() -> {
			click(dialog, option);
			return null;
		});
		return message;
	}

	/**
	 * Depth-first, with each component added before its descendants. A matching container is
	 * searched as well, so nested matches are all returned. Items of a JMenu sit in its popup
	 * menu, not among its components, so this search does not reach them.
	 */
	public static <T extends Component> List<T> find(Container container, Class<T> type, Predicate<T> predicate) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && predicate.test(type.cast(component))) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type, predicate));
			}
		}
		return found;
	}

	/**
	 * Clicks the button with the given text.
	 */
	public static void click(Container container, String text) {
		// The text must match exactly, and the first button in find order is clicked. doClick
		// fires the action at once, so callers run this inside onEdt.
		List<AbstractButton> buttons = find(container, AbstractButton.class, button -> text.equals(button.getText()));
		if (buttons.isEmpty()) {
			throw new AssertionError("No button \"" + text + "\"");
		}
		buttons.get(0).doClick();
	}

	/**
	 * @return every text of labels and buttons in the container
	 */
	public static List<String> texts(Container container) {
		// Labels come first, then buttons, each in find order; components with null text are
		// skipped.
		List<String> texts = new ArrayList<String>();
		for (javax.swing.JLabel label : find(container, javax.swing.JLabel.class, l -> l.getText() != null)) {
			texts.add(label.getText());
		}
		for (AbstractButton button : find(container, AbstractButton.class, b -> b.getText() != null)) {
			texts.add(button.getText());
		}
		return texts;
	}
}
