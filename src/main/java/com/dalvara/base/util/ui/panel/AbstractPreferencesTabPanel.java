/*
 * Base type for a preferences tab whose subclasses implement saving and loading.
 */
package com.dalvara.base.util.ui.panel;

import javax.swing.JPanel;

public abstract class AbstractPreferencesTabPanel extends JPanel {

	public abstract void savePreferences();
	public abstract void loadPreferences();

}
