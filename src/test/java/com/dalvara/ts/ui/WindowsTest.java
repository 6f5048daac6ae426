/*
 * Opens each application window through the application's own handler, then checks that its title
 * and every text it shows are filled in with no "#" left over. A shared helper closes the window
 * with a WINDOW_CLOSING event, then confirms the UI manager no longer lists it and that opening it
 * again gives a new instance. A separate test checks that the bounds saved when the Tasks window
 * closes come back when it reopens.
 */
package com.dalvara.ts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.util.ApplicationUtilities;
import com.dalvara.base.util.ui.frame.AboutBoxFrame;
import com.dalvara.ts.TestSupport;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.ui.frame.PreferencesFrame;
import com.dalvara.ts.ui.frame.TaskConfigurationFrame;
import com.dalvara.ts.ui.frame.TaskListFrame;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each window opens from the program's own handler with its labels
 * resolved, and opens again after it was closed.
 */
class WindowsTest {

	private static TaskTillDawnApplication application;

	@BeforeAll
	static void start() throws Exception {
		// The application starts with no tasks, so every window opens empty.
		application = TestSupport.start(new Properties());
	}

	@Test
	void tasksWindowOpensAgainAfterItWasClosed() throws Exception {
		openCloseAndOpenAgain(TaskListFrame.class, application::showTaskListWindow);
	}

	@Test
	void newTaskWindowOpensAgainAfterItWasClosed() throws Exception {
		openCloseAndOpenAgain(TaskConfigurationFrame.class, application::handleNewTask);
	}

	@Test
	void preferencesOpenAgainAfterTheyWereClosed() throws Exception {
		openCloseAndOpenAgain(PreferencesFrame.class, application::handlePreferences);
	}

	@Test
	void aboutBoxOpensAgainAfterItWasClosed() throws Exception {
		openCloseAndOpenAgain(AboutBoxFrame.class, application::handleAbout);
		// A missing resource yields this message string rather than an exception.
		assertEquals("Could not load resource \"/resources/missing\"!", ApplicationUtilities.getResourceAsString("/resources/missing"));
	}

	@Test
	void windowPositionIsSavedOnCloseAndRestored() throws Exception {
		TaskListFrame tasks = open(TaskListFrame.class, application::showTaskListWindow);
		TestSupport.onEdt(() -> {
			tasks.setBounds(123, 77, 610, 290);
			tasks.dispatchEvent(new WindowEvent(tasks, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		TestSupport.waitUntil(() -> !tasks.isShowing(), "the window to close");
		// as saved on a screen at 150 %
		application.getPreferences().putFloat("window.TaskListFrame_multiplier", 1.5f);
		TaskListFrame reopened = open(TaskListFrame.class, application::showTaskListWindow);
		assertEquals(new Rectangle(123, 77, 610, 290), TestSupport.onEdt(reopened::getBounds));
		TestSupport.onEdt(() -> {
			reopened.dispose();
			return null;
		});
	}

	private <T extends AbstractApplicationWindow> void openCloseAndOpenAgain(Class<T> type, Runnable handler) throws Exception {
		T first = open(type, handler);
		TestSupport.onEdt(() -> {
			first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		TestSupport.waitUntil(() -> !first.isShowing(), "the window to close");
		// After closing, the UI manager must return null for the type, so the next open has to
		// build a new window.
		assertNull(TestSupport.onEdt(() -> application.getUIManager().getLastRegisteredApplicationWindow(type)));

		T second = open(type, handler);
		assertNotSame(first, second);
	}

	private <T extends AbstractApplicationWindow> T open(Class<T> type, Runnable handler) throws Exception {
		T window = TestSupport.onEdt(() -> {
			handler.run();
			return application.getUIManager().getLastRegisteredApplicationWindow(type);
		});
		// The window can become visible after the handler returns, so the test waits for
		// isShowing.
		TestSupport.waitUntil(window::isShowing, type.getSimpleName() + " showing");
		// Any "#" in a title or text counts as a label key that was never resolved.
		assertFalse(window.getTitle().contains("#"), window.getTitle());
		for (String text : TestSupport.onEdt(() -> TestSupport.texts(window))) {
			assertFalse(text.contains("#"), "unresolved label in " + type.getSimpleName() + ": " + text);
		}
		assertTrue(window.getTitle().length() > 0);
		return window;
	}
}
