/*
 * Speaks the notification description aloud on OS_X by running the say command and waiting for it
 * to finish, so the calling thread is blocked while the text is spoken.
 */
package com.dalvara.ts.notification;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.core.manager.notification.NotificationManager;

import java.io.IOException;

public class TextToSpeechNotificationObserver extends AbstractNotificationObserver {
    @Override
    public String getName() {
        return "TextToSpeechNotificationObserver";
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
        try {
            // The description is passed as one argument array element, so no shell splits it; env
            // sets LANG to UTF-8 for the child process, and the exit code from waitFor is
            // discarded.
            Runtime.getRuntime().exec(new String[]{"env", "LANG=UTF-8", "say", notificationDescription }).waitFor();
        } catch (IOException e) {
            // Failures to start or wait for the process are only printed and not passed to the
            // caller.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
