/*
 * Posts notifications to the macOS Notification Center through the native JNA binding, and is on
 * by default. It is offered as available only on OS_X releases newer than 10.7.
 */
package com.dalvara.ts.notification;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.core.manager.notification.NotificationManager;
import com.dalvara.ts.util.VersionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationCenterNotificationObserver extends AbstractNotificationObserver {
    private final Logger logger = Logger.getLogger(NotificationCenterNotificationObserver.class.getName());

    @Override
    public void notifyOf(String notificationName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType) {
        // Passes 0 as the disableGrowl argument and ignores the native return value; the
        // notification name and type are not forwarded. The first call here triggers loading the
        // native library.
        NotificationCenterNotification.instance.sendNotification(Starter.getApplication().getApplicationName(), notificationTitle, notificationDescription, 0);
    }

    @Override
    public boolean isAvailable() {
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
            String version = System.getProperty("os.version");
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Checking OS-version: " + version);
            }
            // The decision uses VersionUtil's parsed pair, not the os.version string logged above;
            // a null pair means no version could be read and the observer reports unavailable.
            int[] majorMinor = VersionUtil.getMajorMinor();
            if (majorMinor != null) {
                int major = majorMinor[0];
                int minor = majorMinor[1];

                // For example 10.8 and 11.0 give true, while 10.7 gives false.
                return major > 10 || (major == 10 && minor > 7);
            }
        }

        return false;
    }

    @Override
    public boolean isDefaultEnabled() {
        return true;
    }

    @Override
    public boolean couldBeAvailable() {
        return Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X;
    }

    @Override
    public String getName() {
        return "NotificationCenterNotificationObserver";
    }
}
