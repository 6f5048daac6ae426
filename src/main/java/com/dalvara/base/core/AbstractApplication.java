package com.dalvara.base.core;

import com.dalvara.base.configuration.menuConfig.MenuConfiguration;
import com.dalvara.base.constants.PrefConstants;
import com.dalvara.base.ui.UIManager;
import com.dalvara.base.ui.event.OSXAdapter;
import com.dalvara.base.util.ApplicationUtilities;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This is the abstract super class which basically controls every application.
 * Mostly the extending class is used for starting the application, adding UI
 * behaviour and do all kinds of application work. The other way in is through
 * the inherent run() method of the Runnable class.
 * 
 */
public abstract class AbstractApplication implements Runnable {

    /**
     * The platform identifies the OS and can be used to perform some OS
     * specific tasks.
     */
    public enum Platform {
        OS_X, WINDOWS, LINUX, UNKNOWN
    }

    /**
     * Logger instance
     */
    private final Logger logger = Logger.getLogger(AbstractApplication.class.getName());

    /**
     * A ResourceBundle which contains all localized application labels
     */
    private final ResourceBundle labelResources = ResourceBundle.getBundle("resources.localized.localizedStrings");

    /**
     * A ResourceBundle which contains all localized strings used in messages
     */
    private final ResourceBundle messageResources = ResourceBundle.getBundle("resources.localized.localizedMessages");

    /**
     * A resource bundle for various IDs which should stay the same
     */
    private final ResourceBundle idResources = ResourceBundle.getBundle("resources.localized.IDs");

    /**
     * The current platform
     */
    private Platform platform = Platform.UNKNOWN;

    /**
     * The UIManager takes care of the UI part of the application, including
     * menu bar, window managing etc.
     */
    private UIManager uiManager = null;

    /**
     * Flag indicating if the default menubar has already been refreshed for
     * this application
     */
    private boolean defaultMenuBarVisible = false;

    /**
     * Default constructor
     */
    public AbstractApplication() {
        
    }

    /**
     * @return the application specific UI manager
     */
    public UIManager getUIManager() {
        return this.uiManager;
    }

    /**
     * @return the platform
     */
    public Platform getPlatform() {
        return this.platform;
    }

    /**
     * @param platform
     *            the platform to set
     */
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * @return whether this application runs as an Agent in background
     */
    public abstract boolean isAgent();

    /**
     * @return The resource bundle for the application labels
     */
    public ResourceBundle getLabelResourceBundle() {
        return this.labelResources;
    }

    /**
     * 
     * @return The resource bundle for application message strings
     */
    public ResourceBundle getMessageResourceBundle() {
        return this.messageResources;
    }

    /**
     * 
     * @return the resource bundle for application internal ids
     */
    public ResourceBundle getIDResourceBundle() {
        return this.idResources;
    }

    /**
     * Retrieves the application specific label for the given key. E.g.
     * getLabel("keyword")
     * 
     * @param key
     *            the key which should be retrieved
     * @return The localized label or a string indicating a missing key
     */
    public String getLabel(String key) {
        // The cast passes a null array, so the label is returned without MessageFormat processing
        // and literal braces stay untouched.
        return getLabel(key, (Object[]) null);
    }

    /**
     * Retrieves the application specific label for the given key and formats
     * the string using the arguments. E.g. getLabel("keyword",
     * "Just an Example"); will replace the {0} in the label string by
     * "Just an Example".
     * 
     * @param key
     *            the key which should be retrieved
     * @param args
     *            the arguments which shall be inserted in the format string
     * @return The localized label or a string indicating a missing key
     */
    public String getLabel(String key, Object... args) {
        try {
            String label = this.labelResources.getString(key);

            if (args != null) {
                // Once args are given, MessageFormat rules apply, so single quotes in the bundle
                // text must be doubled to show.
                label = MessageFormat.format(label, args);
            }

            return label;
        } catch (Exception e) {
            /* A mistyped ID should be noticed pretty fast, so this is all we need */
            e.printStackTrace();
        }

        // Any failure, missing key or bad pattern alike, yields the key wrapped in "#" instead of
        // throwing.
        return "#" + key + "#";
    }

    /**
     * Retrieves the application specific message text for the given key. E.g.
     * getMessage("keyword")
     * 
     * @param key
     *            the key which should be retrieved
     * @return The localized message text or a string indicating a missing key
     */
    public String getMessage(String key) {
        return getMessage(key, (Object[]) null);
    }

    /**
     * Retrieves the application specific message text for the given key and
     * formats the string using the arguments. E.g. getMessage("keyword",
     * "Just an Example"); will replace the {0} in the message string by
     * "Just an Example".
     * 
     * @param key
     *            the key which should be retrieved
     * @param args
     *            the arguments which shall be inserted in the format string
     * @return The localized message text or a string indicating a missing key
     */
    public String getMessage(String key, Object... args) {
        try {
            String message = this.messageResources.getString(key);

            if (args != null) {
                message = MessageFormat.format(message, args);
            }

            return message;
        } catch (Exception e) {
            /* A mistyped ID should be noticed pretty fast, so this is all we need */
            e.printStackTrace();
        }

        return "#" + key + "#";
    }

    /**
     * Get the representive ID for the given key
     * 
     * @param key
     *            the label key
     * @return the ID
     */
    public String getID(String key) {
        return this.idResources.getString(key);
    }

    /**
     * @return The application specific preferences
     */
    public Preferences getPreferences() {
        // Whitespace is stripped from the name, e.g. "My App" maps to node "com/dalvara/MyApp";
        // renaming the application moves to a new node and loses stored values.
        return Preferences.userRoot().node(com.dalvara.base.constants.AppConstants.APPLICATION_PREFERENCES_NAME_PREFIX + getApplicationName().replaceAll("\\s", ""));
    }

    /**
     * @return The global application preferences
     */
    public Preferences getGlobalPreferences() {
        return Preferences.userRoot().node(com.dalvara.base.constants.AppConstants.APPLICATION_PREFERENCES_NAME_PREFIX + "application");
    }

    /**
     * Opens an url inside a browser window, or the mail client for "mailto:"
     * urls.
     * 
     * @param url
     *            The URL to be opened. Valid strings are for browser pages and
     *            start with "http://" or "https://". For Mail, the string
     *            starts with "mailto:".
     * @return Successfull opening or not
     * @throws IOException
     *             Thrown if the URL could not be opened.
     */
    public boolean openURL(String url) throws IOException {
        if (Desktop.isDesktopSupported()) {
            try {
                if (url.startsWith("mailto:")) {
                    // Both branches throw MalformedURLException, an IOException, for text that is
                    // not a valid URL; only URISyntaxException is caught here and turned into
                    // false.
                    Desktop.getDesktop().mail(new URL(url).toURI());
                } else {
                    Desktop.getDesktop().browse(new URL(url).toURI());
                }

                return true;
            } catch (URISyntaxException e) {
                this.logger.log(Level.INFO, "Could not open url \"" + url + "\"!", e);
            }
        }

        return false;
    }

    /**
     * @return The Application name, normally something like "My Very Cool Application"
     */
    public abstract String getApplicationName();

    /**
     * @return The Application version
     */
    public abstract double getApplicationVersion();

    
    /**
     * @return The count of how often the application was started previously (or ever)
     */
    public int getApplicationStartupCount() {
    	// Includes the current launch, since the starter increments the count before init().
    	return this.getPreferences().getInt(PrefConstants.APPLICATION_STARTUP_COUNT, 0);
    }
    
    /**
     * Returns whether the current application is in DEBUG mode or not. The
     * detection happens by looking for the Java runtime flag
     * "com.dalvara.base.core.Application.isDebug=true".
     * 
     * @return true if we are currently running a debug mode
     */
    public static boolean isDebug() {
        // Only the exact text "true", in any case, enables debug mode; a missing property counts
        // as false.
        return System.getProperty("com.dalvara.base.core.Application.isDebug", "false").toLowerCase().equals("true");
    }

    /**
     * Called once after the application construction.
     */
    public void init() {
        // invokeAndWait blocks until the UI manager exists; calling init() from the event dispatch
        // thread itself throws an Error.
        try {
            /* We need to make sure that the uiManager is constructed first */
            EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    // Keeps a repeated init() from replacing an existing UI manager.
                    if (uiManager == null) {
                        uiManager = new UIManager(new MenuConfiguration());
                    }

                    /* Register handlers for OS X to support some base handlers */
                    if (getPlatform() == Platform.OS_X) {
                        try {
                            // The handler methods are looked up by name on this class, so renaming
                            // them or changing their parameters gives NoSuchMethodException, which
                            // is only printed.
                            OSXAdapter.setAppReOpenedHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppReOpen"));
                            OSXAdapter.setAppMovedToBackgroundHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppMovedToBackground"));
                            OSXAdapter.setAppRaisedToForegroundHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleAppRaisedToForeground"));
                            OSXAdapter.setFileHandler(AbstractApplication.this, AbstractApplication.class.getMethod("handleOpenFile", new Class[] { String.class }));
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void run() {
        // Runnable entry point; it runs the application with no command line arguments.
        this.run(new String[0]);
    }

    /**
     * Main entry point for the application specific session. Needs to be
     * implemented by the specific subclass.
     * 
     * @param args
     *            The command line arguments
     */
    public abstract void run(String[] args);

    /*****************************************************************************
     * Start of handlers *
     *****************************************************************************/

    public abstract void handleAbout();

    public abstract boolean handleQuit();

    public void handleAppReOpen() {
        /* Do something in your class if the application icon is clicked again. */
    }

    public void handleOpenFile(String file) {
        /* Do something in your class if a file is opened. */
    }

    public void handleAppRaisedToForeground() {
        if (!this.defaultMenuBarVisible) {
            // Set before queueing, so the default menu bar is refreshed only on the first move to
            // the foreground.
            this.defaultMenuBarVisible = true;

            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getUIManager().refreshDefaultMenuBar();
                }
            });
        }
    }

    public void handleAppMovedToBackground() {
        /* Do something in your class if this application is moved behind other applications. */
    }

    public void handleUpdateCheck() {
        ApplicationUtilities.checkForUpdates(true);
    }

    public void handleWindowClose() {
        // These window handlers throw NullPointerException if called before init() has created the
        // UI manager.
        this.uiManager.closeCurrentWindow();
    }

    public void handleCloseAllWindows() {
        this.uiManager.closeWindows();
    }

    public void handleMinimizeWindow() {
        this.uiManager.minimizeCurrentWindow();
    }

    public void handleZoomWindow() {
        this.uiManager.zoomCurrentWindow();
    }

    public void handleShowNextWindow() {
        this.uiManager.showNextWindow();
    }

    /*****************************************************************************
     * End of handlers *
     *****************************************************************************/

    /**
     * Flush the preferences to disc. This might be a time consuming operation.
     */
    public void flushPreferences() {
        try {
            // Both the application and global nodes are flushed; a failure in the first skips the
            // second.
            getPreferences().flush();
            getGlobalPreferences().flush();
        } catch (BackingStoreException e) {
            this.logger.log(Level.WARNING, "Could not save preferences!", e);
        }
    }
}
