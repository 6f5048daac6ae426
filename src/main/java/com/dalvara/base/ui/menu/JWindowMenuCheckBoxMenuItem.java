package com.dalvara.base.ui.menu;

import com.dalvara.base.ui.frame.AbstractApplicationWindow;

import javax.swing.JCheckBoxMenuItem;

/**
 * The type represents a specialized {@link JCheckBoxMenuItem} that is used in the window menu.
 */
public class JWindowMenuCheckBoxMenuItem extends JCheckBoxMenuItem {

    /** The window this menu item is linked to. */
    private AbstractApplicationWindow window = null;

    /**
     * Instantiates a new {@link JWindowMenuCheckBoxMenuItem}.
     */
    public JWindowMenuCheckBoxMenuItem() {
        super();
    }

    /**
     * Instantiates a new {@link JWindowMenuCheckBoxMenuItem}.
     *
     * @param identifier the text of the menu item
     */
    public JWindowMenuCheckBoxMenuItem(String identifier) {
        super(identifier);
    }

    /**
     * Gets the window this menu item is linked to.
     *
     * @return the linked window or <code>null</code> if no window is linked
     */
    public AbstractApplicationWindow getWindow() {
        // Stays null until setWindow is called; callers must handle a menu item with no linked
        // window.
        return window;
    }

    /**
     * Sets the window this menu item shall be linked to.
     *
     * @param window the window to link this menu item to
     */
    public void setWindow(AbstractApplicationWindow window) {
        // Passing null unlinks the item; the previous window is simply replaced.
        this.window = window;
    }
}
