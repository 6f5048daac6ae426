package com.dalvara.base.ui.dialog;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * An option pane that shows itself as a modal dialog with a title and returns the option chosen.
 */
public class JExtendedDialog extends JOptionPane {

	private final String title;

	/**
	 * @param title
	 *            the dialog title
	 * @param message
	 *            the message shown
	 * @param messageType
	 *            a {@link JOptionPane} message type
	 */
	public JExtendedDialog(String title, Object message, int messageType) {
		super(message, messageType);
		this.title = title;
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 * 
	 * @param owner
	 *            the component the dialog is shown for, or null
	 * @return the option chosen, or null when the dialog was closed
	 */
	public Object showDialog(Component owner) {
		// createDialog makes a modal dialog, so setVisible returns only once it is closed.
		JDialog dialog = createDialog(owner, this.title);
		dialog.setVisible(true);
		dialog.dispose();

		// The pane still holds the value after dispose.
		Object value = getValue();
		// Escape answers CLOSED_OPTION, the close button null
		if (value == UNINITIALIZED_VALUE || Integer.valueOf(CLOSED_OPTION).equals(value)) {
			return null;
		}
		return value;
	}
}
