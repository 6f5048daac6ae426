/*
 * Holds application constants: a feedback article id, a last-directory key and a prefix for
 * observer preference keys.
 */
package com.dalvara.ts.constants;

/**
 * Constants for the Task Manager Application.
 * 
 */
public class TaskTillDawnConstants {
	
	public static final int FEEDBACK_ARTICLE_ID = 85;

	public static final String APPLICATION_LAST_DIRECTORY = "last_directory";

	public static final String APPLICATION_PREFERENCES_OBSERVER_PREFIX = "observer.";
}
