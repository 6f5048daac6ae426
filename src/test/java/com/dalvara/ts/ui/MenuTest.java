/*
 * Starts the program with two manual tasks and tests the menu bar of the Tasks window. It covers
 * menu names, item texts, enabled states, rebuilding in place, task commands acting on the list
 * selection, the pause checkbox with its confirmation dialog, and the window menu. All tests share
 * the static frame, so a selection or state change made in one test is still present in the
 * others. Items are looked up by component name through item(), which walks the menus itself.
 */
package com.dalvara.ts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvara.base.ui.menu.JWindowMenuCheckBoxMenuItem;
import com.dalvara.base.util.ui.frame.AboutBoxFrame;
import com.dalvara.ts.TestSupport;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.data.Task;
import com.dalvara.ts.ui.frame.TaskListFrame;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The menu bar of the Tasks window and its commands.
 */
class MenuTest {

	/**
	 * Both are set once in start() and shared by every test.
	 */
	private static TaskTillDawnApplication application;
	private static TaskListFrame frame;

	@BeforeAll
	static void start() throws Exception {
		Properties tasks = new Properties();
		TestSupport.addTask(tasks, 0, "First", TestSupport.script("ok.sh", "exit 0"), "MANUAL_EXECUTION");
		TestSupport.addTask(tasks, 1, "Second", TestSupport.script("ok.sh", "exit 0"), "MANUAL_EXECUTION");
		application = TestSupport.start(tasks);
		frame = TestSupport.onEdt(() -> application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class));
		TestSupport.waitUntil(frame::isShowing, "the Tasks window");
	}

	/**
	 * Items are searched by getName on the event thread. The search runs again on each call, so it
	 * sees menus rebuilt by updateAllMenus. An AssertionError names a missing id.
	 */
	private static JMenuItem item(String id) throws Exception {
		return TestSupport.onEdt(() -> items(frame.getJMenuBar()).stream().filter(i -> id.equals(i.getName())).findFirst()
				.orElseThrow(() -> new AssertionError("no menu item " + id)));
	}

	private static List<JMenuItem> items(JMenuBar bar) {
		List<JMenuItem> items = new ArrayList<JMenuItem>();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			collect(bar.getMenu(i), items);
		}
		return items;
	}

	/**
	 * Each menu is listed before its entries, so submenus are found by name too. getItem returns
	 * null for entries that are not menu items, such as separators, and those are skipped.
	 */
	private static void collect(JMenu menu, List<JMenuItem> items) {
		items.add(menu);
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) instanceof JMenu) {
				collect((JMenu) menu.getItem(i), items);
			} else if (menu.getItem(i) != null) {
				items.add(menu.getItem(i));
			}
		}
	}

	@Test
	void menuBarIsBuiltFromTheConfiguration() throws Exception {
		List<String> menus = TestSupport.onEdt(() -> {
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				names.add(frame.getJMenuBar().getMenu(i).getName());
			}
			return names;
		});
		assertEquals(List.of("menu.application", "menu.file", "menu.task", "menu.window", "menu.help"), menus);
		for (JMenuItem item : TestSupport.onEdt(() -> items(frame.getJMenuBar()))) {
			// No item text may be null or contain "#"; the failure message is the item's name.
			assertFalse(item.getText() == null || item.getText().contains("#"), String.valueOf(item.getName()));
		}
		assertTrue(item("menu.help.updateCheck").isEnabled());
		// Nothing is selected in the list yet, so running selected tasks is disabled.
		assertFalse(item("menu.task.runSelectedTasks").isEnabled());

		// rebuilt in place, each menu keeps its own entries
		TestSupport.onEdt(() -> {
			application.getUIManager().updateAllMenus();
			return null;
		});
		assertEquals("menu.application.about", TestSupport.onEdt(() -> frame.getJMenuBar().getMenu(0).getItem(0).getName()));
		// Index 4 is menu.help, following the order asserted above.
		assertEquals("menu.help.updateCheck", TestSupport.onEdt(() -> frame.getJMenuBar().getMenu(4).getItem(0).getName()));
	}

	@Test
	void taskCommandsActOnTheSelectedTasks() throws Exception {
		// The queue follows the file, so index 1 is "Second"; selecting it must enable the run
		// command. Only Second runs, and disabling acts on the same selection.
		Task first = application.getTaskManager().getTasksInQueue()[0];
		Task second = application.getTaskManager().getTasksInQueue()[1];
		JList<?> list = TestSupport.find(frame, JList.class, l -> true).get(0);
		TestSupport.onEdt(() -> {
			list.setSelectedIndex(1);
			return null;
		});
		assertTrue(item("menu.task.runSelectedTasks").isEnabled());
		TestSupport.onEdt(() -> {
			item("menu.task.runSelectedTasks").doClick();
			return null;
		});
		TestSupport.waitUntil(() -> second.getSuccessfulExecutionCount() == 1, "the selected task to run");
		assertEquals(0, first.getExecutionCount());

		TestSupport.onEdt(() -> {
			item("menu.task.disableSelectedTasks").doClick();
			return null;
		});
		assertFalse(second.isEnabled());
		assertTrue(first.isEnabled());
	}

	@Test
	void pauseCheckboxPausesTheSchedulerAfterConfirmation() throws Exception {
		// doClick opens a modal question here, so it runs through later; inside onEdt the call
		// would not return until the dialog closed. item() declares Exception, so it is wrapped.
		Runnable clickPause = () -> {
			try {
				item("menu.file.pauseTaskManager").doClick();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		TestSupport.later(clickPause);
		// Closing the window through WINDOW_CLOSING counts as not confirming: the manager stays
		// running and the checkbox stays unselected.
		Window question = TestSupport.waitForWindow(w -> !TestSupport.find(w, JOptionPane.class, p -> true).isEmpty(), "the pause question");
		TestSupport.onEdt(() -> {
			question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		TestSupport.waitUntil(() -> !question.isShowing(), "the pause question to close");
		assertFalse(TestSupport.onEdt(application.getTaskManager()::isPaused));
		assertFalse(item("menu.file.pauseTaskManager").isSelected());

		TestSupport.later(clickPause);
		// Answering OK pauses the manager, selects the checkbox, stores pauseTaskManager in the
		// preferences and shows one warning label.
		TestSupport.answerOptionPane("OK");
		TestSupport.waitUntil(() -> application.getTaskManager().isPaused(), "the scheduler to pause");
		assertTrue(item("menu.file.pauseTaskManager").isSelected());
		assertTrue(application.getPreferences().getBoolean("pauseTaskManager", false));
		TestSupport.waitUntil(() -> TestSupport.find(frame, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Scheduling is paused")).size() == 1,
				"the paused warning");

		// Unpausing asks no question: the click inside onEdt returns with the state already off.
		TestSupport.onEdt(() -> {
			item("menu.file.pauseTaskManager").doClick();
			return null;
		});
		assertFalse(application.getTaskManager().isPaused());
		assertFalse(item("menu.file.pauseTaskManager").isSelected());
	}

	@Test
	void windowMenuListsAnOpenedWindowAndBringsItToTheFront() throws Exception {
		// Opening the About box must add a window menu entry whose window is that box and whose
		// text is its title.
		AboutBoxFrame about = TestSupport.onEdt(() -> {
			application.handleAbout();
			return application.getUIManager().getLastRegisteredApplicationWindow(AboutBoxFrame.class);
		});
		TestSupport.waitUntil(about::isShowing, "the about box");
		JWindowMenuCheckBoxMenuItem entry = TestSupport.onEdt(() -> (JWindowMenuCheckBoxMenuItem) items(frame.getJMenuBar()).stream()
				.filter(i -> i instanceof JWindowMenuCheckBoxMenuItem && ((JWindowMenuCheckBoxMenuItem) i).getWindow() == about).findFirst()
				.orElseThrow(() -> new AssertionError("the about box is not in the window menu")));
		assertEquals(about.getTitle(), entry.getText());

		// The Tasks window is brought to the front first, so the About box becoming active shows
		// that the entry's click did it.
		TestSupport.onEdt(() -> {
			frame.toFront();
			frame.requestFocus();
			return null;
		});
		TestSupport.waitUntil(frame::isActive, "the Tasks window in front");
		TestSupport.onEdt(() -> {
			entry.doClick();
			return null;
		});
		TestSupport.waitUntil(about::isActive, "the about box in front");
	}
}
