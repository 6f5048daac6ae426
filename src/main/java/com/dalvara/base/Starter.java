package com.dalvara.base;

import com.dalvara.base.constants.PrefConstants;
import com.dalvara.base.core.AbstractApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Guards application startup and makes sure that every application is started
 * in a unique way. It also contains a global {@link AbstractApplication}
 * reference which can be requested by extending classes
 */
public abstract class Starter {

    private static final Logger logger = Logger.getLogger(Starter.class.getName());

    private static ServerSocket socket;
    private static AbstractApplication appInstance;

    /**
     * Start method which should be called by the specific application e.g. in
     * its main method. Makes sure that the application can only be run once
     * and sets up various preferences and methods.
     * 
     * @param application
     *            AbstractApplication instance to start
     * @param args
     *            command line parameters for the application
     */
    public static void startApplication(AbstractApplication application, String[] args) {
        /* Load the logging configuration, if present */
        initLogger();

        // Must be set before any getApplication() call below, since the platform check and
        // preferences all go through this static reference.
        appInstance = application;

        /* Check OS X version */
        String os_version = System.getProperty("os.version");
        if (getApplication().getPlatform() == AbstractApplication.Platform.OS_X && os_version != null
                && os_version.length() > 3 && os_version.indexOf(".") != -1) {
            try {
                // Major part is everything before the first dot, e.g. "10.7.5" gives 10; a
                // non-numeric part throws and skips the whole check.
                int majorVersion = Integer.parseInt(os_version.substring(0, os_version.indexOf(".")));
                int minorVersion;

                // With two or more dots the minor part lies between the first and last dot
                // ("10.7.5" gives 7); with one dot it is the rest ("10.6" gives 6).
                if (os_version.lastIndexOf(".") != os_version.indexOf(".")) {
                    minorVersion = Integer.parseInt(os_version.substring(os_version.indexOf(".") + 1, os_version.lastIndexOf(".")));
                } else {
                    minorVersion = Integer.parseInt(os_version.substring(os_version.indexOf(".") + 1));
                }

                /* Ensure that we are running at least on OS X 10.7.5 */
                if (majorVersion == 10 && minorVersion < 7) {
                    logger.log(Level.SEVERE, "Cannot run on this OS X version: " + os_version + "! Minimum required is " + "10.7.5" + ".");
                    System.exit(1);
                }
            } catch (NumberFormatException e) {
                /* Invalid OS X version? Nothing we can do there, skip the check * */
            }
        }

        /* Ensure that this isn't a second running instance on Linux/UNIX systems */
        if (!AbstractApplication.isDebug() && !(getApplication().getPlatform() == AbstractApplication.Platform.WINDOWS) && !(getApplication().getPlatform() == AbstractApplication.Platform.OS_X)) {
            try {
                // Binding this fixed port acts as a single-instance lock; the socket is kept in a
                // static field so it stays bound for the life of the process.
                socket = new ServerSocket(39472);
            } catch (BindException e) {
                logger.log(Level.SEVERE, "Could not start application. Another instance is probably already running.");
                // Exits with 0 since a running instance is an expected case, unlike the other I/O
                // failure below.
                System.exit(0);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not start application!", e);
                System.exit(1);
            }
        }

        /* Increase application startup count */
        int startupCount = getApplication().getPreferences().getInt(PrefConstants.APPLICATION_STARTUP_COUNT, 0) + 1;
        // Counted before init() and run(), so the stored value already includes the current start.
        getApplication().getPreferences().putInt(PrefConstants.APPLICATION_STARTUP_COUNT, startupCount);

        getApplication().init();
        getApplication().run(args);
    }

    /*****************************************************************************
     * Helper methods *
     *****************************************************************************/

    private static void initLogger() {
        // Read relative to the working directory, so the file is only picked up when the process
        // is started from that folder.
        if (new File("logging.properties").exists()) {

            try (FileInputStream inputStream = new FileInputStream("logging.properties")) {
                LogManager.getLogManager().readConfiguration(inputStream);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Unable to load logging.properties!", e);
            }
        }

    }

    /**
     * Null until startApplication has been called.
     */
    public static AbstractApplication getApplication() {
        return appInstance;
    }

}
