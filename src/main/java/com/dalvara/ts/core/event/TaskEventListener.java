package com.dalvara.ts.core.event;

import java.util.EventListener;

/**
 * Interface für den Eventlistener.
 * 
 * 
 */
public interface TaskEventListener extends EventListener {

	/**
	 * Task wurde gestartet.
	 * 
	 * @param e Event
	 */
	public void executionStarted(TaskEvent e);

	/**
	 * Task wurde gecancelt bevor er losging.
	 * 
	 * @param e Event
	 */
	public void executionCanceled(TaskEvent e);

	/**
	 * Task wurde gestoppt.
	 * 
	 * @param e Event
	 */
	public void executionStopped(TaskEvent e);

	/**
	 * Task hat neuen Prozess gestartet.
	 * 
	 * @param e Event
	 */
	public void processStarted(TaskEvent e);

	/**
	 * Task wurde verzögert, da Ausführung nicht passend ist.
	 * 
	 * @param e Event
	 */
	public void executionDelayed(TaskEvent e);

	/**
	 * Schedule wurde verändert.
	 * 
	 * @param e Event
	 */
	public void scheduleChanged(TaskEvent e);
}
