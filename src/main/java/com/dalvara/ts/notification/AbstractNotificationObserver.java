package com.dalvara.ts.notification;

import com.dalvara.ts.core.manager.notification.NotificationManager;

/**
 * Base for every notification channel. Subclasses report availability and name; the enabled flag
 * and start/shutdown calls are kept here so each channel only overrides what it needs.
 */
public abstract class AbstractNotificationObserver {
    private boolean enabled = false;

    /**
     * Notify the user.
     * @param notificationName The internal used name
     * @param notificationTitle The notification title
     * @param notificationDescription The notification description/info
     * @param notificationType The notification type
     */
    public abstract void notifyOf(String notificationName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType);


    /**
     * Is the notification available (yes|no)
     * @return {@code true} yes, {@code false} no
     */
    public abstract boolean isAvailable();

    /**
     * Could be available only by enabling
     * @return {@code true} yes, {@code false} no
     */
    public abstract boolean couldBeAvailable();

    /**
     * Return the notificator name
     * @return The name
     */
    public abstract String getName();

    /**
     * Is the NotificationObserver enabled by default
     * @return {@code true} yes, {@code false} no
     */
    public boolean isDefaultEnabled() {
        return false;
    }

    /**
     * Is the NotificationObserver enabled
     * @return {@code true} yes, {@code false} no
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the enabled state
     * @param newEnabled {@code true} enabled, {@code false} disabled
     */
    public void setEnabled(boolean newEnabled) {
        // Hooks run only on a real state change, so enabling twice does not start twice and
        // disabling a disabled observer does not shut it down.
        if (newEnabled && !enabled)
            start();
        else if (!newEnabled && enabled)
            shutdown();

        // The flag is set after the hook, so during start() or shutdown() isEnabled() still
        // returns the old state.
        this.enabled = newEnabled;
    }

    /**
     * Start the NotificationObserver
     */
    public void start() {
        // Do nothing
    }

    /**
     * Shutdown the NotificationObserver
     */
    public void shutdown() {
        // Do nothing
    }
}
