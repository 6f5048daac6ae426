package com.dalvara.base.ui.frame;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.UIManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * The base class of every application window. It gives access to the application and its
 * localized texts, and adds closing by escape, dragging by a component and full screen.
 */
public abstract class AbstractApplicationWindow extends JFrame {

	private static final String ESCAPE_ACTION_KEY = "closeWindowOnEscape";

	/**
	 * Whether the window may be put into full screen
	 */
	private boolean windowCanFullScreen = false;

	/**
	 * Whether the window is in full screen now
	 */
	private boolean windowFullScreen = false;

	public AbstractApplicationWindow() {
		super();
	}

	/**
	 * @return the running application
	 */
	public AbstractApplication getApplication() {
		return Starter.getApplication();
	}

	/**
	 * @return the UI manager of the running application
	 */
	public UIManager getUIManager() {
		return getApplication().getUIManager();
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
	 * Lets the user move the window by dragging the given component.
	 * 
	 * @param component
	 *            the component that drags the window
	 */
	public void enableMouseDragging(Component component) {
		MouseAdapter dragger = new MouseAdapter() {

			private Point start = null;

			@Override
			public void mousePressed(MouseEvent e) {
				// Each press replaces the start point; a release doesn't clear it.
				this.start = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Null until the first press, so a drag arriving before any press is ignored.
				if (this.start != null) {
					// The event point is relative to the component, which moves with the window,
					// so the offset from the press is the move: press at (10,5), drag to (30,5),
					// and the window moves 20 px right.
					setLocation(getX() + e.getX() - this.start.x, getY() + e.getY() - this.start.y);
				}
			}
		};
		// Both are needed: presses arrive as mouse events, drags as motion events.
		component.addMouseListener(dragger);
		component.addMouseMotionListener(dragger);
	}

	/**
	 * Lets escape close the window as its close button does.
	 */
	public void setAllowEscapeToCloseWindow(boolean allow) {
		setAllowEscapeToCloseWindow(allow, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// WINDOW_CLOSING makes escape act as the close button does.
				dispatchEvent(new WindowEvent(AbstractApplicationWindow.this, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/**
	 * Lets escape perform the given action.
	 */
	public void setAllowEscapeToCloseWindow(boolean allow, Action action) {
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		if (allow) {
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, ESCAPE_ACTION_KEY);
			// Calling again replaces the earlier action under the same key.
			getRootPane().getActionMap().put(ESCAPE_ACTION_KEY, action);
		} else {
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(escape);
			// Disabling also removes the action, unlike in the dialog.
			getRootPane().getActionMap().remove(ESCAPE_ACTION_KEY);
		}
	}

	public void setWindowCanFullScreen(boolean windowCanFullScreen) {
		this.windowCanFullScreen = windowCanFullScreen;
	}

	public boolean isWindowFullScreen() {
		return this.windowFullScreen;
	}

	/**
	 * Switches a window that may go full screen between full screen and its normal size.
	 */
	public void toggleFullScreen() {
		// Does nothing, and keeps the flag, unless setWindowCanFullScreen(true) was called.
		if (!this.windowCanFullScreen) {
			return;
		}
		this.windowFullScreen = !this.windowFullScreen;
		if (this.windowFullScreen) {
			// Full screen here means MAXIMIZED_BOTH, with the other state bits kept; maximizing by
			// other means doesn't change the flag.
			setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);
		} else {
			setExtendedState(getExtendedState() & ~Frame.MAXIMIZED_BOTH);
		}
	}
}
