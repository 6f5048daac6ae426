package com.dalvara.base.util;

import com.dalvara.base.Starter;
import com.dalvara.base.ui.UIManager;
import com.dalvara.base.ui.dialog.JExtendedDialog;
import com.dalvara.base.util.net.NetworkHandler;
import com.dalvara.base.util.ui.dialog.FeedbackFrame;
import com.dalvara.base.util.ui.dialog.UpdateInformationFrame;

import java.awt.EventQueue;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The class represents utilities for the whole application.
 */
public class ApplicationUtilities {

    /** The lock to prevent several threads from checking for updates at the same time. */
    private static final Lock updateCheckLock = new ReentrantLock();

    /** The lock to prevent several threads from checking the connection at the same time. */
    private static final Lock connectionCheckLock = new ReentrantLock();

    /**
     * Shows a feedback frame.
     *
     * @param type the requested feedback type
     */
    public static void sendFeedback(int type) {
        UIManager uiManager = Starter.getApplication().getUIManager();

        FeedbackFrame feedbackFrame = uiManager.getLastRegisteredApplicationWindow(FeedbackFrame.class);
        if (feedbackFrame != null) {
            uiManager.showWindow(feedbackFrame);
        } else {
            feedbackFrame = new FeedbackFrame(type);
            uiManager.registerApplicationWindow(feedbackFrame);
            uiManager.showWindow(feedbackFrame);
        }
    }

    /**
     * Checks the connection and shows a message.
     *
     * @param showMessage true if the information message shall be shown
     */
    public static void checkConnection(boolean showMessage) {
        checkConnection(null, showMessage, null);
    }

    /**
     * Checks the connection and shows a message.
     *
     * @param showMessage true if the information message shall be shown
     * @param executeAfterCheck the task to run after check is finished
     */
    public static void checkConnection(boolean showMessage, Runnable executeAfterCheck) {
        checkConnection(null, showMessage, executeAfterCheck);
    }

    /**
     * Checks the connection and shows a message.
     *
     * @param owner the owning frame
     * @param showMessage true if a message with the result shall be shown
     */
    public static void checkConnection(final JFrame owner, final boolean showMessage) {
        checkConnection(owner, showMessage, null);
    }

    /**
     * Checks the proxy server.
     *
     * @param owner the owning frame
     * @param showMessage true if a message with the result shall be shown
     * @param executeAfterCheck the method to execute after the check is terminated
     */
    public static void checkConnection(final JFrame owner, final boolean showMessage, final Runnable executeAfterCheck) {
        // The check runs on its own daemon thread so the caller, typically the event thread, is
        // never blocked by the network pings.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // only one thread at a time
                    if (!connectionCheckLock.tryLock()) {
                        return;
                    }

                    try {
                        NetworkHandler.Result result = null;

                        // ping server three times, keeping the last result
                        for (int i = 0; i < 3; i++) {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e) {}
                            result = NetworkHandler.pingServer();
                        }

                        final NetworkHandler.Result finalResult = result;
                        if (showMessage) {
                            // Dialogs are shown through invokeLater because Swing components must
                            // be built on the event dispatch thread.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    String message = Starter.getApplication().getMessage("ConnectionCheckSucceeded");
                                    // A null result or any non-zero result code counts as failure;
                                    // the description is empty when the result is null.
                                    if (finalResult == null || finalResult.getResultCode() != 0) {
                                        message = Starter.getApplication().getMessage("ConnectionCheckFailed", (finalResult == null ? "" : finalResult.getResultDescription()));
                                    }
                                    JExtendedDialog dialog = new JExtendedDialog(Starter.getApplication().getLabel("Connectioncheck"), message, JOptionPane.INFORMATION_MESSAGE);
                                    Object[] options = { Starter.getApplication().getLabel("OK") };
                                    dialog.setOptions(options);
                                    dialog.setInitialValue(options[0]);
                                    dialog.showDialog(owner);
                                }
                            });
                        }
                    } catch (final IOException error) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (showMessage) {
                                    JExtendedDialog dialog = new JExtendedDialog(Starter.getApplication().getLabel("Connectioncheck"), Starter.getApplication().getMessage("ConnectionCheckFailed", error.toString()), JOptionPane.ERROR_MESSAGE);
                                    Object[] options = { Starter.getApplication().getLabel("OK")};
                                    dialog.setOptions(options);
                                    dialog.setInitialValue(options[0]);
                                    dialog.showDialog(owner);
                                }
                            }
                        });
                    } finally {
                        // release lock again
                        connectionCheckLock.unlock();
                    }
                } finally {
                    // executeAfterCheck runs on the background thread, not the event thread, and
                    // runs even if the lock was not obtained or the check threw.
                    if (executeAfterCheck != null) {
                        executeAfterCheck.run();
                    }
                }
            }
        };
        Thread runThread = new Thread(task);
        // As a daemon thread it does not keep the application alive if the user quits during the
        // check.
        runThread.setDaemon(true);
        runThread.setName("ProxyCheckThread");
        runThread.start();
    }

    /**
     * Checks for available updates and shows a message.
     *
     * @param showMessage true if a message with the result shall be shown
     * @param executeAfterCheck the method to execute after the check is terminated
     */
    public static void checkForUpdates(boolean showMessage, Runnable executeAfterCheck) {
        checkForUpdates(null, showMessage, executeAfterCheck);
    }

    /**
     * Checks for available updates and shows a message.
     *
     * @param showMessage true if a message with the result shall be shown
     */
    public static void checkForUpdates(boolean showMessage) {
        checkForUpdates(null, showMessage, null);
    }

    /**
     * Checks for available updates and shows a message.
     *
     * @param owner the owning frame
     * @param showMessage true if a message with the result shall be shown
     */
    public static void checkForUpdates(final JFrame owner, final boolean showMessage) {
        checkForUpdates(owner, showMessage, null);
    }

    /**
     * Checks for available updates and shows a message.
     *
     * @param owner the owning frame
     * @param showMessage true if a message with the result shall be shown
     * @param executeAfterCheck the method to execute after the check is terminated
     */
    public static void checkForUpdates(final JFrame owner, final boolean showMessage, final Runnable executeAfterCheck) {
        // The menu item is disabled before the background check starts; every path below queues a
        // matching enable on the event thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                Starter.getApplication().getUIManager().disableMenuItem("menu.help.updateCheck");
            }
        });

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // only one thread at a time
                    if (!updateCheckLock.tryLock()) {
                        // Returning here skips the inner finally, so a concurrent call does not
                        // re-enable the menu item; the running check does that.
                        return;
                    }

                    try {
                        final Double latestVersion = NetworkHandler.getLatestApplicationVersion();
                        // Versions are compared as Double values; a null latest version is treated
                        // as no update available.
                        if (latestVersion != null && latestVersion > Starter.getApplication().getApplicationVersion()) {
                            // another version is available - show information frame
                            final String versionInformation = NetworkHandler.getLatestApplicationVersionHistory();
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    UIManager uiManager = Starter.getApplication().getUIManager();

                                    // An already registered update frame is reused and brought
                                    // forward instead of opening a second one.
                                    UpdateInformationFrame updateFrame = uiManager.getLastRegisteredApplicationWindow(UpdateInformationFrame.class);
                                    if (updateFrame != null) {
                                        uiManager.showWindow(updateFrame);
                                    } else {
                                        updateFrame = new UpdateInformationFrame("" + latestVersion, versionInformation);
                                        uiManager.registerApplicationWindow(updateFrame);
                                        uiManager.showWindow(updateFrame);
                                    }

                                    Starter.getApplication().getUIManager().enableMenuItem("menu.help.updateCheck");
                                }
                            });
                        } else if (showMessage) {
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JExtendedDialog dialog = new JExtendedDialog(Starter.getApplication().getLabel("Updatecheck"), Starter.getApplication().getMessage("NoUpdatesFound", "" + Starter.getApplication().getApplicationVersion()), JOptionPane.INFORMATION_MESSAGE);
                                    Object[] options = { Starter.getApplication().getLabel("OK") };
                                    dialog.setOptions(options);
                                    dialog.setInitialValue(options[0]);
                                    dialog.showDialog(owner);

                                    Starter.getApplication().getUIManager().enableMenuItem("menu.help.updateCheck");
                                }
                            });
                        }

                    } catch (IOException e) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (showMessage) {
                                    JExtendedDialog dialog = new JExtendedDialog(Starter.getApplication().getLabel("Updatecheck"), Starter.getApplication().getMessage("UpdateCheckFailed"), JOptionPane.ERROR_MESSAGE);
                                    Object[] options = { Starter.getApplication().getLabel("OK") };
                                    dialog.setOptions(options);
                                    dialog.setInitialValue(options[0]);
                                    dialog.showDialog(owner);
                                }

                                Starter.getApplication().getUIManager().enableMenuItem("menu.help.updateCheck");
                            }
                        });
                    } finally {
                        // enable menu item if the update check was executed automatically

                        if (!showMessage) {
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    Starter.getApplication().getUIManager().enableMenuItem("menu.help.updateCheck");
                                }
                            });
                        }

                        // release lock again
                        updateCheckLock.unlock();
                    }
                } finally {
                    // Runs on the background thread after the lock is released, even when the lock
                    // was not obtained.
                    if (executeAfterCheck != null) {
                        executeAfterCheck.run();
                    }
                }
            }
        };
        Thread runThread = new Thread(task);
        runThread.setDaemon(true);
        runThread.setName("UpdateCheckThread");
        runThread.start();
    }

    /**
     * Reads a resource and returns it as a string.
     *
     * @param fileName the file name
     * @return the resource content
     */
    public static String getResourceAsString(String fileName) {
        StringBuilder content = new StringBuilder();
        try {
            InputStream in = null;
            // The resource is resolved relative to the application class, so fileName follows
            // Class.getResourceAsStream rules for relative and absolute paths.
            if ((in = Starter.getApplication().getClass().getResourceAsStream(fileName)) == null) {
                throw new FileNotFoundException(fileName);
            }
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[256];
            int l = 0;
            try {
                // Reading in 256-char chunks and appending only l chars keeps the final partial
                // buffer from adding stale characters.
                while ((l = r.read(buffer)) != -1) {
                    content.append(buffer, 0, l);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (r != null) {
                        r.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            // Only a missing resource or the encoding error yields this placeholder text; a read
            // error leaves whatever was read so far in the result.
            content = new StringBuilder().append("Could not load resource \"").append(fileName).append("\"!");
        }
        return content.toString();
    }
}
