/*
 * Starts and stops a desktop task scheduler: it loads saved tasks from an XML properties file,
 * hands them to a background task manager, and builds tray and dock menus plus notification
 * observers around it. run must be called once and starts the work in a fixed order: migrate,
 * load, register listeners, start the manager, then do all UI setup on the event thread. Task and
 * list events from the manager trigger storeTasks, which writes the whole queue and keeps the file
 * it replaces as a ".previous" backup. loadTasks falls back to that backup, and handleQuit cancels
 * running tasks before a final save.
 */
package com.dalvara.ts.core;

import com.dalvara.base.constants.AppConstants;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.dialog.JExtendedDialog;
import com.dalvara.base.ui.event.OSXAdapter;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.imaging.ImageBuilder;
import com.dalvara.base.util.ApplicationUtilities;
import com.dalvara.base.util.system.AutostartHelper;
import com.dalvara.base.util.ui.frame.AboutBoxFrame;
import com.dalvara.ts.constants.PrefConstants;
import com.dalvara.ts.constants.TaskTillDawnConstants;
import com.dalvara.ts.core.event.TaskEvent;
import com.dalvara.ts.core.event.TaskEventListener;
import com.dalvara.ts.core.event.TaskListModificationEvent;
import com.dalvara.ts.core.event.TaskListModificationListener;
import com.dalvara.ts.core.event.TaskManagerListener;
import com.dalvara.ts.core.manager.notification.NotificationManager;
import com.dalvara.ts.core.manager.task.SimpleTaskManager;
import com.dalvara.ts.core.manager.task.TaskManager;
import com.dalvara.ts.data.Task;
import com.dalvara.ts.notification.AbstractNotificationObserver;
import com.dalvara.ts.notification.GrowlNotificationObserver;
import com.dalvara.ts.notification.NotificationCenterNotificationObserver;
import com.dalvara.ts.notification.SystemLoggerNotificationObserver;
import com.dalvara.ts.notification.SystemTrayNotificationObserver;
import com.dalvara.ts.notification.SystemTrayTooltipNotificationObserver;
import com.dalvara.ts.notification.TextToSpeechNotificationObserver;
import com.dalvara.ts.ui.dialog.SetupDialog;
import com.dalvara.ts.ui.frame.PreferencesFrame;
import com.dalvara.ts.ui.frame.TaskConfigurationFrame;
import com.dalvara.ts.ui.frame.TaskListFrame;
import com.dalvara.ts.util.MigrationUtil;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class TaskTillDawnApplication extends AbstractApplication {

    /**
     * The holder idiom creates the instance lazily: the JVM initializes this nested class, and so
     * runs the private constructor, only on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class SingletonHolder {

        private static final TaskTillDawnApplication INSTANCE = new TaskTillDawnApplication();
    }

    public static TaskTillDawnApplication getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final Logger logger = Logger.getLogger(TaskTillDawnApplication.class.getName());

    /**
     * Shown with the name in start and exit notifications and written into the header comment of
     * every saved task file.
     */
    private final double applicationVersion = 1.91;

    /**
     * Read through getApplicationName, which adds a debug suffix; that result is also used as the
     * storage folder name.
     */
    private String applicationName = "Task Till Dawn";

    /**
     * Shared with the task manager in run. initNotificationObservers fills its observer list, and
     * handleQuit disables them.
     */
    private NotificationManager notificationManager = new NotificationManager();

    /**
     * A single tray menu reused for the whole run. setTrayIcon attaches it to a new tray icon, and
     * refreshPopupMenu rebuilds its items in place.
     */
    private final PopupMenu trayPopup = new PopupMenu();

    /**
     * Only filled and registered on OS X when the process is not an agent (see
     * initExtendedAccessibility).
     */
    private final PopupMenu dockMenu = new PopupMenu();

    /**
     * For each popup menu, the Observer attached to each task shown in it. refreshPopupMenu uses
     * this map to detach the old observers before rebuilding, so tray and dock menus keep separate
     * sets.
     */
    private Map<PopupMenu, Map<Task, Observer>> taskObservers = new Hashtable<>();

    /**
     * The background scheduler. run gives it its name, pause state and notification manager and
     * then starts it; handleQuit may interrupt it.
     */
    private TaskManager taskManager = new SimpleTaskManager();

    /**
     * Private so that SingletonHolder holds the only instance.
     */
    private TaskTillDawnApplication() {
        super();
    }

    /**
     * Entry point for the whole run. Steps that register listeners come before taskManager.start,
     * so events from the running manager reach them; UI work is deferred to the event thread.
     */
    public void run(String[] args) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Application " + getApplicationName()
                    + " " + getApplicationVersion()
                    + " started!");
        }
        // Migration runs before loading, so loadTasks reads whatever files the migration leaves in
        // place.
        MigrationUtil.migrateData();
        // Null when neither the task file nor its ".previous" backup could be read; an empty array
        // means a readable file with no tasks.
        Task[] loadTasks = loadTasks();

        // Used only for the FINER dump below, and with the same storage pattern the task file
        // uses.
        SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.STORAGE_DATE_FORMAT);
        if (loadTasks != null) {
            // This runs before addTaskManagerEventListener, so any list events raised by the
            // initial add reach no listener of this class and do not cause a save.
            taskManager.addTasksToQueue(loadTasks);

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Loaded " + loadTasks.length + " tasks.");

                if (logger.isLoggable(Level.FINER)) {
                    for (Task task : loadTasks) {
                        logger.log(Level.FINER, "Task: " + task.getName());
                        logger.log(Level.FINER, "ID: " + task.getId());
                        if (task.getCreationDate() != null) {
                            logger.log(Level.FINER, "Created: " + sdf.format(task.getCreationDate()));
                        }
                        if (task.getChangeDate() != null) {
                            logger.log(Level.FINER, "Last changed: " + sdf.format(task.getChangeDate()));
                        }
                        if (task.getLastExecutionDate() != null) {
                            logger.log(Level.FINER, "Last execution: " + sdf.format(task.getLastExecutionDate()));
                        }
                        logger.log(Level.FINER, "Last result description: " + task.getLastResultDescription());
                        if (task.getLastResultDate() != null) {
                            logger.log(Level.FINER, "Last result date: " + sdf.format(task.getLastResultDate()));
                        }
                        logger.log(Level.FINER, "Execution count: " + task.getExecutionCount());
                        logger.log(Level.FINER, "Successful execution count: " + task.getSuccessfulExecutionCount());
                    }
                }

            }
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "No tasks loaded!");
        }

        // Only turns autostart on when the preference is set; nothing here turns it off.
        checkForAutoStartup();

        // The observers must exist before the manager starts, because the manager is given this
        // notification manager just below.
        initNotificationObservers();

        addTaskManagerEventListener();

        taskManager.setNotificationManager(getNotificationManager());
        // The saved pause state is applied before start, so a paused manager never schedules on
        // launch. The flag is final so the event-thread code below can set the menu check mark to
        // match it.
        final boolean paused = getPreferences().getBoolean(PrefConstants.PAUSE_TASK_MANAGER, PrefConstants.PAUSE_TASK_MANAGER_DEFAULT);
        taskManager.setPaused(paused);
        taskManager.setName("TaskManager");
        // After this call task events may arrive from the manager's own thread, which is why the
        // listeners in addTaskManagerEventListener are already in place.
        taskManager.start();

        // Everything that creates windows, menus or tray icons runs on the AWT event thread,
        // queued after the manager has started.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                // intialize correct checkbox state
                getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", paused);

                // Builds the dock menu and tray icon. It must run before the start notification
                // below, which the existing note explains.
                initExtendedAccessibility();

                // Sent once the tray icon exists, so the tray notifiers find it.
                getNotificationManager().notifyOf(
                                                  getLabel("ApplicationStarted"),
                                                  getLabel("ApplicationStarted"),
                                                  getMessage("ApplicationStarted", new Object[]{getApplicationName() + " " + getApplicationVersion()}),
                                                  NotificationManager.NotificationType.INFO);

                if (getPreferences().getBoolean(PrefConstants.SHOW_TASKLIST_ON_STARTUP, PrefConstants.SHOW_TASKLIST_ON_STARTUP_DEFAULT)) {
                    showTaskListWindow();
                }

                // Runs after the task list may have opened, so the setup dialog (application
                // modal) appears on top of it.
                handleStartupUserInteraction();

                // Passing false to checkForUpdates marks this as the automatic startup check, as
                // opposed to handleUpdateCheck from the menu.
                if (getPreferences().getBoolean(PrefConstants.CHECK_FOR_UPDATES_ON_STARTUP, PrefConstants.CHECK_FOR_UPDATES_ON_STARTUP_DEFAULT)) {
                    ApplicationUtilities.checkForUpdates(false);
                }
            }

        });
    }

    /**
     * Keeps the task file in step with the manager: each execution start, stop or cancel, and each
     * add, move or remove in the list, calls storeTasks to write the full queue.
     */
    private void addTaskManagerEventListener() {
        taskManager.addTaskEventListener(new TaskEventListener() {

            @Override
            public void executionCanceled(TaskEvent event) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Task execution was canceled: " + event.getTask().getName());
                }
                storeTasks();
            }

            // Delays and process starts are ignored here, so they do not cause a save.
            @Override
            public void executionDelayed(TaskEvent event) {
            }

            @Override
            public void executionStarted(TaskEvent event) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Task execution started: " + event.getTask().getName());
                }
                // Saving at the start of a run writes whatever state the task has at that moment;
                // the end of the run is saved again by executionStopped or executionCanceled.
                storeTasks();
            }

            @Override
            public void processStarted(TaskEvent event) {
            }

            @Override
            public void executionStopped(TaskEvent event) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Task execution ended: " + event.getTask().getName());
                }
                storeTasks();
            }

            // A schedule change is logged but not saved; it is written by the next event that
            // calls storeTasks.
            @Override
            public void scheduleChanged(TaskEvent event) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Schedule changed: " + event.getTask().getName());
                }
            }

        });

        // Each list change rewrites the whole file, so indexes in the file always follow the
        // current queue order.
        taskManager.addTaskListModificationListener(new TaskListModificationListener() {

            @Override
            public void taskAdded(TaskListModificationEvent event) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Task was added to tasklist: " + event.getTask().getName());
                }
                storeTasks();
            }

            @Override
            public void taskMoved(TaskListModificationEvent event) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Task was moved in tasklist: " + event.getTask().getName());
                }
                storeTasks();
            }

            @Override
            public void taskRemoved(TaskListModificationEvent event) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Task was removed from tasklist: " + event.getTask().getName());
                }
                storeTasks();
            }

        });
    }

    /**
     * Called once at startup on the event thread. It can open the setup dialog and the feedback
     * request, one after the other.
     */
    private void handleStartupUserInteraction() {
        // show setup assistant if not yet run for this revision
        if (getPreferences().getInt(PrefConstants.SETUP_ASSISTANT_LAST_RUN, PrefConstants.SETUP_ASSISTANT_LAST_RUN_DEFAULT) < 18 || isDebug()) {
            // The stored marker is written before the dialog is shown. A stored value below 18
            // opens the dialog once and then stops it from opening again; in debug mode it opens
            // on every start.
            getPreferences().putInt(PrefConstants.SETUP_ASSISTANT_LAST_RUN, 18); // this revision
            SetupDialog d = new SetupDialog(null, Dialog.ModalityType.APPLICATION_MODAL);
            d.setLocationRelativeTo(null);
            d.setVisible(true);
        }

        // The feedback request fires only on exactly the 5th or the 30th start, and only while no
        // feedback has been recorded. A user who skips start 5 is asked again at start 30 and then
        // never again.
        int applicationStartupCount = getApplicationStartupCount();
        if ((applicationStartupCount == 5 || applicationStartupCount == 30)
            && getPreferences().getBoolean(com.dalvara.base.constants.PrefConstants.FEEDBACK_SENT, com.dalvara.base.constants.PrefConstants.FEEDBACK_SENT_DEFAULT) == false) {
            handleFeedback();
        }
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Sets up the two menus that work outside the main window. On OS X, when not an agent, the
     * dock menu shows tasks and has no quit item. The tray menu is created when the system tray is
     * supported and the platform is not OS X, or the process is an agent, or the menu-bar
     * preference is on. Each menu gets listeners that rebuild it whenever scheduling is paused or
     * resumed or the task list changes.
     */
    private void initExtendedAccessibility() {
        if (getPlatform() == Platform.OS_X && !isAgent()) {
            refreshPopupMenu(dockMenu, true, false);

            // Shared by all listeners below. invokeLater makes each rebuild run on the event
            // thread, whichever thread fired the event.
            final Runnable refreshRunnable = new Runnable() {

                @Override
                public void run() {
                    refreshPopupMenu(dockMenu, true, false);
                }
            };

            taskManager.addTaskManagerListener(new TaskManagerListener() {

                @Override
                public void schedulingPaused() {
                    EventQueue.invokeLater(refreshRunnable);
                }

                @Override
                public void schedulingResumed() {
                    EventQueue.invokeLater(refreshRunnable);
                }

            });

            taskManager.addTaskListModificationListener(new TaskListModificationListener() {

                @Override
                public void taskAdded(TaskListModificationEvent event) {
                    EventQueue.invokeLater(refreshRunnable);
                }

                @Override
                public void taskRemoved(TaskListModificationEvent event) {
                    EventQueue.invokeLater(refreshRunnable);
                }

                @Override
                public void taskMoved(TaskListModificationEvent event) {
                    EventQueue.invokeLater(refreshRunnable);
                }

            });

            // Registered after the first build, so the dock shows a filled menu from the start.
            OSXAdapter.setDockMenu(dockMenu);
        }

        // An agent has no dock and so no dock menu. For an agent on OS X the tray icon is created
        // even when the menu-bar preference is off.
        if (SystemTray.isSupported()
            && ((getPlatform() != Platform.OS_X || isAgent())
                || getPreferences().getBoolean(PrefConstants.SHOW_MENU_ITEM, PrefConstants.SHOW_MENU_ITEM_DEFAULT) == true)) {
            // The menu is filled before setTrayIcon attaches it, so the icon never shows an empty
            // menu.
            refreshPopupMenu(trayPopup, isShowTasksInMenu(), true);

            TrayIcon icon = setTrayIcon(SystemTray.getSystemTray());
            // TrayIcon is null if adding it to the tray failed; then there is nothing to click.
            if (icon != null && getPlatform() != Platform.OS_X) {
                // Double-click handling is added only off OS X. On OS X the icon sits in the menu
                // bar, where a click opens the popup.
                icon.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // show tasklist on double click
                        if (e.getClickCount() == 2) {
                            showTaskListWindow();
                        }
                    }

                });
            }

            // This rebuild reads the show-tasks preference each time, so a change to that
            // preference takes effect on the next pause, resume or list change, or on
            // refreshTrayMenu.
            final Runnable refreshRunnable = new Runnable() {

                @Override
                public void run() {
                    refreshPopupMenu(trayPopup, isShowTasksInMenu(), true);
                }
            };

            taskManager.addTaskManagerListener(new TaskManagerListener() {

                @Override
                public void schedulingPaused() {
                    EventQueue.invokeLater(refreshRunnable);
                }

                @Override
                public void schedulingResumed() {
                    EventQueue.invokeLater(refreshRunnable);
                }

            });

            taskManager.addTaskListModificationListener(new TaskListModificationListener() {

                @Override
                public void taskAdded(TaskListModificationEvent event) {
                    EventQueue.invokeLater(refreshRunnable);
                }

                @Override
                public void taskRemoved(TaskListModificationEvent event) {
                    EventQueue.invokeLater(refreshRunnable);
                }

                @Override
                public void taskMoved(TaskListModificationEvent event) {
                    EventQueue.invokeLater(refreshRunnable);
                }

            });
        }
    }

    /**
     * Read on every call rather than cached, so the tray menu follows preference changes.
     */
    private boolean isShowTasksInMenu() {
        return getPreferences().getBoolean(PrefConstants.SHOW_TASKS_IN_MENU, PrefConstants.SHOW_TASKS_IN_MENU_DEFAULT);
    }

    /**
     * Returns the tray icon in use, or null when adding a new icon to the tray fails with an
     * AWTException.
     */
    private TrayIcon setTrayIcon(SystemTray tray) {

        // The default name is used on every platform except OS X, where the black-and-white
        // preference selects one of two images.
        String iconName = "tray_icon_win.gif";

        if (getPlatform() == Platform.OS_X) {
            if (getPreferences().getBoolean(PrefConstants.USE_BW_MENU_ITEM, PrefConstants.USE_BW_MENU_ITEM_DEFAULT) == true) {
                iconName = "tray_icon_mac.png";
            } else {
                iconName = "tray_icon_mac_color.png";
            }
        }

        // The tooltip title stays null on OS X, so the menu-bar icon has no tooltip there.
        String trayTitle = null;
        if (getPlatform() != Platform.OS_X) {
            trayTitle = getApplicationName();
        }

        TrayIcon icon = null;
        try {
            // If the tray already holds an icon, the first one is reused and only its image
            // changes. Repeated calls, for example from refreshTrayMenu, therefore never add a
            // second icon.
            TrayIcon[] trayIcons = tray.getTrayIcons();
            ImageIcon imageIcon = ImageBuilder.buildFor("/resources/" + iconName);

            if (trayIcons.length == 0) {
                // Only a new icon gets trayPopup; a reused icon keeps the popup it was created
                // with.
                icon = new TrayIcon(imageIcon.getImage(), trayTitle, trayPopup);
                icon.setImageAutoSize(true);
                tray.add(icon);
            } else {
                icon = trayIcons[0];
                icon.setImage(imageIcon.getImage());
            }
        } catch (AWTException e) {
            logger.log(Level.INFO, "Could not set tray icon!", e);
        }

        // Null only after the AWTException path; the caller checks for it before adding a mouse
        // listener.
        return icon;
    }

    /**
     * Re-applies the icon image from the current preferences and rebuilds the tray menu with the
     * current show-tasks setting. It uses the system tray directly and does not check isSupported
     * itself.
     */
    public void refreshTrayMenu() {
        setTrayIcon(SystemTray.getSystemTray());
        refreshPopupMenu(trayPopup, isShowTasksInMenu(), true);
    }

    /**
     * Rebuilds a menu from scratch: the old task observers are detached first and then all items
     * are removed. Without that first step every rebuild would leave an observer on each task,
     * still updating items that are no longer in any menu. Item order is fixed: show tasklist,
     * separator, the task entries and separator when showTasks is true, new task, separator,
     * about, updates, donate, preferences, separator, pause checkbox, and, when showQuit is true,
     * separator and quit.
     */
    private void refreshPopupMenu(PopupMenu menu, boolean showTasks, boolean showQuit) {
        // The first build of a given menu finds no entry and adds an empty map, so the loop below
        // has nothing to remove.
        Map<Task, Observer> observerList = taskObservers.get(menu);
        if (observerList == null) {
            observerList = new HashMap<>();
            taskObservers.put(menu, observerList);
        }
        for (Task task : observerList.keySet()) {
            task.deleteObserver(observerList.get(task));
        }
        observerList.clear();

        // The task list is added after exactly two items, which addTaskEntriesToPopupMenu relies
        // on to find its insert position.
        menu.removeAll();

        // on high-DPI displays use the font of a JLabel for the tray popup
        if (getUIManager().getDPIMultiplier() > 1.0f && trayPopup.getFont() == null) {
            trayPopup.setFont(new JLabel().getFont());
        }

        // The high-DPI font check above always targets trayPopup, even when the menu being rebuilt
        // is the dock menu.
        MenuItem showTasklist = new MenuItem(getLabel("ShowTasklist"));
        showTasklist.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showTaskListWindow();
            }

        });
        menu.add(showTasklist);
        menu.addSeparator();

        // When tasks are hidden, no task observers are attached, so the map for this menu stays
        // empty until the next rebuild with tasks.
        if (showTasks) {
            addTaskEntriesToPopupMenu(menu);

            menu.addSeparator();
        }

        MenuItem newTaskItem = new MenuItem(getLabel("NewTask"));
        newTaskItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handleNewTask();
            }

        });
        menu.add(newTaskItem);

        menu.addSeparator();

        MenuItem aboutItem = new MenuItem(getLabel("About") + " ...");
        aboutItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handleAbout();
            }

        });
        menu.add(aboutItem);

        MenuItem checkUpdate = new MenuItem(getLabel("CheckForUpdates") + " ...");
        checkUpdate.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handleUpdateCheck();
            }

        });
        menu.add(checkUpdate);

        MenuItem donate = new MenuItem(getLabel("menu.help.donate"));
        donate.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handleDonation();
            }

        });

        menu.add(donate);

        MenuItem prefs = new MenuItem(getLabel("Preferences"));
        prefs.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handlePreferences();
            }

        });

        menu.add(prefs);

        menu.addSeparator();

        // The checkbox starts from the manager's live pause state rather than the preference.
        final CheckboxMenuItem pauseTaskManager = new CheckboxMenuItem(getLabel("menu.file.pauseTaskManager"));
        pauseTaskManager.setState(taskManager.isPaused());
        // By the time this listener runs, AWT has already flipped the check mark.
        pauseTaskManager.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                handlePauseTaskManager();
                // If the user cancels the pause confirmation, the manager stays unpaused but the
                // tray checkbox shows checked, so it is reset here. After a confirmed pause or a
                // resume the check mark already matches the manager.
                if (!taskManager.isPaused()) { // handlePauseTaskManager() may cancel the change!
                    pauseTaskManager.setState(false);
                }
            }

        });
        menu.add(pauseTaskManager);

        if (showQuit) {
            menu.addSeparator();

            MenuItem quitItem = new MenuItem(getLabel("menu.application.quit"));
            quitItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The tray quit calls System.exit itself because handleQuit returns true on OS
                    // X without exiting.
                    if (handleQuit()) {
                        System.exit(0);
                    }
                }

            });
            menu.add(quitItem);
        }
    }

    private String getTaskNameForTrayMenu(String name) {
        if (name.length() > 60) {
            name = name.substring(0, 60) + "...";
        }

        String label;
        if (getPlatform() == Platform.OS_X) {
            label = "\u2022 " + name;
        } else {
            label = "- " + name;
        }

        return label;
    }

    /**
     * Inserts one item per queued task in the middle of the menu and attaches an observer to each
     * task, so its label and enabled state follow later changes to that task.
     */
    private void addTaskEntriesToPopupMenu(PopupMenu menu) {
        // At the call site this is 2, the position after the show-tasklist item and its separator.
        // With three tasks the items go to 2, 3 and 4, and the separator added after this method
        // returns follows them.
        int itemCount = menu.getItemCount();

        Map<Task, Observer> observerList = taskObservers.get(menu);
        if (observerList == null) {
            observerList = new HashMap<>();
            taskObservers.put(menu, observerList);
        }

        // A snapshot of the queue; the list events registered in initExtendedAccessibility trigger
        // a full rebuild when it changes.
        Task[] tasks = taskManager.getTasksInQueue();
        for (final Task task : tasks) {
            final MenuItem execute = new MenuItem();
            execute.setLabel(getTaskNameForTrayMenu(task.getName()));
            // An item is clickable only when its task is enabled and the whole manager is not
            // paused. Pausing and resuming rebuild the menu, so this is recalculated then.
            execute.setEnabled(task.isEnabled() && !taskManager.isPaused());
            execute.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // tryToExecute asks the manager to run the task now.
                    taskManager.tryToExecute(task);
                }

            });

            final Observer taskObserver;
            // The observer is kept in observerList so that the next refreshPopupMenu can remove it
            // from the task.
            task.addObserver(taskObserver = new Observer() {

                @Override
                public void update(final Observable o, Object arg) {
                    // Observable updates can come from any thread, so the menu item is changed on
                    // the event thread.
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            Task task = (Task) o;
                            execute.setLabel(getTaskNameForTrayMenu(task.getName()));
                            execute.setEnabled(task.isEnabled() && !taskManager.isPaused());
                        }

                    });
                }

            });
            observerList.put(task, taskObserver);

            menu.insert(execute, itemCount++);
        }

        // With an empty queue a disabled placeholder item fills the task section, so the
        // separators around it do not sit next to each other.
        if (tasks.length == 0) {
            MenuItem empty = new MenuItem(getLabel("NoTasksInList"));
            empty.setEnabled(false);
            menu.insert(empty, itemCount);
        }
    }

    /**
     * Runs the autostart helper on a separate thread so startup does not wait for it.
     */
    private void checkForAutoStartup() {
        if (getPreferences().getBoolean(PrefConstants.AUTO_STARTUP, PrefConstants.AUTO_STARTUP_DEFAULT)) {
            Runnable autostart = new Runnable() {

                @Override
                public void run() {
                    AutostartHelper.setAutostartEnabled(true);
                }

            };
            new Thread(autostart).start();
        }
    }

    /**
     * Clears the list first so that a repeated call does not register each observer twice. Each
     * observer is then enabled or disabled from a preference named by the common prefix plus its
     * name, and falls back to the observer's own default when that preference is not set.
     */
    private void initNotificationObservers() {
        getNotificationManager().removeAllObservers();

        getNotificationManager().addObserver(new NotificationCenterNotificationObserver());
        getNotificationManager().addObserver(new TextToSpeechNotificationObserver());
        getNotificationManager().addObserver(new GrowlNotificationObserver());
        getNotificationManager().addObserver(new SystemTrayNotificationObserver());
        getNotificationManager().addObserver(new SystemTrayTooltipNotificationObserver());
        getNotificationManager().addObserver(new SystemLoggerNotificationObserver());

        for (AbstractNotificationObserver observer : getNotificationManager().getObservers()) {
            // The preference key is built as the constant prefix followed by observer.getName(),
            // so renaming an observer loses its stored on/off setting.
            observer.setEnabled(getPreferences().getBoolean(TaskTillDawnConstants.APPLICATION_PREFERENCES_OBSERVER_PREFIX + observer.getName(), observer.isDefaultEnabled()));
        }
    }

    /**
     * Keeps at most one task list window: the first call creates and registers it, and later calls
     * show the last registered one again.
     */
    public void showTaskListWindow() {
        if (!getUIManager().hasRegisteredApplicationWindow(TaskListFrame.class)) {
            TaskListFrame listFrame = new TaskListFrame();
            getUIManager().registerApplicationWindow(listFrame);
            getUIManager().showWindow(listFrame);
        } else {
            TaskListFrame listFrame = getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class);
            getUIManager().showWindow(listFrame);
        }
    }

    /**
     * Same single-window pattern as showTaskListWindow, applied to the preferences window.
     */
    public void handlePreferences() {
        if (!getUIManager().hasRegisteredApplicationWindow(PreferencesFrame.class)) {
            PreferencesFrame prefFrame = new PreferencesFrame();
            getUIManager().registerApplicationWindow(prefFrame);
            getUIManager().showWindow(prefFrame);
        } else {
            PreferencesFrame prefFrame = getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class);
            getUIManager().showWindow(prefFrame);
        }
    }

    /**
     * Unlike the other windows, each call opens a new task window. When one already exists, the
     * new one is placed 20 pixels right of and below the most recent one: a last window at (100,
     * 80) gives the new one (120, 100).
     */
    public void handleNewTask() {
        // Looked up before the new frame is registered, so it finds the previous window and not
        // the one about to be created.
        AbstractApplicationWindow lastConfigFrame = getUIManager().getLastRegisteredApplicationWindow(TaskConfigurationFrame.class);
        TaskConfigurationFrame taskFrame = new TaskConfigurationFrame();
        getUIManager().registerApplicationWindow(taskFrame);
        if (lastConfigFrame == null) {
            getUIManager().showWindow(taskFrame);
        } else {
            taskFrame.setLocation(lastConfigFrame.getX() + 20, lastConfigFrame.getY() + 20);
            getUIManager().showWindow(taskFrame, false);
        }
    }

    public void handleFeedback() {
        ApplicationUtilities.sendFeedback(TaskTillDawnConstants.FEEDBACK_ARTICLE_ID);
    }

    /**
     * Opening the URL can fail in two ways: an IOException, which includes a malformed URL, is
     * swallowed here, and a false return from openURL is ignored, so a failure shows no message.
     */
    public void handleDonation() {
        try {
            openURL(getLabel("DonateURL"));
        } catch (IOException e) {
            // ignore, we won't show an error message here...
        }
    }

    public void handleAbout() {
        if (!getUIManager().hasRegisteredApplicationWindow(AboutBoxFrame.class)) {
            AboutBoxFrame aboutFrame = new AboutBoxFrame(TaskTillDawnConstants.FEEDBACK_ARTICLE_ID);
            getUIManager().registerApplicationWindow(aboutFrame);
            getUIManager().showWindow(aboutFrame);
        } else {
            AboutBoxFrame aboutFrame = getUIManager().getLastRegisteredApplicationWindow(AboutBoxFrame.class);
            getUIManager().showWindow(aboutFrame);
        }
    }

    /**
     * Returns true once the desktop mail or browse call has been made, and false when Desktop is
     * not supported or the URL cannot be turned into a URI. A malformed URL raises
     * MalformedURLException, which is an IOException and goes to the caller.
     */
    public boolean openURL(String cmd) throws IOException {
        if (Desktop.isDesktopSupported()) {
            try {
                // A "mailto:" string goes to the mail client and anything else to the browser.
                // Both parse it as a URL first, so a string with no protocol the URL class accepts
                // fails before either is reached.
                if (cmd.startsWith("mailto:")) {
                    Desktop.getDesktop().mail(new URL(cmd).toURI());
                } else {
                    Desktop.getDesktop().browse(new URL(cmd).toURI());
                }
                return true;
            } catch (URISyntaxException e) {
                logger.log(Level.INFO, "Could not open url \"" + cmd + "\"!", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Toggles the pause state, taking the current state from the stored preference rather than
     * from the manager. Pausing asks for confirmation; resuming does not. When the toggle goes
     * through, the menu check mark, the preference and the manager are all updated, in that order.
     */
    public void handlePauseTaskManager() {
        boolean newValue = !getPreferences().getBoolean(PrefConstants.PAUSE_TASK_MANAGER, PrefConstants.PAUSE_TASK_MANAGER_DEFAULT);
        if (newValue) {
            // ask for confirmation
            AbstractApplicationWindow window = getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class);
            JExtendedDialog pauseTaskConfirmationDialog = new JExtendedDialog(
                                                                              getLabel("dialog.pauseTaskScheduler.title"),
                                                                              getMessage("dialog.pauseTaskScheduler.message"),
                                                                              JOptionPane.QUESTION_MESSAGE);

            Object[] options = {getLabel("common.button.ok"), getLabel("common.button.cancel")};
            pauseTaskConfirmationDialog.setOptions(options);
            // Cancel is the preselected button, so pressing Enter at once keeps the scheduler
            // running.
            pauseTaskConfirmationDialog.setInitialValue(options[1]);

            // showDialog returns the chosen option, which here is one of the two label strings, or
            // something else when the dialog is closed without a choice.
            String selectedValue = (String) pauseTaskConfirmationDialog.showDialog(window);

            // Any answer other than OK, including closing the dialog, leaves the preference and
            // the manager untouched, and only reverts the menu check mark.
            if (!options[0].equals(selectedValue)) {
                getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", false);

                return;
            }
        }
        getUIManager().setMenuItemChecked("menu.file.pauseTaskManager", newValue);
        getPreferences().putBoolean(PrefConstants.PAUSE_TASK_MANAGER, newValue);
        // The manager changes state last; its listeners then rebuild the tray and dock menus
        // through the pause and resume callbacks.
        taskManager.setPaused(newValue);
    }

    @Override
    public double getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * In debug mode the suffix also changes the storage folder that
     * getTaskPropertiesFileNameAndPath builds on OS X and Windows, so debug runs read and write
     * their own task file there.
     */
    @Override
    public String getApplicationName() {
        if (isDebug()) {
            return applicationName + ".debug";
        } else {
            return applicationName;
        }
    }

    /**
     * Shuts the application down in a fixed order. It sends the exit notification, saves pending
     * preference edits on OS X, flushes preferences and window positions, asks every task to
     * cancel and waits up to 3 seconds, then interrupts the manager if tasks are still running,
     * saves the tasks and disables all notifiers. Off OS X it ends the JVM itself; on OS X it
     * returns true and leaves exiting to the caller.
     */
    public boolean handleQuit() {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Application shutting down!");
        }
        // Sent before the observers are disabled at the end of this method, so the exit notice can
        // still be delivered.
        getNotificationManager().notifyOf(
                                          getLabel("ApplicationExiting"),
                                          getLabel("ApplicationExiting"),
                                          getMessage("ApplicationExiting", new Object[]{getApplicationName() + " " + getApplicationVersion()}),
                                          NotificationManager.NotificationType.INFO);

        // On OS X the preferences window is asked to save its changes before flushPreferences
        // runs, so those edits are included in the flush.
        if (getPlatform() == Platform.OS_X) {
            PreferencesFrame lastRegisteredApplicationWindow = getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class);
            if (lastRegisteredApplicationWindow != null) {
                lastRegisteredApplicationWindow.saveChanges();
            }
        }

        flushPreferences();

        // save window positions etc.
        getUIManager().saveWindowPositions();

        // try to stop all tasks
        if (taskManager != null) {
            // Snapshot of the queue, used both for the cancel requests and for the polling loop
            // below.
            Task[] tasks = taskManager.getTasksInQueue();

            for (Task task : tasks) {
                taskManager.tryCancelTaskExecution(task);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Trying to cancel execution of task \"" + task.getName() + "\"...");
                }
            }

            // wait up to 3 seconds for tasks to finish
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Waiting for all running tasks to stop...");
            }
            // Polls every 100 ms for at most 30 rounds, about 3 seconds. A round ends early at the
            // first task still running. When every task has stopped, the flag stays true and the
            // loop exits.
            boolean allThreadsStopped = false;
            int i = 0;
            while (i < 30) {
                allThreadsStopped = true;
                for (int j = 0; j < tasks.length; j++) {
                    Task task = tasks[j];
                    if (taskManager.isExecuting(task)) {
                        allThreadsStopped = false;
                        break;
                    }
                }
                // An interrupted sleep is ignored and still counts as one round, so the wait
                // cannot go past 30 rounds.
                if (!allThreadsStopped) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignore!
                    }
                    i++;
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "All tasks stopped!");
                    }
                    break;
                }
            }

            // stop task manager if not all threads are stopped
            if (!allThreadsStopped) {
                // Collected before the interrupt, so the result text below is written only for
                // tasks that were still running after the wait.
                List<Task> activeTasks = new ArrayList<>();
                for (int j = 0; j < tasks.length; j++) {
                    Task task = tasks[j];
                    if (taskManager.isExecuting(task)) {
                        activeTasks.add(task);
                    }
                }
                try {
                    // The manager is a thread here; interrupting it is the last attempt to stop
                    // work that ignored the cancel request. A SecurityException is only logged and
                    // shutdown continues.
                    taskManager.interrupt();
                } catch (SecurityException e) {
                    logger.log(Level.FINE, "Unable to stop task manager!", e);
                }
                // These tasks get a cancel result and the current date. storeTasks below then
                // saves that outcome.
                for (Task task : activeTasks) {
                    task.setLastResultDescription(getLabel("TaskExecutionCanceled"), Task.ResultType.NOTIFICATION);
                    task.setLastResultDate(new Date());
                }
            }

            // Final save, after any result updates above, so the file shows the state at exit.
            storeTasks();
        }

        // Observers are disabled rather than removed, which stops any notification fired during
        // the rest of the shutdown.
        logger.log(Level.FINE, "Shutting down observers...");
        AbstractNotificationObserver[] observers = getNotificationManager().getObservers();
        for (AbstractNotificationObserver observer : observers) {
            observer.setEnabled(false);
        }
        logger.log(Level.FINE, "Good bye!");

        // On OS X the method returns true instead. The tray quit item then exits; other callers
        // must end the process themselves.
        if (getPlatform() != Platform.OS_X) {
            System.exit(0);
        }

        return true;

    }

    /**
     * Loads the main task file and falls back to the ".previous" backup kept by storeTasks. A
     * missing file, or one that loadTasks(File) cannot read at all, counts as a failure. When the
     * backup loads, it is saved at once as the new main file. An empty array from a readable main
     * file is not a failure and gets no fallback.
     */
    public Task[] loadTasks() {
        try {
            Task[] result = null;

            // With forceCreate false, a missing file gives null instead of creating an empty one.
            File taskfile = getTaskPropertiesFile(false);
            if (taskfile != null) {
                result = loadTasks(taskfile);
            }
            // restore tasks from the previous file if it exists and loading the task file failed
            if (result == null) {
                // This call passes true, so it creates an empty main file when none exists, before
                // looking for the backup next to it.
                taskfile = new File(getTaskPropertiesFile(true).getPath() + ".previous");
                if (taskfile.exists()) {
                    result = loadTasks(taskfile);

                    if (result != null) {
                        // Rewrites the main file from the restored tasks. storeTasks rotates as
                        // usual, so the file it replaces becomes the new ".previous".
                        storeTasks(result);
                    }
                }
            }

            // Null when both files are missing or unreadable; run then logs that no tasks were
            // loaded.
            return result;
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error loading tasks!", e);

            return null;
        }
    }

    /**
     * Reads tasks stored as indexed keys such as "taskName[0]", "taskName[1]" and so on. It
     * returns null for a null file or when the file cannot be opened or parsed as XML. A task
     * whose entries fail to convert is logged and skipped, and loading goes on with the next
     * index.
     */
    public Task[] loadTasks(File file) {
        if (logger.isLoggable(Level.FINE)) {
            if (file != null) {
                logger.log(Level.FINE, "Loading tasks from file \"" + file.getPath() + "\"...");
            } else {
                logger.log(Level.FINE, "Cannot load tasks, no taskfile provided!");
            }
        }

        // Must use the same pattern as storeTasks, or the stored dates and interval limits will
        // not parse.
        SimpleDateFormat format = new SimpleDateFormat(AppConstants.STORAGE_DATE_FORMAT);

        List<Task> taskList = new ArrayList<>();
        FileInputStream input = null;
        try {
            // The null check sits inside the try so that the finally block below still runs, which
            // is harmless since input is still null.
            if (file == null) {
                return null;
            }
            input = new FileInputStream(file);

            Properties prop = new Properties();
            // An empty or non-XML file throws InvalidPropertiesFormatException, which is handled
            // by the catch that returns null, so loadTasks() falls back to the backup.
            prop.loadFromXML(input);

            int i = 0;
            // Reading stops at the first index with no name. If the keys for 0, 1 and 3 exist but
            // 2 is missing, only tasks 0 and 1 are loaded.
            while (prop.getProperty("taskName[" + i + "]") != null) {
                try {
                    Task task = new Task();
                    task.setName(prop.getProperty("taskName[" + i + "]"));
                    task.setDescription(prop.getProperty("taskDescription[" + i + "]"));
                    if (prop.getProperty("taskId[" + i + "]") != null) {
                        task.setId(prop.getProperty("taskId[" + i + "]"));
                    }
                    // Name, file, interval and interval seconds are read without a null check. If
                    // the file or interval key is missing, the File constructor or valueOf throws;
                    // a missing seconds value fails in parseInt. In each case the task is skipped
                    // through the catch below.
                    task.setExecutableFile(new File(prop.getProperty("taskFile[" + i + "]")));
                    task.setInterval(Task.Interval.valueOf(prop.getProperty("taskInterval[" + i + "]")));
                    if (prop.getProperty("taskExecuteOnStartup[" + i + "]") != null) {
                        task.setExecuteOnStartup(Boolean.parseBoolean(prop.getProperty("taskExecuteOnStartup[" + i + "]")));
                    }
                    // Optional keys below are applied only when present, so a file without them
                    // leaves the Task defaults in place.
                    task.setIntervalInSeconds(Integer.parseInt(prop.getProperty("taskIntervalInSeconds[" + i + "]")));
                    if (prop.getProperty("taskTimeFrameWeekdays[" + i + "]") != null) {
                        task.setTimeFrameWeekdays(Integer.parseInt(prop.getProperty("taskTimeFrameWeekdays[" + i + "]")));
                    }
                    if (prop.getProperty("taskTimeFrameDayOfMonth[" + i + "]") != null) {
                        task.setTimeFrameDayOfMonth(Integer.parseInt(prop.getProperty("taskTimeFrameDayOfMonth[" + i + "]")));
                    }
                    if (prop.getProperty("taskExecutionTimeFrame[" + i + "]") != null) {
                        task.setExecutionTimeFrame(Task.ExecutionTimeFrame.valueOf(prop.getProperty("taskExecutionTimeFrame[" + i + "]")));
                    }
                    if (prop.getProperty("taskMaximumExecutionCount[" + i + "]") != null) {
                        task.setMaximumExecutionCount(Integer.parseInt(prop.getProperty("taskMaximumExecutionCount[" + i + "]")));
                    }
                    if (prop.getProperty("taskLimitTaskExecutions[" + i + "]") != null) {
                        task.setLimitTaskExecutions(Boolean.parseBoolean(prop.getProperty("taskLimitTaskExecutions[" + i + "]")));
                    }
                    if (prop.getProperty("taskDeleteOnMaximumExecutionCount[" + i + "]") != null) {
                        task.setDeleteOnMaximumExecutionCount(Boolean.parseBoolean(prop.getProperty("taskDeleteOnMaximumExecutionCount[" + i + "]")));
                    }
                    if (prop.getProperty("taskSuccessfulExecutionCount[" + i + "]") != null) {
                        task.setSuccessfulExecutionCount(Integer.parseInt(prop.getProperty("taskSuccessfulExecutionCount[" + i + "]")));
                    }
                    if (prop.getProperty("taskExecutionCount[" + i + "]") != null) {
                        task.setExecutionCount(Integer.parseInt(prop.getProperty("taskExecutionCount[" + i + "]")));
                    }
                    if (prop.getProperty("taskExecutionDelay[" + i + "]") != null) {
                        task.setExecutionDelay(Integer.parseInt(prop.getProperty("taskExecutionDelay[" + i + "]")));
                    }
                    if (prop.getProperty("taskDelayedExecution[" + i + "]") != null) {
                        task.setDelayedExecution(Boolean.parseBoolean(prop.getProperty("taskDelayedExecution[" + i + "]")));
                    }
                    if (prop.getProperty("taskSkipIfMissed[" + i + "]") != null) {
                        task.setSkipIfMissed(Boolean.parseBoolean(prop.getProperty("taskSkipIfMissed[" + i + "]")));
                    }
                    if (prop.getProperty("taskEnabled[" + i + "]") != null) {
                        task.setEnabled(Boolean.parseBoolean(prop.getProperty("taskEnabled[" + i + "]")));
                    }
                    if (prop.getProperty("taskLastResultDescription[" + i + "]") != null) {
                        // An older file without a stored result type gets ERROR as the result type
                        // for its last result text.
                        task.setLastResultDescription(prop.getProperty("taskLastResultDescription[" + i + "]"),
                                                      Task.ResultType.valueOf(prop.getProperty("taskLastResultType[" + i + "]", String.valueOf(Task.ResultType.ERROR))));
                    }

                    if (prop.getProperty("taskStartDate[" + i + "]") != null) {
                        task.setStartDate(format.parse(prop.getProperty("taskStartDate[" + i + "]")));
                    }
                    if (prop.getProperty("taskChangeDate[" + i + "]") != null) {
                        task.setChangeDate(format.parse(prop.getProperty("taskChangeDate[" + i + "]")));
                    }
                    if (prop.getProperty("taskCreationDate[" + i + "]") != null) {
                        task.setCreationDate(format.parse(prop.getProperty("taskCreationDate[" + i + "]")));
                    }
                    if (prop.getProperty("taskEndDate[" + i + "]") != null) {
                        task.setEndDate(format.parse(prop.getProperty("taskEndDate[" + i + "]")));
                    }
                    if (prop.getProperty("taskExecutionTime[" + i + "]") != null) {
                        task.setExecutionTime(format.parse(prop.getProperty("taskExecutionTime[" + i + "]")));
                    }
                    if (prop.getProperty("taskLastExecutionDate[" + i + "]") != null) {
                        task.setLastExecutionDate(format.parse(prop.getProperty("taskLastExecutionDate[" + i + "]")));
                    }
                    if (prop.getProperty("taskLastResultDate[" + i + "]") != null) {
                        task.setLastResultDate(format.parse(prop.getProperty("taskLastResultDate[" + i + "]")));
                    }
                    // The list is comma-separated. An empty stored value splits to one blank
                    // entry, which is skipped, so no options are set. Each name must match an
                    // ExecutionOptions constant or the whole task is skipped.
                    if (prop.getProperty("taskExecutionOptions[" + i + "]") != null) {
                        String[] li = prop.getProperty("taskExecutionOptions[" + i + "]").split("\\,");
                        EnumSet<Task.ExecutionOptions> options = EnumSet.noneOf(Task.ExecutionOptions.class);
                        for (String s : li) {
                            if (s.trim().equals("")) {
                                continue;
                            }
                            options.add(Task.ExecutionOptions.valueOf(s));
                        }
                        task.setExecutionOptions(options);
                    }
                    if (prop.getProperty("taskTimeoutEnabled[" + i + "]") != null) {
                        task.setTimeoutEnabled(Boolean.parseBoolean(prop.getProperty("taskTimeoutEnabled[" + i + "]")));
                    }
                    if (prop.getProperty("taskTimeout[" + i + "]") != null) {
                        task.setTimeout(Integer.parseInt(prop.getProperty("taskTimeout[" + i + "]")));
                    }
                    if (prop.getProperty("taskErrorHandler[" + i + "]") != null) {
                        task.setHasErrorHandler(Boolean.parseBoolean(prop.getProperty("taskErrorHandler[" + i + "]")));
                    }
                    if (prop.getProperty("taskErrorTaskId[" + i + "]") != null) {
                        task.setErrorTaskId(prop.getProperty("taskErrorTaskId[" + i + "]"));
                    }
                    if (prop.getProperty("taskSuccessHandler[" + i + "]") != null) {
                        task.setHasSuccessHandler(Boolean.parseBoolean(prop.getProperty("taskSuccessHandler[" + i + "]")));
                    }
                    if (prop.getProperty("taskSuccessTaskId[" + i + "]") != null) {
                        task.setSuccessTaskId(prop.getProperty("taskSuccessTaskId[" + i + "]"));
                    }
                    if (prop.getProperty("taskDependsOnTask[" + i + "]") != null) {
                        task.setDependsOnTask(Boolean.parseBoolean(prop.getProperty("taskDependsOnTask[" + i + "]")));
                    }
                    if (prop.getProperty("taskDependsOnTaskId[" + i + "]") != null) {
                        task.setDependsOnTaskId(prop.getProperty("taskDependsOnTaskId[" + i + "]"));
                    }
                    // The interval limit is turned on only when both its start and end are
                    // present. If either is missing, the flag is forced back to false, so a
                    // half-stored limit never stays active.
                    if (prop.getProperty("taskLimitIntervalExecution[" + i + "]") != null) {
                        task.setLimitIntervalExecution(Boolean.parseBoolean(prop.getProperty("taskLimitIntervalExecution[" + i + "]")));
                        if (prop.getProperty("taskIntervalLimitStart[" + i + "]") != null
                            && prop.getProperty("taskIntervalLimitEnd[" + i + "]") != null) {
                            task.setIntervalLimit(
                                                  format.parse(prop.getProperty("taskIntervalLimitStart[" + i + "]")),
                                                  format.parse(prop.getProperty("taskIntervalLimitEnd[" + i + "]")));
                        } else {
                            task.setLimitIntervalExecution(false);
                        }
                    }

                    // Only tasks that converted without an exception reach the list.
                    taskList.add(task);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not load task " + i + " from the task file!", e);
                }
                // The index moves on even after a failed task, so one broken entry does not hide
                // the tasks stored after it.
                i++;
            }

            // Tasks come back in index order, which is the order storeTasks wrote them from the
            // queue.
            return taskList.toArray(new Task[0]);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InvalidPropertiesFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after one of the three I/O catches; it signals failure to loadTasks(), the
        // same way a null file does.
        return null;
    }

    /**
     * Builds the task file path. On OS X it is a folder under the user's Application Support
     * directory, and on Windows a folder under APPDATA, each named after getApplicationName. On
     * other platforms, or on Windows without APPDATA, the result is the bare "tasks.properties",
     * relative to the working directory.
     */
    public String getTaskPropertiesFileNameAndPath() throws FileNotFoundException {
        String taskPropertiesFileName = "";

        if (getPlatform() == Platform.OS_X) {
            taskPropertiesFileName = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support"
                                     + File.separator + getApplicationName() + File.separator;
        } else if (getPlatform() == Platform.WINDOWS) {
            String appData = System.getenv("APPDATA");
            if (appData != null) {
                taskPropertiesFileName = appData + File.separator + getApplicationName() + File.separator;
            }
        }

        // Added in every case, so the path always ends in the same file name.
        taskPropertiesFileName += "tasks.properties";

        return taskPropertiesFileName;
    }

    /**
     * Creates missing parent folders every time. When the file does not exist it returns null for
     * forceCreate false, or creates an empty file for true. A bare relative name has no parent, so
     * no folder is made.
     */
    public File getTaskPropertiesFile(boolean forceCreate) throws IOException {
        File file = new File(getTaskPropertiesFileNameAndPath());

        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }

        if (!file.exists()) {
            if (!forceCreate) {
                return null;
            }

            // The result of createNewFile is not checked; the File is returned either way.
            file.createNewFile();
        }

        return file;
    }

    /**
     * Stores all tasks currently in the task manager's queue.
     */
    public void storeTasks() {
        // Saves a snapshot of the queue at the moment of the call.
        Task[] tasks = taskManager.getTasksInQueue();

        storeTasks(tasks);
    }

    /**
     * Synchronized because saves come from task events on the manager's thread, from the event
     * thread and from shutdown, and all of them rotate and rewrite the same files. Returns true
     * after the XML is written and false on any IOException.
     */
    private synchronized boolean storeTasks(Task[] tasks) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Storing tasks");
        }

        // Must stay in step with the pattern loadTasks(File) parses with.
        SimpleDateFormat format = new SimpleDateFormat(AppConstants.STORAGE_DATE_FORMAT);

        FileOutputStream output = null;
        try {
            Properties prop = new Properties();

            // Index i is the task's position in the array, so keys go from 0 to length minus 1
            // whatever the loop direction. Properties has no order, so the reverse loop does not
            // change the file's content.
            for (int i = tasks.length - 1; i > -1; i--) {
                // Each task's monitor is held while its fields are read, so code that also
                // synchronizes on the task cannot change it part-way through.
                synchronized (tasks[i]) {
                    prop.setProperty("taskName[" + i + "]", tasks[i].getName());
                    prop.setProperty("taskDescription[" + i + "]", tasks[i].getDescription());
                    prop.setProperty("taskId[" + i + "]", tasks[i].getId());
                    // Optional values are written only when non-null. On load, a missing key
                    // leaves the Task default for optional fields, but the file and interval keys
                    // are required there.
                    if (tasks[i].getExecutableFile() != null) {
                        prop.setProperty("taskFile[" + i + "]", tasks[i].getExecutableFile().getPath());
                    }
                    if (tasks[i].getInterval() != null) {
                        prop.setProperty("taskInterval[" + i + "]", String.valueOf(tasks[i].getInterval()));
                    }
                    prop.setProperty("taskExecuteOnStartup[" + i + "]", String.valueOf(tasks[i].isExecuteOnStartup()));
                    prop.setProperty("taskIntervalInSeconds[" + i + "]", String.valueOf(tasks[i].getIntervalInSeconds()));
                    prop.setProperty("taskTimeFrameWeekdays[" + i + "]", String.valueOf(tasks[i].getTimeFrameWeekdays()));
                    prop.setProperty("taskTimeFrameDayOfMonth[" + i + "]",
                                     String.valueOf(tasks[i].getTimeFrameDayOfMonth()));
                    if (tasks[i].getExecutionTimeFrame() != null) {
                        prop.setProperty("taskExecutionTimeFrame[" + i + "]",
                                         String.valueOf(tasks[i].getExecutionTimeFrame()));
                    }
                    prop.setProperty("taskMaximumExecutionCount[" + i + "]",
                                     String.valueOf(tasks[i].getMaximumExecutionCount()));
                    prop.setProperty("taskLimitTaskExecutions[" + i + "]",
                                     String.valueOf(tasks[i].isLimitTaskExecutions()));
                    prop.setProperty("taskDeleteOnMaximumExecutionCount[" + i + "]",
                                     String.valueOf(tasks[i].isDeleteOnMaximumExecutionCount()));
                    prop.setProperty("taskExecutionDelay[" + i + "]", String.valueOf(tasks[i].getExecutionDelay()));
                    prop.setProperty("taskDelayedExecution[" + i + "]", String.valueOf(tasks[i].isDelayedExecution()));
                    prop.setProperty("taskSkipIfMissed[" + i + "]", String.valueOf(tasks[i].isSkipIfMissed()));
                    prop.setProperty("taskEnabled[" + i + "]", String.valueOf(tasks[i].isEnabled()));
                    prop.setProperty("taskSuccessfulExecutionCount[" + i + "]",
                                     String.valueOf(tasks[i].getSuccessfulExecutionCount()));
                    prop.setProperty("taskExecutionCount[" + i + "]", String.valueOf(tasks[i].getExecutionCount()));
                    if (tasks[i].getLastResultDescription() != null) {
                        prop.setProperty("taskLastResultDescription[" + i + "]", tasks[i].getLastResultDescription());
                    }

                    if (tasks[i].getStartDate() != null) {
                        prop.setProperty("taskStartDate[" + i + "]", format.format(tasks[i].getStartDate()));
                    }
                    if (tasks[i].getChangeDate() != null) {
                        prop.setProperty("taskChangeDate[" + i + "]", format.format(tasks[i].getChangeDate()));
                    }
                    if (tasks[i].getCreationDate() != null) {
                        prop.setProperty("taskCreationDate[" + i + "]", format.format(tasks[i].getCreationDate()));
                    }
                    if (tasks[i].getEndDate() != null) {
                        prop.setProperty("taskEndDate[" + i + "]", format.format(tasks[i].getEndDate()));
                    }
                    if (tasks[i].getExecutionTime() != null) {
                        prop.setProperty("taskExecutionTime[" + i + "]", format.format(tasks[i].getExecutionTime()));
                    }
                    if (tasks[i].getLastExecutionDate() != null) {
                        prop.setProperty("taskLastExecutionDate[" + i + "]",
                                         format.format(tasks[i].getLastExecutionDate()));
                    }
                    if (tasks[i].getLastResultDate() != null) {
                        prop.setProperty("taskLastResultDate[" + i + "]", format.format(tasks[i].getLastResultDate()));
                    }
                    if (tasks[i].getLastResultType() != null) {
                        prop.setProperty("taskLastResultType[" + i + "]", String.valueOf(tasks[i].getLastResultType()));
                    }
                    // Joins the options with commas, giving an empty string for no options;
                    // loadTasks(File) skips that blank entry.
                    StringBuilder optionString = new StringBuilder();
                    for (Task.ExecutionOptions op : tasks[i].getExecutionOptions()) {
                        if (optionString.length() != 0) {
                            optionString.append(",");
                        }
                        optionString.append(op.toString());
                    }
                    prop.setProperty("taskExecutionOptions[" + i + "]", optionString.toString());
                    prop.setProperty("taskTimeoutEnabled[" + i + "]", String.valueOf(tasks[i].isTimeoutEnabled()));
                    prop.setProperty("taskTimeout[" + i + "]", String.valueOf(tasks[i].getTimeout()));
                    prop.setProperty("taskErrorHandler[" + i + "]", String.valueOf(tasks[i].hasErrorHandler()));
                    if (tasks[i].getErrorTaskId() != null) {
                        prop.setProperty("taskErrorTaskId[" + i + "]", tasks[i].getErrorTaskId());
                    }
                    prop.setProperty("taskSuccessHandler[" + i + "]", String.valueOf(tasks[i].hasSuccessHandler()));
                    if (tasks[i].getSuccessTaskId() != null) {
                        prop.setProperty("taskSuccessTaskId[" + i + "]", tasks[i].getSuccessTaskId());
                    }
                    prop.setProperty("taskDependsOnTask[" + i + "]", String.valueOf(tasks[i].isDependsOnTask()));
                    if (tasks[i].getDependsOnTaskId() != null) {
                        prop.setProperty("taskDependsOnTaskId[" + i + "]", tasks[i].getDependsOnTaskId());
                    }
                    prop.setProperty("taskLimitIntervalExecution[" + i + "]",
                                     String.valueOf(tasks[i].isLimitIntervalExecution()));
                    // Start and end are written only when the array has exactly two elements and
                    // each of them is non-null. On load, both must be present or the limit is
                    // turned off.
                    Date[] intervalLimit = tasks[i].getIntervalLimit();
                    if (intervalLimit.length == 2) {
                        if (intervalLimit[0] != null) {
                            prop.setProperty("taskIntervalLimitStart[" + i + "]", format.format(intervalLimit[0]));
                        }
                        if (intervalLimit[1] != null) {
                            prop.setProperty("taskIntervalLimitEnd[" + i + "]", format.format(intervalLimit[1]));
                        }
                    }
                }
            }

            // This call creates an empty main file if none exists, so the rename below always has
            // a source.
            File taskPropertiesFile = getTaskPropertiesFile(true);

            // The rotation keeps one generation of backup. The old backup is deleted, the current
            // file becomes the new backup, and a fresh main file is created and written. If
            // writing fails later, the backup still holds the last complete save, which
            // loadTasks() falls back to.
            File previousFile = new File(taskPropertiesFile.getPath() + ".previous");
            if (previousFile.exists()) {
                previousFile.delete();
            }
            // rename current task file to previous file
            taskPropertiesFile.renameTo(previousFile);

            // The rename moved the old file away, so this call creates a new empty main file for
            // the output.
            taskPropertiesFile = getTaskPropertiesFile(true);
            output = new FileOutputStream(taskPropertiesFile);

            // storeToXML writes the properties as XML, with the application name and version as
            // the header comment, and loadFromXML reads it back.
            prop.storeToXML(output, getApplicationName() + " " + getApplicationVersion() + " - task properties");

            output.flush();
            // Closed here and again in finally. The second close on an already closed
            // FileOutputStream does nothing.
            output.close();

            return true;
        } catch (IOException e) {
            logger.log(Level.WARNING, "An error occured while storing tasks!", e);
            return false;
        } finally {
            // close output stream
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not close output stream when storing tasks!", e);
            }
        }
    }

    /**
     * True when the apple.awt.UIElement system property is "true", meaning the process runs on OS
     * X with no dock icon. That is why initExtendedAccessibility skips the dock menu and always
     * creates the tray menu.
     */
    public boolean isAgent() {
        return "true".equals(System.getProperty("apple.awt.UIElement"));
    }

}
