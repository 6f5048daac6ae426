/*
 * Shows the task manager's queue in a Swing list, with a toolbar, a context menu and a status bar,
 * and lets the user run, stop, add, edit, duplicate, enable, disable, remove and reorder tasks.
 * User actions go to the TaskManager. The list model changes only through the manager's listener
 * callbacks, which are queued onto the Swing event thread, so the view follows the queue. After
 * every selection, pause or queue change, validateButtonsAndMenus and updateBottomBar rebuild the
 * enabled states and status text from the current selection. Dropped files become new manual
 * tasks, and dragged rows are moved through the manager.
 */
package com.dalvara.ts.ui.frame;

import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.UIManager;
import com.dalvara.base.ui.dialog.JExtendedDialog;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.imaging.ImageBuilder;
import com.dalvara.base.util.UIUtil;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.core.event.TaskEvent;
import com.dalvara.ts.core.event.TaskEventListener;
import com.dalvara.ts.core.event.TaskListModificationEvent;
import com.dalvara.ts.core.event.TaskListModificationListener;
import com.dalvara.ts.core.event.TaskManagerListener;
import com.dalvara.ts.core.manager.task.TaskManager;
import com.dalvara.ts.data.Task;
import com.dalvara.ts.data.TaskListModel;
import com.dalvara.ts.ui.renderer.TaskListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Window which lists all tasks in the queue.
 */
public class TaskListFrame extends AbstractApplicationWindow {
    /**
     * Each toolbar button has a popup menu item bound to the same ActionListener in addListeners,
     * and validateButtonsAndMenus sets the enabled state of both together.
     */
    private JButton runButton;
    private JButton stopButton;
    private JButton addButton;
    private JButton editButton;
    private JButton duplicateButton;
    private JButton removeButton;

    /**
     * The model is this frame's own copy of the queue. It is filled once in initUI and then kept
     * in step only by the listener callbacks near the end of this class.
     */
    private JList<Task> taskList;
    /**
     * Assigned in the constructor before initUI runs, because initUI registers listeners on it and
     * reads the queue from it.
     */
    private final TaskManager taskManager;
    private TaskListModel taskListModel;

    /**
     * Besides serving as the context menu, its visibility is checked during drag and drop so that
     * nothing can be dropped while it is open.
     */
    private JPopupMenu popupMenu;
    private JMenuItem runMenuItem;
    private JMenuItem stopMenuItem;
    private JMenuItem addMenuItem;
    private JMenuItem editMenuItem;
    private JMenuItem duplicateMenuItem;
    private JMenuItem disableMenuItem;
    private JMenuItem enableMenuItem;
    private JMenuItem removeMenuItem;

    /**
     * Holds the pause warning icon and the task and selection counts built by updateBottomBar.
     */
    private JLabel bottomBarStatusLabel;

    DragSource dragSource;
    StringSelection transferable;

    /**
     * The default constructor.
     */
    public TaskListFrame() {
        // Disposing on close fires windowClosed, which unregisters this frame from the task
        // manager.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setWindowCanFullScreen(true);

        // The three listener fields are instance initializers, so they are already set when this
        // line runs and initUI can register them.
        this.taskManager = ((TaskTillDawnApplication) getApplication()).getTaskManager();
        initUI();
    }

    /**
     * Builds the widgets, wires the listeners, registers with the task manager, fills the model
     * from the current queue and installs the drag and drop handler. These steps run in that
     * order.
     */
    private void initUI() {
        setTitle(getLabel("Tasks"));
        setMinimumSize(new Dimension(600, 250));
        setLayout(new BorderLayout());

        JScrollPane listScroller = new JScrollPane();
        listScroller.setBorder(null);
        add(listScroller, BorderLayout.CENTER);
        // The model is created inline and stored, and the list is built on it. Every later index
        // lookup assumes that list rows and model positions match.
        listScroller.getViewport().add(this.taskList = new JList<>(this.taskListModel = new TaskListModel()));
        this.taskList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                // Any change of selection changes which actions apply and the selected count, so
                // both views are rebuilt here.
                validateButtonsAndMenus();
                updateBottomBar();
            }
        });
        this.taskList.setCellRenderer(new TaskListCellRenderer());

        // The gray background and the tooltips below are set only on platforms other than OS X.
        if (getApplication().getPlatform() != AbstractApplication.Platform.OS_X) {
            this.taskList.setBackground(Color.LIGHT_GRAY);
        }

        // Each button gets normal, pressed and disabled icons, so its look follows the enabled
        // state that validateButtonsAndMenus sets.
        this.runButton = new JButton(getLabel("RunTasks"));
        this.runButton.setIcon(ImageBuilder.buildFor("/resources/action_run.png"));
        this.runButton.setPressedIcon(ImageBuilder.buildFor("/resources/action_run_pressed.png"));
        this.runButton.setDisabledIcon(ImageBuilder.buildFor("/resources/action_run_disabled.png"));

        this.stopButton = new JButton(getLabel("StopTasks"));
        this.stopButton.setIcon(ImageBuilder.buildFor("/resources/action_stop.png"));
        this.stopButton.setPressedIcon(ImageBuilder.buildFor("/resources/action_stop_pressed.png"));
        this.stopButton.setDisabledIcon(ImageBuilder.buildFor("/resources/action_stop_disabled.png"));

        this.addButton = new JButton(getLabel("NewTask"));
        this.addButton.setIcon(ImageBuilder.buildFor("/resources/action_add.png"));
        this.addButton.setPressedIcon(ImageBuilder.buildFor("/resources/action_add_pressed.png"));
        this.addButton.setDisabledIcon(ImageBuilder.buildFor("/resources/action_add_disabled.png"));

        this.editButton = new JButton(getLabel("EditTasks"));
        this.editButton.setIcon(ImageBuilder.buildFor("/resources/action_edit.png"));
        this.editButton.setPressedIcon(ImageBuilder.buildFor("/resources/action_edit_pressed.png"));
        this.editButton.setDisabledIcon(ImageBuilder.buildFor("/resources/action_edit_disabled.png"));

        this.duplicateButton = new JButton(getLabel("DuplicateTasks"));
        this.duplicateButton.setIcon(ImageBuilder.buildFor("/resources/action_duplicate.png"));
        this.duplicateButton.setPressedIcon(ImageBuilder.buildFor("/resources/action_duplicate_pressed.png"));
        this.duplicateButton.setDisabledIcon(ImageBuilder.buildFor("/resources/action_duplicate_disabled.png"));

        this.removeButton = new JButton(getLabel("RemoveTasks"));
        this.removeButton.setIcon(ImageBuilder.buildFor("/resources/action_remove.png"));
        this.removeButton.setPressedIcon(ImageBuilder.buildFor("/resources/action_remove_pressed.png"));
        this.removeButton.setDisabledIcon(ImageBuilder.buildFor("/resources/action_remove_disabled.png"));

        // Contextual menu / pop up menu.
        this.popupMenu = new JPopupMenu();

        // The enable and disable actions exist only as popup items and application menu entries;
        // they have no toolbar buttons.
        this.runMenuItem = new JMenuItem(getLabel("window.taskListFrame.popupmenu.runTasks"));
        this.stopMenuItem = new JMenuItem(getLabel("window.taskListFrame.popupmenu.stopTasks"));
        this.addMenuItem = new JMenuItem(getLabel("window.taskListFrame.popupmenu.newTask"));
        this.editMenuItem = new JMenuItem(getLabel("window.taskListFrame.popupmenu.editTasks"));
        this.duplicateMenuItem = new JMenuItem(getLabel("window.taskListFrame.popupmenu.duplicateTasks"));
        this.removeMenuItem = new JMenuItem(getLabel("window.taskListFrame.popupmenu.removeTasks"));
        this.disableMenuItem = new JMenuItem(getLabel("window.taskListFrame.popupmenu.disableTasks"));
        this.enableMenuItem = new JMenuItem(getLabel("window.taskListFrame.popupmenu.enableTasks"));

        // Separators split the popup into groups: run and stop, add, edit and duplicate, enable
        // and disable, and finally remove on its own.
        this.popupMenu.add(this.runMenuItem);
        this.popupMenu.add(this.stopMenuItem);
        this.popupMenu.addSeparator();
        this.popupMenu.add(this.addMenuItem);
        this.popupMenu.add(this.editMenuItem);
        this.popupMenu.add(this.duplicateMenuItem);
        this.popupMenu.addSeparator();
        this.popupMenu.add(this.enableMenuItem);
        this.popupMenu.add(this.disableMenuItem);
        this.popupMenu.addSeparator();
        this.popupMenu.add(this.removeMenuItem);

        // Tool bar buttons.
        UIUtil.addToolBar(this, new JButton[]{
                this.runButton, this.stopButton, null,
                this.addButton, this.editButton, this.duplicateButton, null,
                this.removeButton});

        // Tool tips.
        if (getApplication().getPlatform() != AbstractApplication.Platform.OS_X) {
            this.runButton.setToolTipText(getLabel("RunSelectedTasks"));
            this.stopButton.setToolTipText(getLabel("StopSelectedTasks"));
            this.addButton.setToolTipText(getLabel("AddNewTask"));
            this.editButton.setToolTipText(getLabel("EditSelectedTasks"));
            this.duplicateButton.setToolTipText(getLabel("DuplicateSelectedTasks"));
            this.removeButton.setToolTipText(getLabel("RemoveSelectedTasks"));
        }

        // Status bar at the bottom.
        JPanel contentPanel = new JPanel();
        enableMouseDragging(contentPanel);
        contentPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        add(contentPanel, BorderLayout.SOUTH);

        contentPanel.add(this.bottomBarStatusLabel = new JLabel(""));
        // The status text uses the label's default font family, two points smaller and not bold.
        this.bottomBarStatusLabel.setFont(new Font(this.bottomBarStatusLabel.getFont().getName(), Font.PLAIN, this.bottomBarStatusLabel.getFont().getSize() - 2));

        // The action listeners are attached before the manager listeners are registered, so every
        // widget already has its handler when events start to arrive.
        addListeners();

        // Register task event listeners.
        this.taskManager.addTaskEventListener(this.taskEventListener);
        // These three registrations are undone in windowClosed. Without that, a disposed frame
        // would keep receiving queue events.
        this.taskManager.addTaskListModificationListener(this.taskListModificationListener);
        this.taskManager.addTaskManagerListener(this.taskManagerListener);

        // Fill list.
        for (Task task : this.taskManager.getTasksInQueue()) {
            // Each row starts with the manager's current executing flag and next planned
            // execution. Execution delays arrive only later through events.
            this.taskListModel.addTask(task, this.taskManager.isExecuting(task), this.taskManager.getNextPlannedExecution(task));
        }
        // The status text is built once after filling, because no selection change has happened
        // yet to trigger it.
        updateBottomBar();

        // Set up drag&drop support.
        this.taskList.setDragEnabled(true);
        // INSERT mode reports drop positions between rows, so the drop index is where new or moved
        // tasks are inserted, not a row they replace.
        this.taskList.setDropMode(DropMode.INSERT);
        this.taskList.setTransferHandler(new TransferHandler() {
            // Stays null if the flavor cannot be constructed, since the initializer below only
            // prints the exception.
            TaskFlavor taskFlavor = null;

            {
                try {
                    this.taskFlavor = new TaskFlavor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public boolean canImport(TransferSupport support) {
                // We make sure the object is not dropped onto the context menu.
                if (TaskListFrame.this.popupMenu.isVisible()) {
                    // While the context menu is open, the list rejects every drop.
                    return false;
                }

                // Only accept file lists and tasks.
                if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || support.isDataFlavorSupported(this.taskFlavor)) {
                    // We will accept this
                    return true;
                }

                // Reject everything else.
                return false;
            }

            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport support) {
                // Only real drops are handled. Clipboard pastes through this handler return false.
                if (!support.isDrop()) {
                    return false;
                }

                if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !support.isDataFlavorSupported(this.taskFlavor)) {
                    return false;
                }

                // If a transfer offers both a file list and tasks, the file list is taken.
                if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    return importFiles(support);
                } else {
                    return moveTasks(support);
                }
            }

            @SuppressWarnings("unchecked")
            private boolean importFiles(TransferSupport support) {
                Transferable t = support.getTransferable();
                try {
                    // In INSERT mode the index is the gap before which items go. A negative value
                    // is clamped to 0, the top of the queue.
                    int location = ((JList.DropLocation) support.getDropLocation()).getIndex();

                    if (location < 0) {
                        location = 0;
                    }

                    List<File> files = (List<File>) t
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    boolean foundTask = false;

                    for (File file : files) {
                        // On OS X we can handle file references to .app-bundles, too.
                        if (file.isFile() || (TaskListFrame.this.getApplication().getPlatform() == AbstractApplication.Platform.OS_X && isBundle(file))) {
                            String fileName = file.getName();

                            // Create a task name from the file name without file extension.
                            if (fileName.indexOf(".") != -1) {
                                // Only the text after the last dot is cut off, so "backup.tar.gz"
                                // becomes "backup.tar". A name such as ".profile" becomes an empty
                                // string.
                                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                            }

                            // The task will be executed manually, so it is sufficient to
                            // just add it to the queue.
                            Task task = new Task();

                            task.setName(fileName);
                            task.setExecutableFile(file);
                            // Manual execution means the task is never started by the scheduler,
                            // only by an explicit run.
                            task.setInterval(Task.Interval.MANUAL_EXECUTION);

                            // The post-increment places each further file right after the previous
                            // one, so dropping three files at index 2 inserts them at 2, 3 and 4
                            // in the list's order.
                            TaskListFrame.this.taskManager.insertTaskIntoQueue(task, location++);
                            foundTask = true;
                        }
                    }

                    // True when at least one entry became a task. A list holding only skipped
                    // entries gives false.
                    return foundTask;
                } catch (UnsupportedFlavorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only after an unsupported flavor or an I/O error, both of which are just
                // printed.
                return false;
            }

            /**
             * Checks if a given {@link File} instance is a bundle file.
             *
             * @param file A reference to a {@link File} instance to check.
             * @return <code>true</code>if the given file is a valid bundle.
             */
            private boolean isBundle(File file) {
                // A name such as "Mail.app" qualifies because its dot is at index 4. ".hidden"
                // does not qualify, because its dot is at index 0.
                if (file.isDirectory() && file.getName().indexOf(".") > 0) {
                    return true;
                }

                return false;
            }

            /**
             * Moves the dragged {@link Task} instances in the queue to the drop location.
             *
             * @param support The {@link TransferSupport} instance to handle.
             * @return <code>true</code> unless the dragged entries could not be read.
             */
            @SuppressWarnings("unchecked")
            private boolean moveTasks(TransferSupport support) {
                Transferable t = support.getTransferable();
                try {
                    // Get new position.
                    int newIndex = ((JList.DropLocation) support.getDropLocation()).getIndex();

                    // As in importFiles, a negative drop index becomes 0.
                    if (newIndex < 0) {
                        newIndex = 0;
                    }

                    // Get dragged entries.
                    List<Task> tasks = (List<Task>) t
                            .getTransferData(this.taskFlavor);

                    // Sort the tasks by index.
                    Map<Integer, Task> sortTasks = new TreeMap<>();

                    // The TreeMap keys are the current model indices, so iterating its values
                    // gives the dragged tasks in their present top-to-bottom order, whatever order
                    // the transfer list used.
                    for (int j = 0; j < TaskListFrame.this.taskListModel.getSize(); j++) {
                        if (tasks.contains(TaskListFrame.this.taskListModel.getElementAt(j))) {
                            sortTasks.put(j, TaskListFrame.this.taskListModel.getElementAt(j));
                        }
                    }

                    // Update the queue, and increase the index for each move.
                    Collection<Task> sortedTasks = sortTasks.values();
                    Iterator<Task> iterator = sortedTasks.iterator();

                    while (iterator.hasNext()) {
                        Task task = iterator.next();

                        // Each task that moves sets the target for the next one to one past its
                        // new position. If A lands at 0, the next task goes to 1, so the group
                        // stays together in its original order. A failed move leaves the target
                        // unchanged.
                        if (TaskListFrame.this.taskManager.moveInQueue(task, newIndex)) {
                            newIndex = TaskListFrame.this.taskManager.indexOfTaskInQueue(task) + 1;
                        }
                    }

                    // Collect the new task indices
                    List<Integer> newTaskIndex = new ArrayList<>();
                    iterator = sortedTasks.iterator();

                    while (iterator.hasNext()) {
                        // Reads positions from the manager, not the model, because the model gets
                        // the moves only when the queued taskMoved runnables run. Tasks no longer
                        // in the queue (-1) are left out.
                        int index = TaskListFrame.this.taskManager.indexOfTaskInQueue(iterator.next());

                        if (index != -1) {
                            newTaskIndex.add(index);
                        }
                    }

                    // Select the moved tasks.
                    final int[] indices = new int[newTaskIndex.size()];

                    for (int i = 0; i < newTaskIndex.size(); i++) {
                        indices[i] = newTaskIndex.get(i);
                    }

                    // The moved tasks stay selected at their new positions, once the list has
                    // taken the moves that the manager's events queued.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            TaskListFrame.this.taskList.setSelectedIndices(indices);
                        }
                    });

                    // Returns true even if no task could be moved, as long as the transfer data
                    // was read.
                    return true;
                } catch (UnsupportedFlavorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @SuppressWarnings("rawtypes")
            public int getSourceActions(JComponent c) {
                // An empty list offers no drag action. Otherwise items are only ever moved, never
                // copied.
                if (TaskListFrame.this.taskListModel.getSize() < 1) {
                    return NONE;
                }

                return MOVE;
            }

            @SuppressWarnings("rawtypes")
            protected Transferable createTransferable(JComponent c) {
                // Wraps the selected values in index order. moveTasks sorts them again by model
                // position anyway.
                JList list = (JList) c;

                List<Task> selectedTasks = list
                        .getSelectedValuesList();
                return new TransferableTaskWrapper(selectedTasks);
            }
        });

    }

    /**
     * The button and menu states are rebuilt each time visibility changes, using the selection
     * current at that time.
     */
    public void setVisible(boolean b) {
        super.setVisible(b);

        // Make sure buttons and menus are in a valid state.
        validateButtonsAndMenus();
    }

    /**
     * Adds required listeners to UI widgets.
     */
    private void addListeners() {
        // Runs once the frame is disposed. It detaches all three manager listeners so no queued
        // callback updates a dead model.
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                // Clean up UI.
                TaskListFrame.this.taskManager.removeTaskEventListener(TaskListFrame.this.taskEventListener);
                TaskListFrame.this.taskManager.removeTaskListModificationListener(TaskListFrame.this.taskListModificationListener);
                TaskListFrame.this.taskManager.removeTaskManagerListener(TaskListFrame.this.taskManagerListener);

                // Clearing the model lets go of the task references it held.
                TaskListFrame.this.taskListModel.clear();
            }
        });

        // Add listeners.
        ActionListener runAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runSelectedTasks();
            }
        };

        // Each action is one listener instance shared by a button and a popup item, so both behave
        // the same.
        ActionListener stopAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopSelectedTasks();
            }
        };

        // Creating a task is passed to the application, not to this frame, so it does not depend
        // on the selection.
        ActionListener newTaskAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((TaskTillDawnApplication) getApplication()).handleNewTask();
            }
        };

        ActionListener editAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedTasks();
            }
        };

        ActionListener duplicateAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                duplicateSelectedTasks();
            }
        };

        ActionListener enableAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableSelectedTasks();
            }
        };

        ActionListener disableAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                disableSelectedTasks();
            }
        };

        // Remove always goes through the confirmation dialog, never straight to
        // removeSelectedTasks.
        ActionListener removeAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showTaskRemovalConfirmationDialog();
            }
        };

        // Buttons and menu items.
        this.runButton.addActionListener(runAction);
        this.runMenuItem.addActionListener(runAction);

        this.stopButton.addActionListener(stopAction);
        this.stopMenuItem.addActionListener(stopAction);

        this.addButton.addActionListener(newTaskAction);
        this.addMenuItem.addActionListener(newTaskAction);

        this.editButton.addActionListener(editAction);
        this.editMenuItem.addActionListener(editAction);

        this.duplicateButton.addActionListener(duplicateAction);
        this.duplicateMenuItem.addActionListener(duplicateAction);

        // Enable and disable have only popup items here; the application menu entries are enabled
        // in validateButtonsAndMenus.
        this.enableMenuItem.addActionListener(enableAction);

        this.disableMenuItem.addActionListener(disableAction);

        this.removeButton.addActionListener(removeAction);
        this.removeMenuItem.addActionListener(removeAction);

        // Context menu and double click on task.
        this.taskList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Releases are passed through as clicks, so a right-button release opens the menu
                // the same way as a right click.
                mouseClicked(e); // Handle releases the same way as clicks.
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Right-click opens the context menu, and a double click with any other button
                // edits the selected tasks.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    // Contextual menu
                    int location = TaskListFrame.this.taskList.locationToIndex(e.getPoint());
                    // locationToIndex returns -1 only when the list is empty, so no menu appears
                    // on an empty list.
                    if (location != -1) {
                        // Remember current selection.
                        boolean containedSelection = false;
                        // A right-click on a row that is already selected keeps the whole
                        // multi-selection. A right-click on any other row replaces the selection
                        // with that row only.
                        int[] indices = TaskListFrame.this.taskList.getSelectedIndices();
                        for (int index : indices) {
                            if (index == location) {
                                containedSelection = true;
                                break;
                            }
                        }

                        if (!containedSelection) {
                            TaskListFrame.this.taskList.setSelectedIndex(location);
                        }

                        TaskListFrame.this.popupMenu.show(TaskListFrame.this.taskList, e.getX(), e.getY());
                    }
                } else if (e.getClickCount() == 2) {
                    // A double click edits every selected task, not only the row under the
                    // pointer.
                    if (TaskListFrame.this.taskList.getSelectedIndices().length > 0) {
                        editSelectedTasks();
                    }
                }
            }
        });
    }

    /**
     * Opens the editing window for a task, or brings an existing one to the front. New windows are
     * cascaded from the last one opened.
     */
    private void showTaskConfigurationWindow(Task task, boolean editExistingTask) {
        UIManager uiManager = getApplication().getUIManager();

        // Check if this task shall be opened again.
        for (TaskConfigurationFrame taskConfigurationFrame : uiManager.getRegisteredApplicationWindows(TaskConfigurationFrame.class)) {
            // Matching is by object identity. A task that already has a window gets that window
            // again, while a fresh copy from duplicateSelectedTasks never matches and always gets
            // a new window.
            if (taskConfigurationFrame.getTask() == task) {
                uiManager.showWindow(taskConfigurationFrame);
                return;
            }
        }

        // The last window is looked up before the new one is registered; otherwise the lookup
        // could return the new window itself.
        AbstractApplicationWindow lastRegisteredWindow = uiManager.getLastRegisteredApplicationWindow(TaskConfigurationFrame.class);
        TaskConfigurationFrame taskConfigurationFrame = new TaskConfigurationFrame(task, editExistingTask);
        uiManager.registerApplicationWindow(taskConfigurationFrame);

        if (lastRegisteredWindow == null) {
            uiManager.showWindow(taskConfigurationFrame);
        } else {
            int x = lastRegisteredWindow.getX();
            int y = lastRegisteredWindow.getY();

            // Each new window is offset 20 dots right and down from the previous one, converted to
            // pixels by the UI manager, so windows do not cover each other exactly.
            taskConfigurationFrame.setLocation(
                    x + getApplication().getUIManager().getPixelsForDots(20),
                    y + getApplication().getUIManager().getPixelsForDots(20));
            uiManager.showWindow(taskConfigurationFrame, false);
        }

    }

    /**
     * This function makes sure that buttons and menu entries for this frame and
     * the application menu back contain valid values based on the current state
     * of the application.
     */
    private void validateButtonsAndMenus() {
        // Works out each action's enabled state from the selected tasks and the pause state, then
        // applies it to the application menu, the toolbar and the popup.
        UIManager uiManager = getApplication().getUIManager();

        boolean runTask = false;
        boolean stopTask = false;
        boolean editTask = false;
        boolean duplicateTask = false;
        boolean enableTask = false;
        boolean disableTask = false;
        boolean removeTask = false;

        List<Task> tasks = this.getSelectedTasks();

        if (tasks.size() > 0) {
            // Run and stop start as allowed and are narrowed by the loop. The third flag starts
            // false and becomes true once any scanned task is executing.
            boolean canExecuteTask = true;
            boolean canStopTask = true;
            boolean canChangeTask = false;

            // The loop stops at the first disabled task. From then on run and stop are off, and
            // only tasks before it affect the executing flag.
            for (Task task : tasks) {
                if (!task.isEnabled()) {
                    canExecuteTask = false;
                    canStopTask = false;
                    break;
                }

                // Stop stays allowed only while every scanned task is executing. Any idle task
                // turns it off.
                if (this.taskManager.isExecuting(task)) {
                    canChangeTask = true;
                } else {
                    canStopTask = false;
                }
            }

            // Remove is offered only when no scanned task is executing. For example, with one
            // running and one idle task selected, both remove and run are off.
            removeTask = !canChangeTask;

            // Run needs every task enabled and none executing, and stop needs every task enabled
            // and all executing. With a mixed selection neither is on.
            if (canExecuteTask) {
                if (canStopTask) {
                    stopTask = true;
                }

                if (!canChangeTask) {
                    runTask = true;
                }
            }

            // Edit, duplicate, enable and disable need only a non-empty selection and ignore the
            // state of each task.
            if (this.taskList.getSelectedIndices().length > 0) {
                editTask = true;
                duplicateTask = true;
                enableTask = true;
                disableTask = true;
            }
        }

        // Validate if scheduling is paused.
        if (this.taskManager.isPaused()) {
            // A paused scheduler turns off run even for idle tasks. Stop is not affected.
            runTask = false;
        }

        // The application menu entries are looked up by key for this window, so they follow the
        // same flags as the local widgets.
        uiManager.setMenuItemEnabled(this, "menu.task.runSelectedTasks", runTask);
        this.runButton.setEnabled(runTask);
        this.runMenuItem.setEnabled(runTask);

        uiManager.setMenuItemEnabled(this, "menu.task.stopSelectedTasks", stopTask);
        this.stopButton.setEnabled(stopTask);
        this.stopMenuItem.setEnabled(stopTask);

        uiManager.setMenuItemEnabled(this, "menu.task.editSelectedTasks", editTask);
        this.editButton.setEnabled(editTask);
        this.editMenuItem.setEnabled(editTask);

        uiManager.setMenuItemEnabled(this, "menu.task.duplicateSelectedTasks", duplicateTask);
        this.duplicateButton.setEnabled(duplicateTask);
        this.duplicateMenuItem.setEnabled(duplicateTask);

        uiManager.setMenuItemEnabled(this, "menu.task.enableSelectedTasks", enableTask);
        this.enableMenuItem.setEnabled(enableTask);

        uiManager.setMenuItemEnabled(this, "menu.task.disableSelectedTasks", disableTask);
        this.disableMenuItem.setEnabled(disableTask);

        uiManager.setMenuItemEnabled(this, "menu.task.removeSelectedTasks", removeTask);
        this.removeButton.setEnabled(removeTask);
        this.removeMenuItem.setEnabled(removeTask);
    }

    private void updateBottomBar() {
        // For example, when paused with 3 tasks and 2 selected, the text is the scheduler-disabled
        // label, a separator, the multiple-tasks label with 3, a comma, and the multiple-selected
        // label with 2.
        int numberOfTasks = this.taskListModel.getSize();
        int numberOfTasksSelected = this.taskList.getSelectedIndices().length;

        StringBuilder status = new StringBuilder();

        if (this.taskManager.isPaused()) {
            this.bottomBarStatusLabel.setIcon(ImageBuilder.buildFor("/resources/tasklist_warning.png"));
            // The warning icon and prefix appear only while the manager reports a pause, and both
            // are removed again when it resumes.
            status.append(getLabel("window.taskListFrame.bottomBar.schedulerDisabled")).append(" \u2022 ");
        } else {
            this.bottomBarStatusLabel.setIcon(null);
        }

        // Counts of 0, 1 and more use separate labels; the number is passed as a format argument.
        if (numberOfTasks == 0) {
            status.append(getLabel("window.taskListFrame.bottomBar.noTasks"));
        } else if (numberOfTasks == 1) {
            status.append(getLabel("window.taskListFrame.bottomBar.oneTask", new Object[]{numberOfTasks}));
        } else {
            status.append(getLabel("window.taskListFrame.bottomBar.multipleTasks", new Object[]{numberOfTasks}));
        }

        // The selection part is added only when at least one row is selected.
        if (numberOfTasksSelected > 0) {
            status.append(", ");

            if (numberOfTasksSelected == 1) {
                status.append(getLabel("window.taskListFrame.bottomBar.oneTaskSelected", new Object[]{numberOfTasksSelected}));
            } else {
                status.append(getLabel("window.taskListFrame.bottomBar.multipleTasksSelected", new Object[]{numberOfTasksSelected}));
            }
        }

        this.bottomBarStatusLabel.setText(status.toString());
    }

    // APPLICATION MENU ACTIONS

    public void editSelectedTasks() {
        // Each selected task gets its own configuration window, or an existing one is brought
        // back.
        for (Task task : this.getSelectedTasks()) {
            showTaskConfigurationWindow(task, true);
        }
    }

    public void duplicateSelectedTasks() {
        for (Task task : this.getSelectedTasks()) {
            // The copy is given a changed name, zeroed counters, fresh change and creation dates,
            // cleared result data and a null id. It is only shown for editing here and is not put
            // into the queue.
            Task copy = task.copy();

            copy.setName(copy.getName() + " " + getLabel("window.taskListFrame.task.copyTitle"));
            copy.setSuccessfulExecutionCount(0);
            copy.setExecutionCount(0);
            copy.setChangeDate(new Date());
            // The creation date is set from the change date just assigned, so both hold the same
            // moment.
            copy.setCreationDate(copy.getChangeDate());
            copy.setLastExecutionDate(null);
            copy.setLastResultDate(null);
            copy.setLastResultDescription(null, Task.ResultType.OK);
            copy.setId(null);

            // The false flag opens the window for a new task, not for changing an existing one.
            showTaskConfigurationWindow(copy, false);
        }
    }

    public void showTaskRemovalConfirmationDialog() {
        final JExtendedDialog dialog = new JExtendedDialog(getLabel("Warning"), getMessage("ReallyRemoveSelectedTasks"), JOptionPane.QUESTION_MESSAGE);

        Object[] options = new Object[]{getLabel("OK"), getLabel("Cancel")};

        dialog.setOptions(options);
        // Cancel is the default choice, so confirming removal needs an explicit OK.
        dialog.setInitialValue(options[1]);

        Object result = dialog.showDialog(this);

        // Closing the dialog without a choice gives null, which removes nothing. Only a result
        // equal to the OK label leads to removal.
        if (result != null && result.equals(getLabel("OK"))) {
            removeSelectedTasks();
        }
    }

    private List<Task> getSelectedTasks() {
        // Selected indices map directly to model positions, which relies on the list showing this
        // frame's model with no filtering. An empty selection gives an empty list.
        int[] selectedIndices = this.taskList.getSelectedIndices();
        List<Task> selectedTasks = new ArrayList<>();
        for (int i : selectedIndices) {
            selectedTasks.add(this.taskListModel.getElementAt(i));
        }

        return selectedTasks;
    }

    public void enableSelectedTasks() {
        for (Task selectedTask : this.getSelectedTasks()) {
            selectedTask.setEnabled(true);
            // After each task is enabled, the manager reschedules it, and storeTasks then persists
            // all tasks once after the loop.
            this.taskManager.rescheduleTask(selectedTask);
        }

        ((TaskTillDawnApplication) getApplication()).storeTasks();
        validateButtonsAndMenus();
    }

    public void disableSelectedTasks() {
        for (Task selectedTask : this.getSelectedTasks()) {
            selectedTask.setEnabled(false);
            // Disabling also asks the manager to cancel any running execution before the tasks are
            // stored.
            this.taskManager.tryCancelTaskExecution(selectedTask);
        }

        ((TaskTillDawnApplication) getApplication()).storeTasks();
        validateButtonsAndMenus();
    }

    private void removeSelectedTasks() {
        for (Task selectedTask : this.getSelectedTasks()) {
            // Executing tasks are left in the queue without notice. The rows that are removed
            // disappear from the view through the taskRemoved event.
            if (!this.taskManager.isExecuting(selectedTask)) {
                this.taskManager.removeTaskFromQueue(selectedTask);
            }
        }
        validateButtonsAndMenus();
        updateBottomBar();
    }

    public void runSelectedTasks() {
        for (Task task : this.getSelectedTasks()) {
            // Each selected task is handed to the manager, which decides whether it actually runs.
            // Button states change only when its events arrive.
            this.taskManager.tryToExecute(task);
        }
    }

    public void stopSelectedTasks() {
        for (Task task : this.getSelectedTasks()) {
            // As with run, cancellation is only requested here, and the view updates from the
            // resulting events.
            this.taskManager.tryCancelTaskExecution(task);
        }
    }

    // EVENT LISTENER

    private TaskEventListener taskEventListener = new TaskEventListener() {
        // Every callback goes through updateModel. Only a delay notice skips refreshing buttons
        // and the status bar, since it changes neither the running state nor the counts.
        @Override
        public void executionStarted(final TaskEvent e) {
            updateModel(e, true);
        }

        @Override
        public void executionCanceled(final TaskEvent e) {
            updateModel(e, true);
        }

        @Override
        public void executionStopped(final TaskEvent e) {
            updateModel(e, true);
        }

        @Override
        public void executionDelayed(final TaskEvent e) {
            updateModel(e, false);
        }

        @Override
        public void processStarted(final TaskEvent e) {
            updateModel(e, true);
        }

        @Override
        public void scheduleChanged(final TaskEvent e) {
            updateModel(e, true);
        }

        // The update is queued onto the Swing event thread. Tasks no longer in the model (index
        // -1) are ignored, so late events for removed tasks do nothing.
        private void updateModel(final TaskEvent e, final boolean updateButtons) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Synchronize view and updated model.
                    int index = TaskListFrame.this.taskListModel.indexOf(e.getTask());
                    if (index != -1) {
                        // An event value is treated as the delay in Integer form. A null value
                        // clears any delay shown for the row.
                        if (e.getValue() != null) {
                            // Set execution delay.
                            TaskListFrame.this.taskListModel.setExecutionDelay(index, (Integer) e.getValue());
                        } else {
                            TaskListFrame.this.taskListModel.setExecutionDelay(index, null);
                        }

                        // The executing flag and next planned time are read again from the manager
                        // when the runnable runs, not when the event was fired.
                        TaskListFrame.this.taskListModel.setTaskExecuting(index, TaskListFrame.this.taskManager.isExecuting(e.getTask()));
                        TaskListFrame.this.taskListModel.setNextPlannedExecution(index, TaskListFrame.this.taskManager.getNextPlannedExecution(e.getTask()));

                        if (updateButtons) {
                            // Check button validity, as the selected task changes status, too.
                            validateButtonsAndMenus();

                            // Repaint bottom bar.
                            updateBottomBar();
                        }
                    }
                }
            });
        }
    };

    private TaskListModificationListener taskListModificationListener = new TaskListModificationListener() {
        @Override
        public void taskAdded(final TaskListModificationEvent e) {
            // The new row is inserted at the index the event reports, reading the task's state
            // from the manager at that time.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    Task task = e.getTask();
                    TaskListFrame.this.taskListModel.insertTaskAt(task,
                                                                  TaskListFrame.this.taskManager.isExecuting(task),
                                                                  TaskListFrame.this.taskManager.getNextPlannedExecution(task),
                                                                  e.getNewIndex());

                    validateButtonsAndMenus();
                    updateBottomBar();
                }
            });
        }

        @Override
        public void taskMoved(final TaskListModificationEvent e) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    int oldIndex = e.getOldIndex();
                    int newIndex = e.getNewIndex();
                    Task task = e.getTask();
                    // The delay is read at the old position before removal, because insertTaskAt
                    // does not carry it over and the old index points elsewhere afterwards.
                    Integer delay = TaskListFrame.this.taskListModel.getExecutionDelay(oldIndex);
                    // If the task is no longer in the model, nothing is inserted, but the button
                    // states are still rebuilt.
                    if (TaskListFrame.this.taskListModel.removeTask(task)) {
                        TaskListFrame.this.taskListModel.insertTaskAt(task,
                                                                      TaskListFrame.this.taskManager.isExecuting(task),
                                                                      TaskListFrame.this.taskManager.getNextPlannedExecution(task),
                                                                      newIndex);
                        if (delay != null) {
                            TaskListFrame.this.taskListModel.setExecutionDelay(newIndex, delay);
                        }
                    }
                    validateButtonsAndMenus();
                }
            });
        }

        @Override
        public void taskRemoved(final TaskListModificationEvent e) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // The task is removed by identity, not by the event's index, so earlier
                    // removals already applied cannot shift it onto the wrong row.
                    Task task = e.getTask();

                    // Remove from list; the list drops the row from its selection and shifts the
                    // selected rows below it.
                    TaskListFrame.this.taskListModel.removeTask(task);

                    validateButtonsAndMenus();
                    updateBottomBar();
                }
            });
        }
    };

    private TaskManagerListener taskManagerListener = new TaskManagerListener() {
        @Override
        public void schedulingPaused() {
            // Pause and resume change the status prefix and whether run is allowed, so both views
            // are rebuilt on the event thread.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateBottomBar();
                    validateButtonsAndMenus();
                }
            });
        }

        @Override
        public void schedulingResumed() {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateBottomBar();
                    validateButtonsAndMenus();
                }
            });
        }
    };

    // SUB-CLASSES for Drag&Drop support.

    /**
     * Custom {@link DataFlavor} for tasks.
     */
    private static class TaskFlavor extends DataFlavor {
        public TaskFlavor()
                throws ClassNotFoundException {
            // A JVM-local MIME type with class java.util.List, so the dragged list of Task objects
            // stays within this JVM and is passed as an object.
            super(DataFlavor.javaJVMLocalObjectMimeType + "; class=java.util.List");
        }
    }

    /**
     * This class is used to connect a list of {@link Task} objects with a {@link Transferable}.
     */
    private static class TransferableTaskWrapper implements Transferable {
        /**
         * Holds the list given at drag start. It is returned as it is, without copying.
         */
        private List<Task> tasks;

        public TransferableTaskWrapper(List<Task> tasks) {
            this.tasks = tasks;
        }

        /**
         * Returns the task list for any requested flavor, and the flavor argument is never
         * checked.
         */
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            return this.tasks;
        }

        public DataFlavor[] getTransferDataFlavors() {
            try {
                // A new TaskFlavor is built on each call. If that fails, the exception is printed
                // and null is returned below.
                return new DataFlavor[]{new TaskFlavor()};
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return false;
        }
    }
}
