/*
 * Brings an old task settings file up to the current layout. migrateData runs two steps in order:
 * the first moves a "tasks.properties" file from the working directory to the application's task
 * properties path, and the second loads that XML properties file and rewrites old per-task keys
 * into their newer form. If the main file is missing or cannot be read, the second step tries the
 * ".previous" file next to it. The file is written back only when a key changed.
 */
package com.dalvara.ts.util;

import com.dalvara.base.Starter;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.data.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles updates of settings-file.
 */
public class MigrationUtil {

	/** Class-logger */
	private static final Logger logger = Logger
			.getLogger(MigrationUtil.class.getName());

	/**
	 * Migrate the different versions of the settings-file.
	 */
	public static void migrateData() {
		// Runs first so that a file it has just moved into the task properties path is converted
		// by the step below in the same call.
		migrate_V1();

		migrate_V2();
	}

	/**
	 * Migrate version 2 (old "taskOccurrence" and "taskExecuteOnce", new
	 * "taskTimeFrameWeekdays" etc.).
	 */
	private static void migrate_V2() {
		try {
			boolean migrated = false;
			File taskPropertiesFile = ((TaskTillDawnApplication) Starter.getApplication())
					.getTaskPropertiesFile(false);
			if (taskPropertiesFile != null) {
				migrated = migrate_V2(taskPropertiesFile);
			}

			// False when no task properties file was returned or its conversion threw, so the
			// ".previous" copy beside it is tried instead.
			if (!migrated) {
				File file = new File(
						((TaskTillDawnApplication) Starter.getApplication())
								.getTaskPropertiesFileNameAndPath()
								+ ".previous");

				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}

				if (file.exists()) {
					migrate_V2(file);
				}
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error in migrate V2!", e);
		}
	}

	/**
	 * Migrate version 2 (old "taskOccurrence" and "taskExecuteOnce", new
	 * "taskTimeFrameWeekdays" etc.).
	 * 
	 * @param file
	 *            File.
	 * @return boolean "migration successful".
	 */
	private static boolean migrate_V2(File file) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Trying to migrate \"" + file.getPath()
					+ "\" (migrate V2) ...");
		}

		boolean migrated = false;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			if (file == null) {
				return false;
			}
			// The whole file is loaded and the input closed before anything is written, because
			// the same file is overwritten further down.
			inputStream = new FileInputStream(file);
			Properties properties = new Properties();
			properties.loadFromXML(inputStream);
			inputStream.close();
			inputStream = null;

			int i = 0;
			boolean changed = false;
			// Tasks are stored as indexed keys such as "taskName[0]". The scan stops at the first
			// missing index, so with names at 0, 1 and 3, index 3 is never visited.
			while (properties.getProperty("taskName[" + i + "]") != null) {
				String executeOnce = properties.getProperty("taskExecuteOnce["
						+ i + "]", null);
				// Boolean.valueOf is true only for "true", in any case. A run-once task becomes a
				// task limited to one execution that is deleted after reaching it.
				if (executeOnce != null && Boolean.valueOf(executeOnce)) {
					properties.setProperty("taskMaximumExecutionCount[" + i
							+ "]", "1");
					properties.setProperty(
							"taskDeleteOnMaximumExecutionCount[" + i + "]",
							"true");
					properties.setProperty("taskLimitTaskExecutions[" + i + "]",
							"true");

					changed = true;
				}

				String occurrence = properties.getProperty("taskOccurrence["
						+ i + "]", null);
				if (occurrence != null) {
					if (occurrence.equals("WEEKENDS")) {
						// Stores the sum of the Task day constants as a decimal string and
						// switches the time frame to a weekday selection.
						properties.setProperty("taskTimeFrameWeekdays[" + i
								+ "]", "" + (Task.SATURDAY + Task.SUNDAY));
						properties.setProperty("taskExecutionTimeFrame[" + i
								+ "]",
								String.valueOf(Task.ExecutionTimeFrame.WEEKDAYS));

						changed = true;
					} else if (occurrence.equals("WORKDAYS")) {
						properties.setProperty("taskTimeFrameWeekdays[" + i
								+ "]", "" + (Task.MONDAY + Task.TUESDAY
								+ Task.WEDNESDAY + Task.THURSDAY + Task.FRIDAY));
						properties.setProperty("taskExecutionTimeFrame[" + i
								+ "]",
								String.valueOf(Task.ExecutionTimeFrame.WEEKDAYS));

						changed = true;
					} else if (occurrence.equals("EVERY_DAY")) {
						// Unlike the other two values, EVERY_DAY only sets the weekday sum and
						// leaves the execution time frame as it was.
						properties.setProperty("taskTimeFrameWeekdays[" + i
								+ "]", "" + Task.EVERY_DAY);

						changed = true;
					}

					if (changed) {
						properties.remove("taskOccurrence[" + i + "]");
					}
				}

				i++;
			}

			// With no change the file is left untouched but still counts as migrated, which stops
			// the fallback to ".previous".
			if (changed) {
				outputStream = new FileOutputStream(file);
				properties.storeToXML(outputStream,
						Starter.getApplication().getApplicationName() + " "
								+ Starter.getApplication().getApplicationVersion()
								+ " - converted task properties (v1.4 / v1.6)");
				outputStream.close();
				outputStream = null;
			}

			migrated = true;
		} catch (IOException e) {
			logger.log(Level.WARNING,
					"Could not migrate task properties (migrate V2)!", e);
		} finally {
			// Streams are set to null after a normal close, so this only closes a stream left open
			// when an exception was thrown.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.log(Level.WARNING,
							"Could not close input stream (migrate V2)!", e);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					logger.log(Level.WARNING,
							"Could not close output stream (migrate V2)!", e);
				}
			}
		}

		return migrated;
	}

	/**
	 * Migrate version 1 (moves "tasks.properties" from the working directory
	 * to the task properties path).
	 */
	public static void migrate_V1() {
		File file = new File("tasks.properties");

		if (file.exists()) {
			try {
				File taskPropertiesFile = new File(
						((TaskTillDawnApplication) Starter.getApplication())
								.getTaskPropertiesFileNameAndPath());
				File previousFile = new File(
						((TaskTillDawnApplication) Starter.getApplication())
								.getTaskPropertiesFileNameAndPath()
								+ ".previous");

				// If the configured path is "tasks.properties" itself, the file is already in
				// place and nothing is moved.
				if (!taskPropertiesFile.getPath().equals(file.getPath())) {
					if (taskPropertiesFile.getParentFile() != null) {
						taskPropertiesFile.getParentFile().mkdirs();
					}

					// Moves only when neither the target nor its ".previous" copy exists, so data
					// already at the new location is never replaced.
					if (!taskPropertiesFile.exists() && !previousFile.exists()) {
						file.renameTo(taskPropertiesFile);
					}
				}
			} catch (FileNotFoundException e) {
				logger.log(Level.WARNING,
						"Could not migrate task properties (migrate V1)!", e);
			}
		}
	}
}
