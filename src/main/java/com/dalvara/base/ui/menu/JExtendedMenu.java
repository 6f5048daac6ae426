package com.dalvara.base.ui.menu;

import javax.swing.JMenu;

/**
 * The class is an extended {@link JMenu} and used to differ between different menu types.
 */
public class JExtendedMenu extends JMenu {

    /** The menu type. */
    private MenuType menuType = MenuType.DEFAULT;

    /**
     * Instantiates a new extended menu.
     */
    public JExtendedMenu() {
        super();
    }

    /**
     * Instantiates a new extended menu.
     *
     * @param identifier the text of this menu
     */
    public JExtendedMenu(String identifier) {
        super(identifier);
    }

    /**
     * Gets the menu type.
     *
     * @return the menu type
     */
    public MenuType getMenuType() {
        return menuType;
    }

    /**
     * Sets the menu type.
     *
     * @param menuType the menu type
     */
    public void setMenuType(MenuType menuType) {
        // No null check is made, so null may be stored and returned by getMenuType.
        this.menuType = menuType;
    }

    /**
     * The types of possible menus.
     */
    public enum MenuType {
        /**
         * DEFAULT is the value a new menu holds until setMenuType is called.
         */
        DEFAULT,
        APPLICATION,
        WINDOW,
        HELP,
        SUBMENU
    }
}
