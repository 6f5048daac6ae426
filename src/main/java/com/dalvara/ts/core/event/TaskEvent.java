package com.dalvara.ts.core.event;

import com.dalvara.ts.data.Task;

import java.util.EventObject;

/**
 * Event-Ubklasse für Tasks.
 * 
 * 
 */
public class TaskEvent extends EventObject {

	private Task task;
	/**
	 * Initialised to null, but the constructor always overwrites it.
	 */
	private String id = null;
	private TaskEventType eventType;
	/**
	 * Payload whose meaning depends on eventType; it may be null and carries no fixed type.
	 */
	private Object value;
	
	/**
	 * Konstruktor.
	 * 
	 * @param source Objekt
	 * @param id ID
	 * @param task GeänderterTask
	 * @param eventType EventTyp
	 * @param value Wert
	 */
	public TaskEvent(Object source, String id, Task task, TaskEventType eventType, Object value) {
		super(source);
		this.id = id;
		this.task = task;
		this.eventType = eventType;
		this.value = value;
	}

	/**
	 * Getter für den Task.
	 * 
	 * @return Task
	 */
	public Task getTask() {
		return task;
	}
	
	/**
	 * Getter für die ID.
	 * 
	 * @return ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Getter für den Event-Type.
	 * 
	 * @return Event-Type
	 */
	public TaskEventType getEventType() {
		return eventType;
	}

	/**
	 * Getter for the value.
	 * 
	 * @return value
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * Enum für den Event-Typ.
	 * 
	 */
	public enum TaskEventType {
		/**
		 * Each constant corresponds to one TaskEventListener method of the same meaning.
		 */
		EXECUTION_STARTED, EXECUTION_CANCELED, EXECUTION_STOPPED, PROCESS_STARTED, EXECUTION_DELAYED, SCHEDULE_CHANGED;
	}
}
