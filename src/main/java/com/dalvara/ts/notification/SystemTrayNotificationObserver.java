/*
 * Shows notifications as balloon messages on the first system tray icon, on platforms other than
 * OS_X that support a system tray, and is on by default. The message is shown later on the AWT
 * event thread, so notifyOf returns before it appears.
 */
package com.dalvara.ts.notification;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.core.manager.notification.NotificationManager;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;

public class SystemTrayNotificationObserver extends AbstractNotificationObserver {
    @Override
    public String getName() {
        return "SystemTrayNotificationObserver";
    }

    @Override
    public boolean isAvailable() {
        return SystemTray.isSupported() && Starter.getApplication().getPlatform() != AbstractApplication.Platform.OS_X;
    }

    @Override
    public boolean couldBeAvailable() {
        return SystemTray.isSupported() && Starter.getApplication().getPlatform() != AbstractApplication.Platform.OS_X;
    }

    @Override
    public void notifyOf(String notificationName, final String notificationTitle, final String notificationDescription, final NotificationManager.NotificationType notificationType) {
        // Tray icons are read and changed on the event dispatch thread, so the work is posted
        // there instead of running on the calling thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // ERROR and WARN get their own message types; every other notification type is
                // shown as INFO.
                TrayIcon.MessageType type = TrayIcon.MessageType.INFO;
                if (notificationType.equals(NotificationManager.NotificationType.ERROR))
                    type = TrayIcon.MessageType.ERROR;
                else if (notificationType.equals(NotificationManager.NotificationType.WARN))
                    type = TrayIcon.MessageType.WARNING;

                // Only the first registered tray icon is used; when the application has added no
                // icon the message is dropped.
                TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
                if (icons.length > 0)
                    icons[0].displayMessage(notificationTitle, notificationDescription, type);
            }
        });
    }

    @Override
    public boolean isDefaultEnabled() {
        return true;
    }
}
