package com.dalvara.ts.core.manager.task;

import com.dalvara.ts.data.Task;

/**
 * Startet die Tasks.
 * 
 * 
 */
public class SimpleTaskManager extends TaskManager {

	public SimpleTaskManager() {
		super();
	}
	
	/**
	 * Führt den Task aus.
	 * 
	 * @param task Task
	 */
	protected void executeTask(Task task) {
		// Wenn es in die Abarbeitung aufgenommen worden ist, dann starten
		if (setExecuting(task)) {
			//Neuer Thread für den Task
			Thread t = new Thread() {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void run() {
					
					// Neuen Prozess abarbeiten
					Task.ResultType result = executeTaskProcess(task);

					//Da der Job wieder frei ist, erneut einplanen
					rescheduleTask(task);
					
					/** Als fertig abarbeiten */
					setTaskStopped(task);
					
					//Prüfen, ob es Tasks gibt, die von diesem Abhängig sind und diese neu einplanen
					for (Task t : getTasksInQueue()) {
						// Only interval-based tasks that depend on this exact task instance are
						// rescheduled.
						if (t.getInterval() == Task.Interval.INTERVAL_IN_SECONDS && t.isDependsOnTask() && getTaskForId(t.getDependsOnTaskId()) == task) {
							rescheduleTask(t);
						}
					}
					
					//Wenn es ein Folgetask gibt, den konfigurierten Task starten
					if (result == Task.ResultType.OK) {
						// The first queued task whose id matches is started, and the thread then
						// ends; with no match nothing follows.
						if (task.hasSuccessHandler()) {
							for (Task t : getTasksInQueue()) {
								if (t.getId().equals(task.getSuccessTaskId())) {
									tryToExecute(t);
									return;
								}
							}
						}
					} else if (result == Task.ResultType.ERROR) {
						if (task.hasErrorHandler()) {
							for (Task t : getTasksInQueue()) {
								if (t.getId().equals(task.getErrorTaskId())) {
									tryToExecute(t);
									return;
								}
							}
						}
					}
				}
			};
			// Including the task name in the thread name shows which task a thread belongs to in
			// thread dumps.
			t.setName("TaskExecutor[" + task.getName() + "]");
			t.start();
		}
	}
}
