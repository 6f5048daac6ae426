package com.dalvara.ts.core.manager.task;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.core.event.TaskEvent;
import com.dalvara.ts.core.event.TaskEventListener;
import com.dalvara.ts.core.event.TaskListModificationEvent;
import com.dalvara.ts.core.event.TaskListModificationListener;
import com.dalvara.ts.core.event.TaskManagerListener;
import com.dalvara.ts.core.manager.notification.NotificationManager;
import com.dalvara.ts.data.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hält die Warteschlange der Tasks, plant ihre Ausführungen und startet sie, wenn sie fällig sind.
 * Wie ein Task ausgeführt wird, bestimmt die Unterklasse in {@link #executeTask(Task)}.
 * 
 * 
 */
public abstract class TaskManager extends Thread {

	private final Logger logger = Logger.getLogger(TaskManager.class.getName());

	/**
	 * The longest the scheduler sleeps before it looks at the schedule again, in milliseconds.
	 */
	private static final long SCHEDULER_TICK = 1000;

	/**
	 * Guarded by its own monitor. That monitor and lock are never held at the same time.
	 */
	private final List<Task> queue = new ArrayList<Task>();

	/**
	 * Next planned execution of each scheduled task; guarded by {@link #lock}.
	 */
	private final Map<Task, Date> schedule = new HashMap<Task, Date>();

	/**
	 * Tasks from a delayed start until their run ends; guarded by {@link #lock}.
	 */
	private final Set<Task> executing = new HashSet<Task>();

	/**
	 * Tasks whose current run shall end; guarded by {@link #lock}.
	 */
	private final Set<Task> canceled = new HashSet<Task>();

	/**
	 * Processes of the running tasks; guarded by {@link #lock}.
	 */
	private final Map<Task, Process> processes = new HashMap<Task, Process>();

	/**
	 * Guards the scheduling state and wakes the scheduler and waiting runs.
	 */
	private final Object lock = new Object();

	private final List<TaskEventListener> taskEventListeners = new CopyOnWriteArrayList<TaskEventListener>();
	private final List<TaskListModificationListener> taskListModificationListeners = new CopyOnWriteArrayList<TaskListModificationListener>();
	private final List<TaskManagerListener> taskManagerListeners = new CopyOnWriteArrayList<TaskManagerListener>();

	private volatile boolean paused = false;

	private volatile NotificationManager notificationManager = null;

	public TaskManager() {
		super();
	}

	/**
	 * Führt den Task aus.
	 * 
	 * @param task Task
	 */
	protected abstract void executeTask(Task task);

	/**
	 * Plans every task, runs those that run on startup, then starts each task when it is due, until
	 * the thread is interrupted.
	 */
	@Override
	public void run() {
		// Startup plans with startup set, so tasks that skip missed runs drop the runs missed
		// while the manager was not running.
		Date now = new Date();
		for (Task task : getTasksInQueue()) {
			Date next = computeNextExecution(task, now, true);
			synchronized (lock) {
				schedule.put(task, next);
			}
		}
		// Startup runs are skipped, not postponed, when the manager starts paused.
		if (!paused) {
			for (Task task : getTasksInQueue()) {
				if (task.isExecuteOnStartup()) {
					tryToExecute(task);
				}
			}
		}

		while (!isInterrupted()) {
			// The tick caps the wait, so changes that don't notify lock, such as a task enabled
			// again, are seen within a second.
			long sleep = SCHEDULER_TICK;
			now = new Date();
			if (!paused) {
				for (Task task : getTasksInQueue()) {
					Date next;
					synchronized (lock) {
						next = schedule.get(task);
					}
					// A null plan means the task has no scheduled run. A running task is skipped,
					// so it never starts twice from here.
					if (next == null || !task.isEnabled() || isExecuting(task)) {
						continue;
					}
					if (!next.after(now)) {
						// The entry keeps its past time after this start. Only rescheduleTask
						// replaces it.
						executeTask(task);
					} else {
						// A run due in 250 ms with a 1000 ms tick makes the loop wait 250 ms.
						sleep = Math.min(sleep, next.getTime() - now.getTime());
					}
				}
			}
			try {
				synchronized (lock) {
					// The wait is at least 10 ms, so a run due in a millisecond doesn't make the
					// loop spin. notifyAll on lock ends the wait early.
					lock.wait(Math.max(sleep, 10));
				}
			} catch (InterruptedException e) {
				// The exception clears the interrupt flag, so the loop is left here and not by its
				// condition.
				break;
			}
		}
	}

	/*****************************************************************************
	 * Queue *
	 *****************************************************************************/

	/**
	 * Appends the task to the queue, unless it is queued already.
	 */
	public void addTaskToQueue(Task task) {
		// Integer.MAX_VALUE is clamped to the end of the queue. For a task that is queued already
		// it means no move.
		insertTaskIntoQueue(task, Integer.MAX_VALUE);
	}

	public void addTasksToQueue(Task[] tasks) {
		for (Task task : tasks) {
			addTaskToQueue(task);
		}
	}

	/**
	 * Inserts the task at the index, or moves it there when it is queued already.
	 */
	public void insertTaskIntoQueue(Task task, int index) {
		int newIndex = -1;
		synchronized (queue) {
			if (!queue.contains(task)) {
				// On a queue of 4, an index of -3 becomes 0 and an index of 9 becomes 4.
				newIndex = Math.max(0, Math.min(index, queue.size()));
				queue.add(newIndex, task);
			}
		}
		if (newIndex == -1) {
			// queued already: listeners hear of the move outside the queue's lock, as of every change
			if (index != Integer.MAX_VALUE) {
				moveInQueue(task, index);
			}
			return;
		}
		// The task is planned only after it is added, because rescheduleTask ignores tasks that
		// are not in the queue.
		rescheduleTask(task);
		TaskListModificationEvent event = new TaskListModificationEvent(this, task.getId(), task, TaskListModificationEvent.TaskListModificationType.TASK_ADDED, -1, newIndex);
		for (TaskListModificationListener listener : taskListModificationListeners) {
			listener.taskAdded(event);
		}
	}

	public void removeTaskFromQueue(Task task) {
		int oldIndex;
		synchronized (queue) {
			oldIndex = queue.indexOf(task);
			if (oldIndex == -1) {
				return;
			}
			queue.remove(oldIndex);
		}
		// Without a plan the scheduler skips the task. A run in progress is not ended.
		synchronized (lock) {
			schedule.remove(task);
		}
		TaskListModificationEvent event = new TaskListModificationEvent(this, task.getId(), task, TaskListModificationEvent.TaskListModificationType.TASK_REMOVED, oldIndex, -1);
		for (TaskListModificationListener listener : taskListModificationListeners) {
			listener.taskRemoved(event);
		}
	}

	/**
	 * Moves the task to a drop position of the queue as it was before the move.
	 * 
	 * @return false when the task is not queued
	 */
	public boolean moveInQueue(Task task, int index) {
		int oldIndex;
		int newIndex;
		synchronized (queue) {
			oldIndex = queue.indexOf(task);
			if (oldIndex == -1) {
				return false;
			}
			// A drop position counts gaps in the queue as it was before the move. For [A, B, C,
			// D], A dropped at 3 lands at 2, giving [B, C, A, D], and D dropped at 1 gives [A, D,
			// B, C].
			newIndex = oldIndex < index ? index - 1 : index;
			// After the removal the list holds size - 1 tasks, so size - 1 is its end.
			newIndex = Math.max(0, Math.min(newIndex, queue.size() - 1));
			queue.remove(oldIndex);
			queue.add(newIndex, task);
		}
		// Dropping B at 1 or 2 leaves it where it was and fires no event.
		if (oldIndex != newIndex) {
			TaskListModificationEvent event = new TaskListModificationEvent(this, task.getId(), task, TaskListModificationEvent.TaskListModificationType.TASK_MOVED, oldIndex, newIndex);
			for (TaskListModificationListener listener : taskListModificationListeners) {
				listener.taskMoved(event);
			}
		}
		return true;
	}

	public int indexOfTaskInQueue(Task task) {
		synchronized (queue) {
			return queue.indexOf(task);
		}
	}

	public Task[] getTasksInQueue() {
		synchronized (queue) {
			// Callers get a copy, so they iterate without the lock while the queue changes.
			return queue.toArray(new Task[0]);
		}
	}

	/**
	 * @return the queued task with the id, or null
	 */
	public Task getTaskForId(String id) {
		// A task without id is never found.
		if (id == null) {
			return null;
		}
		for (Task task : getTasksInQueue()) {
			if (id.equals(task.getId())) {
				return task;
			}
		}
		return null;
	}

	/*****************************************************************************
	 * Listeners *
	 *****************************************************************************/

	public void addTaskEventListener(TaskEventListener listener) {
		taskEventListeners.add(listener);
	}

	public void removeTaskEventListener(TaskEventListener listener) {
		taskEventListeners.remove(listener);
	}

	public void addTaskListModificationListener(TaskListModificationListener listener) {
		taskListModificationListeners.add(listener);
	}

	public void removeTaskListModificationListener(TaskListModificationListener listener) {
		taskListModificationListeners.remove(listener);
	}

	public void addTaskManagerListener(TaskManagerListener listener) {
		taskManagerListeners.add(listener);
	}

	public void removeTaskManagerListener(TaskManagerListener listener) {
		taskManagerListeners.remove(listener);
	}

	public void setNotificationManager(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	/*****************************************************************************
	 * Scheduling *
	 *****************************************************************************/

	public boolean isPaused() {
		return paused;
	}

	/**
	 * While paused no task starts, neither by schedule nor when asked.
	 */
	public void setPaused(boolean paused) {
		// The flag is set before the wake-up, so the woken scheduler sees the new state, and
		// resuming starts due tasks at once. Listeners hear of every call, whether the state
		// changed or not.
		this.paused = paused;
		synchronized (lock) {
			lock.notifyAll();
		}
		for (TaskManagerListener listener : taskManagerListeners) {
			if (paused) {
				listener.schedulingPaused();
			} else {
				listener.schedulingResumed();
			}
		}
	}

	/**
	 * Plans the next execution of the task anew.
	 */
	public void rescheduleTask(Task task) {
		if (indexOfTaskInQueue(task) == -1) {
			return;
		}
		// The flag is false here, so a run missed meanwhile is planned for now.
		Date next = computeNextExecution(task, new Date(), false);
		synchronized (lock) {
			schedule.put(task, next);
			// Wakes the scheduler so it doesn't sleep past an earlier time.
			lock.notifyAll();
		}
		fireTaskEvent(task, TaskEvent.TaskEventType.SCHEDULE_CHANGED, null);
	}

	/**
	 * @return the next planned execution, or null for manual, disabled and never again executed
	 *         tasks
	 */
	public Date getNextPlannedExecution(Task task) {
		if (!task.isEnabled() || task.getInterval() == Task.Interval.MANUAL_EXECUTION) {
			return null;
		}
		synchronized (lock) {
			// A stored null means no further run, so containsKey keeps it from being computed
			// again. A task without an entry gets a computed time that is not stored.
			if (schedule.containsKey(task)) {
				return schedule.get(task);
			}
		}
		return computeNextExecution(task, new Date(), false);
	}

	/**
	 * Starts the task now, unless it runs already, is disabled or scheduling is paused.
	 */
	public void tryToExecute(Task task) {
		// The check and the start are not atomic. setExecuting is the atomic test.
		if (!paused && task.isEnabled() && !isExecuting(task)) {
			executeTask(task);
		}
	}

	/**
	 * Ends the delay or the process of a running task.
	 */
	public void tryCancelTaskExecution(Task task) {
		Process process;
		synchronized (lock) {
			// Only a task marked by setExecuting can be canceled. notifyAll ends a delay wait at
			// once.
			if (!executing.contains(task)) {
				return;
			}
			canceled.add(task);
			process = processes.get(task);
			lock.notifyAll();
		}
		// When no process is registered yet, executeTaskProcess destroys it on registration once
		// it sees the flag.
		if (process != null) {
			destroy(process);
		}
	}

	public boolean isExecuting(Task task) {
		synchronized (lock) {
			return executing.contains(task);
		}
	}

	/**
	 * Marks the task as running.
	 * 
	 * @return false when it runs already
	 */
	protected boolean setExecuting(Task task) {
		synchronized (lock) {
			if (executing.contains(task)) {
				return false;
			}
			// A new run starts uncanceled, whatever flag an earlier run left.
			canceled.remove(task);
			executing.add(task);
			return true;
		}
	}

	/**
	 * Marks the run of the task as ended, and tells the listeners whether it ended or was
	 * canceled.
	 */
	protected void setTaskStopped(Task task) {
		boolean wasCanceled;
		synchronized (lock) {
			executing.remove(task);
			processes.remove(task);
			// A timeout also sets canceled, so it ends with EXECUTION_CANCELED.
			wasCanceled = canceled.remove(task);
			lock.notifyAll();
		}
		if (wasCanceled) {
			fireTaskEvent(task, TaskEvent.TaskEventType.EXECUTION_CANCELED, null);
		} else {
			fireTaskEvent(task, TaskEvent.TaskEventType.EXECUTION_STOPPED, null);
		}
	}

	/**
	 * Runs the task after its delay, counts the run and stores its result.
	 * 
	 * @return OK for a run that ended with exit code 0, ERROR for one that could not start or
	 *         failed, NOTIFICATION for a canceled one
	 */
	protected Task.ResultType executeTaskProcess(Task task) {
		// The delay counts down one second per step, so a delay of 3 fires EXECUTION_DELAYED with
		// 3, 2 and 1. A cancel here returns before the run is counted or stamped.
		if (task.isDelayedExecution() && task.getExecutionDelay() > 0) {
			notify(task, "TaskExecutionWillStartSoon", NotificationManager.NotificationType.INFO, task.getExecutionDelay());
			for (int secondsLeft = task.getExecutionDelay(); secondsLeft > 0; secondsLeft--) {
				fireTaskEvent(task, TaskEvent.TaskEventType.EXECUTION_DELAYED, secondsLeft);
				if (waitUnlessCanceled(task, 1000)) {
					return canceled(task);
				}
			}
		}

		// The run is stamped after the delay, and computeNextExecution subtracts the delay again.
		task.incrementExecutionCount();
		task.setLastExecutionDate(new Date());
		fireTaskEvent(task, TaskEvent.TaskEventType.EXECUTION_STARTED, null);
		notify(task, "TaskIsBeingExecuted", NotificationManager.NotificationType.INFO);

		Process process;
		try {
			process = createProcessBuilder(task).start();
		} catch (IOException e) {
			// The run stays counted although no process started.
			return failed(task, getApplication().getMessage("TaskCouldNotBeStarted", e.getMessage()));
		}
		synchronized (lock) {
			// Registering and checking under lock ensures a cancel that found no process still
			// ends it.
			processes.put(task, process);
			if (canceled.contains(task)) {
				destroy(process);
			}
		}
		fireTaskEvent(task, TaskEvent.TaskEventType.PROCESS_STARTED, null);

		// The timeout is in seconds, so 30 sets a deadline 30000 ms from now. A disabled timeout
		// or 0 sets none.
		long deadline = task.isTimeoutEnabled() && task.getTimeout() > 0 ? System.currentTimeMillis() + task.getTimeout() * 1000L : Long.MAX_VALUE;
		try {
			// The loop polls at most every 100 ms and at least every 1 ms. After the kill it keeps
			// polling every millisecond until the process is gone.
			while (!process.waitFor(Math.min(100, Math.max(1, deadline - System.currentTimeMillis())), TimeUnit.MILLISECONDS)) {
				if (System.currentTimeMillis() >= deadline) {
					synchronized (lock) {
						// A timeout counts as a cancel and yields NOTIFICATION, not ERROR.
						canceled.add(task);
					}
					destroy(process);
				}
			}
		} catch (InterruptedException e) {
			destroy(process);
			Thread.currentThread().interrupt();
		}

		synchronized (lock) {
			if (canceled.contains(task)) {
				return canceled(task);
			}
		}
		if (process.exitValue() != 0) {
			return failed(task, getApplication().getMessage("TaskEndedWithExitCode", String.valueOf(process.exitValue())));
		}

		// Only runs that exit with 0 count toward the limit.
		task.incrementSuccessfulExecutionCount();
		task.setLastResultDescription(null, Task.ResultType.OK);
		task.setLastResultDate(new Date());
		if (task.isLimitTaskExecutions() && task.getSuccessfulExecutionCount() >= task.getMaximumExecutionCount()) {
			if (task.isDeleteOnMaximumExecutionCount()) {
				// Removal also drops the plan. A disabled task gets no plan from
				// computeNextExecution.
				removeTaskFromQueue(task);
			} else {
				task.setEnabled(false);
			}
		}
		return Task.ResultType.OK;
	}

	/**
	 * On OS X the file is opened through "open", elsewhere it runs as a process in its folder.
	 */
	private ProcessBuilder createProcessBuilder(Task task) {
		File file = task.getExecutableFile();
		List<String> command = new ArrayList<String>();
		if (getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
			command.add("open");
			// With -W, open waits until the application quits. Without it, open returns at once,
			// so a timeout or cancel reaches only open.
			if (task.getExecutionOptions().contains(Task.ExecutionOptions.WAIT_FOR_TASK_TO_FINISH)) {
				command.add("-W");
			}
			if (task.getExecutionOptions().contains(Task.ExecutionOptions.OPEN_TASK_IN_BACKGROUND)) {
				command.add("-g");
			}
			if (task.getExecutionOptions().contains(Task.ExecutionOptions.OPEN_ANOTHER_INSTANCE)) {
				command.add("-n");
			}
		}
		command.add(file.getAbsolutePath());
		ProcessBuilder builder = new ProcessBuilder(command);
		// A root path has no parent. The process then keeps the current directory.
		if (file.getAbsoluteFile().getParentFile() != null) {
			builder.directory(file.getAbsoluteFile().getParentFile());
		}
		return builder;
	}

	/**
	 * Waits, or less when the run of the task is canceled.
	 * 
	 * @return true when it was canceled
	 */
	private boolean waitUnlessCanceled(Task task, long milliseconds) {
		long end = System.currentTimeMillis() + milliseconds;
		synchronized (lock) {
			try {
				// The loop guards against spurious wake-ups and against notifyAll calls meant for
				// other tasks. The wait is at least 1 ms, since wait(0) would never end on its
				// own.
				while (!canceled.contains(task) && System.currentTimeMillis() < end) {
					lock.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			} catch (InterruptedException e) {
				// An interrupt counts as a cancel, and the flag is restored for the caller.
				canceled.add(task);
				Thread.currentThread().interrupt();
			}
			return canceled.contains(task);
		}
	}

	private Task.ResultType canceled(Task task) {
		task.setLastResultDescription(getApplication().getLabel("TaskExecutionCanceled"), Task.ResultType.NOTIFICATION);
		task.setLastResultDate(new Date());
		notify(task, "TaskExecutionCanceled", NotificationManager.NotificationType.WARN);
		return Task.ResultType.NOTIFICATION;
	}

	private Task.ResultType failed(Task task, String description) {
		logger.log(Level.INFO, "Task \"" + task.getName() + "\" failed: " + description);
		task.setLastResultDescription(description, Task.ResultType.ERROR);
		task.setLastResultDate(new Date());
		notify(task, "ErrorOccured", NotificationManager.NotificationType.ERROR, description);
		return Task.ResultType.ERROR;
	}

	private static void destroy(Process process) {
		// Descendants are destroyed first, because once the parent dies its children may be
		// reparented and no longer listed.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	private void fireTaskEvent(Task task, TaskEvent.TaskEventType type, Object value) {
		TaskEvent event = new TaskEvent(this, task.getId(), task, type, value);
		// Listeners run on the caller's thread. The copy-on-write lists let a listener remove
		// itself while it is called.
		for (TaskEventListener listener : taskEventListeners) {
			switch (type) {
			case EXECUTION_STARTED:
				listener.executionStarted(event);
				break;
			case EXECUTION_CANCELED:
				listener.executionCanceled(event);
				break;
			case EXECUTION_STOPPED:
				listener.executionStopped(event);
				break;
			case PROCESS_STARTED:
				listener.processStarted(event);
				break;
			case EXECUTION_DELAYED:
				listener.executionDelayed(event);
				break;
			case SCHEDULE_CHANGED:
				listener.scheduleChanged(event);
				break;
			}
		}
	}

	/**
	 * Tells the notification manager, under the label of the key, the message of the key with the
	 * task's name and the further arguments.
	 */
	private void notify(Task task, String key, NotificationManager.NotificationType type, Object... args) {
		NotificationManager manager = this.notificationManager;
		if (manager == null) {
			return;
		}
		// The task's name is argument 0, so a delay of 5 gives {name, 5}.
		Object[] messageArgs = new Object[args.length + 1];
		messageArgs[0] = task.getName();
		System.arraycopy(args, 0, messageArgs, 1, args.length);
		manager.notifyOf(getApplication().getLabel(key), getApplication().getLabel(key), getApplication().getMessage(key, messageArgs), type);
	}

	private static AbstractApplication getApplication() {
		return Starter.getApplication();
	}

	/*****************************************************************************
	 * Schedule rules *
	 *****************************************************************************/

	/**
	 * @param now
	 *            the time of planning
	 * @param startup
	 *            true when the manager starts: a run whose time passed meanwhile is then skipped
	 *            for tasks that skip missed runs
	 * @return the next execution, or null when the task doesn't run by schedule
	 */
	Date computeNextExecution(Task task, Date now, boolean startup) {
		if (!task.isEnabled() || task.getInterval() == null || task.getInterval() == Task.Interval.MANUAL_EXECUTION) {
			return null;
		}
		Date last = task.getLastExecutionDate();
		Calendar next = Calendar.getInstance();

		if (task.getInterval() == Task.Interval.INTERVAL_IN_SECONDS) {
			if (task.isDependsOnTask()) {
				// runs one interval after each run of the task it depends on
				Task dependsOn = getTaskForId(task.getDependsOnTaskId());
				// No run is planned while the other task is not queued or has never run, or when
				// this task has run since the other's last run.
				if (dependsOn == null || dependsOn.getLastExecutionDate() == null
						|| (last != null && !last.before(dependsOn.getLastExecutionDate()))) {
					return null;
				}
				// If the other task ran at 10:00:00 and the interval is 300, this gives 10:05:00,
				// or now if that has passed.
				next.setTime(dependsOn.getLastExecutionDate());
				next.add(Calendar.SECOND, task.getIntervalInSeconds());
				return max(allowed(task, next), now);
			}
			// A task that never ran first runs one interval from now.
			next.setTime(last != null ? last : now);
			if (last != null && task.isDelayedExecution() && task.getExecutionDelay() > 0) {
				// the last run is stamped after its delay; it was due that long before
				next.add(Calendar.SECOND, -task.getExecutionDelay());
			}
			next.add(Calendar.SECOND, task.getIntervalInSeconds());
			if (next.getTime().before(now)) {
				// A missed run is normally made up now. At startup, a task that skips missed runs
				// steps on from the missed time: last run 08:00, interval 3600, now 10:30 gives
				// 11:00.
				if (!(startup && task.isSkipIfMissed())) {
					next.setTime(now);
				}
				// Steps of at least one second keep the loop finite for an interval of 0.
				while (next.getTime().before(now)) {
					next.add(Calendar.SECOND, Math.max(1, task.getIntervalInSeconds()));
				}
			}
			// allowed may move the time into the frame and the limit, or return null.
			return allowed(task, next);
		}

		// a time of day, each day, after the last run; a missed run is made up at once
		Calendar after = Calendar.getInstance();
		// The base is the last run, or now when the task never ran or skips missed runs at
		// startup.
		after.setTime(last != null && !(startup && task.isSkipIfMissed()) ? last : now);
		next.setTime(after.getTime());
		setTimeOfDay(next, task.getExecutionTime());
		// With a time of 08:00 and a last run on Monday at 08:00, this gives Tuesday 08:00, or now
		// if that has passed. Skipping at startup on Thursday at 09:00 gives Friday 08:00. At most
		// 400 days are tried.
		for (int day = 0; day < 400 && (!next.after(after) || !isAllowedDay(task, next)); day++) {
			next.add(Calendar.DAY_OF_MONTH, 1);
			setTimeOfDay(next, task.getExecutionTime());
		}
		return max(next.getTime(), now);
	}

	/**
	 * @return the first time from the given one that the time frame and the interval limit of the
	 *         task allow
	 */
	private static Date allowed(Task task, Calendar time) {
		Date[] limit = task.getIntervalLimit();
		// The limit applies only when it is enabled and both ends are set.
		boolean limited = task.isLimitIntervalExecution() && limit[0] != null && limit[1] != null;
		// a year and a month of days is more than any time frame needs
		for (int day = 0; day < 400; day++) {
			if (!isAllowedDay(task, time)) {
				time.add(Calendar.DAY_OF_MONTH, 1);
				// A day outside the frame moves to the start of the limit on the next day, or to
				// midnight when there is no limit.
				setTimeOfDay(time, limited ? limit[0] : null);
				continue;
			}
			if (!limited || isWithin(time, limit[0], limit[1])) {
				return time.getTime();
			}
			// move on to the next start of the limit
			Calendar start = (Calendar) time.clone();
			setTimeOfDay(start, limit[0]);
			// With a limit of 09:00 to 17:00, 07:00 moves to 09:00 the same day and 18:30 moves to
			// 09:00 the next day.
			if (!start.after(time)) {
				start.add(Calendar.DAY_OF_MONTH, 1);
				setTimeOfDay(start, limit[0]);
			}
			time.setTime(start.getTime());
		}
		// Returns null when no allowed time was found within 400 days, and the task then has no
		// plan.
		return null;
	}

	private static boolean isWithin(Calendar time, Date start, Date end) {
		int minute = minuteOfDay(time);
		int from = minuteOfDay(start);
		int to = minuteOfDay(end);
		// The check has minute precision and includes both ends. A start after the end wraps past
		// midnight: 22:00 to 06:00 holds 23:30 but not 07:00.
		if (from <= to) {
			return minute >= from && minute <= to;
		}
		return minute >= from || minute <= to;
	}

	private static boolean isAllowedDay(Task task, Calendar day) {
		if (task.getExecutionTimeFrame() == Task.ExecutionTimeFrame.WEEKDAYS) {
			// Task.MONDAY is the lowest bit, Task.SUNDAY the highest
			int bit = 1 << ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7);
			return (task.getTimeFrameWeekdays() & bit) != 0;
		}
		if (task.getExecutionTimeFrame() == Task.ExecutionTimeFrame.DAY_OF_MONTH) {
			// 32 stands for the last day of the month
			int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
			// A day of 31 is never met in shorter months. Only 32 hits every month's end, such as
			// the 28th of February in a common year.
			return dayOfMonth == task.getTimeFrameDayOfMonth()
					|| (task.getTimeFrameDayOfMonth() == 32 && dayOfMonth == day.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		return true;
	}

	private static int minuteOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return minuteOfDay(calendar);
	}

	private static int minuteOfDay(Calendar calendar) {
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * Sets the time of day of the calendar to that of the given date, or to midnight.
	 */
	private static void setTimeOfDay(Calendar calendar, Date timeOfDay) {
		int hour = 0;
		int minute = 0;
		int second = 0;
		if (timeOfDay != null) {
			Calendar time = Calendar.getInstance();
			time.setTime(timeOfDay);
			hour = time.get(Calendar.HOUR_OF_DAY);
			minute = time.get(Calendar.MINUTE);
			second = time.get(Calendar.SECOND);
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		// Milliseconds are cleared so planned times compare to the second.
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private static Date max(Date date, Date other) {
		// A missing run stays missing.
		if (date == null) {
			return null;
		}
		return date.before(other) ? other : date;
	}
}
