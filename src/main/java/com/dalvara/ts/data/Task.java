/*
 * Holds one scheduled task's settings (file to run, interval mode, time frame, weekday mask,
 * limits, chained task ids) and the state of its last runs, and reports every change through
 * Observable. Most setters write their field inside a synchronized block and then call
 * notifyAllObservers after the lock is released, so observers run on the setter's thread without
 * this object's monitor held. Observers get a null argument and must read back through the
 * synchronized getters whatever they need. The id is made lazily on the first getId call, and copy
 * builds a detached twin through the same setters.
 */
package com.dalvara.ts.data;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Observable;
import java.util.UUID;

/**
 * Observers are told that something changed but not what, since every notification passes no
 * argument.
 */
public class Task extends Observable implements Cloneable {
    /**
     * Use for timeFrameWeekdays field (this counts more, so that you can make a
     * combination of days).
     */
    public static int MONDAY = 0x1, TUESDAY = 0x2, WEDNESDAY = 0x4, THURSDAY = 0x8,
            FRIDAY = 0x10, SATURDAY = 0x20, SUNDAY = 0x40, EVERY_DAY = 0x7f;

    /**
     * Picks which schedule fields apply; the constructor starts every task at DEFAULT.
     */
    public static enum ExecutionTimeFrame {WEEKDAYS, DAY_OF_MONTH, DATE, DEFAULT};

    /**
     * The constructor starts with INTERVAL_IN_SECONDS, paired with an intervalInSeconds of 3600.
     */
    public static enum Interval {
        INTERVAL_IN_SECONDS,
        SPECIFIED_TIME_INTERVAL,
        MANUAL_EXECUTION
    };

    /**
     * Kept in an EnumSet so several options can be combined on one task; a new task starts with an
     * empty set.
     */
    public static enum ExecutionOptions {
        WAIT_FOR_TASK_TO_FINISH,
        OPEN_TASK_IN_BACKGROUND,
        OPEN_ANOTHER_INSTANCE
    }

    /**
     * Written only together with lastResultDescription through setLastResultDescription, so the
     * text and its type change in one step.
     */
    public static enum ResultType {
        NOTIFICATION,
        ERROR,
        OK
        }

    /**
     * Stays null until getId or setId runs; getId then fills it in and keeps it.
     */
    private String id; // unique field
    private String name = "";
    private String description = "";
    private boolean enabled = true;
    private File executableFile;
    private Date creationDate = new Date();
    /**
     * A clone rather than the same object, so the two dates start at the same instant but changing
     * one Date in place leaves the other as it was.
     */
    private Date changeDate = (Date) creationDate.clone();
    private Interval interval;
    private ExecutionTimeFrame executionTimeFrame;
    /**
     * Starts at the construction instant and is replaced, not changed in place, by
     * setExecutionTime.
     */
    private Date executionTime;
    private boolean executeOnStartup, limitIntervalExecution, limitTaskExecutions,
            deleteOnMaximumExecutionCount, delayedExecution,
            skipIfMissed;
    /**
     * All three stay null until set; copy checks each for null before cloning.
     */
    private Date startDate, endDate, lastExecutionDate;
    private int executionDelay;
    private String lastResultDescription;
    private Date lastResultDate;
    private ResultType lastResultType;
    /**
     * timeFrameWeekdays ORs the day constants together, e.g. MONDAY | FRIDAY = 0x01 | 0x10 = 0x11
     * = 17, and EVERY_DAY 0x7f has all seven day bits set.
     */
    private int intervalInSeconds,
            timeFrameWeekdays, // flag, day1 = 2^0, day2 = 2^1, day3 = 2^2, etc.
            timeFrameDayOfMonth;
    private int maximumExecutionCount, successfulExecutionCount, executionCount;
    /**
     * Start and end of the allowed window; they are always read together by getIntervalLimit and
     * written together by setIntervalLimit.
     */
    private Date limitIntervalBetweenStart;
    private Date limitIntervalBetweenEnd;
    private EnumSet<ExecutionOptions> executionOptions;

    /**
     * Each flag pairs with the id field of the same name below; the ids are plain strings that are
     * not checked against any task here.
     */
    private boolean onErrorHandler,
            onSuccessHandler,
            dependsOnTask;
    private String onErrorTaskId, onSuccessTaskId, dependsOnTaskId;

    /**
     * Unlike the other fields, these two are read and written without the monitor and their
     * setters send no notification.
     */
    private boolean timeoutEnabled;
    private int timeout;

    /**
     * Sets every default explicitly so a fresh task has a full, usable schedule.
     */
    public Task() {
        enabled = true;
        executionTimeFrame = ExecutionTimeFrame.DEFAULT;
        interval = Interval.INTERVAL_IN_SECONDS;

        executeOnStartup = false;
        timeFrameWeekdays = EVERY_DAY;
        timeFrameDayOfMonth = 1;
        limitTaskExecutions = false;
        maximumExecutionCount = 0;
        deleteOnMaximumExecutionCount = false;
        successfulExecutionCount = 0;
        executionCount = 0;

        executionTime = new Date();
        intervalInSeconds = 3600; // execute every hour
        limitIntervalExecution = false;
        limitIntervalBetweenStart = new Date();
        // The window end is one hour after its start, e.g. 10:15 gives 11:15; Calendar.add carries
        // over midnight, so 23:30 gives 00:30 on the next day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(limitIntervalBetweenStart);
        cal.add(Calendar.HOUR_OF_DAY, 1);
        limitIntervalBetweenEnd = cal.getTime();

        delayedExecution = false;
        executionDelay = 0;

        skipIfMissed = false;

        onErrorHandler = false;
        onSuccessHandler = false;
        dependsOnTask = false;

        // No result exists yet, but the type starts at OK rather than null, so getLastResultType
        // never returns null on a new task.
        lastResultDescription = null;
        lastResultDate = null;
        lastResultType = ResultType.OK;
        
        executionOptions = EnumSet.noneOf(ExecutionOptions.class);
    }

    public synchronized String getName() {
        return name;
    }

    /**
     * Same pattern as the other setters: write under the lock, then notify outside it, so an
     * observer that calls back into a getter never runs while this setter still holds the monitor.
     */
    public void setName(String name) {
        synchronized (this) {
            this.name = name;
        }
        notifyAllObservers();
    }

    public synchronized String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        synchronized (this) {
            this.description = description;
        }
        notifyAllObservers();
    }

    /**
     * Creates the id on first use as "<random UUID>.<creation time in ms>"; it relies on
     * creationDate being non-null. Making the id sends no notification.
     */
    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString() + "." +
                    String.valueOf(getCreationDate().getTime());
        }
        return id;
    }

    /**
     * Passing null makes the next getId generate a new id.
     */
    public void setId(String id) {
        synchronized (this) {
            this.id = id;
        }
        notifyAllObservers();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        synchronized (this) {
            this.enabled = enabled;
        }
        notifyAllObservers();
    }

    public synchronized File getExecutableFile() {
        return executableFile;
    }

    public void setExecutableFile(File executableFile) {
        synchronized (this) {
            this.executableFile = executableFile;
        }
        notifyAllObservers();
    }

    public synchronized Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval interval) {
        synchronized (this) {
            this.interval = interval;
        }
        notifyAllObservers();
    }

    public synchronized boolean isExecuteOnStartup() {
        return executeOnStartup;
    }

    public void setExecuteOnStartup(boolean executeOnStartup) {
        synchronized (this) {
            this.executeOnStartup = executeOnStartup;
        }
        notifyAllObservers();
    }

    public synchronized int getTimeFrameWeekdays() {
        return timeFrameWeekdays;
    }

    /**
     * Stores any int as given; no bits outside EVERY_DAY are masked off.
     */
    public void setTimeFrameWeekdays(int timeFrameWeekdays) {
        synchronized (this) {
            this.timeFrameWeekdays = timeFrameWeekdays;
        }
        notifyAllObservers();
    }

    public synchronized ExecutionTimeFrame getExecutionTimeFrame() {
        return executionTimeFrame;
    }

    public void setExecutionTimeFrame(ExecutionTimeFrame executionTimeFrame) {
        synchronized (this) {
            this.executionTimeFrame = executionTimeFrame;
        }
        notifyAllObservers();
    }

    public synchronized int getTimeFrameDayOfMonth() {
        return timeFrameDayOfMonth;
    }

    /**
     * Stores the value with no range check against the days of a month.
     */
    public void setTimeFrameDayOfMonth(int timeFrameDayOfMonth) {
        synchronized (this) {
            this.timeFrameDayOfMonth = timeFrameDayOfMonth;
        }
        notifyAllObservers();
    }

    /**
     * Returns the stored Date itself, so a caller that changes it in place alters the task without
     * any notification.
     */
    public synchronized Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        synchronized (this) {
            this.creationDate = creationDate;
        }
        notifyAllObservers();
    }

    public synchronized Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        synchronized (this) {
            this.changeDate = changeDate;
        }
        notifyAllObservers();
    }

    public synchronized Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        synchronized (this) {
            this.startDate = startDate;
        }
        notifyAllObservers();
    }

    public synchronized Date getLastExecutionDate() {
        return lastExecutionDate;
    }

    public void setLastExecutionDate(Date lastExecutionDate) {
        synchronized (this) {
            this.lastExecutionDate = lastExecutionDate;
        }
        notifyAllObservers();
    }

    public synchronized String getLastResultDescription() {
        return lastResultDescription;
    }

    /**
     * Both values change under one lock and produce a single notification; the result date has its
     * own setter and its own notification.
     */
    public void setLastResultDescription(String lastResultDescription, ResultType lastResultType) {
        synchronized (this) {
            this.lastResultDescription = lastResultDescription;
            this.lastResultType = lastResultType;
        }
        notifyAllObservers();
    }

    public synchronized Date getLastResultDate() {
        return lastResultDate;
    }

    public void setLastResultDate(Date lastResultDate) {
        synchronized (this) {
            this.lastResultDate = lastResultDate;
        }
        notifyAllObservers();
    }
    
    /**
     * No separate setter exists; the type only changes through setLastResultDescription.
     */
    public synchronized ResultType getLastResultType() {
        return lastResultType;
    }

    public synchronized Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        synchronized (this) {
            this.endDate = endDate;
        }
        notifyAllObservers();
    }

    public synchronized int getIntervalInSeconds() {
        return intervalInSeconds;
    }

    public void setIntervalInSeconds(int intervalInSeconds) {
        synchronized (this) {
            this.intervalInSeconds = intervalInSeconds;
        }
        notifyAllObservers();
    }

    public synchronized Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        synchronized (this) {
            this.executionTime = executionTime;
        }
        notifyAllObservers();
    }

    public synchronized int getMaximumExecutionCount() {
        return maximumExecutionCount;
    }

    public void setMaximumExecutionCount(int maximumExecutionCount) {
        synchronized (this) {
            this.maximumExecutionCount = maximumExecutionCount;
        }
        notifyAllObservers();
    }

    public synchronized boolean isLimitTaskExecutions() {
        return limitTaskExecutions;
    }

    public void setLimitTaskExecutions(boolean limitTaskExecutions) {
        synchronized (this) {
            this.limitTaskExecutions = limitTaskExecutions;
        }
        notifyAllObservers();
    }

    public synchronized boolean isDeleteOnMaximumExecutionCount() {
        return deleteOnMaximumExecutionCount;
    }

    public void setDeleteOnMaximumExecutionCount(boolean deleteOnMaximumExecutionCount) {
        synchronized (this) {
            this.deleteOnMaximumExecutionCount = deleteOnMaximumExecutionCount;
        }
        notifyAllObservers();
    }

    public synchronized int getSuccessfulExecutionCount() {
        return successfulExecutionCount;
    }

    /**
     * Only successes are counted here; executionCount is a separate counter and is not changed by
     * this call.
     */
    public void incrementSuccessfulExecutionCount() {
        synchronized (this) {
            ++successfulExecutionCount;
        } // safe increment
        notifyAllObservers();
    }

    public void setSuccessfulExecutionCount(int successfulExecutionCount) {
        synchronized (this) {
            this.successfulExecutionCount = successfulExecutionCount;
        }
        notifyAllObservers();
    }

    public synchronized int getExecutionCount() {
        return executionCount;
    }

    /**
     * The increment runs under the monitor, so two threads calling this when the count is 5 leave
     * it at 7, not 6.
     */
    public void incrementExecutionCount() {
        synchronized (this) {
            ++executionCount;
        }
        notifyAllObservers();
    }

    public void setExecutionCount(int executionCount) {
        synchronized (this) {
            this.executionCount = executionCount;
        }
        notifyAllObservers();
    }

    public synchronized int getExecutionDelay() {
        return executionDelay;
    }

    public void setExecutionDelay(int executionDelay) {
        synchronized (this) {
            this.executionDelay = executionDelay;
        }
        notifyAllObservers();
    }

    public synchronized boolean isDelayedExecution() {
        return delayedExecution;
    }

    public void setDelayedExecution(boolean delayedExecution) {
        synchronized (this) {
            this.delayedExecution = delayedExecution;
        }
        notifyAllObservers();
    }

    public synchronized boolean isSkipIfMissed() {
        return skipIfMissed;
    }

    public void setSkipIfMissed(boolean skipIfMissed) {
        synchronized (this) {
            this.skipIfMissed = skipIfMissed;
        }
        notifyAllObservers();
    }

    /**
     * Returns the live set; adding to it changes the task directly and no observer hears of it.
     */
    public synchronized EnumSet<ExecutionOptions> getExecutionOptions() {
        return executionOptions;
    }

    /**
     * Keeps the given set itself, so later changes to that set by the caller show up in this task.
     */
    public void setExecutionOptions(EnumSet<ExecutionOptions> options) {
        synchronized (this) {
            this.executionOptions = options;
        }
        notifyAllObservers();
    }

    /**
     * Read and written without the monitor, and setting it does not notify, so observers only see
     * a new timeout after some other setter fires.
     */
    public boolean isTimeoutEnabled() {
        return timeoutEnabled;
    }

    public void setTimeoutEnabled(boolean timeoutEnabled) {
        this.timeoutEnabled = timeoutEnabled;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public synchronized boolean hasErrorHandler() {
        return onErrorHandler;
    }

    public void setHasErrorHandler(boolean onErrorHandler) {
        synchronized (this) {
            this.onErrorHandler = onErrorHandler;
        }
        notifyAllObservers();
    }

    public synchronized boolean hasSuccessHandler() {
        return onSuccessHandler;
    }

    public void setHasSuccessHandler(boolean onSuccessHandler) {
        synchronized (this) {
            this.onSuccessHandler = onSuccessHandler;
        }
        notifyAllObservers();
    }

    public synchronized boolean isDependsOnTask() {
        return dependsOnTask;
    }

    public void setDependsOnTask(boolean dependsOnTask) {
        synchronized (this) {
            this.dependsOnTask = dependsOnTask;
        }
        notifyAllObservers();
    }

    public synchronized String getErrorTaskId() {
        return onErrorTaskId;
    }

    public void setErrorTaskId(String onErrorTaskId) {
        synchronized (this) {
            this.onErrorTaskId = onErrorTaskId;
        }
        notifyAllObservers();
    }

    public synchronized String getSuccessTaskId() {
        return onSuccessTaskId;
    }

    public void setSuccessTaskId(String onSuccessTaskId) {
        synchronized (this) {
            this.onSuccessTaskId = onSuccessTaskId;
        }
        notifyAllObservers();
    }

    public synchronized String getDependsOnTaskId() {
        return dependsOnTaskId;
    }

    public void setDependsOnTaskId(String dependsOnTaskId) {
        synchronized (this) {
            this.dependsOnTaskId = dependsOnTaskId;
        }
        notifyAllObservers();
    }

    public synchronized boolean isLimitIntervalExecution() {
        return limitIntervalExecution;
    }

    public void setLimitIntervalExecution(boolean limitIntervalExecution) {
        synchronized (this) {
            this.limitIntervalExecution = limitIntervalExecution;
        }
        notifyAllObservers();
    }

    /**
     * Reads both ends under one lock into a new two-element array [start, end], so a concurrent
     * setIntervalLimit cannot produce an old start with a new end. The Dates themselves are
     * shared, not cloned.
     */
    public synchronized Date[] getIntervalLimit() {
        return new Date[]{limitIntervalBetweenStart, limitIntervalBetweenEnd};
    }

    /**
     * Both ends are replaced in one step and produce one notification.
     */
    public void setIntervalLimit(Date limitIntervalBetweenStart, Date limitIntervalBetweenEnd) {
        synchronized (this) {
            this.limitIntervalBetweenStart = limitIntervalBetweenStart;
            this.limitIntervalBetweenEnd = limitIntervalBetweenEnd;
        }
        notifyAllObservers();
    }

    /**
     * setChanged is needed because Observable.notifyObservers does nothing while the changed flag
     * is clear; notifyObservers clears it again after calling each observer with a null argument.
     */
    private void notifyAllObservers() {
        setChanged();
        notifyObservers();
    }

    /**
     * The new task has no observers yet, so the many setter calls below notify nobody, and
     * observers of this task are not carried over. Each non-null Date is cloned, while
     * executableFile, the executionOptions set and the interval-limit Dates are shared with this
     * task.
     */
    public Task copy() {
        // Constructor defaults are set first and then overwritten one field at a time by the calls
        // below.
        Task copy = new Task();

        copy.setChangeDate(getChangeDate() != null ? (Date) getChangeDate().clone() : null);
        copy.setCreationDate(getCreationDate() != null ? (Date) getCreationDate().clone() : null);
        copy.setDelayedExecution(isDelayedExecution());
        copy.setDeleteOnMaximumExecutionCount(isDeleteOnMaximumExecutionCount());
        copy.setDependsOnTask(isDependsOnTask());
        copy.setDependsOnTaskId(getDependsOnTaskId());
        copy.setDescription(getDescription());
        copy.setEnabled(isEnabled());
        copy.setEndDate(getEndDate() != null ? (Date) getEndDate().clone() : null);
        copy.setErrorTaskId(getErrorTaskId());
        copy.setExecutableFile(getExecutableFile());
        copy.setExecuteOnStartup(isExecuteOnStartup());
        copy.setExecutionCount(getExecutionCount());
        copy.setExecutionDelay(getExecutionDelay());
        copy.setExecutionOptions(getExecutionOptions());
        copy.setExecutionTime(getExecutionTime() != null ? (Date) getExecutionTime().clone() : null);
        copy.setExecutionTimeFrame(getExecutionTimeFrame());
        copy.setHasErrorHandler(hasErrorHandler());
        copy.setHasSuccessHandler(hasSuccessHandler());
        // getId creates this task's id if it had none, so afterwards the original and the copy
        // share the same id.
        copy.setId(getId());
        copy.setInterval(getInterval());
        copy.setIntervalInSeconds(getIntervalInSeconds());
        copy.setIntervalLimit(getIntervalLimit()[0], getIntervalLimit()[1]);
        copy.setLastExecutionDate(getLastExecutionDate() != null ? (Date) getLastExecutionDate().clone() : null);
        copy.setLastResultDate(getLastResultDate() != null ? (Date) getLastResultDate().clone() : null);
        // Copies description and type together, because the type has no setter of its own.
        copy.setLastResultDescription(getLastResultDescription(), getLastResultType());
        copy.setLimitIntervalExecution(isLimitIntervalExecution());
        copy.setLimitTaskExecutions(isLimitTaskExecutions());
        copy.setMaximumExecutionCount(getMaximumExecutionCount());
        copy.setName(getName());
        copy.setSkipIfMissed(isSkipIfMissed());
        copy.setStartDate(getStartDate() != null ? (Date) getStartDate().clone() : null);
        copy.setSuccessfulExecutionCount(getSuccessfulExecutionCount());
        copy.setSuccessTaskId(getSuccessTaskId());
        copy.setTimeFrameDayOfMonth(getTimeFrameDayOfMonth());
        copy.setTimeFrameWeekdays(getTimeFrameWeekdays());
        copy.setTimeout(getTimeout());
        copy.setTimeoutEnabled(isTimeoutEnabled());

        return copy;
    }
}
