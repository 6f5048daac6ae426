package com.dalvara.ts.core.event;

/**
 * Adapter für den TaskEventListener.
 * 
 * 
 */
public class TaskEventAdapter implements TaskEventListener {

	/**
	 * {@inheritDoc}
	 */
	public void executionStarted(TaskEvent e) {}

	/**
	 * {@inheritDoc}
	 */
	public void executionCanceled(TaskEvent e) {}

	/**
	 * {@inheritDoc}
	 */
	public void executionStopped(TaskEvent e) {}

	/**
	 * {@inheritDoc}
	 */
	public void processStarted(TaskEvent e) {}

	/**
	 * {@inheritDoc}
	 */
	public void executionDelayed(TaskEvent e) {}

	/**
	 * {@inheritDoc}
	 */
	public void scheduleChanged(TaskEvent e) {}
}
