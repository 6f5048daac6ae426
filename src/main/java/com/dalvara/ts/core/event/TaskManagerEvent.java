package com.dalvara.ts.core.event;

/**
 * Event-Ubklasse für den Taskmanager.
 * 
 * 
 */
public class TaskManagerEvent {
}
