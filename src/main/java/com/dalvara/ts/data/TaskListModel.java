/*
 * Swing list model whose rows are tasks, each wrapped with row-only state (executing flag, next
 * planned time, delay) that Task itself does not hold. Rows are addressed by position, and indexOf
 * finds a task by object identity. The model registers as an observer of each task it adds and
 * deregisters on removal or clear. A task change is turned into a contentsChanged event for its
 * row on the event dispatch thread, while the row setters fire their events directly on the
 * caller's thread.
 */
package com.dalvara.ts.data;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractListModel;

public class TaskListModel extends AbstractListModel implements Observer {
    /**
     * Per-row display state; delay starts null, meaning no delay has been set.
     */
    private static class TaskInfo {
        private Task task;
        private boolean executing;
        private Date nextPlannedExecution;
        private Integer delay;

        public TaskInfo(Task task, boolean executing, Date nextPlannedExecution) {
            this.task = task;
            this.executing = executing;
            this.nextPlannedExecution = nextPlannedExecution;
            delay = null;
        }

        public Task getTask() {
            return task;
        }

        public boolean isExecuting() {
            return executing;
        }

        public void setExecuting(boolean flag) {
            executing = flag;
        }

        public Date getNextPlannedExecution() {
            return nextPlannedExecution;
        }

        public void setNextPlannedExecution(Date date) {
            nextPlannedExecution = date;
        }

        public Integer getDelay() {
            return delay;
        }

        public void setDelay(Integer delay) {
            this.delay = delay;
        }
    }

    /**
     * Position in this list is the row number the list view uses.
     */
    protected List<TaskInfo> taskList = new ArrayList<TaskInfo>();

    /**
     * Remove all elements from the list.
     */
    public void clear() {
        // Observers are detached before the list is emptied, so later changes to these tasks no
        // longer reach this model.
        for (TaskInfo info : taskList) {
            info.getTask().deleteObserver(this);
        }

        int size = taskList.size();

        taskList.clear();

        // Reported as a removal, so a list view drops its selection too; an empty list has no
        // range to report.
        if (size > 0) {
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    /**
     * Returns the Task, not its wrapper; an out-of-range row throws from ArrayList.get.
     */
    @Override
    public Task getElementAt(int row) {
        return taskList.get(row).getTask();
    }

    public void setTaskExecuting(int row, boolean executing) {
        taskList.get(row).setExecuting(executing);
        fireContentsChanged(this, row, row);
    }

    public boolean isTaskExecuting(int row) {
        return taskList.get(row).isExecuting();
    }

    public void setNextPlannedExecution(int row, Date date) {
        taskList.get(row).setNextPlannedExecution(date);
        fireContentsChanged(this, row, row);
    }

    public Date getNextPlannedExecution(int row) {
        return taskList.get(row).getNextPlannedExecution();
    }

    public void setExecutionDelay(int row, Integer delay) {
        taskList.get(row).setDelay(delay);
        fireContentsChanged(this, row, row);
    }

    public Integer getExecutionDelay(int row) {
        return taskList.get(row).getDelay();
    }

    @Override
    public int getSize() {
        return taskList.size();
    }

    public void addTask(Task task) {
        addTask(task, false, null);
    }

    /**
     * The observer is registered before the row exists, so a change in between finds no row and
     * fires nothing.
     */
    public void addTask(Task task, boolean executing, Date nextPlannedExecution) {
        task.addObserver(this);
        taskList.add(new TaskInfo(task, executing, nextPlannedExecution));
        // elements were added to the end of the list
        int row = taskList.size() - 1;
        fireContentsChanged(this, row, row);
    }

    /**
     * Returns false and leaves observers untouched when the task is not in the list.
     */
    public boolean removeTask(Task task) {
        int index = indexOf(task);
        if (index != -1) {
            if (taskList.remove(index) != null) {
                task.deleteObserver(this);

                // Reported as a removal, so a list view moves the selection of the rows below up
                // with them and redraws them.
                fireIntervalRemoved(this, index, index);
                return true;
            }
        }
        return false;
    }

    /**
     * Compares with ==, so a task made by Task.copy, though it has the same id, is not found.
     */
    public int indexOf(Task task) {
        int size = taskList.size();
        for (int i = 0; i < size; ++i) {
            if (taskList.get(i).getTask() == task) {
                return i;
            }
        }
        return -1;
    }

    public void insertTaskAt(Task task, int index) {
        insertTaskAt(task, false, null, index);
    }

    /**
     * Index must be in 0..size; any other value throws from ArrayList.add before any event is
     * fired.
     */
    public void insertTaskAt(Task task, boolean executing, Date nextPlannedExecution, int index) {
        task.addObserver(this);
        taskList.add(index, new TaskInfo(task, executing, nextPlannedExecution));
        // Reported as an insertion, so a list view moves the selection of the rows below down
        // with them and redraws them.
        fireIntervalAdded(this, index, index);
    }

    /**
     * Task setters can run on any thread, so the event is deferred to the event dispatch thread.
     * The row is looked up when the runnable runs, so a task removed in the meantime gives -1 and
     * nothing is fired.
     */
    @Override
    public void update(final Observable o, Object arg) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                int index = indexOf((Task) o);
                if (index != -1) {
                    fireContentsChanged(TaskListModel.this, index, index);
                }
            }
        });
    }
}
