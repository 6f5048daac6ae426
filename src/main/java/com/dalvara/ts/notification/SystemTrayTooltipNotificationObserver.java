/*
 * Puts the latest notification description into the tooltip of the first system tray icon. On OS_X
 * it takes a different name and is available only while the menu item preference is on; elsewhere
 * it needs only system tray support.
 */
package com.dalvara.ts.notification;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.constants.PrefConstants;
import com.dalvara.ts.core.manager.notification.NotificationManager;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;

public class SystemTrayTooltipNotificationObserver extends AbstractNotificationObserver {
    @Override
    public String getName() {
        // The name changes with the platform, so on OS_X this observer is reported as
        // MenuItemNotificationObserver.
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X)
            return "MenuItemNotificationObserver";
        return "SystemTrayTooltipNotificationObserver";
    }

    @Override
    public boolean isAvailable() {
        // On OS_X the SHOW_MENU_ITEM preference must be true, read with its default when unset; on
        // other platforms tray support alone decides.
        return SystemTray.isSupported() && ((Starter.getApplication().getPreferences().getBoolean(PrefConstants.SHOW_MENU_ITEM, PrefConstants.SHOW_MENU_ITEM_DEFAULT) && Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) ||  Starter.getApplication().getPlatform() != AbstractApplication.Platform.OS_X);
    }

    @Override
    public boolean couldBeAvailable() {
        // Ignores both the preference and the platform, so on OS_X it can report true while
        // isAvailable reports false.
        return SystemTray.isSupported();
    }

    @Override
    public void notifyOf(String notificationName, final String notificationTitle, final String notificationDescription, NotificationManager.NotificationType notificationType) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
                if (icons.length > 0)
                    icons[0].setToolTip(notificationDescription);
            }
        });
    }
}
