/*
 * Callbacks for when the task manager pauses or resumes scheduling.
 */
package com.dalvara.ts.core.event;

import java.util.EventListener;

/**
 * Listener-Interface für den Taskmanager.
 * 
 * 
 */
public interface TaskManagerListener extends EventListener {

	public void schedulingPaused();
	
	public void schedulingResumed();
}
