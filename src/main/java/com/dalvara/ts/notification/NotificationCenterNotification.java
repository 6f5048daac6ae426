/*
 * JNA binding that loads the native NotificationCenterNotification library once, when the
 * interface is initialized, and exposes its sendNotification call.
 */
package com.dalvara.ts.notification;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface NotificationCenterNotification extends Library {
    NotificationCenterNotification instance = (NotificationCenterNotification) Native.loadLibrary("NotificationCenterNotification", NotificationCenterNotification.class);

    int sendNotification(String applicationTitle, String notificationTitle, String notificationDescription, int disableGrowl);
}
