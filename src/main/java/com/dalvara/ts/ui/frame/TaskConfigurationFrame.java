/*
 * A Swing window that edits a single Task. At construction every control is filled from the task.
 * The OK button then checks the input, writes it back into the same Task object while holding a
 * lock on it, and hands the task to the TaskManager to queue, reschedule and store.
 * checkFormularFields decides which controls are enabled, shown or hidden from the current
 * selections; it runs at the end of construction, after each relevant click and after each change
 * to the task list. The three task pickers are filled in getTasksInQueue order and kept in step by
 * index through a TaskManager listener, while an observer mirrors the task's enabled flag. Both
 * hooks are registered in addActionListeners and removed when the window closes.
 */
package com.dalvara.ts.ui.frame;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.basic.MultiLineLabelUI;
import com.dalvara.base.ui.dialog.JExtendedDialog;
import com.dalvara.base.ui.dialog.JExtendedOpenDialog;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.layout.VerticalFlowLayout;
import com.dalvara.ts.constants.TaskTillDawnConstants;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.core.event.TaskListModificationEvent;
import com.dalvara.ts.core.event.TaskListModificationListener;
import com.dalvara.ts.core.manager.task.TaskManager;
import com.dalvara.ts.data.Task;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Window holding the tabbed task form; the Task it edits is fixed at construction and changed in
 * place on OK.
 */
public class TaskConfigurationFrame extends AbstractApplicationWindow {

	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Interval, specified-time and manual radios share one ButtonGroup, so at most one scheduling
	 * mode is selected; the OK handler and checkFormularFields branch on which one it is.
	 */
	private JRadioButton intervalButton;
	private JRadioButton timeButton;
	private JRadioButton taskManualExecutionButton;
	/**
	 * Turns on the start/end time window for interval runs; its two HH:mm fields are enabled only
	 * while this and the interval radio are selected.
	 */
	private JCheckBox intervalLimitationButton;
	private JCheckBox startupButton;
	private JCheckBox waitForTaskToFinishButton;
	private JCheckBox timeOutEnabledButton;
	/**
	 * openAnotherInstanceButton is created only on OS X and stays null elsewhere, which is why the
	 * OK handler checks both of these for null.
	 */
	private JCheckBox openTaskInBackgroundButton;
	private JCheckBox openAnotherInstanceButton;
	private JCheckBox taskEnabledButton;
	private JCheckBox limitTaskExecutionsButton;
	private JCheckBox delayExecutionButton;
	private JCheckBox skipIfMissedButton;
	private JCheckBox executionTimeFrameButton;
	private JCheckBox onErrorTaskButton;
	private JCheckBox onSuccessTaskButton;
	private JCheckBox dependsOnTaskButton;

	/**
	 * Pickers for the task run on error, the task run on success and the task this one depends on;
	 * each has its own model of TaskWrapper items in queue order.
	 */
	private JComboBox<TaskWrapper> onErrorTaskComboBox;
	private JComboBox<TaskWrapper> onSuccessTaskComboBox;
	private JComboBox<TaskWrapper> dependsOnTaskComboBox;

	/**
	 * Models edited by index from the task-list listener, so they keep the same element order as
	 * the manager's queue.
	 */
	private DefaultComboBoxModel<TaskWrapper> onErrorTaskListModel;
	private DefaultComboBoxModel<TaskWrapper> onSuccessTaskListModel;
	private DefaultComboBoxModel<TaskWrapper> dependsOnTaskListModel;

	/**
	 * Greyed labels shown in place of a picker when its model is empty.
	 */
	private JLabel noErrorTasksAvailableLabel;
	private JLabel noSuccessTasksAvailableLabel;
	private JLabel noOtherTasksAvailableLabel;

	/**
	 * Holds the interval as a count of the unit picked in intervalFactorComboBox, not in seconds;
	 * OK multiplies it out.
	 */
	private JTextField taskIntervalTextField;
	private JTextField taskTimeTextField;
	private JTextField delayTimeTextField;
	private JTextField maximumExecutionCountTextField;
	/**
	 * Start and end of the interval limit, entered as HH:mm and parsed with df.
	 */
	private JTextField taskIntervalBetweenStartField;
	private JTextField taskIntervalBetweenEndField;

	private JLabel taskIntervalBetween1Label;
	private JLabel taskIntervalBetween2Label;
	private JLabel taskIntervalBetween3Label;

	/**
	 * Index 0 to 3 means seconds, minutes, hours or days; the OK switch and addTaskIntervalInput
	 * both rely on this order.
	 */
	private JComboBox<String> intervalFactorComboBox;
	/**
	 * Indices 0 to 30 are days 1 to 31 and index 31 is "last"; saved as index plus one.
	 */
	private JComboBox<String> timeFrameDayOfMonthComboBox;

	private JCheckBox mondayButton;
	private JCheckBox tuesdayButton;
	private JCheckBox wednesdayButton;
	private JCheckBox thursdayButton;
	private JCheckBox fridayButton;
	private JCheckBox saturdayButton;
	private JCheckBox sundayButton;
	private JRadioButton timeFrameWeekdaysButton;
	private JRadioButton timeFrameDayOfMonthButton;

	private JRadioButton deleteAfterMaxExecButton;
	private JRadioButton disableAfterMaxExecButton;

	private JLabel filenameLabel;
	private JLabel dayOfMonthLabel;
	private JLabel startupInfoLabel;

	/**
	 * Starts as the task's executable file and is replaced by the file dialog; OK refuses to save
	 * while it is null.
	 */
	private File selectedFile;

	private JTextField taskName;

	private JTabbedPane tabPane;

	/**
	 * In edit mode the title follows the typed name and the OK button reads "save" instead of
	 * "create".
	 */
	private boolean editMode;

	/**
	 * Both formats and parses every HH:mm field in the form; parsing keeps only the hour and
	 * minute.
	 */
	private DateFormat df = new SimpleDateFormat("HH:mm");

	/**
	 * Edited in place, so a saved change shows up at once in any other holder of the same Task.
	 */
	private final Task task;

	/**
	 * Keeps the enabled checkbox in line when the task changes elsewhere, for example when the
	 * manager enables or disables it.
	 */
	private Observer taskObserver = new Observer() {

		@Override
		public void update(Observable observable, Object arg) {
			final Task task = (Task) observable;
			// Observable notifications arrive on whatever thread called notifyObservers, so the
			// Swing update is moved to the event thread.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (taskEnabledButton != null) {
						taskEnabledButton.setSelected(task.isEnabled());
					}
				}
			});
		}
	};

	/**
	 * Keeps the three pickers in step with the manager's queue while the window is open; each
	 * callback moves to the event thread and uses the event's indices as positions in all three
	 * models.
	 */
	private TaskListModificationListener taskListModificationListener = new TaskListModificationListener() {

		@Override
		public void taskAdded(final TaskListModificationEvent event) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					// One wrapper instance goes into all three models; taskMoved relies on this,
					// comparing items by identity.
					TaskWrapper taskWrapper = new TaskWrapper(event.getTask());
					onErrorTaskListModel.insertElementAt(taskWrapper, event.getNewIndex());
					onSuccessTaskListModel.insertElementAt(taskWrapper, event.getNewIndex());
					dependsOnTaskListModel.insertElementAt(taskWrapper, event.getNewIndex());
					// A first task arriving into empty models makes the pickers visible and
					// selectable again.
					checkFormularFields();
				}
			});
		}

		@Override
		public void taskMoved(final TaskListModificationEvent event) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					taskMoved(event, onErrorTaskListModel);
					taskMoved(event, onSuccessTaskListModel);
					taskMoved(event, dependsOnTaskListModel);
					checkFormularFields();
				}
			});
		}

		// Moves one entry inside a single model. For example, with A, B, C and B selected, moving
		// B from 1 to 2 removes B, which makes the model select A; B is then inserted to give A,
		// C, B, and finally reselected.
		private void taskMoved(final TaskListModificationEvent event, DefaultComboBoxModel<TaskWrapper> listModel) {
			int newIndex = event.getNewIndex();
			int oldIndex = event.getOldIndex();
			TaskWrapper elementAt = listModel.getElementAt(oldIndex);
			// The selection is captured before removal because removing the selected element makes
			// DefaultComboBoxModel select a neighbour.
			TaskWrapper selectedItem = (TaskWrapper) listModel.getSelectedItem();
			listModel.removeElementAt(oldIndex);
			listModel.insertElementAt(elementAt, newIndex);
			if (selectedItem != null && selectedItem == elementAt) {
				listModel.setSelectedItem(selectedItem);
			}
		}

		// A picker whose chosen target is the removed task has its checkbox cleared first, so the
		// next save does not keep a handler for a task that is gone.
		@Override
		public void taskRemoved(final TaskListModificationEvent event) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (((TaskWrapper) onErrorTaskListModel.getSelectedItem()).getId() == event.getTask().getId()) {
						onErrorTaskButton.setSelected(false);
					}
					if (((TaskWrapper) onSuccessTaskListModel.getSelectedItem()).getId() == event.getTask().getId()) {
						onSuccessTaskButton.setSelected(false);
					}
					if (((TaskWrapper) dependsOnTaskListModel.getSelectedItem()).getId() == event.getTask().getId()) {
						dependsOnTaskButton.setSelected(false);
					}

					// All three models drop the same index. checkFormularFields then hides a
					// picker that became empty, or selects the first entry if the selection was
					// lost.
					onErrorTaskListModel.removeElementAt(event.getOldIndex());
					onSuccessTaskListModel.removeElementAt(event.getOldIndex());
					dependsOnTaskListModel.removeElementAt(event.getOldIndex());
					checkFormularFields();
				}
			});
		}
	};

	/**
	 * Opens the form in create mode on a fresh Task.
	 */
	public TaskConfigurationFrame() {
		this(null, false);
	}

	/**
	 * A null task is replaced by a new Task. DISPOSE_ON_CLOSE makes windowClosed fire, which is
	 * where the observer and the task-list listener are unregistered.
	 */
	public TaskConfigurationFrame(Task taskToEdit, boolean editMode) {
		if (taskToEdit == null) {
			this.task = new Task();
		} else {
			this.task = taskToEdit;
		}
		this.editMode = editMode;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		initUI();
	}

	public Task getTask() {
		return this.task;
	}

	/**
	 * Resizing is switched off each time the window is shown or hidden.
	 */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		setResizable(false);
	}

	/**
	 * Builds every control before addActionListeners attaches listeners to them and before the
	 * picker models are filled. checkFormularFields runs last because it touches nearly every
	 * control.
	 */
	private void initUI() {
		if (editMode) {
			setTitle(getLabel("window.taskConfigurationFrame.title.edit", new Object[] { task.getName() }));
		} else {
			setTitle(getLabel("window.taskConfigurationFrame.title.new"));
		}

		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(600, 400));

		JPanel mainPanel = new JPanel(new VerticalFlowLayout());
		mainPanel.setOpaque(false);
		// A 10-dot empty margin on all four sides, converted to pixels by the UI manager.
		mainPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10),
				getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(10)));

		taskName = addTaskNameInput(mainPanel);

		JTextArea taskDescription = addTaskDescriptionInput(mainPanel);

		addTaskEnabledCheckbox(mainPanel);

		JPanel actionPanel = new JPanel(new FlowLayout());
		JPanel schedulePanel = new JPanel(new VerticalFlowLayout());
		JPanel extendedPanel = new JPanel(new VerticalFlowLayout());
		JPanel errorPanel = new JPanel(new VerticalFlowLayout());

		// On OS X the tab panels are left transparent.
		if (getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
			actionPanel.setOpaque(false);
			schedulePanel.setOpaque(false);
			extendedPanel.setOpaque(false);
			errorPanel.setOpaque(false);
		}

		actionPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(30), getUIManager().getPixelsForDots(0),
				getUIManager().getPixelsForDots(0), getUIManager().getPixelsForDots(0)));

		// The returned button gets its action listener later and is focused when OK finds no file.
		JButton selectFileButton = addFileSelectionInput(actionPanel);

		tabPane = new JTabbedPane();
		tabPane.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(15), getUIManager().getPixelsForDots(0),
				getUIManager().getPixelsForDots(0), getUIManager().getPixelsForDots(0)));
		// Tab order matters: the OK handler jumps to index 0 for the file, 1 for scheduling input
		// and 2 for delay and count errors.
		tabPane.add(getLabel("window.taskConfigurationFrame.tab.actions"), actionPanel);
		tabPane.add(getLabel("window.taskConfigurationFrame.tab.schedule"), schedulePanel);
		tabPane.add(getLabel("ExtendedSettings"), extendedPanel);
		tabPane.add(getLabel("window.taskConfigurationFrame.tab.errorHandling"), errorPanel);

		mainPanel.add(tabPane);

		// One group for the three scheduling radios, which live in two separate helper methods.
		ButtonGroup timeButtonGroup = new ButtonGroup();
		addTaskIntervalInput(schedulePanel, timeButtonGroup);
		addSpecifyTimeInput(schedulePanel, timeButtonGroup);
		addExecuteManuallyCheckbox(schedulePanel, timeButtonGroup);

		addTimeFrameOptions(schedulePanel);
		addExecuteOnStartupButton(schedulePanel);

		addTaskExecutionDelayOption(extendedPanel);
		addTaskExecutionOptions(extendedPanel);
		addTaskRemovalOptions(extendedPanel);

		addTaskSkipIfMissedOption(errorPanel);
		addErrorAndSuccessHandlers(errorPanel);

		addDialogButtons(mainPanel);
		add(mainPanel, BorderLayout.CENTER);

		addActionListeners(taskName, taskDescription, selectFileButton);

		getRootPane().setDefaultButton(okButton);

		// Every queued task becomes a picker entry, including the edited task itself in edit mode;
		// only the depends-on choice is checked against it at save time.
		Task[] tasks = ((TaskTillDawnApplication) getApplication()).getTaskManager().getTasksInQueue();

		for (Task listTask : tasks) {
			final TaskWrapper taskWrapper = new TaskWrapper(listTask);
			onErrorTaskListModel.addElement(taskWrapper);
			onSuccessTaskListModel.addElement(taskWrapper);
			dependsOnTaskListModel.addElement(taskWrapper);
			// The entry whose ID equals a stored handler or dependency ID becomes that picker's
			// selection.
			if (taskWrapper.getId().equals(task.getErrorTaskId())) {
				this.onErrorTaskComboBox.setSelectedItem(taskWrapper);
			}
			if (taskWrapper.getId().equals(task.getSuccessTaskId())) {
				this.onSuccessTaskComboBox.setSelectedItem(taskWrapper);
			}
			if (taskWrapper.getId().equals(task.getDependsOnTaskId())) {
				this.dependsOnTaskComboBox.setSelectedItem(taskWrapper);
			}
		}

		// Adding the first element to an empty DefaultComboBoxModel selects it, so each selection
		// is non-null here. If it does not match the stored ID, because none is stored or that
		// task is no longer queued, the checkbox is cleared and the first entry is shown.
		if (tasks.length > 0) {
			if (!((TaskWrapper) this.onErrorTaskComboBox.getSelectedItem()).getId().equals(task.getErrorTaskId())) {
				this.onErrorTaskButton.setSelected(false);
				this.onErrorTaskComboBox.setSelectedIndex(0);
			}

			if (!((TaskWrapper) this.onSuccessTaskComboBox.getSelectedItem()).getId().equals(task.getSuccessTaskId())) {
				this.onSuccessTaskButton.setSelected(false);
				this.onSuccessTaskComboBox.setSelectedIndex(0);
			}

			if (!((TaskWrapper) this.dependsOnTaskComboBox.getSelectedItem()).getId().equals(task.getDependsOnTaskId())) {
				this.dependsOnTaskButton.setSelected(false);
				this.dependsOnTaskComboBox.setSelectedIndex(0);
			}
		}

		// Sets the first enabled and visible state of every dependent control from the values just
		// loaded.
		checkFormularFields();
	}

	/**
	 * Wires every behaviour of the window. The two external registrations here are paired with
	 * removal in windowClosed.
	 */
	private void addActionListeners(final JTextField taskName, final JTextArea taskDescription, final JButton selectFileButton) {
		final TaskTillDawnApplication application = (TaskTillDawnApplication) getApplication();
		final TaskManager taskManager = application.getTaskManager();

		task.addObserver(taskObserver);
		taskManager.addTaskListModificationListener(taskListModificationListener);

		this.addWindowListener(new WindowAdapter() {

			// Focus goes to the name field once the window appears, and pack sizes the window to
			// its content.
			@Override
			public void windowOpened(WindowEvent e) {
				taskName.requestFocus();
				pack();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				task.deleteObserver(taskObserver);
				taskManager.removeTaskListModificationListener(taskListModificationListener);
			}
		});

		// While editing, all three key events rebuild the title from the current name text, so the
		// title follows typing.
		if (editMode) {
			taskName.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
					updateTitle();
				}

				@Override
				public void keyPressed(KeyEvent e) {
					updateTitle();
				}

				@Override
				public void keyReleased(KeyEvent e) {
					updateTitle();
				}

				private void updateTitle() {
					setTitle(getLabel("window.taskConfigurationFrame.title.edit", new Object[] { taskName.getText() }));
				}
			});
		}

		// Cancel only disposes the window; nothing has been written to the task before OK.
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TaskConfigurationFrame.this.dispose();
			}
		});

		// Checks the input in order: name, file, delay, maximum count, then the chosen scheduling
		// mode. On the first failure it shows an error, switches to the tab holding the field,
		// focuses it and returns, which also skips the TaskManager calls below.
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// All writes into the task happen while holding its monitor.
				synchronized (TaskConfigurationFrame.this.task) {
					// A name made only of spaces counts as empty, because of trim.
					if (taskName.getText().trim().equals("")) {
						new JExtendedDialog(getLabel("common.title.error"), getMessage("PleaseSpecifyANameForTheTask"), JOptionPane.ERROR_MESSAGE).showDialog(TaskConfigurationFrame.this);
						taskName.requestFocus();
						return;
					}

					if (TaskConfigurationFrame.this.selectedFile == null) {
						new JExtendedDialog(getLabel("common.title.error"), getMessage("PleaseSelectAFileOrApplication"), JOptionPane.ERROR_MESSAGE).showDialog(TaskConfigurationFrame.this);
						tabPane.setSelectedIndex(0);
						selectFileButton.requestFocus();
						return;
					}

					// The delay is checked only when delaying is on. For example, "-5" gives the
					// "must be at least zero" message, while "abc" makes Integer.valueOf throw and
					// gives the "must be a number" message.
					if (delayExecutionButton.isSelected()) {
						try {
							int delay = Integer.valueOf(delayTimeTextField.getText());
							if (delay < 0) {
								new JExtendedDialog(getLabel("common.title.error"), getMessage("SpecifiedDelayMustBeLargerThanOrEqualZero"), JOptionPane.ERROR_MESSAGE)
										.showDialog(TaskConfigurationFrame.this);
								tabPane.setSelectedIndex(2);
								delayTimeTextField.requestFocus();
								return;
							}
						} catch (Exception e2) {
							new JExtendedDialog(getLabel("common.title.error"), getMessage("SpecifiedDelayMustBeANumberLargerThanOrEqualZero"), JOptionPane.ERROR_MESSAGE).showDialog(TaskConfigurationFrame.this);
							tabPane.setSelectedIndex(2);
							delayTimeTextField.requestFocus();
							return;
						}
					}

					// A maximum count must be positive, parsed the same way as the delay.
					if (limitTaskExecutionsButton.isSelected()) {
						try {
							int maximumCount = Integer.valueOf(maximumExecutionCountTextField.getText());
							if (maximumCount <= 0) {
								new JExtendedDialog(getLabel("common.title.error"), getMessage("SpecifiedMaximumExecutionCountMustBeLargerThanZero"), JOptionPane.ERROR_MESSAGE)
										.showDialog(TaskConfigurationFrame.this);
								tabPane.setSelectedIndex(2);
								maximumExecutionCountTextField.requestFocus();
								return;
							}
							// An enabled task needs a limit above its successful runs. For
							// example, after 4 successful runs a limit of 4 is rejected and the
							// message suggests 5.
							if (taskEnabledButton.isSelected() && (maximumCount) <= task.getSuccessfulExecutionCount()) {
								new JExtendedDialog(getLabel("common.title.error"),
										getMessage("SpecifiedMaximumExecutionCountTooLow", new Object[] { String.valueOf(task.getSuccessfulExecutionCount() + 1) }), JOptionPane.ERROR_MESSAGE)
										.showDialog(TaskConfigurationFrame.this);
								tabPane.setSelectedIndex(2);
								maximumExecutionCountTextField.requestFocus();
								return;
							}
						} catch (Exception e2) {
							new JExtendedDialog(getLabel("common.title.error"), getMessage("SpecifiedMaximumExecutionCountMustBeANumberLargerThanZero"), JOptionPane.ERROR_MESSAGE)
									.showDialog(TaskConfigurationFrame.this);
							tabPane.setSelectedIndex(2);
							maximumExecutionCountTextField.requestFocus();
							return;
						}
					}

					if (intervalButton.isSelected()) {
						try {
							// The typed count is multiplied to seconds by unit index. For example,
							// "2" with index 2 (hours) becomes 7200; index 0 keeps seconds as
							// typed.
							int interval = Integer.valueOf(taskIntervalTextField.getText());
							if (interval < 1) {
								new JExtendedDialog(getLabel("common.title.error"), getMessage("IntervalMustBeLargerThanZero"), JOptionPane.ERROR_MESSAGE).showDialog(TaskConfigurationFrame.this);
								tabPane.setSelectedIndex(1);
								taskIntervalTextField.requestFocus();
								return;
							}

							switch (intervalFactorComboBox.getSelectedIndex()) {
							case 1:
								interval = interval * 60;
								break;
							case 2:
								interval = interval * 3600;
								break;
							case 3:
								interval = interval * 86400;
								break;

							default:
								break;
							}

							// With a weekday or day-of-month frame the interval may be at most
							// 86340 seconds, one day minus a minute. For example, 1 day (86400) is
							// rejected, while 23 hours (82800) passes.
							if (executionTimeFrameButton.isSelected()) {
								if (interval > (86400 - 60)) {
									new JExtendedDialog(getLabel("common.title.error"), getMessage("IntervalNotPossibleWithTimeFrame"), JOptionPane.ERROR_MESSAGE)
											.showDialog(TaskConfigurationFrame.this);
									tabPane.setSelectedIndex(1);
									return;
								}
							}

							// Both fields are parsed before setIntervalLimit. startTime stays null
							// when the first parse threw, and that decides which field gets focus.
							if (intervalLimitationButton.isSelected()) {
								Date startTime = null;
								Date endTime = null;
								try {
									startTime = df.parse(taskIntervalBetweenStartField.getText().trim());
									endTime = df.parse(taskIntervalBetweenEndField.getText().trim());
									task.setIntervalLimit(startTime, endTime);
								} catch (Exception e2) {
									new JExtendedDialog(getLabel("common.title.error"), getMessage("WrongTimeFormat"), JOptionPane.ERROR_MESSAGE).showDialog(TaskConfigurationFrame.this);
									tabPane.setSelectedIndex(1);

									if (startTime == null) {
										taskIntervalBetweenStartField.requestFocus();
									} else {
										taskIntervalBetweenEndField.requestFocus();
									}
									return;
								}
							}

							// A task may not depend on itself. The check sits in the interval
							// branch because checkFormularFields enables the depends-on option
							// only for interval scheduling.
							if (dependsOnTaskButton.isSelected() && dependsOnTaskComboBox.getSelectedItem() != null
									&& ((TaskWrapper) dependsOnTaskComboBox.getSelectedItem()).getId().equals(task.getId())) {
								new JExtendedDialog(getLabel("common.title.error"), getMessage("window.taskListConfigurationFrame.dialog.dependsOnSameTask"), JOptionPane.ERROR_MESSAGE).showDialog(TaskConfigurationFrame.this);
								tabPane.setSelectedIndex(1);
								taskIntervalTextField.requestFocus();
								return;
							}

							// The limit flag and the interval in seconds are written only after
							// every check in this branch has passed.
							task.setLimitIntervalExecution(intervalLimitationButton.isSelected());
							task.setIntervalInSeconds(interval);
						} catch (Exception e2) {
							new JExtendedDialog(getLabel("common.title.error"), getMessage("WrongIntervalFormat"), JOptionPane.ERROR_MESSAGE).showDialog(TaskConfigurationFrame.this);
							tabPane.setSelectedIndex(1);
							taskIntervalTextField.requestFocus();
							return;
						}

						task.setInterval(Task.Interval.INTERVAL_IN_SECONDS);
					} else if (timeButton.isSelected()) {
						try {
							task.setExecutionTime(df.parse(taskTimeTextField.getText().trim()));
						} catch (Exception e2) {
							new JExtendedDialog(getLabel("common.title.error"), getMessage("WrongTimeFormat"), JOptionPane.ERROR_MESSAGE).showDialog(TaskConfigurationFrame.this);
							tabPane.setSelectedIndex(1);
							taskTimeTextField.requestFocus();
							return;
						}
						task.setInterval(Task.Interval.SPECIFIED_TIME_INTERVAL);
					} else if (taskManualExecutionButton.isSelected()) {
						task.setInterval(Task.Interval.MANUAL_EXECUTION);
					}

					// Each selected day adds its Task constant. The constants are read back one by
					// one with & in addTimeFrameOptions.
					int weekdays = 0;
					if (mondayButton.isSelected()) {
						weekdays += Task.MONDAY;
					}
					if (tuesdayButton.isSelected()) {
						weekdays += Task.TUESDAY;
					}
					if (wednesdayButton.isSelected()) {
						weekdays += Task.WEDNESDAY;
					}
					if (thursdayButton.isSelected()) {
						weekdays += Task.THURSDAY;
					}
					if (fridayButton.isSelected()) {
						weekdays += Task.FRIDAY;
					}
					if (saturdayButton.isSelected()) {
						weekdays += Task.SATURDAY;
					}
					if (sundayButton.isSelected()) {
						weekdays += Task.SUNDAY;
					}
					task.setTimeFrameWeekdays(weekdays);
					// Weekdays and day of month are stored even when the frame is off, so they
					// reappear on the next edit. Index 31 ("last") is stored as 32.
					task.setTimeFrameDayOfMonth(timeFrameDayOfMonthComboBox.getSelectedIndex() + 1);

					// The frame mode becomes DEFAULT whenever the checkbox is off, whichever radio
					// is selected.
					if (executionTimeFrameButton.isSelected()) {
						if (timeFrameWeekdaysButton.isSelected()) {
							task.setExecutionTimeFrame(Task.ExecutionTimeFrame.WEEKDAYS);
						} else if (timeFrameDayOfMonthButton.isSelected()) {
							task.setExecutionTimeFrame(Task.ExecutionTimeFrame.DAY_OF_MONTH);
						}
					} else {
						task.setExecutionTimeFrame(Task.ExecutionTimeFrame.DEFAULT);
					}

					task.setName(taskName.getText().trim());
					task.setDescription(taskDescription.getText().trim());

					// The delay is reset first and then rewritten. If the box is unchecked and the
					// text is not a number, the flag is set from the checkbox but the delay stays
					// 0, because valueOf throws before it is stored.
					task.setDelayedExecution(false);
					task.setExecutionDelay(0);
					try {
						task.setDelayedExecution(delayExecutionButton.isSelected());
						task.setExecutionDelay(Integer.valueOf(delayTimeTextField.getText()));
					} catch (Exception e2) {
					}

					task.setExecuteOnStartup(startupButton.isSelected());

					// Only an unchecked limit can reach here with bad text, since validation
					// stopped the checked case. The two flags are then written and the old maximum
					// count is kept.
					try {
						task.setDeleteOnMaximumExecutionCount(deleteAfterMaxExecButton.isSelected());
						task.setLimitTaskExecutions(limitTaskExecutionsButton.isSelected());
						task.setMaximumExecutionCount(Integer.valueOf(maximumExecutionCountTextField.getText()));
					} catch (Exception e2) {
					}

					// The creation and start dates are set only the first time a task is saved;
					// the change date is set on every save.
					if (task.getCreationDate() == null) {
						task.setCreationDate(new Date());
					}

					task.setChangeDate(new Date());

					if (task.getStartDate() == null) {
						task.setStartDate(new Date());
					}

					// The option set is rebuilt from the checkboxes on every save. Where the OS
					// X-only checkbox does not exist, its option is left out of the new set.
					EnumSet<Task.ExecutionOptions> executionOptions = EnumSet.noneOf(Task.ExecutionOptions.class);
					if (waitForTaskToFinishButton.isSelected()) {
						executionOptions.add(Task.ExecutionOptions.WAIT_FOR_TASK_TO_FINISH);
					}
					if (openTaskInBackgroundButton != null && openTaskInBackgroundButton.isSelected()) {
						executionOptions.add(Task.ExecutionOptions.OPEN_TASK_IN_BACKGROUND);
					}
					if (openAnotherInstanceButton != null && openAnotherInstanceButton.isSelected()) {
						executionOptions.add(Task.ExecutionOptions.OPEN_ANOTHER_INSTANCE);
					}

					// Each handler flag is saved from its checkbox, but the target ID is written
					// only while the flag is on. Turning a handler off keeps its old ID stored,
					// and initUI later matches against it.
					task.setHasErrorHandler(onErrorTaskButton.isSelected());
					if (task.hasErrorHandler()) {
						if (onErrorTaskComboBox.getSelectedItem() != null) {
							task.setErrorTaskId(((TaskWrapper) onErrorTaskComboBox.getSelectedItem()).getId());
						}
					}

					task.setHasSuccessHandler(onSuccessTaskButton.isSelected());
					if (task.hasSuccessHandler()) {
						if (onSuccessTaskComboBox.getSelectedItem() != null) {
							task.setSuccessTaskId(((TaskWrapper) onSuccessTaskComboBox.getSelectedItem()).getId());
						}
					}

					task.setDependsOnTask(dependsOnTaskButton.isSelected());
					if (task.isDependsOnTask()) {
						if (dependsOnTaskComboBox.getSelectedItem() != null) {
							task.setDependsOnTaskId(((TaskWrapper) dependsOnTaskComboBox.getSelectedItem()).getId());
						}
					}

					task.setSkipIfMissed(skipIfMissedButton.isSelected());

					task.setExecutionOptions(executionOptions);
					task.setExecutableFile(selectedFile);
					// The enabled flag is written last, after the file and the options.
					task.setEnabled(taskEnabledButton.isSelected());
				}

				// These calls run after the lock is released, and only when every check passed,
				// because each failing check returns from the listener.
				TaskTillDawnApplication application = (TaskTillDawnApplication) getApplication();
				TaskManager taskManager = application.getTaskManager();

				// A task being disabled while it is running gets a cancellation attempt before it
				// is requeued.
				if (!task.isEnabled() && taskManager.isExecuting(task)) {
					taskManager.tryCancelTaskExecution(task);
				}
				// New and edited tasks alike go through the queue and rescheduling, then
				// everything is stored. dispose then fires windowClosed, which unregisters the
				// listeners.
				taskManager.addTaskToQueue(task);
				taskManager.rescheduleTask(task);
				application.storeTasks();
				TaskConfigurationFrame.this.dispose();
			}
		});

		// Shared by every checkbox and radio whose state changes what other controls may do, so
		// each click rerenders the whole form state.
		ActionListener formularFieldListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkFormularFields();
			}
		};

		onErrorTaskButton.addActionListener(formularFieldListener);
		onSuccessTaskButton.addActionListener(formularFieldListener);
		dependsOnTaskButton.addActionListener(formularFieldListener);
		intervalButton.addActionListener(formularFieldListener);
		intervalLimitationButton.addActionListener(formularFieldListener);
		timeButton.addActionListener(formularFieldListener);
		taskManualExecutionButton.addActionListener(formularFieldListener);
		startupButton.addActionListener(formularFieldListener);
		limitTaskExecutionsButton.addActionListener(formularFieldListener);
		deleteAfterMaxExecButton.addActionListener(formularFieldListener);
		executionTimeFrameButton.addActionListener(formularFieldListener);
		timeFrameWeekdaysButton.addActionListener(formularFieldListener);
		timeFrameDayOfMonthButton.addActionListener(formularFieldListener);
		delayExecutionButton.addActionListener(formularFieldListener);

		selectFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The last used directory comes from preferences; a stored path that no longer
				// exists is dropped, so the dialog opens with no start directory.
				String lastDirectory = getApplication().getPreferences().get(TaskTillDawnConstants.APPLICATION_LAST_DIRECTORY, null);
				if (lastDirectory != null) {
					File tempDirectory = new File(lastDirectory);
					if (!tempDirectory.exists()) {
						lastDirectory = null;
					}
				}
				JExtendedOpenDialog fileDialog = new JExtendedOpenDialog(getMessage("ChooseDocumentOrApplication"));
				selectedFile = fileDialog.showOpenDialog(TaskConfigurationFrame.this, lastDirectory);

				// The label and the remembered directory change only when a file was chosen, and
				// the directory only when the file has a parent.
				if (selectedFile != null) {
					filenameLabel.setText(selectedFile.getName());
					if (selectedFile.getParent() != null) {
						getApplication().getPreferences().put(TaskTillDawnConstants.APPLICATION_LAST_DIRECTORY, selectedFile.getParent());
					}
				}
			}
		});
	}

	/**
	 * Creates the Cancel and OK buttons at the bottom right; initUI later makes OK the root pane's
	 * default button, so Enter triggers it.
	 */
	private void addDialogButtons(JPanel mainPanel) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setOpaque(false);

		this.cancelButton = new JButton(getLabel("Cancel"));
		if (editMode) {
			this.okButton = new JButton(getLabel("window.taskConfigurationFrame.button.save"));
		} else {
			this.okButton = new JButton(getLabel("window.taskConfigurationFrame.button.createTask"));
		}

		buttonPanel.add(this.cancelButton);
		buttonPanel.add(this.okButton);

		mainPanel.add(buttonPanel);
	}

	/**
	 * Limit checkbox with its count field, plus the delete or disable choice for when the limit is
	 * reached. The two radios are exclusive and start from the task's delete flag.
	 */
	private void addTaskRemovalOptions(JPanel panel) {
		JPanel limitTaskPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		limitTaskPanel.setOpaque(false);
		this.limitTaskExecutionsButton = new JCheckBox(getLabel("LimitTaskExecution"));
		this.limitTaskExecutionsButton.setSelected(this.task.isLimitTaskExecutions());

		limitTaskPanel.add(this.limitTaskExecutionsButton);
		limitTaskPanel.add(this.maximumExecutionCountTextField = new JTextField(String.valueOf(this.task.getMaximumExecutionCount())));
		this.maximumExecutionCountTextField.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(50), (int) this.maximumExecutionCountTextField.getPreferredSize()
				.getHeight()));

		this.deleteAfterMaxExecButton = new JRadioButton(getLabel("DeleteWhenMaxmimumReached"));
		this.deleteAfterMaxExecButton.setSelected(task.isDeleteOnMaximumExecutionCount());

		this.disableAfterMaxExecButton = new JRadioButton(getLabel("DisableWhenMaximumReached"));
		this.disableAfterMaxExecButton.setSelected(!task.isDeleteOnMaximumExecutionCount());

		ButtonGroup removeButtonGroup = new ButtonGroup();
		removeButtonGroup.add(this.deleteAfterMaxExecButton);
		removeButtonGroup.add(this.disableAfterMaxExecButton);

		// The look-and-feel radio margin is kept except for a 30-pixel left inset, which indents
		// the radios under the limit checkbox.
		Insets margin = UIManager.getInsets("RadioButton.margin");
		this.deleteAfterMaxExecButton.setMargin(new Insets(margin.top, 30, margin.bottom, margin.right));
		this.disableAfterMaxExecButton.setMargin(new Insets(margin.top, 30, margin.bottom, margin.right));

		JPanel removeTaskPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		removeTaskPanel1.setOpaque(false);
		JPanel removeTaskPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		removeTaskPanel2.setOpaque(false);

		removeTaskPanel1.add(this.deleteAfterMaxExecButton);
		removeTaskPanel2.add(this.disableAfterMaxExecButton);

		panel.add(limitTaskPanel);
		panel.add(removeTaskPanel1);
		panel.add(removeTaskPanel2);
	}

	/**
	 * Execution option checkboxes start from the task's option set; the "another instance" choice
	 * is added only on OS X.
	 */
	private void addTaskExecutionOptions(JPanel panel) {
		JPanel waitForTaskToFinishPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		waitForTaskToFinishPanel.setOpaque(false);
		this.waitForTaskToFinishButton = new JCheckBox(getLabel("WaitForTaskToFinish"));
		this.waitForTaskToFinishButton.setSelected(task.getExecutionOptions().contains(Task.ExecutionOptions.WAIT_FOR_TASK_TO_FINISH));
		waitForTaskToFinishPanel.add(this.waitForTaskToFinishButton);
		panel.add(waitForTaskToFinishPanel);

		JPanel openTaskInBackgroundPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		openTaskInBackgroundPanel.setOpaque(false);
		this.openTaskInBackgroundButton = new JCheckBox(getLabel("OpenTaskInBackground"));
		this.openTaskInBackgroundButton.setSelected(task.getExecutionOptions().contains(Task.ExecutionOptions.OPEN_TASK_IN_BACKGROUND));
		openTaskInBackgroundPanel.add(this.openTaskInBackgroundButton);
		panel.add(openTaskInBackgroundPanel);
		
		if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {		
			JPanel openAnotherInstancePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			openAnotherInstancePanel.setOpaque(false);		
			this.openAnotherInstanceButton = new JCheckBox(getLabel("OpenAnotherInstance"));
			this.openAnotherInstanceButton.setSelected(task.getExecutionOptions().contains(Task.ExecutionOptions.OPEN_ANOTHER_INSTANCE));
			openAnotherInstancePanel.add(this.openAnotherInstanceButton);
			panel.add(openAnotherInstancePanel);
		}
	}

	private void addTaskSkipIfMissedOption(JPanel panel) {
		JPanel skipIfMissedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		skipIfMissedPanel.setOpaque(false);
		this.skipIfMissedButton = new JCheckBox(getLabel("SkipTaskExecutionIfMissed"));
		this.skipIfMissedButton.setSelected(task.isSkipIfMissed());
		skipIfMissedPanel.add(this.skipIfMissedButton);
		panel.add(skipIfMissedPanel);
	}

	/**
	 * Delay checkbox with its value field in seconds; the field is enabled only while the box is
	 * checked.
	 */
	private void addTaskExecutionDelayOption(JPanel panel) {
		JPanel delayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		delayPanel.setOpaque(false);
		this.delayExecutionButton = new JCheckBox(getLabel("DelayTaskExecutionFor") + " ");
		this.delayExecutionButton.setSelected(task.isDelayedExecution());

		delayPanel.add(this.delayExecutionButton);
		delayPanel.add(this.delayTimeTextField = new JTextField(String.valueOf(task.getExecutionDelay())));
		this.delayTimeTextField.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(50), (int) this.delayTimeTextField.getPreferredSize().getHeight()));
		delayPanel.add(new JLabel(getLabel("Seconds")));

		panel.add(delayPanel);
	}

	/**
	 * "Only execute on" checkbox with two exclusive modes, weekdays and day of month. The checkbox
	 * starts selected when the stored frame is anything but DEFAULT.
	 */
	private void addTimeFrameOptions(JPanel panel) {
		JPanel executionTimeFramePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		executionTimeFramePanel.setOpaque(false);
		this.executionTimeFrameButton = new JCheckBox(getLabel("OnlyExecuteOn") + "...");
		this.executionTimeFrameButton.setSelected(task.getExecutionTimeFrame() != Task.ExecutionTimeFrame.DEFAULT);
		executionTimeFramePanel.add(this.executionTimeFrameButton);

		panel.add(executionTimeFramePanel);

		this.timeFrameWeekdaysButton = new JRadioButton(getLabel("SpecifiedDays") + ":");
		this.timeFrameWeekdaysButton.setSelected(task.getExecutionTimeFrame() == Task.ExecutionTimeFrame.WEEKDAYS);

		this.timeFrameDayOfMonthButton = new JRadioButton(getLabel("EveryX"));
		this.timeFrameDayOfMonthButton.setSelected(task.getExecutionTimeFrame() == Task.ExecutionTimeFrame.DAY_OF_MONTH);

		// With no stored frame, the weekday mode is preselected so the group already has a choice
		// once the user turns the frame on.
		if (task.getExecutionTimeFrame() == Task.ExecutionTimeFrame.DEFAULT) {
			this.timeFrameWeekdaysButton.setSelected(true);
		}

		Insets margin = UIManager.getInsets("RadioButton.margin");
		this.timeFrameWeekdaysButton.setMargin(new Insets(margin.top, 30, margin.bottom, margin.right));
		this.timeFrameDayOfMonthButton.setMargin(new Insets(margin.top, 30, margin.bottom, margin.right));

		ButtonGroup timeFrameButtonGroup = new ButtonGroup();
		timeFrameButtonGroup.add(this.timeFrameDayOfMonthButton);
		timeFrameButtonGroup.add(this.timeFrameWeekdaysButton);

		JPanel timeFrameWeekdayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		timeFrameWeekdayPanel.setOpaque(false);
		timeFrameWeekdayPanel.add(this.timeFrameWeekdaysButton);
		timeFrameWeekdayPanel.add(this.mondayButton = new JCheckBox(getLabel("ShortMonday")));
		timeFrameWeekdayPanel.add(this.tuesdayButton = new JCheckBox(getLabel("ShortTuesday")));
		timeFrameWeekdayPanel.add(this.wednesdayButton = new JCheckBox(getLabel("ShortWednesday")));
		timeFrameWeekdayPanel.add(this.thursdayButton = new JCheckBox(getLabel("ShortThursday")));
		timeFrameWeekdayPanel.add(this.fridayButton = new JCheckBox(getLabel("ShortFriday")));
		timeFrameWeekdayPanel.add(this.saturdayButton = new JCheckBox(getLabel("ShortSaturday")));
		timeFrameWeekdayPanel.add(this.sundayButton = new JCheckBox(getLabel("ShortSunday")));

		// Each day's checkbox is ticked when its bit is set in the stored weekday value.
		this.mondayButton.setSelected((task.getTimeFrameWeekdays() & Task.MONDAY) > 0);
		this.tuesdayButton.setSelected((task.getTimeFrameWeekdays() & Task.TUESDAY) > 0);
		this.wednesdayButton.setSelected((task.getTimeFrameWeekdays() & Task.WEDNESDAY) > 0);
		this.thursdayButton.setSelected((task.getTimeFrameWeekdays() & Task.THURSDAY) > 0);
		this.fridayButton.setSelected((task.getTimeFrameWeekdays() & Task.FRIDAY) > 0);
		this.saturdayButton.setSelected((task.getTimeFrameWeekdays() & Task.SATURDAY) > 0);
		this.sundayButton.setSelected((task.getTimeFrameWeekdays() & Task.SUNDAY) > 0);

		JPanel timeFrameDayOfMonthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		timeFrameDayOfMonthPanel.setOpaque(false);
		this.timeFrameDayOfMonthComboBox = new JComboBox<String>();
		this.timeFrameDayOfMonthComboBox.putClientProperty("JComboBox.isSquare", true);
		timeFrameDayOfMonthPanel.add(this.timeFrameDayOfMonthButton);
		DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<String>();
		timeFrameDayOfMonthComboBox.setModel(comboBoxModel);
		// Builds label keys "1st" to "31st" from ordinal suffixes. For example, 11 ends in 1 but
		// is excluded, so it falls through to "11th"; 22 gets "22nd" and 23 gets "23rd".
		for(int i=1;i<32;i++) {
			comboBoxModel.addElement(getLabel(i+(i%10==1&&i!=11?"st":i%10==2&&i!=12?"nd":i%10==3&&i!=13?"rd":"th")));
		}
		comboBoxModel.addElement(getLabel("last"));
		// Stored days 1 to 32 map to indices 0 to 31. Anything outside, such as 0, becomes -1 and
		// falls back to index 31 ("last"); stored 15 selects index 14 ("15th").
		int dayOfMonth = task.getTimeFrameDayOfMonth()-1;
		if (dayOfMonth < 0 || dayOfMonth > 31) {
			dayOfMonth = 31;
		}
		timeFrameDayOfMonthComboBox.setSelectedIndex(dayOfMonth);
		
		timeFrameDayOfMonthPanel.add(this.timeFrameDayOfMonthComboBox);
		timeFrameDayOfMonthPanel.add(this.dayOfMonthLabel = new JLabel(getLabel("XDayOfTheMonth")));

		panel.add(timeFrameWeekdayPanel);
		panel.add(timeFrameDayOfMonthPanel);
	}

	/**
	 * Startup checkbox plus a red, two-points-smaller, multi-line note. checkFormularFields shows
	 * the note only while the box is checked.
	 */
	private void addExecuteOnStartupButton(JPanel panel) {
		JPanel executeOnStartupPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		executeOnStartupPanel.setOpaque(false);
		this.startupButton = new JCheckBox(getLabel("ExecuteOnApplicationStartup"));
		this.startupButton.setSelected(task.isExecuteOnStartup());
		executeOnStartupPanel.add(this.startupButton);
		panel.add(executeOnStartupPanel);

		JPanel executeOnStartupInfoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		executeOnStartupInfoPanel.setOpaque(false);
		executeOnStartupInfoPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		this.startupInfoLabel = new JLabel(getMessage("SomeExtendedSettingsWillBeIgnored"));
		this.startupInfoLabel.setForeground(Color.RED);
		this.startupInfoLabel.setUI(new MultiLineLabelUI());
		this.startupInfoLabel.setFont(new Font(this.startupInfoLabel.getFont().getName(), Font.PLAIN, this.startupInfoLabel.getFont().getSize() - 2));
		executeOnStartupInfoPanel.add(this.startupInfoLabel);
		panel.add(executeOnStartupInfoPanel);
	}

	/**
	 * Manual-execution radio in the shared scheduling group, selected when the task's interval
	 * mode is MANUAL_EXECUTION.
	 */
	private void addExecuteManuallyCheckbox(JPanel panel, ButtonGroup timeButtonGroup) {
		JPanel taskManualExecutionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		taskManualExecutionPanel.setOpaque(false);
		this.taskManualExecutionButton = new JRadioButton(getLabel("ExecuteManually"));
		timeButtonGroup.add(this.taskManualExecutionButton);
		this.taskManualExecutionButton.setSelected(task.getInterval() == Task.Interval.MANUAL_EXECUTION);
		taskManualExecutionPanel.add(this.taskManualExecutionButton);
		panel.add(taskManualExecutionPanel);
	}

	/**
	 * Specified-time radio with an HH:mm field pre-filled from the task's execution time.
	 */
	private void addSpecifyTimeInput(JPanel panel, ButtonGroup timeButtonGroup) {
		JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		timePanel.setOpaque(false);
		this.timeButton = new JRadioButton(getLabel("ExecuteAtSpecifiedTime") + " ");
		this.timeButton.setSelected(task.getInterval() == Task.Interval.SPECIFIED_TIME_INTERVAL);
		timeButtonGroup.add(this.timeButton);
		timePanel.add(this.timeButton);
		timePanel.add(this.taskTimeTextField = new JTextField());
		this.taskTimeTextField.setText(df.format(task.getExecutionTime()));
		this.taskTimeTextField.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(70), (int) this.taskTimeTextField.getPreferredSize().getHeight()));

		panel.add(timePanel);
	}

	/**
	 * Shows the stored seconds in the largest unit that divides them exactly. For example, 7200 is
	 * not a multiple of 86400 but is of 3600, so it shows "2" hours; 90 shows "90" seconds, the
	 * first unit, which the model selected on its first add; 0 shows 0 days.
	 */
	private void addTaskIntervalInput(JPanel panel, ButtonGroup timeButtonGroup) {
		JPanel intervalTaskPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		intervalTaskPanel.setOpaque(false);
		this.intervalFactorComboBox = new JComboBox<String>();
		this.intervalFactorComboBox.putClientProperty("JComboBox.isSquare", true);
		DefaultComboBoxModel<String> intervalFactorComboBoxModel = new DefaultComboBoxModel<String>();
		this.intervalFactorComboBox.setModel(intervalFactorComboBoxModel);
		intervalFactorComboBoxModel.addElement(getLabel("Seconds"));
		intervalFactorComboBoxModel.addElement(getLabel("Minutes"));
		intervalFactorComboBoxModel.addElement(getLabel("Hours"));
		intervalFactorComboBoxModel.addElement(getLabel("Days"));
		int intervalTime = task.getIntervalInSeconds();
		if ((intervalTime % 86400) == 0) {
			intervalTime = intervalTime / 86400;
			this.intervalFactorComboBox.setSelectedIndex(3);
		} else if ((intervalTime % 3600) == 0) {
			intervalTime = intervalTime / 3600;
			this.intervalFactorComboBox.setSelectedIndex(2);
		} else if ((intervalTime % 60) == 0) {
			intervalTime = intervalTime / 60;
			this.intervalFactorComboBox.setSelectedIndex(1);
		}

		this.intervalButton = new JRadioButton(getLabel("ExecuteEvery"));
		timeButtonGroup.add(this.intervalButton);
		this.intervalButton.setSelected(task.getInterval() == Task.Interval.INTERVAL_IN_SECONDS);
		this.taskIntervalTextField = new JTextField(String.valueOf(intervalTime));
		this.taskIntervalTextField.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(50), (int) this.taskIntervalTextField.getPreferredSize().getHeight()));
		intervalTaskPanel.add(this.intervalButton);
		intervalTaskPanel.add(this.taskIntervalTextField);
		intervalTaskPanel.add(this.intervalFactorComboBox);

		panel.add(intervalTaskPanel);

		JPanel intervalTaskPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		intervalTaskPanel1.setOpaque(false);

		JPanel intervalTaskPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		intervalTaskPanel2.setOpaque(false);

		Insets margin = UIManager.getInsets("RadioButton.margin");
		this.intervalLimitationButton = new JCheckBox(getLabel("window.taskConfigurationFrame.button.intervalBetween"));
		this.intervalLimitationButton.setMargin(new Insets(margin.top, 30, margin.bottom, margin.right));

		this.taskIntervalBetween1Label = new JLabel(getLabel("window.taskConfigurationFrame.label.intervalBetween1"));
		this.taskIntervalBetween2Label = new JLabel(getLabel("window.taskConfigurationFrame.label.intervalBetween2"));
		this.taskIntervalBetween3Label = new JLabel(getLabel("window.taskConfigurationFrame.label.intervalBetween3"));

		this.taskIntervalBetweenStartField = new JTextField();
		this.taskIntervalBetweenStartField.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(70), (int) this.taskIntervalBetweenStartField.getPreferredSize()
				.getHeight()));
		this.taskIntervalBetweenEndField = new JTextField();
		this.taskIntervalBetweenEndField.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(70), (int) this.taskIntervalBetweenEndField.getPreferredSize()
				.getHeight()));

		intervalTaskPanel1.add(this.intervalLimitationButton);
		intervalTaskPanel1.add(this.taskIntervalBetween1Label);
		intervalTaskPanel1.add(this.taskIntervalBetweenStartField);
		intervalTaskPanel1.add(this.taskIntervalBetween2Label);
		intervalTaskPanel1.add(this.taskIntervalBetweenEndField);
		intervalTaskPanel1.add(this.taskIntervalBetween3Label);

		// getIntervalLimit is read as a pair: element 0 is the start time, element 1 the end time.
		this.intervalLimitationButton.setSelected(task.isLimitIntervalExecution());
		Date[] intervalTaskLimitation = task.getIntervalLimit();
		this.taskIntervalBetweenStartField.setText(df.format(intervalTaskLimitation[0]));
		this.taskIntervalBetweenEndField.setText(df.format(intervalTaskLimitation[1]));

		// The depends-on checkbox and picker sit under the interval option, indented 30 and 60
		// pixels, since they apply only to interval scheduling.
		this.dependsOnTaskButton = new JCheckBox(getLabel("window.taskConfigurationFrame.button.dependsOnTask"));
		this.dependsOnTaskButton.setSelected(task.isDependsOnTask());
		this.dependsOnTaskButton.setMargin(new Insets(margin.top, 30, margin.bottom, margin.right));
		intervalTaskPanel2.add(dependsOnTaskButton);

		JPanel intervalTaskPanel3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		intervalTaskPanel3.setOpaque(false);

		this.dependsOnTaskListModel = new DefaultComboBoxModel<TaskWrapper>();
		this.dependsOnTaskComboBox = new JComboBox<>(dependsOnTaskListModel);
		adjustComboBoxSize(dependsOnTaskComboBox);

		intervalTaskPanel3.add(this.dependsOnTaskComboBox);
		intervalTaskPanel3.add(this.noOtherTasksAvailableLabel = new JLabel(getLabel("window.taskConfigurationFrame.label.noTasksAvailable")));
		intervalTaskPanel3.setBorder(BorderFactory.createEmptyBorder(0, 60, 0, 0));
		// Disabled so the placeholder text is drawn greyed.
		this.noOtherTasksAvailableLabel.setEnabled(false);

		panel.add(intervalTaskPanel1);
		panel.add(intervalTaskPanel2);
		panel.add(intervalTaskPanel3);
	}

	/**
	 * Seeds selectedFile from the task and shows its file name, or a "no file" label when there is
	 * none.
	 */
	private JButton addFileSelectionInput(JPanel panel) {
		this.selectedFile = this.task.getExecutableFile();

		JPanel fileChooserPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fileChooserPanel.setOpaque(false);
		this.filenameLabel = new JLabel(getLabel("NoFileOrAppSelected"));
		// The file name label gets a fixed preferred width of 300 pixels.
		this.filenameLabel.setPreferredSize(new Dimension(300, (int) this.filenameLabel.getMaximumSize().getHeight()));
		if (selectedFile != null) {
			this.filenameLabel.setText(selectedFile.getName());
		}

		JButton selectFileButton = new JButton(getLabel("SelectFile") + " ...");
		selectFileButton.putClientProperty("JButton.buttonType", "gradient");
		fileChooserPanel.add(selectFileButton);
		fileChooserPanel.add(this.filenameLabel);

		panel.add(fileChooserPanel);
		return selectFileButton;
	}

	private void addTaskEnabledCheckbox(JPanel mainPanel) {
		JPanel taskEnableButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		taskEnableButtonPanel.setOpaque(false);
		this.taskEnabledButton = new JCheckBox(getLabel("TaskEnabled"));
		this.taskEnabledButton.setSelected(task.isEnabled());
		taskEnableButtonPanel.add(this.taskEnabledButton);
		mainPanel.add(taskEnableButtonPanel);
	}

	/**
	 * Description text area inside a scroll pane 100 pixels high; the area is returned so the OK
	 * handler can read it.
	 */
	private JTextArea addTaskDescriptionInput(JPanel mainPanel) {
		JTextArea taskDescription;
		JScrollPane taskDescriptionScrollPane = new JScrollPane();
		taskDescription = new JTextArea(this.task.getDescription());
		taskDescription.setWrapStyleWord(true);
		taskDescriptionScrollPane.setPreferredSize(new Dimension(0, 100));
		taskDescriptionScrollPane.getViewport().add(taskDescription);

		mainPanel.add(new JLabel(getLabel("TaskDescription")));
		mainPanel.add(taskDescriptionScrollPane);

		return taskDescription;
	}

	/**
	 * Name field pinned to 600 pixels wide for its minimum, preferred and maximum sizes.
	 */
	private JTextField addTaskNameInput(JPanel mainPanel) {
		JTextField taskName = new JTextField(this.task.getName());

		taskName.setMaximumSize(new Dimension(600, (int) taskName.getMaximumSize().getHeight()));
		taskName.setMinimumSize(new Dimension(600, (int) taskName.getMinimumSize().getHeight()));
		taskName.setPreferredSize(new Dimension(600, (int) taskName.getPreferredSize().getHeight()));

		mainPanel.add(new JLabel(getLabel("TaskName")));
		mainPanel.add(taskName);

		return taskName;
	}

	/**
	 * Error and success pickers on the error tab, each under its checkbox and indented 30 pixels.
	 */
	private void addErrorAndSuccessHandlers(JPanel panel) {
		JPanel onErrorTaskPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		onErrorTaskPanel1.setOpaque(false);
		this.onErrorTaskButton = new JCheckBox(getLabel("window.taskConfigurationFrame.button.onErrorTaskEnabled"));
		this.onErrorTaskButton.setSelected(this.task.hasErrorHandler());
		onErrorTaskPanel1.add(this.onErrorTaskButton);

		JPanel onErrorTaskPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		onErrorTaskPanel2.setOpaque(false);
		this.onErrorTaskListModel = new DefaultComboBoxModel<TaskWrapper>();
		this.onErrorTaskComboBox = new JComboBox<>(onErrorTaskListModel);
		adjustComboBoxSize(onErrorTaskComboBox);

		onErrorTaskPanel2.add(this.onErrorTaskComboBox);
		onErrorTaskPanel2.add(this.noErrorTasksAvailableLabel = new JLabel(getLabel("window.taskConfigurationFrame.label.noTasksAvailable")));
		onErrorTaskPanel2.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
		this.noErrorTasksAvailableLabel.setEnabled(false);

		panel.add(onErrorTaskPanel1);
		panel.add(onErrorTaskPanel2);

		JPanel onSuccessTaskPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		onSuccessTaskPanel1.setOpaque(false);
		this.onSuccessTaskButton = new JCheckBox(getLabel("window.taskConfigurationFrame.button.onSuccessTaskEnabled"));
		this.onSuccessTaskButton.setSelected(this.task.hasSuccessHandler());
		onSuccessTaskPanel1.add(this.onSuccessTaskButton);

		JPanel onSuccessTaskPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		onSuccessTaskPanel2.setOpaque(false);
		this.onSuccessTaskListModel = new DefaultComboBoxModel<TaskWrapper>();
		this.onSuccessTaskComboBox = new JComboBox<>(onSuccessTaskListModel);
		adjustComboBoxSize(onSuccessTaskComboBox);
		onSuccessTaskPanel2.add(this.onSuccessTaskComboBox);
		onSuccessTaskPanel2.add(this.noSuccessTasksAvailableLabel = new JLabel(getLabel("window.taskConfigurationFrame.label.noTasksAvailable")));
		onSuccessTaskPanel2.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
		this.noSuccessTasksAvailableLabel.setEnabled(false);

		panel.add(onSuccessTaskPanel1);
		panel.add(onSuccessTaskPanel2);
	}

	/**
	 * Fixes a combo box at 400 pixels wide while keeping its own height.
	 */
	private void adjustComboBoxSize(JComboBox<?> box) {
		box.setMaximumSize(new Dimension(400, (int) box.getMaximumSize().getHeight()));
		box.setPreferredSize(new Dimension(400, (int) box.getPreferredSize().getHeight()));
	}

	/**
	 * Derives all dependent control states from the current selections, and can be run any number
	 * of times. An empty picker model clears and disables its checkbox, hides the picker, shows
	 * the placeholder and drops the selection. The depends-on checkbox is enabled only for
	 * interval scheduling, and each picker is usable only while its checkbox is checked.
	 */
	private void checkFormularFields() {
		if (onErrorTaskComboBox.getModel().getSize() == 0) {
			this.onErrorTaskButton.setSelected(false);
			this.onErrorTaskButton.setEnabled(false);
			this.onErrorTaskComboBox.setEnabled(false);
			this.onErrorTaskComboBox.setVisible(false);
			this.noErrorTasksAvailableLabel.setVisible(true);
			this.onErrorTaskListModel.setSelectedItem(null);
		} else {
			this.onErrorTaskButton.setEnabled(true);
			this.onErrorTaskComboBox.setVisible(true);
			this.noErrorTasksAvailableLabel.setVisible(false);
		}

		if (onSuccessTaskComboBox.getModel().getSize() == 0) {
			this.onSuccessTaskButton.setSelected(false);
			this.onSuccessTaskButton.setEnabled(false);
			this.onSuccessTaskComboBox.setEnabled(false);
			this.onSuccessTaskComboBox.setVisible(false);
			this.noSuccessTasksAvailableLabel.setVisible(true);
			this.onSuccessTaskListModel.setSelectedItem(null);
		} else {
			this.onSuccessTaskButton.setEnabled(true);
			this.onSuccessTaskComboBox.setVisible(true);
			this.noSuccessTasksAvailableLabel.setVisible(false);
		}

		if (dependsOnTaskComboBox.getModel().getSize() == 0) {
			this.dependsOnTaskButton.setSelected(false);
			this.dependsOnTaskButton.setEnabled(false);
			this.dependsOnTaskComboBox.setEnabled(false);
			this.dependsOnTaskComboBox.setVisible(false);
			this.noOtherTasksAvailableLabel.setVisible(true);
			this.dependsOnTaskListModel.setSelectedItem(null);
		} else {
			this.dependsOnTaskButton.setEnabled(this.intervalButton.isSelected());
			this.dependsOnTaskComboBox.setVisible(true);
			this.noOtherTasksAvailableLabel.setVisible(false);
		}

		onErrorTaskComboBox.setEnabled(onErrorTaskButton.isSelected());
		onSuccessTaskComboBox.setEnabled(onSuccessTaskButton.isSelected());
		dependsOnTaskComboBox.setEnabled(dependsOnTaskButton.isSelected() && intervalButton.isSelected());

		// A non-empty model without a selection, for example after its selected task was removed,
		// falls back to the first entry.
		if (onErrorTaskListModel.getSize() > 0 && onErrorTaskListModel.getSelectedItem() == null) {
			this.onErrorTaskComboBox.setSelectedIndex(0);
		}

		if (onSuccessTaskListModel.getSize() > 0 && onSuccessTaskListModel.getSelectedItem() == null) {
			this.onSuccessTaskComboBox.setSelectedIndex(0);
		}

		if (dependsOnTaskListModel.getSize() > 0 && dependsOnTaskListModel.getSelectedItem() == null) {
			this.dependsOnTaskComboBox.setSelectedIndex(0);
		}

		// Interval controls are enabled only for interval scheduling, and the two limit fields
		// additionally only while the limit checkbox is checked.
		if (intervalButton.isSelected()) {
			this.taskIntervalTextField.setEnabled(true);
			this.intervalFactorComboBox.setEnabled(true);
			this.taskIntervalBetween1Label.setEnabled(true);
			this.taskIntervalBetween2Label.setEnabled(true);
			this.taskIntervalBetween3Label.setEnabled(true);
			this.intervalLimitationButton.setEnabled(true);
			this.taskIntervalBetweenEndField.setEnabled(intervalLimitationButton.isSelected());
			this.taskIntervalBetweenStartField.setEnabled(intervalLimitationButton.isSelected());
		} else {
			this.taskIntervalTextField.setEnabled(false);
			this.intervalFactorComboBox.setEnabled(false);
			this.intervalLimitationButton.setEnabled(false);
			this.taskIntervalBetween1Label.setEnabled(false);
			this.taskIntervalBetween2Label.setEnabled(false);
			this.taskIntervalBetween3Label.setEnabled(false);
			this.taskIntervalBetweenEndField.setEnabled(false);
			this.taskIntervalBetweenStartField.setEnabled(false);
		}

		if (timeButton.isSelected()) {
			taskTimeTextField.setEnabled(true);
		} else {
			taskTimeTextField.setEnabled(false);
		}

		// pack is called in both branches because showing or hiding the multi-line note changes
		// the size the window needs.
		if (startupButton.isSelected()) {
			startupInfoLabel.setVisible(true);
			pack();
		} else {
			startupInfoLabel.setVisible(false);
			pack();
		}

		// True when the weekday checkboxes should be enabled: a time frame is active, scheduling is
		// not manual and the weekday mode is selected.
		boolean weekdaysEnabled = false;

		// Manual execution disables the time-frame checkbox without clearing it, so its checked
		// state is still saved.
		if (taskManualExecutionButton.isSelected()) {
			executionTimeFrameButton.setEnabled(false);
		} else {
			executionTimeFrameButton.setEnabled(true);
		}

		// The mode radios and day-of-month label are active only when a frame is on and scheduling
		// is not manual; the day combo is active only in day-of-month mode.
		if (executionTimeFrameButton.isSelected() && !taskManualExecutionButton.isSelected()) {
			timeFrameWeekdaysButton.setEnabled(true);
			timeFrameDayOfMonthButton.setEnabled(true);
			dayOfMonthLabel.setEnabled(true);

			if (timeFrameWeekdaysButton.isSelected()) {
				weekdaysEnabled = true;
				timeFrameDayOfMonthComboBox.setEnabled(false);
			} else if (executionTimeFrameButton.isSelected()) {
				timeFrameDayOfMonthComboBox.setEnabled(true);
			}
		} else {
			timeFrameWeekdaysButton.setEnabled(false);
			timeFrameDayOfMonthButton.setEnabled(false);
			timeFrameDayOfMonthComboBox.setEnabled(false);
			dayOfMonthLabel.setEnabled(false);
		}

		if (weekdaysEnabled) {
			mondayButton.setEnabled(true);
			tuesdayButton.setEnabled(true);
			wednesdayButton.setEnabled(true);
			thursdayButton.setEnabled(true);
			fridayButton.setEnabled(true);
			saturdayButton.setEnabled(true);
			sundayButton.setEnabled(true);
		} else {
			mondayButton.setEnabled(false);
			tuesdayButton.setEnabled(false);
			wednesdayButton.setEnabled(false);
			thursdayButton.setEnabled(false);
			fridayButton.setEnabled(false);
			saturdayButton.setEnabled(false);
			sundayButton.setEnabled(false);
		}

		// The delay field and the limit controls follow their own checkboxes.
		if (delayExecutionButton.isSelected()) {
			delayTimeTextField.setEnabled(true);
		} else {
			delayTimeTextField.setEnabled(false);
		}

		if (limitTaskExecutionsButton.isSelected()) {
			deleteAfterMaxExecButton.setEnabled(true);
			disableAfterMaxExecButton.setEnabled(true);
			maximumExecutionCountTextField.setEnabled(true);
		} else {
			deleteAfterMaxExecButton.setEnabled(false);
			disableAfterMaxExecButton.setEnabled(false);
			maximumExecutionCountTextField.setEnabled(false);
		}
	}

	/**
	 * Picker item for a queued task. toString supplies the displayed name, and getId is what
	 * stored handler and dependency IDs are matched against. With no equals override, items are
	 * compared by identity, which is why one shared instance is put into all three models.
	 */
	private static class TaskWrapper {

		private Task task;

		public TaskWrapper(Task task) {
			this.task = task;
		}

		@Override
		public String toString() {
			return this.task.getName();
		}

		public String getId() {
			return this.task.getId();
		}
	}
}
