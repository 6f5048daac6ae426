package com.dalvara.base.ui.event;

import com.dalvara.base.Starter;
import com.dalvara.base.ui.UIManager;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.menu.JWindowMenuCheckBoxMenuItem;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;

/**
 * The listener of every menu item: it calls the handler method that the menu configuration names
 * for the item's id, on the application or on a window of the handler class. A window menu item
 * brings its window to the front.
 */
public class DefaultMenuItemActionListener implements ActionListener {

	private final Logger logger = Logger.getLogger(DefaultMenuItemActionListener.class.getName());

	@Override
	public void actionPerformed(ActionEvent e) {
		// Events from anything but a menu item are ignored.
		if (!(e.getSource() instanceof JMenuItem)) {
			return;
		}
		UIManager uiManager = Starter.getApplication().getUIManager();

		// Window menu items are handled before the id lookup, so their names are never used as
		// handler ids.
		if (e.getSource() instanceof JWindowMenuCheckBoxMenuItem && ((JWindowMenuCheckBoxMenuItem) e.getSource()).getWindow() != null) {
			AbstractApplicationWindow window = ((JWindowMenuCheckBoxMenuItem) e.getSource()).getWindow();
			// Clears only the iconified bit, so a maximized window comes back maximized.
			window.setExtendedState(window.getExtendedState() & ~Frame.ICONIFIED);
			uiManager.showWindow(window, false);
			return;
		}

		// The item's component name is its id in the menu configuration.
		String id = ((JMenuItem) e.getSource()).getName();
		if (id == null) {
			return;
		}
		String handlerMethod = uiManager.getHandlerMethodForMenuByID(id);
		if (handlerMethod == null) {
			return;
		}
		String data = uiManager.getDataForMenuByID(id);
		AbstractApplicationWindow window = getHandlerWindow(uiManager, uiManager.getHandlerClassForMenuByID(id));
		// Falls back to the application when there is no handler window or it has no method of
		// that name and signature.
		if (window == null || !invoke(window, handlerMethod, data)) {
			invoke(Starter.getApplication(), handlerMethod, data);
		}
	}

	/**
	 * @return the frontmost window of the handler class, else the last one registered, or null
	 *         when the handler is the application
	 */
	private AbstractApplicationWindow getHandlerWindow(UIManager uiManager, String handlerClass) {
		// Null means the application itself handles the item.
		if (handlerClass == null || handlerClass.equals(Starter.getApplication().getClass().getName())) {
			return null;
		}
		AbstractApplicationWindow window = uiManager.getFrontmostWindow();
		// An exact class-name match; a subclass of the handler class isn't taken here.
		if (window != null && window.getClass().getName().equals(handlerClass)) {
			return window;
		}
		try {
			// asSubclass throws ClassCastException when the named class is not a window.
			return uiManager.getLastRegisteredApplicationWindow(Class.forName(handlerClass).asSubclass(AbstractApplicationWindow.class));
		} catch (ClassNotFoundException | ClassCastException e) {
			this.logger.log(Level.WARNING, "Unknown menu handler class \"" + handlerClass + "\"!", e);
			return null;
		}
	}

	/**
	 * Calls the handler method, with the entry's data when it has some.
	 * 
	 * @return false when the target has no such method
	 */
	private boolean invoke(Object target, String methodName, String data) {
		try {
			if (data != null) {
				// Only a public method is found: one taking a single String when there is data,
				// else one taking none.
				target.getClass().getMethod(methodName, String.class).invoke(target, data);
			} else {
				target.getClass().getMethod(methodName).invoke(target);
			}
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		} catch (IllegalAccessException | InvocationTargetException e) {
			this.logger.log(Level.WARNING, "Could not call menu handler \"" + methodName + "\"!", e);
			// True so that a handler which failed isn't called again on the application.
			return true;
		}
	}

	public void handleAbout() {
		Starter.getApplication().handleAbout();
	}

	public void handlePreferences() {
		// Goes through invoke, so nothing happens when the application has no handlePreferences.
		invoke(Starter.getApplication(), "handlePreferences", null);
	}

	public boolean handleQuit() {
		return Starter.getApplication().handleQuit();
	}
}
