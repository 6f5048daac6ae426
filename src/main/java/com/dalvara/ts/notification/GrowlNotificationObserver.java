/*
 * Sends notifications to Growl on macOS by building AppleScript source and evaluating it through a
 * script engine looked up by the name AppleScriptEngine. Each notifyOf call first runs
 * initIfRequired, which creates the engine and, while Growl is running, registers the
 * application's notification names with Growl; notifyOf then checks again that Growl is running
 * and posts the notification. The engine and the registered flag are shared state, and the public
 * methods are synchronized, so the lazy setup and the one-time registration happen under the
 * instance lock. Script failures are logged at INFO and not thrown to the caller.
 */
package com.dalvara.ts.notification;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.ts.core.manager.notification.NotificationManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class GrowlNotificationObserver extends AbstractNotificationObserver {
    private final Logger logger = Logger.getLogger(GrowlNotificationObserver.class.getName());
    /**
     * Stays null until the first notification on OS_X, and stays null when no engine of that name
     * exists, in which case each later notification repeats the lookup.
     */
    private ScriptEngine engine = null;
    /**
     * Set only after a registration script evaluated without a ScriptException, so a failed or
     * skipped registration is tried again on the next notification.
     */
    private boolean registered = false;

    @Override
    public String getName() {
        return "GrowlNotificationObserver";
    }

    @Override
    public synchronized void notifyOf(String notificationName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType) {

        // Must run before the running check below, because isGrowlRunning returns false while the
        // engine is still null.
        initIfRequired();

        // When Growl is not running the notification is dropped; nothing is queued for a later
        // attempt.
        if (isGrowlRunning()) {
            // Lines are separated with CR LF, and every interpolated value passes through escape
            // so each value stays inside its quoted literal on one script line.
            StringBuilder script = new StringBuilder("tell application id \"com.Growl.GrowlHelperApp\"\r\n");
            script.append("notify with ");
            script.append("name \"").append(escape(notificationName)).append("\" ");
            script.append("title \"").append(escape(notificationTitle)).append("\" ");
            script.append("description \"").append(escape(notificationDescription)).append("\" ");
            // The application name is used both as the Growl application name and as the
            // application whose icon is shown.
            script.append("application name \"").append(escape(Starter.getApplication().getApplicationName())).append("\" ");
            script.append("icon of application \"").append(escape(Starter.getApplication().getApplicationName())).append("\"\r\n");
            script.append("end tell");

            try {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST,"Script: " + script);
                }

                if (engine != null) {
                    Object result = engine.eval(script.toString());
                    if (logger.isLoggable(Level.FINEST)) {
                        if (result != null)
                            logger.log(Level.FINEST,"Growl notification result: " + result.toString() );
                    }
                }
                else
                    logger.log(Level.INFO,"AppleScriptEngine not available!");

            } catch (ScriptException e) {
                logger.log(Level.INFO,"Unable to send notification to Growl!",e);
            }
        }
    }

    @Override
    public synchronized boolean couldBeAvailable() {
        // Both availability checks look only at the platform; whether Growl is installed or
        // running is found out only when a notification is sent.
        return Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X;
    }

    @Override
    public synchronized boolean isAvailable() {
        return Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X;
    }

    /**
     * Asks System Events whether any process has the Growl helper bundle identifier; when the
     * engine is null nothing is evaluated and false is returned.
     */
    private boolean isGrowlRunning() {
        if (engine != null) {
            StringBuilder script = new StringBuilder("tell application \"System Events\"\r\n");
            script.append(" set isRunning to count of (every process whose bundle identifier is \"com.Growl.GrowlHelperApp\") > 0\r\n");
            script.append(" end tell");

            try {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST,"Script: " + script);
                }
                Object result = engine.eval(script.toString());
                if (logger.isLoggable(Level.FINEST)) {
                    if (result != null)
                        logger.log(Level.FINEST, "Growl check result: " + result.toString() );
                }

                // Only a Long result greater than zero counts as running; a null result, any other
                // result type or a ScriptException all lead to false.
                if (result != null && (result instanceof Long))
                    return (Long) result > 0;
            } catch (ScriptException e) {
                logger.log(Level.INFO,"Unable to check Growl availability!",e);
            }
        }
        
        return false;
    }

    private void registerNotifications() {
        // Rechecks the flag and the running state, so a second call after success does nothing,
        // and when Growl is not running nothing is sent and the flag stays false.
        if (isGrowlRunning() && !registered) {
            StringBuilder script = new StringBuilder("tell application id \"com.Growl.GrowlHelperApp\" \r\n");
            script.append("set the allNotificationsList to ");
            script.append("{");
                // The notification names are the labels from getLabel; the same six labels are
                // repeated below as the default list, so every registered notification starts
                // enabled in Growl.
                script.append("\"").append(escape(Starter.getApplication().getLabel("ApplicationStarted"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("TaskExecutionWillStartSoon"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("TaskIsBeingExecuted"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("TaskExecutionCanceled"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("ErrorOccured"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("ApplicationExiting"))).append("\"");
            script.append("}\r\n");

            script.append("set the enabledNotificationsList to ");
                script.append("{");
                script.append("\"").append(escape(Starter.getApplication().getLabel("ApplicationStarted"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("TaskExecutionWillStartSoon"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("TaskIsBeingExecuted"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("TaskExecutionCanceled"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("ErrorOccured"))).append("\",");
                script.append("\"").append(escape(Starter.getApplication().getLabel("ApplicationExiting"))).append("\"");
            script.append("}\r\n");

            // Registers under the application name and with that application's icon, matching the
            // application name used when notifying.
            script.append("register as application ");
            script.append("\"").append(escape(Starter.getApplication().getApplicationName())).append("\" ");
            script.append("all notifications allNotificationsList ");
            script.append("default notifications enabledNotificationsList ");
            script.append("icon of application \"").append(escape(Starter.getApplication().getApplicationName())).append("\"\r\n");
            script.append("end tell");

            try {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST,"Script: " + script);
                }
                if (engine != null) {
                    Object result = engine.eval(script.toString());
                    if (logger.isLoggable(Level.FINEST)) {
                        if (result != null)
                            logger.log(Level.FINEST,"Growl registration result: " + result.toString() );
                    }
                    // Marked registered even when the script returns null; only a thrown
                    // ScriptException leaves the flag unset.
                    registered = true;
                }
                else
                    logger.log(Level.INFO,"AppleScriptEngine not available!");

            } catch (ScriptException e) {
                logger.log(Level.INFO,"Unable to register application with Growl!",e);
            }
        }
    }

    private void initIfRequired() {
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
            // ScriptEngineManager returns null when no engine with this name is available, which
            // leaves the field null for the next call.
            if (engine == null) {
                ScriptEngineManager scriptEngineMgr = new ScriptEngineManager();
                engine = scriptEngineMgr.getEngineByName("AppleScriptEngine");
            }

            // Registration is attempted on every notification until it succeeds, but only while
            // Growl is running.
            if (isGrowlRunning() && !registered) {
                registerNotifications();
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again: a"b\ becomes a\"b\\. A null value throws NullPointerException.
     */
    private String escape(String value) {
        return value.replace("\\","\\\\").replace("\"","\\\"").replace("'","\\'").replace("\r", "").replace("\n", "");
    }
}
