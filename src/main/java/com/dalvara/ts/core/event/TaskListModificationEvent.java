package com.dalvara.ts.core.event;

import com.dalvara.ts.data.Task;

import java.util.EventObject;

/**
 * Event-Ubklasse für Tasks.
 * 
 * 
 */
public class TaskListModificationEvent extends EventObject {

	private Task task;
	private String id = null;
	private TaskListModificationType eventType;
	/**
	 * Only TASK_MOVED needs both indices; for additions and removals one of them is whatever the
	 * sender passed.
	 */
	private int oldIndex;
	private int newIndex;

	/**
	 * Konstruktor für hinzugefügten, gelöschten oder verschobenen Task.
	 * 
	 * @param source Source
	 * @param id ID 
	 * @param task Task
	 * @param eventType Eventtyp
	 * @param oldIndex alter Index
	 * @param newIndex neuer Index
	 */
	public TaskListModificationEvent(Object source, String id, Task task, TaskListModificationType eventType, int oldIndex, int newIndex) {
		super(source);
		this.id = id;
		this.task = task;
		this.eventType = eventType;
		this.oldIndex = oldIndex;
		this.newIndex = newIndex;
	}

	/**
	 * Getter for the task.
	 * 
	 * @return the task
	 */
	public Task getTask() {
		return task;
	}
	
	/**
	 * Getter for the id.
	 * 
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Getter for the event type.
	 * 
	 * @return the eventType
	 */
	public TaskListModificationType getEventType() {
		return eventType;
	}

	/**
	 * @return the oldIndex
	 */
	public int getOldIndex() {
		return oldIndex;
	}

	/**
	 * @return the newIndex
	 */
	public int getNewIndex() {
		return newIndex;
	}

	/**
	 * One constant per TaskListModificationListener method.
	 */
	public enum TaskListModificationType {
		TASK_ADDED, TASK_REMOVED, TASK_MOVED;
	}
}
