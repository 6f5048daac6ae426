/*
 * Holds preference key names, each paired with the default used when no value is stored;
 * MacStarter reads HIDE_DOCK_ICON with its default from a user-root preferences node.
 */
package com.dalvara.ts.constants;

/**
 * Preferences Constants for the Task Manager Application.
 * 
 */
public class PrefConstants {

	public static final String SETUP_ASSISTANT_LAST_RUN = "setupAssistantLastRun";
	/**
	 * Read as an int, so 0 is what a lookup returns when the key has never been stored.
	 */
	public static final int SETUP_ASSISTANT_LAST_RUN_DEFAULT = 0;
	
	public static final String HIDE_DOCK_ICON = "hideDockIcon";
	public static final boolean HIDE_DOCK_ICON_DEFAULT = false;

	public static final String AUTO_STARTUP = "autoStartup";
	public static final boolean AUTO_STARTUP_DEFAULT = false;

	public static final String SHOW_TASKLIST_ON_STARTUP = "showTasklistOnStartup";
	public static final boolean SHOW_TASKLIST_ON_STARTUP_DEFAULT = true;

	/**
	 * The key string differs from the constant name, so lookups must go through the constant
	 * rather than the name.
	 */
	public static final String SHOW_MENU_ITEM = "menuItemEnabled";
	public static final boolean SHOW_MENU_ITEM_DEFAULT = true;

	public static final String USE_BW_MENU_ITEM = "useBlackAndWhiteMenuItemEnabled";
	public static final boolean USE_BW_MENU_ITEM_DEFAULT = false;

	public static final String SHOW_TASKS_IN_MENU = "showTasksInMenu";
	public static final boolean SHOW_TASKS_IN_MENU_DEFAULT = true;

	public static final String CHECK_FOR_UPDATES_ON_STARTUP = "checkForUpdatesOnStartup";
	public static final boolean CHECK_FOR_UPDATES_ON_STARTUP_DEFAULT = true;

	public static final String PAUSE_TASK_MANAGER = "pauseTaskManager";
	public static final boolean PAUSE_TASK_MANAGER_DEFAULT = false;
}
