/*
 * Renders each row of a Swing task list as one composite panel: a left column holds a status icon,
 * a task-type icon and a delay countdown, and a center column holds a bold title, the description
 * and a multi-line info block. The same panel instance is reused for every row.
 * getListCellRendererComponent copies the row's task and the model's execution state into fields,
 * sets both icons, then runs display helpers that each append lines to infoTextLabel, so the
 * helpers depend on those fields being set first, and their call order fixes the order of the
 * lines. Borders and colors are reset last for each row, based on selection and on whether the row
 * is the last one.
 */
package com.dalvara.ts.ui.renderer;

import com.dalvara.base.Starter;
import com.dalvara.base.ui.UIManager;
import com.dalvara.base.ui.basic.MultiLineLabelUI;
import com.dalvara.base.ui.imaging.AnimatedIcon;
import com.dalvara.base.ui.imaging.ImageBuilder;
import com.dalvara.base.ui.layout.VerticalFlowLayout;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.data.Task;
import com.dalvara.ts.data.TaskListModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.image.ImageObserver;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class TaskListCellRenderer extends JPanel implements ListCellRenderer, ImageObserver {

    /**
     * Background of unselected rows. It is painted by the opaque inner panels, while the white
     * matte border set per row separates the rows.
     */
    private static final Color BRIGHT_AND_SHINY = new Color(245, 245, 245);

    private final JLabel titleLabel = new JLabel();

    private final JLabel descriptionTextLabel = new JLabel();

    private final JLabel infoTextLabel = new JLabel();

    /**
     * Holds the title at the top, the description in the center and the accumulated info text at
     * the bottom.
     */
    private final JPanel informationPane = new JPanel(new BorderLayout());

    /**
     * Places the status and type icons side by side. Its empty border has a 10-dot right inset
     * against 3 dots on the other sides, which keeps the icons apart from the text.
     */
    private final JPanel iconPane = new JPanel();

    private final JLabel statusIconLabel = new JLabel();

    private final JLabel taskIconLabel = new JLabel();

    /**
     * Stacks the icon pane above the delay label.
     */
    private final JPanel leftPane = new JPanel(new VerticalFlowLayout());

    /**
     * Shows the remaining delay, such as "5s", only while an execution is pending. It is cleared
     * at the start of every setStatusIcon call.
     */
    private final JLabel delayTimeLabel = new JLabel("", JLabel.CENTER);

    private final AnimatedIcon progressIcon = new AnimatedIcon(ImageBuilder.buildFor("/resources/progress.gif"));

    private final ImageIcon idleIcon = ImageBuilder.buildFor("/resources/idle.gif");

    private final ImageIcon disabledIcon = ImageBuilder.buildFor("/resources/task_status_disabled.png");

    private final ImageIcon errorIcon = ImageBuilder.buildFor("/resources/task_status_error.png");

    private final ImageIcon intervalTaskIcon = ImageBuilder.buildFor("/resources/task_type_interval.png");

    private final ImageIcon intervalTaskIconDisabled = ImageBuilder.buildFor("/resources/task_type_interval_disabled.png");

    private final ImageIcon timeTaskIcon = ImageBuilder.buildFor("/resources/task_type_time.png");

    private final ImageIcon timeTaskIconDisabled = ImageBuilder.buildFor("/resources/task_type_time_disabled.png");

    private final ImageIcon manualTaskIcon = ImageBuilder.buildFor("/resources/task_type_manual.png");

    /**
     * One UI instance is shared by the description and info labels. The info text built below uses
     * "\n" between its lines.
     */
    private final MultiLineLabelUI ui = new MultiLineLabelUI();

    /**
     * Per-row state, overwritten on every render call. The helpers read these fields instead of
     * the model, so they hold valid values only while the current row is being rendered.
     */
    private Task task;

    private Date nextPlannedExecution;

    private boolean isExecuting;

    /**
     * Delay in seconds as reported by the model. Both null and values of zero or less mean no
     * pending delay.
     */
    private Integer delay;

    /**
     * Builds the component tree once. All padding goes through getPixelsForDots, so it scales with
     * that conversion. The panels are opaque so the backgrounds set per row get painted, and the
     * labels are transparent so those backgrounds show through them.
     */
    public TaskListCellRenderer() {
        final UIManager uiManager = Starter.getApplication().getUIManager();
        setLayout(new BorderLayout());
        informationPane.setBorder(BorderFactory.createEmptyBorder(
                uiManager.getPixelsForDots(4),
                uiManager.getPixelsForDots(4),
                uiManager.getPixelsForDots(4),
                uiManager.getPixelsForDots(4)));
        add(informationPane, BorderLayout.CENTER);
        iconPane.setBorder(BorderFactory.createEmptyBorder(
                uiManager.getPixelsForDots(3),
                uiManager.getPixelsForDots(3),
                uiManager.getPixelsForDots(3),
                uiManager.getPixelsForDots(10)));
        iconPane.add(statusIconLabel);
        iconPane.add(taskIconLabel);
        leftPane.add(iconPane);
        leftPane.add(delayTimeLabel);
        add(leftPane, BorderLayout.WEST);
        iconPane.setOpaque(true);
        informationPane.setOpaque(true);
        leftPane.setOpaque(true);
        // Fonts are derived from each label's current font. For example, a 12-point default gives
        // a 14-point bold title and 10-point plain info and delay text.
        titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, titleLabel.getFont().getSize() + 2));
        infoTextLabel.setFont(new Font(infoTextLabel.getFont().getName(), Font.PLAIN, infoTextLabel.getFont().getSize() -
                2));
        delayTimeLabel.setFont(new Font(delayTimeLabel.getFont().getName(), Font.PLAIN, delayTimeLabel.getFont().getSize() - 2));
        titleLabel.setOpaque(false);
        descriptionTextLabel.setOpaque(false);
        infoTextLabel.setOpaque(false);
        delayTimeLabel.setOpaque(false);
        informationPane.add(titleLabel, BorderLayout.NORTH);
        informationPane.add(descriptionTextLabel, BorderLayout.CENTER);
        informationPane.add(infoTextLabel, BorderLayout.SOUTH);
        setBackground(Color.WHITE);
        descriptionTextLabel.setUI(ui);
        infoTextLabel.setUI(ui);
    }

    /**
     * The value argument is ignored. The task is read from the list's model by index, so that
     * model must be a TaskListModel or the cast throws ClassCastException. For a negative index
     * nothing is updated, and the panel is returned still showing whatever the previous row left
     * in it.
     */
    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean hasFocus) {
        if (index > -1) {
            final TaskListModel model = (TaskListModel) list.getModel();
            this.task = model.getElementAt(index);
            this.isExecuting = model.isTaskExecuting(index);
            this.nextPlannedExecution = model.getNextPlannedExecution(index);
            this.delay = model.getExecutionDelay(index);
            titleLabel.setText(task.getName());
            descriptionTextLabel.setText(task.getDescription());
            // The info text must be emptied here because every display helper appends to it. The
            // calls below then add, in order: the failure status, the counts, the last execution,
            // the occurrence, the execution limit and the next execution.
            infoTextLabel.setText("");
            setTaskIcon();
            setStatusIcon();
            displayLastExecutionStatus();
            displayExecutionCountStatus();
            displayLastExecutionDate();
            displayOccurrence();
            displayMaximumExecutionCount();
            displayNextPlannedExecution();
            setRowColorsAndStyles(list, index, isSelected);
        }
        return this;
    }

    /**
     * Every row gets a 3-dot white top border, and only the last row also gets a bottom one. Each
     * boundary between rows is therefore a single line, and the list is closed at its end.
     */
    private void setRowColorsAndStyles(final JList list, final int index, final boolean isSelected) {
        final UIManager uiManager = Starter.getApplication().getUIManager();
        if (index < list.getModel().getSize() - 1) {
            setBorder(BorderFactory.createMatteBorder(
                    uiManager.getPixelsForDots(3),
                    uiManager.getPixelsForDots(3),
                    uiManager.getPixelsForDots(0),
                    uiManager.getPixelsForDots(3),
                    Color.WHITE));
        }
        else {
            setBorder(BorderFactory.createMatteBorder(
                    uiManager.getPixelsForDots(3),
                    uiManager.getPixelsForDots(3),
                    uiManager.getPixelsForDots(3),
                    uiManager.getPixelsForDots(3),
                    Color.WHITE));
        }
        // Defaults are restored on every call before the selection override. Without this reset, a
        // selected row's colors would stay on the next rows rendered by this shared panel.
        informationPane.setBackground(BRIGHT_AND_SHINY);
        iconPane.setBackground(BRIGHT_AND_SHINY);
        leftPane.setBackground(BRIGHT_AND_SHINY);
        // The text colors come from the look-and-feel defaults under the TextArea keys, both for
        // the normal state and for selection.
        titleLabel.setForeground(javax.swing.UIManager.getDefaults().getColor("TextArea.foreground"));
        descriptionTextLabel.setForeground(javax.swing.UIManager.getDefaults().getColor("TextArea.foreground"));
        infoTextLabel.setForeground(javax.swing.UIManager.getDefaults().getColor("TextArea.foreground"));
        delayTimeLabel.setForeground(javax.swing.UIManager.getDefaults().getColor("TextArea.foreground"));
        if (isSelected) {
            informationPane.setBackground(javax.swing.UIManager.getDefaults().getColor("TextArea.selectionBackground"));
            iconPane.setBackground(javax.swing.UIManager.getDefaults().getColor("TextArea.selectionBackground"));
            leftPane.setBackground(javax.swing.UIManager.getDefaults().getColor("TextArea.selectionBackground"));
            titleLabel.setForeground(javax.swing.UIManager.getDefaults().getColor("TextArea.selectionForeground"));
            descriptionTextLabel.setForeground(javax.swing.UIManager.getDefaults().getColor("TextArea.selectionForeground"));
            infoTextLabel.setForeground(javax.swing.UIManager.getDefaults().getColor("TextArea.selectionForeground"));
            delayTimeLabel.setForeground(javax.swing.UIManager.getDefaults().getColor("TextArea.selectionForeground"));
        }
    }

    /**
     * Appends the final info line. When the task is not executing, an interval task that depends
     * on another task names that task, if it still exists, before its estimated next run; other
     * tasks show their next planned run. A time is printed only if the model supplied one and the
     * task is enabled. While the task is executing, the line reads "will start soon" when a delay
     * is pending, and "being executed" otherwise.
     */
    private void displayNextPlannedExecution() {
        if (!isExecuting) {
            if (task.getInterval() == Task.Interval.INTERVAL_IN_SECONDS && task.isDependsOnTask()) {
                String dependsOnTaskName = null;
                // A null lookup result means the dependency id matches no task. The name line is
                // then skipped, and the error is reported by displayLastExecutionStatus and
                // setStatusIcon instead.
                final Task taskForId = ((TaskTillDawnApplication) Starter.getApplication()).getTaskManager().getTaskForId(task.getDependsOnTaskId());
                if (taskForId != null) {
                    dependsOnTaskName = taskForId.getName();
                }
                if (dependsOnTaskName != null) {
                    infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("renderer.taskListCellRenderer.onlyIfTaskIsRunning", new Object[] {dependsOnTaskName}) + "\n");
                }
                if (nextPlannedExecution != null && task.isEnabled()) {
                    // The date and time are formatted separately, as a short date plus a medium
                    // time in the default locale.
                    infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("renderer.taskListCellRenderer.nextEstimatedExecution") + ": " +
                            DateFormat.getDateInstance(DateFormat.SHORT).format(nextPlannedExecution) + " " +
                            DateFormat.getTimeInstance(DateFormat.MEDIUM).format(nextPlannedExecution) + "\n");
                }
            }
            else {
                if (nextPlannedExecution != null && task.isEnabled()) {
                    infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("NextPlannedExecution") + ": " +
                            DateFormat.getDateInstance(DateFormat.SHORT).format(nextPlannedExecution) + " " +
                            DateFormat.getTimeInstance(DateFormat.MEDIUM).format(nextPlannedExecution) + "\n");
                }
            }
        }
        else if (isExecuting) {
            if (delay != null && delay > 0) {
                infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("TaskExecutionWillStartSoon") + "...\n");
            }
            else {
                infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("TaskIsBeingExecuted") + "...\n");
            }
        }
    }

    /**
     * Chooses the status icon by precedence. An executing task gets the progress icon. An enabled
     * task gets the idle icon when it has no last result description and the error icon when it
     * has one. A missing dependency overrides this with the error icon. A disabled task gets the
     * disabled icon.
     */
    private void setStatusIcon() {
        // Cleared first so that a delay shown for an earlier row does not remain.
        delayTimeLabel.setText("");
        if (isExecuting) {
            statusIconLabel.setIcon(progressIcon);
            if (delay != null && delay > 0) {
                // For example, a delay of 5 displays as "5s".
                delayTimeLabel.setText(delay + "s");
            }
        }
        else if (task.isEnabled()) {
            if (task.getLastResultDescription() == null) {
                statusIconLabel.setIcon(idleIcon);
            }
            else {
                statusIconLabel.setIcon(errorIcon);
            }
            if (task.getInterval() == Task.Interval.INTERVAL_IN_SECONDS && task.isDependsOnTask()) {
                final Task taskForId = ((TaskTillDawnApplication) Starter.getApplication()).getTaskManager().getTaskForId(task.getDependsOnTaskId());
                if (taskForId == null) {
                    statusIconLabel.setIcon(errorIcon);
                }
            }
        }
        else if (!task.isEnabled()) {
            statusIconLabel.setIcon(disabledIcon);
        }
    }

    /**
     * The failure block needs both a result description and a result date. It ends with "\n \n",
     * which leaves a blank line before the lines that follow.
     */
    private void displayLastExecutionStatus() {
        if (task.getLastResultDescription() != null && task.getLastResultDate() != null) {
            infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("ExecutionFailedOn") + ": " +
                    DateFormat.getDateInstance(DateFormat.SHORT).format(task.getLastResultDate()) + " " +
                    DateFormat.getTimeInstance(DateFormat.MEDIUM).format(task.getLastResultDate()) + "\n" +
                    task.getLastResultDescription() + "\n \n");
        }
        if (task.getInterval() == Task.Interval.INTERVAL_IN_SECONDS && task.isDependsOnTask()) {
            final Task taskForId = ((TaskTillDawnApplication) Starter.getApplication()).getTaskManager().getTaskForId(task.getDependsOnTaskId());
            if (taskForId == null) {
                infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("renderer.taskListCellRenderer.error.dependentTaskNotFound") + "\n \n");
            }
        }
    }

    /**
     * Enabled is reset first because the label is reused. Each branch also sets a disabled icon,
     * which the label shows after setEnabled(false). Manual tasks use the same icon for both
     * states. Any interval other than manual or seconds falls through to the time icons.
     */
    private void setTaskIcon() {
        taskIconLabel.setEnabled(true);
        if (task.getInterval() == Task.Interval.MANUAL_EXECUTION) {
            taskIconLabel.setIcon(manualTaskIcon);
            taskIconLabel.setDisabledIcon(manualTaskIcon);
        }
        else if (task.getInterval() == Task.Interval.INTERVAL_IN_SECONDS) {
            taskIconLabel.setIcon(intervalTaskIcon);
            taskIconLabel.setDisabledIcon(intervalTaskIconDisabled);
        }
        else {
            taskIconLabel.setIcon(timeTaskIcon);
            taskIconLabel.setDisabledIcon(timeTaskIconDisabled);
        }
        if (!task.isEnabled()) {
            taskIconLabel.setEnabled(false);
        }
    }

    /**
     * Singular message keys are used only when a count is exactly 1; zero and every other count
     * use the plural keys. For example, 1 success out of 3 tries uses "SuccessfulExecution" with
     * "1" and "TotalTries" with "3". The counts are passed as strings.
     */
    private void displayExecutionCountStatus() {
        String successfulExecutionsKey = "SuccessfulExecutions";
        String totalTriesKey = "TotalTries";
        if (task.getSuccessfulExecutionCount() == 1) {
            successfulExecutionsKey = "SuccessfulExecution";
        }
        if (task.getExecutionCount() == 1) {
            totalTriesKey = "TotalTry";
        }
        infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getMessage(successfulExecutionsKey,
                new Object[]{String.valueOf(task.getSuccessfulExecutionCount())}) + ", " +
                Starter.getApplication().getMessage(totalTriesKey, new Object[]{String.valueOf(task.getExecutionCount())}) + "\n");
    }

    /**
     * Adds a line only when executions are limited. It states whether the task is removed or
     * deactivated once the maximum count is reached.
     */
    private void displayMaximumExecutionCount() {
        if (task.isLimitTaskExecutions()) {
            if (task.isDeleteOnMaximumExecutionCount()) {
                infoTextLabel.setText(infoTextLabel.getText() +
                        Starter.getApplication().getMessage("TaskWillBeRemoved",
                                new Object[]{String.valueOf(task.getMaximumExecutionCount())}) + "\n");
            }
            else {
                infoTextLabel.setText(infoTextLabel.getText() +
                        Starter.getApplication().getMessage("TaskWillBeDeactivated",
                                new Object[]{String.valueOf(task.getMaximumExecutionCount())}) + "\n");
            }
        }
    }

    /**
     * First builds joinText, which describes the days and defaults to every day. That default is
     * kept when the weekday mask equals EVERY_DAY or another time frame is set.
     */
    private void displayOccurrence() {
        StringBuilder joinText = new StringBuilder(Starter.getApplication().getLabel("OnEveryDay"));
        if (task.getExecutionTimeFrame() == Task.ExecutionTimeFrame.WEEKDAYS && task.getTimeFrameWeekdays() != Task.EVERY_DAY) {
            // Each set flag adds its localized day name in order from Monday to Sunday. The first
            // name is preceded by a space and the rest by a comma, so a mask with only MONDAY and
            // FRIDAY reads "...: Monday, Friday".
            boolean first = true;
            joinText = new StringBuilder(Starter.getApplication().getLabel("OnTheFollowingDays")).append(":");
            if ((task.getTimeFrameWeekdays() & Task.MONDAY) != 0) {
                joinText.append(first ? " " : ", ").append(Starter.getApplication().getLabel("Monday"));
                first = false;
            }
            if ((task.getTimeFrameWeekdays() & Task.TUESDAY) != 0) {
                joinText.append(first ? " " : ", ").append(Starter.getApplication().getLabel("Tuesday"));
                first = false;
            }
            if ((task.getTimeFrameWeekdays() & Task.WEDNESDAY) != 0) {
                joinText.append(first ? " " : ", ").append(Starter.getApplication().getLabel("Wednesday"));
                first = false;
            }
            if ((task.getTimeFrameWeekdays() & Task.THURSDAY) != 0) {
                joinText.append(first ? " " : ", ").append(Starter.getApplication().getLabel("Thursday"));
                first = false;
            }
            if ((task.getTimeFrameWeekdays() & Task.FRIDAY) != 0) {
                joinText.append(first ? " " : ", ").append(Starter.getApplication().getLabel("Friday"));
                first = false;
            }
            if ((task.getTimeFrameWeekdays() & Task.SATURDAY) != 0) {
                joinText.append(first ? " " : ", ").append(Starter.getApplication().getLabel("Saturday"));
                first = false;
            }
            if ((task.getTimeFrameWeekdays() & Task.SUNDAY) != 0) {
                joinText.append(first ? " " : ", ").append(Starter.getApplication().getLabel("Sunday"));
            }
        }
        else if (task.getExecutionTimeFrame() == Task.ExecutionTimeFrame.DAY_OF_MONTH) {
            joinText = new StringBuilder(Starter.getApplication().getLabel("EveryX")).append(" ");
            int timeFrameDayOfMonth = task.getTimeFrameDayOfMonth();
            // Days 1 to 31 map to an ordinal label key, so 11 becomes "11th" and 21 becomes
            // "21st". Zero, negative values and values of 32 or more use "last".
            if (timeFrameDayOfMonth > 0 && timeFrameDayOfMonth < 32) {
                // label key is the ordinal, e.g. "1st", "22nd", "13th"
                joinText.append(Starter.getApplication()
                        .getLabel("" + timeFrameDayOfMonth +
                                ((timeFrameDayOfMonth % 10 == 1 && timeFrameDayOfMonth != 11) ? "st" :
                                        (timeFrameDayOfMonth % 10 == 2 && timeFrameDayOfMonth != 12) ? "nd" :
                                                (timeFrameDayOfMonth % 10 == 3 && timeFrameDayOfMonth != 13) ? "rd" : "th")));
            }
            else {
                joinText.append(Starter.getApplication().getLabel("last"));
            }
            joinText.append(" ").append(Starter.getApplication().getLabel("XDayOfTheMonth"));
        }
        if (task.getInterval() == Task.Interval.MANUAL_EXECUTION) {
            infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("ManualExecution") + "\n");
        }
        else if (task.getInterval() == Task.Interval.INTERVAL_IN_SECONDS) {
            String timeUnit = Starter.getApplication().getLabel("Seconds");
            int numericTimeSpan = task.getIntervalInSeconds();
            // Picks the largest unit that divides the interval evenly. For example, 7200 is not a
            // multiple of 86400 but 7200 % 3600 == 0, so it displays as 2 Hours, while 90 stays 90
            // Seconds. An interval of 0 passes the first test and shows as 0 Days.
            if (numericTimeSpan % 86400 ==  0) {
                numericTimeSpan /= 86400;
                timeUnit = Starter.getApplication().getLabel("Days");
            }
            else if (numericTimeSpan % 3600 == 0) {
                numericTimeSpan /= 3600;
                timeUnit = Starter.getApplication().getLabel("Hours");
            }
            else if (numericTimeSpan % 60 == 0) {
                numericTimeSpan /= 60;
                timeUnit = Starter.getApplication().getLabel("Minutes");
            }
            infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("ExecutesEvery") + " " +
                    numericTimeSpan + " " + timeUnit + " " + joinText);
            if (task.isLimitIntervalExecution()) {
                // The interval limit array is read as a start time at index 0 and an end time at
                // index 1, both in the short time format.
                infoTextLabel.setText(infoTextLabel.getText() + " " + Starter.getApplication().getLabel("IntervalBetween1") +
                        " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(task.getIntervalLimit()[0]) + " " +
                        Starter.getApplication().getLabel("IntervalBetween2") + " " +
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(task.getIntervalLimit()[1]));
            }
            // The newline is added only after the optional time window, so the occurrence text
            // stays on a single line.
            infoTextLabel.setText(infoTextLabel.getText() + "\n");
        }
        else {
            infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("ExecutesAt") + " " +
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(task.getExecutionTime()) + " " + joinText + "\n");
        }

        // the following additions continue the occurrence line, so its trailing line break is dropped first
        if (task.isExecuteOnStartup()) {
            infoTextLabel.setText(infoTextLabel.getText().substring(0, infoTextLabel.getText().length() - 1) + " " +
                    Starter.getApplication().getLabel("ExecutesAtStartup") + "\n");
        }

        // Every branch above ends with exactly one "\n", so each substring removes only that
        // character. Both additions can chain onto one line, such as "... at startup (with a delay
        // of 10 Seconds)".
        if (task.isDelayedExecution() && task.getExecutionDelay() > 0) {
            infoTextLabel.setText(infoTextLabel.getText().substring(0, infoTextLabel.getText().length() - 1) + " (" +
                    Starter.getApplication().getLabel("WithADelayOf") + " " + task.getExecutionDelay() + " " +
                    Starter.getApplication().getLabel("Seconds") + ")\n");
        }
    }

    /**
     * Appends the last successful execution as a short date plus medium time, or the
     * never-executed label when the date is null.
     */
    private void displayLastExecutionDate() {
        if (task.getLastExecutionDate() != null) {
            infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("LastSuccessfulExecution") + ": " +
                    DateFormat.getDateInstance(DateFormat.SHORT).format(task.getLastExecutionDate()) + " " +
                    DateFormat.getTimeInstance(DateFormat.MEDIUM).format(task.getLastExecutionDate()) + "\n");
        }
        else {
            infoTextLabel.setText(infoTextLabel.getText() + Starter.getApplication().getLabel("NeverExecuted") + "\n");
        }
    }
}
