package com.dalvara.base.ui.event;

import com.dalvara.base.Starter;

import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

/**
 * Keeps the window menus current when a window is iconified, restored or zoomed.
 */
public class DefaultWindowStateListener implements WindowStateListener {

	@Override
	public void windowStateChanged(WindowEvent e) {
		// Every state change refreshes the menus; which bits changed isn't checked.
		Starter.getApplication().getUIManager().updateWindowMenus();
	}
}
