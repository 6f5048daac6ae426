/*
 * Writes each notification as one line to standard output, available only on OS_X. The
 * notification type picks the word shown between the application name and the text.
 */
package com.dalvara.ts.notification;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.core.manager.notification.NotificationManager;

public class SystemLoggerNotificationObserver extends AbstractNotificationObserver {
    @Override
    public String getName() {
        return "SystemLoggerNotificationObserver";
    }

    @Override
    public boolean isAvailable() {
        return Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X;
    }

    @Override
    public boolean couldBeAvailable() {
        return Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X;
    }

    @Override
    public void notifyOf(String notificationName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType) {
        // WARN maps to Warning, ERROR to Error, and any other type stays Info; a null type throws
        // NullPointerException at the first equals.
        String type = "Info";
        if (notificationType.equals(NotificationManager.NotificationType.WARN))
            type = "Warning";
        else if (notificationType.equals(NotificationManager.NotificationType.ERROR))
            type = "Error";
        // For a WARN with title Backup and description Done the line reads as the application name
        // followed by Warning: Backup: Done.
        System.out.println(Starter.getApplication().getApplicationName() + " " + type + ": " + notificationTitle + ": "+ notificationDescription);
    }
}
