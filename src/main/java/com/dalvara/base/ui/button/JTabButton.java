package com.dalvara.base.ui.button;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A tool bar button for a tab, which shows other icons while its tab is active.
 */
public class JTabButton extends JButton {

	private Icon activeIcon;
	private Icon pressedActiveIcon;
	private Icon inactiveIcon;
	private Icon pressedInactiveIcon;
	private boolean active = false;

	public JTabButton() {
		super();
	}

	public void setActiveIcon(Icon activeIcon) {
		this.activeIcon = activeIcon;
	}

	public void setPressedActiveIcon(Icon pressedActiveIcon) {
		this.pressedActiveIcon = pressedActiveIcon;
	}

	/**
	 * Shows the active icons.
	 */
	public void setActive() {
		// Only the first call keeps the inactive icons, so a second call doesn't overwrite them
		// with the active ones.
		if (!this.active) {
			this.inactiveIcon = getIcon();
			this.pressedInactiveIcon = getPressedIcon();
			this.active = true;
		}
		// With no active icon set, the button shows no icon while active.
		setIcon(this.activeIcon);
		setPressedIcon(this.pressedActiveIcon);
		setSelected(true);
	}

	/**
	 * Shows the icons of an inactive tab again.
	 */
	public void setInactive() {
		// A button never made active keeps its icons here.
		if (this.active) {
			this.active = false;
			setIcon(this.inactiveIcon);
			setPressedIcon(this.pressedInactiveIcon);
		}
		setSelected(false);
	}
}
