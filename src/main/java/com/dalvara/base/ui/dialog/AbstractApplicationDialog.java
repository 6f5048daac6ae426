/*
 * Base for the application's dialogs. The localized label and message lookups delegate to the
 * running application from Starter, and an escape binding on the root pane can be switched on to
 * close the dialog.
 */
package com.dalvara.base.ui.dialog;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * The base class of the application's dialogs, with access to the application and its localized
 * texts.
 */
public abstract class AbstractApplicationDialog extends JDialog {

	/**
	 * Key that ties the escape keystroke in the input map to the closing action in the action map.
	 */
	private static final String ESCAPE_ACTION_KEY = "closeDialogOnEscape";

	public AbstractApplicationDialog(Window owner, Dialog.ModalityType modalityType) {
		super(owner, modalityType);
	}

	/**
	 * @return the running application
	 */
	public AbstractApplication getApplication() {
		return Starter.getApplication();
	}

	public String getLabel(String key) {
		return getApplication().getLabel(key);
	}

	public String getLabel(String key, Object... args) {
		return getApplication().getLabel(key, args);
	}

	public String getMessage(String key) {
		return getApplication().getMessage(key);
	}

	public String getMessage(String key, Object... args) {
		return getApplication().getMessage(key, args);
	}

	/**
	 * Lets escape close the dialog as its close button does.
	 */
	public void setAllowEscapeToCloseDialog(boolean allow) {
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		if (allow) {
			// Bound for the whole focused window, so escape works whichever component has focus.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, ESCAPE_ACTION_KEY);
			getRootPane().getActionMap().put(ESCAPE_ACTION_KEY, new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Sends a window-closing event, so the default close operation and the window
					// listeners act as they do for the close button.
					dispatchEvent(new WindowEvent(AbstractApplicationDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			});
		} else {
			// Only the key binding goes; the action stays in the action map and is replaced when
			// escape is allowed again.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(escape);
		}
	}
}
