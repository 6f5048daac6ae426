package com.dalvara.base.ui.dialog;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser that opens in a given folder and returns the chosen file.
 */
public class JExtendedOpenDialog extends JFileChooser {

	public JExtendedOpenDialog(String title) {
		super();
		setDialogTitle(title);
	}

	/**
	 * @param parent
	 *            the component the dialog is shown for, or null
	 * @param startDirectory
	 *            the folder to start in, or null for the default one
	 * @return the chosen file, or null when the dialog was cancelled
	 */
	public File showOpenDialog(Component parent, String startDirectory) {
		// With null, the chooser stays in its current folder.
		if (startDirectory != null) {
			setCurrentDirectory(new File(startDirectory));
		}
		// Cancel and an error both give null.
		if (showOpenDialog(parent) == APPROVE_OPTION) {
			return getSelectedFile();
		}
		return null;
	}
}
