package com.dalvara.ts.core.manager.notification;

import com.dalvara.ts.notification.AbstractNotificationObserver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages all the observers and delivers the notifications
 * on a daemon worker thread.
 * 
 * 
 */
public class NotificationManager {

	/** Logger for this class */
	private static final Logger logger = Logger.getLogger(NotificationManager.class.getName());

	private List<AbstractNotificationObserver> observers = new ArrayList<AbstractNotificationObserver>();

	/**
	 * Notifications wait here until the single worker thread runs them in FIFO order; access is
	 * guarded by the queue's own monitor.
	 */
	private LinkedList<Runnable> queue = new LinkedList<Runnable>();

	/**
	 * Default constructor
	 */
	public NotificationManager() {
		//Start notification worker as daemon
		NotificationWorker worker = new NotificationWorker();
		// As a daemon, the endless worker loop never keeps the JVM alive at exit.
		worker.setDaemon(true);
		worker.setName("NotificationWorker");
		worker.start();
	}

	/**
	 * Adds a new observer to this monitor.
	 * 
	 * @param observer AbstractObserver
	 */
	public void addObserver(AbstractNotificationObserver observer) {
		synchronized (observers) {
			// An observer that is already registered is not added twice, so it is notified only
			// once per call.
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	/**
	 * Returns all observers as array.
	 * 
	 * @return the observers
	 */
	public AbstractNotificationObserver[] getObservers() {
		synchronized (observers) {
			// Returns a snapshot so callers can iterate without holding the lock.
			return observers.toArray(new AbstractNotificationObserver[]{});
		}
	}

	/**
	 * Removes a registered observer
	 * @param observer Observer
	 */
	public void removeObserver(AbstractNotificationObserver observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	/**
	 * removes all observers.
	 */
	public void removeAllObservers() {
		synchronized (observers) {
			observers.clear();
		}
	}

	/**
	 * Informs all registered, available and enabled observers.
	 * @param notificationName Name
	 * @param notificationTitle Title
	 * @param notificationDescription Description
	 * @param notificationType Type
	 */
	public void notifyOf(final String notificationName, final String notificationTitle, final String notificationDescription, final NotificationType notificationType) {

		synchronized (observers) {
			for (final AbstractNotificationObserver observer : observers) {

				// Availability and enablement are checked when a notification is queued, not when
				// it runs.
				if (observer.isAvailable() && observer.isEnabled()) {
					// Lock order is observers then queue; the worker takes only the queue lock, so
					// the two cannot deadlock.
					synchronized (queue) {
						// add tasks to work queue
						queue.addLast(new Runnable() {
							public void run() {
								observer.notifyOf(notificationName, notificationTitle, notificationDescription, notificationType);
							}
						});

						// notify the waiting worker that queue has elements
						queue.notify();
					}
				}
			}
		}
	}

	/**
	 * Worker that runs the queued notifications.
	 * 
	 */
	private class NotificationWorker extends Thread {
		public void run() {
			Runnable runnable = null;
			while (true) {

				// get task from queue. Wait (indefinitely) if queue is empty
				synchronized (queue) {
					// The loop guards against spurious wakeups; an interrupt is logged and waiting
					// resumes.
					while (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (InterruptedException ex) {
							logger.log(Level.INFO, "An error occured while processing notification queue!", ex);
						}
					}
					runnable = queue.removeFirst();
				}

				// run task
				try {
					runnable.run();
				} catch (RuntimeException ex) {
					logger.log(Level.INFO, "A runtime exception occured during notification.", ex);
				}
			}
		}
	}
	
	/**
	 * Enum for the Notification.
	 * 
	 */
	public enum NotificationType {
		INFO, WARN, ERROR;
	}
}
