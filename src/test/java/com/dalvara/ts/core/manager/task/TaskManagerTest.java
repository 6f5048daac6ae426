/*
 * Tests the TaskManager of a program started with an empty task file. It covers real shell script
 * runs, the date arithmetic of computeNextExecution, failures, cancel and timeout, delays,
 * execution limits, follow-up tasks, pause and queue events. Every test shares one manager. After
 * each test, emptyQueue unpauses it and cancels and removes each queued task, so the next test
 * starts from an empty, running queue. Dates come from at(), which uses the default time zone and
 * numbers months from 1.
 */
package com.dalvara.ts.core.manager.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvara.ts.TestSupport;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.core.event.TaskEvent;
import com.dalvara.ts.core.event.TaskEventAdapter;
import com.dalvara.ts.core.event.TaskListModificationEvent;
import com.dalvara.ts.core.event.TaskListModificationListener;
import com.dalvara.ts.data.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scheduler as the program creates and starts it.
 */
class TaskManagerTest {

	/**
	 * Both are set once in start() and shared by every test.
	 */
	private static TaskTillDawnApplication application;
	private static TaskManager manager;

	@BeforeAll
	static void start() throws Exception {
		application = TestSupport.start(new Properties());
		manager = application.getTaskManager();
	}

	/**
	 * Unpausing comes first, so a pause left by one test cannot stop runs in the next. Each task's
	 * run is canceled before the task leaves the queue.
	 */
	@AfterEach
	void emptyQueue() {
		manager.setPaused(false);
		for (Task task : manager.getTasksInQueue()) {
			manager.tryCancelTaskExecution(task);
			manager.removeTaskFromQueue(task);
		}
	}

	/**
	 * The task is only built, not queued; each test adds it when needed.
	 */
	private static Task task(String name, File file, Task.Interval interval) {
		Task task = new Task();
		task.setName(name);
		task.setExecutableFile(file);
		task.setInterval(interval);
		return task;
	}

	/**
	 * clear() zeroes every field, seconds and milliseconds included, so equal arguments give Dates
	 * that assertEquals treats as equal. month - 1 converts to Calendar's zero-based month;
	 * at(2027, 2, 10, 18, 0) is 10 February 2027 at 18:00:00.000.
	 */
	private static Date at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTime();
	}

	@Test
	void dueIntervalTaskRunsCountsAndIsSaved() throws Exception {
		// The script appends a line on each run; deleting the marker first means exists() proves a
		// run from this test.
		File marker = new File(System.getProperty("user.home"), "ran.txt");
		marker.delete();
		Task task = task("Interval", TestSupport.script("interval.sh", "echo ran >> " + marker.getPath()), Task.Interval.INTERVAL_IN_SECONDS);
		// A 1-second interval makes the first scheduled run come quickly.
		task.setIntervalInSeconds(1);
		manager.addTaskToQueue(task);

		// Waiting for both a success and the end of the run means the counts and dates read next
		// are final.
		TestSupport.waitUntil(() -> task.getSuccessfulExecutionCount() >= 1 && !manager.isExecuting(task), "a run");
		assertTrue(marker.exists());
		assertTrue(task.getExecutionCount() >= 1);
		assertTrue(task.getLastExecutionDate() != null);
		assertNull(task.getLastResultDescription());
		// Saving is not synchronous with the run, so loadTasks is polled until the file holds the
		// one task with a success.
		TestSupport.waitUntil(() -> {
			Task[] stored = application.loadTasks();
			return stored != null && stored.length == 1 && stored[0].getSuccessfulExecutionCount() >= 1;
		}, "the run to be saved");
	}

	@Test
	void nextPlannedExecutionFollowsTheScheduleKinds() {
		// With a 60 s interval and a last run at 17:59, the next run is 18:00. With the limit set
		// to 9:00–17:00 (only the time of day counts; the date is 1970), 18:00 lies outside the
		// window, so the result moves to 9:00 the next day.
		Date now = at(2027, 2, 10, 18, 0); // a Wednesday
		Task interval = task("Interval", new File("x"), Task.Interval.INTERVAL_IN_SECONDS);
		interval.setIntervalInSeconds(60);
		interval.setLastExecutionDate(at(2027, 2, 10, 17, 59));
		assertEquals(at(2027, 2, 10, 18, 0), manager.computeNextExecution(interval, at(2027, 2, 10, 17, 59), false));
		interval.setLimitIntervalExecution(true);
		interval.setIntervalLimit(at(1970, 1, 1, 9, 0), at(1970, 1, 1, 17, 0));
		assertEquals(at(2027, 2, 11, 9, 0), manager.computeNextExecution(interval, now, false));

		// A daily time of 14:30 seen from 18:00 has passed, giving 14:30 on the 11th; seen from
		// 9:00 it gives 14:30 the same day.
		Task time = task("Time", new File("x"), Task.Interval.SPECIFIED_TIME_INTERVAL);
		time.setExecutionTime(at(1970, 1, 1, 14, 30));
		assertEquals(at(2027, 2, 11, 14, 30), manager.computeNextExecution(time, now, false));
		assertEquals(at(2027, 2, 10, 14, 30), manager.computeNextExecution(time, at(2027, 2, 10, 9, 0), false));

		// The weekdays are bit flags. 10 February 2027 is a Wednesday, and the first Sunday or
		// Monday after it is Sunday the 14th.
		time.setExecutionTimeFrame(Task.ExecutionTimeFrame.WEEKDAYS);
		time.setTimeFrameWeekdays(Task.MONDAY | Task.SUNDAY);
		assertEquals(at(2027, 2, 14, 14, 30), manager.computeNextExecution(time, now, false));

		// February 2027 has 28 days. Day 32 yields the month's last day, 28 February, while day 31
		// skips February and gives 31 March.
		time.setExecutionTimeFrame(Task.ExecutionTimeFrame.DAY_OF_MONTH);
		time.setTimeFrameDayOfMonth(32);
		assertEquals(at(2027, 2, 28, 14, 30), manager.computeNextExecution(time, now, false));
		time.setTimeFrameDayOfMonth(31);
		assertEquals(at(2027, 3, 31, 14, 30), manager.computeNextExecution(time, now, false));

		// Manual tasks and disabled tasks both get null.
		Task manual = task("Manual", new File("x"), Task.Interval.MANUAL_EXECUTION);
		assertNull(manager.computeNextExecution(manual, now, false));
		interval.setEnabled(false);
		assertNull(manager.computeNextExecution(interval, now, false));
	}

	@Test
	void aRunMissedWhileNotRunningIsMadeUpOrSkipped() {
		// The third argument is true, so runs missed while the program was not running are
		// considered. The last run was yesterday at 14:00, and today's 14:00 passed before 15:00.
		// The missed run is made up now, or with skipIfMissed it moves to tomorrow's 14:00. For
		// the interval task, 12:30 plus one hour is 13:30, which was missed: the result is now, or
		// with skipping 15:30.
		Date now = at(2027, 2, 10, 15, 0);
		Task time = task("Time", new File("x"), Task.Interval.SPECIFIED_TIME_INTERVAL);
		time.setExecutionTime(at(1970, 1, 1, 14, 0));
		time.setLastExecutionDate(at(2027, 2, 9, 14, 0));
		assertEquals(now, manager.computeNextExecution(time, now, true));
		time.setSkipIfMissed(true);
		assertEquals(at(2027, 2, 11, 14, 0), manager.computeNextExecution(time, now, true));

		Task interval = task("Interval", new File("x"), Task.Interval.INTERVAL_IN_SECONDS);
		interval.setIntervalInSeconds(3600);
		interval.setLastExecutionDate(at(2027, 2, 10, 12, 30));
		assertEquals(now, manager.computeNextExecution(interval, now, true));
		interval.setSkipIfMissed(true);
		assertEquals(at(2027, 2, 10, 15, 30), manager.computeNextExecution(interval, now, true));
	}

	@Test
	void dependentTaskRunsOneIntervalAfterTheTaskItDependsOn() {
		// first is queued so its id can be found; dependent is not. With first never run the
		// result is null. First at 14:55 plus 600 s gives 15:05. Once dependent has run at 15:05,
		// after first's last run, the result is null again.
		Date now = at(2027, 2, 10, 15, 0);
		Task first = task("First", new File("x"), Task.Interval.MANUAL_EXECUTION);
		Task dependent = task("Dependent", new File("x"), Task.Interval.INTERVAL_IN_SECONDS);
		dependent.setIntervalInSeconds(600);
		dependent.setDependsOnTask(true);
		dependent.setDependsOnTaskId(first.getId());
		manager.addTaskToQueue(first);
		assertNull(manager.computeNextExecution(dependent, now, false));
		first.setLastExecutionDate(at(2027, 2, 10, 14, 55));
		assertEquals(at(2027, 2, 10, 15, 5), manager.computeNextExecution(dependent, now, false));
		dependent.setLastExecutionDate(at(2027, 2, 10, 15, 5));
		assertNull(manager.computeNextExecution(dependent, now, false));
	}

	@Test
	void nonZeroExitAndMissingFileGiveAnErrorResult() throws Exception {
		// An exit code of 3 must give an ERROR result whose description contains "3", and no
		// success is counted. A missing executable must also give ERROR with a description.
		Task failing = task("Failing", TestSupport.script("fail.sh", "exit 3"), Task.Interval.MANUAL_EXECUTION);
		Task missing = task("Missing", new File(System.getProperty("user.home"), "no-such-file"), Task.Interval.MANUAL_EXECUTION);
		manager.addTasksToQueue(new Task[] { failing, missing });
		manager.tryToExecute(failing);
		manager.tryToExecute(missing);
		TestSupport.waitUntil(() -> failing.getLastResultDate() != null && missing.getLastResultDate() != null, "both runs");

		assertEquals(Task.ResultType.ERROR, failing.getLastResultType());
		assertTrue(failing.getLastResultDescription().contains("3"), failing.getLastResultDescription());
		assertEquals(0, failing.getSuccessfulExecutionCount());
		assertEquals(Task.ResultType.ERROR, missing.getLastResultType());
		assertTrue(missing.getLastResultDescription() != null);
	}

	@Test
	void cancelAndTimeoutEndARun() throws Exception {
		// The listener list is guarded by the same lock in the listener and in the final check,
		// since the listener is called off the test thread.
		List<String> events = new ArrayList<String>();
		TaskEventAdapter listener = new TaskEventAdapter() {
			@Override
			public void executionCanceled(TaskEvent e) {
				synchronized (events) {
					events.add(e.getTask().getName());
				}
			}
		};
		manager.addTaskEventListener(listener);
		// Both tasks run the same 30-second script; one is ended by the cancel call, the other by
		// its 1-second timeout. The 15-second bound shows that neither ran to the end.
		File sleeper = TestSupport.script("sleep.sh", "sleep 30");
		Task canceled = task("Canceled", sleeper, Task.Interval.MANUAL_EXECUTION);
		Task timedOut = task("TimedOut", sleeper, Task.Interval.MANUAL_EXECUTION);
		timedOut.setTimeoutEnabled(true);
		timedOut.setTimeout(1);
		manager.addTasksToQueue(new Task[] { canceled, timedOut });

		long start = System.currentTimeMillis();
		manager.tryToExecute(canceled);
		manager.tryToExecute(timedOut);
		TestSupport.waitUntil(() -> canceled.getExecutionCount() == 1, "the run to start");
		// The short sleep gives the script time to start after the execution count has turned to
		// 1.
		Thread.sleep(300);
		manager.tryCancelTaskExecution(canceled);
		TestSupport.waitUntil(() -> !manager.isExecuting(canceled) && !manager.isExecuting(timedOut), "both runs to end");
		manager.removeTaskEventListener(listener);

		assertTrue(System.currentTimeMillis() - start < 15000);
		synchronized (events) {
			assertTrue(events.containsAll(Arrays.asList("Canceled", "TimedOut")), events.toString());
		}
		assertEquals(0, canceled.getSuccessfulExecutionCount());
		assertEquals(0, timedOut.getSuccessfulExecutionCount());
	}

	@Test
	void delayedTaskCountsDownBeforeItStarts() throws Exception {
		// The executionDelayed events carry the seconds left, so a 2-second delay yields 2 and
		// then 1. During the delay, isExecuting is already true while the execution count is still
		// 0.
		List<Object> countdown = new ArrayList<Object>();
		TaskEventAdapter listener = new TaskEventAdapter() {
			@Override
			public void executionDelayed(TaskEvent e) {
				synchronized (countdown) {
					countdown.add(e.getValue());
				}
			}
		};
		manager.addTaskEventListener(listener);
		Task task = task("Delayed", TestSupport.script("ok.sh", "exit 0"), Task.Interval.INTERVAL_IN_SECONDS);
		task.setIntervalInSeconds(3600);
		task.setDelayedExecution(true);
		task.setExecutionDelay(2);
		manager.addTaskToQueue(task);
		manager.tryToExecute(task);
		assertTrue(manager.isExecuting(task));
		assertEquals(0, task.getExecutionCount());
		TestSupport.waitUntil(() -> task.getSuccessfulExecutionCount() == 1 && !manager.isExecuting(task), "the delayed run");
		manager.removeTaskEventListener(listener);
		synchronized (countdown) {
			assertEquals(Arrays.asList(2, 1), countdown);
		}
		// the delay postpones the run, not the interval: the next is due an interval after this one was
		assertEquals(task.getLastExecutionDate().getTime() - 2000 + 3600000, manager.getNextPlannedExecution(task).getTime());
	}

	@Test
	void maximumExecutionCountDeletesOrDisablesTheTask() throws Exception {
		// Both tasks are limited to one run. After that run, deleted leaves the queue (index -1),
		// while disabled stays in the queue but is disabled.
		File ok = TestSupport.script("ok.sh", "exit 0");
		Task deleted = task("Deleted", ok, Task.Interval.MANUAL_EXECUTION);
		Task disabled = task("Disabled", ok, Task.Interval.MANUAL_EXECUTION);
		for (Task task : new Task[] { deleted, disabled }) {
			task.setLimitTaskExecutions(true);
			task.setMaximumExecutionCount(1);
		}
		deleted.setDeleteOnMaximumExecutionCount(true);
		manager.addTasksToQueue(new Task[] { deleted, disabled });
		manager.tryToExecute(deleted);
		manager.tryToExecute(disabled);
		TestSupport.waitUntil(() -> manager.indexOfTaskInQueue(deleted) == -1 && !disabled.isEnabled(), "the limit to act");
		assertTrue(manager.indexOfTaskInQueue(disabled) != -1);
	}

	@Test
	void successAndErrorFollowUpTasksRun() throws Exception {
		// succeeding has both handlers, but only the success follow-up may run, so onError still
		// has 0 runs. failing is queued later, and its error follow-up gives onError its first
		// success.
		File ok = TestSupport.script("ok.sh", "exit 0");
		Task onSuccess = task("OnSuccess", ok, Task.Interval.MANUAL_EXECUTION);
		Task onError = task("OnError", ok, Task.Interval.MANUAL_EXECUTION);
		Task succeeding = task("Succeeding", ok, Task.Interval.MANUAL_EXECUTION);
		succeeding.setHasSuccessHandler(true);
		succeeding.setSuccessTaskId(onSuccess.getId());
		succeeding.setHasErrorHandler(true);
		succeeding.setErrorTaskId(onError.getId());
		Task failing = task("Failing", TestSupport.script("fail.sh", "exit 1"), Task.Interval.MANUAL_EXECUTION);
		failing.setHasErrorHandler(true);
		failing.setErrorTaskId(onError.getId());
		manager.addTasksToQueue(new Task[] { onSuccess, onError, succeeding });

		manager.tryToExecute(succeeding);
		TestSupport.waitUntil(() -> onSuccess.getSuccessfulExecutionCount() == 1, "the success follow-up");
		assertEquals(0, onError.getExecutionCount());

		manager.addTaskToQueue(failing);
		manager.tryToExecute(failing);
		TestSupport.waitUntil(() -> onError.getSuccessfulExecutionCount() == 1, "the error follow-up");
	}

	@Test
	void pauseStopsScheduledAndRequestedRuns() throws Exception {
		// The manager is paused before the task is added. For 2.5 s neither the 1-second schedule
		// nor the explicit request starts a run; after unpausing, a run must follow.
		manager.setPaused(true);
		Task task = task("Paused", TestSupport.script("ok.sh", "exit 0"), Task.Interval.INTERVAL_IN_SECONDS);
		task.setIntervalInSeconds(1);
		manager.addTaskToQueue(task);
		manager.tryToExecute(task);
		Thread.sleep(2500);
		assertEquals(0, task.getExecutionCount());
		assertFalse(manager.isExecuting(task));

		manager.setPaused(false);
		TestSupport.waitUntil(() -> task.getExecutionCount() >= 1, "the run after resuming");
	}

	@Test
	void queueChangesSendTheirIndices() {
		// Adding A a second time produces no event. Inserting C at 0 gives C, A, B. moveInQueue(c,
		// 3) puts C last and reports 0 to 2. Removing A from index 0 then leaves B, C.
		List<String> events = new ArrayList<String>();
		TaskListModificationListener listener = new TaskListModificationListener() {
			@Override
			public void taskAdded(TaskListModificationEvent e) {
				events.add("added " + e.getTask().getName() + " " + e.getNewIndex());
			}

			@Override
			public void taskRemoved(TaskListModificationEvent e) {
				events.add("removed " + e.getTask().getName() + " " + e.getOldIndex());
			}

			@Override
			public void taskMoved(TaskListModificationEvent e) {
				events.add("moved " + e.getTask().getName() + " " + e.getOldIndex() + " " + e.getNewIndex());
			}
		};
		manager.addTaskListModificationListener(listener);
		Task a = task("A", new File("x"), Task.Interval.MANUAL_EXECUTION);
		Task b = task("B", new File("x"), Task.Interval.MANUAL_EXECUTION);
		Task c = task("C", new File("x"), Task.Interval.MANUAL_EXECUTION);
		manager.addTaskToQueue(a);
		manager.addTaskToQueue(b);
		manager.addTaskToQueue(a);
		manager.insertTaskIntoQueue(c, 0);
		assertTrue(manager.moveInQueue(c, 3));
		manager.removeTaskFromQueue(a);
		manager.removeTaskListModificationListener(listener);

		assertEquals(Arrays.asList("added A 0", "added B 1", "added C 0", "moved C 0 2", "removed A 0"), events);
		assertEquals(Arrays.asList(b, c), Arrays.asList(manager.getTasksInQueue()));
		assertEquals(c, manager.getTaskForId(c.getId()));
	}
}
