package com.dalvara.ts.core.event;

import java.util.EventListener;

/**
 * Listener Interface for the task list modification event.
 *
 */
public interface TaskListModificationListener extends EventListener {

	/**
	 * Wird aufgerufen, wenn ein Task hinzugefügt wurde.
	 * 
	 * @param e Event
	 */
	public abstract void taskAdded(TaskListModificationEvent e);

	/**
	 * Wird aufgerufen, wenn ein Task gelöscht wurde.
	 * 
	 * @param e Event
	 */
	public abstract void taskRemoved(TaskListModificationEvent e);

	/**
	 * Wird aufgerufen, wenn ein Task gemoved wurde.
	 * 
	 * @param e Event
	 */
	public abstract void taskMoved(TaskListModificationEvent e);
}
