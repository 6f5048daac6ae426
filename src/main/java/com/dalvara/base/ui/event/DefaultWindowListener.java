package com.dalvara.base.ui.event;

import com.dalvara.base.Starter;
import com.dalvara.base.ui.UIManager;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The listener UIManager adds to every registered window: it keeps the window menus and the menu
 * item states current, saves the window's position when it is closed and unregisters a disposed
 * window.
 */
public class DefaultWindowListener extends WindowAdapter {

	@Override
	public void windowActivated(WindowEvent e) {
		UIManager uiManager = Starter.getApplication().getUIManager();
		uiManager.updateWindowMenus();
		// The menu item states follow the window that has just become active.
		uiManager.updateMenuItemStates(e.getWindow());
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		Starter.getApplication().getUIManager().updateWindowMenus();
	}

	@Override
	public void windowIconified(WindowEvent e) {
		Starter.getApplication().getUIManager().updateWindowMenus();
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		Starter.getApplication().getUIManager().updateWindowMenus();
	}

	@Override
	public void windowClosed(WindowEvent e) {
		UIManager uiManager = Starter.getApplication().getUIManager();
		// The cast throws ClassCastException for any window that isn't an
		// AbstractApplicationWindow.
		AbstractApplicationWindow window = (AbstractApplicationWindow) e.getWindow();
		// The state is saved while the window is still registered, and only a registered window is
		// handled.
		if (uiManager.isRegisteredApplicationWindow(window)) {
			uiManager.saveWindowState(window);
			uiManager.unregisterApplicationWindow(window);
		}
	}
}
