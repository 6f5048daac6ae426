/*
 * Connects application handlers, each given as a target object and a reflected method, to the
 * desktop integration of Desktop and Taskbar. This covers about, preferences, quit, reopen,
 * foreground and background changes, opened files, the dock menu and the default menu bar. Each
 * setter first checks that its feature is supported and otherwise does nothing. Every handler call
 * goes through invoke, which logs a failed call and yields null.
 */
package com.dalvara.base.ui.event;

import java.awt.Desktop;
import java.awt.PopupMenu;
import java.awt.Taskbar;
import java.awt.desktop.AppForegroundEvent;
import java.awt.desktop.AppForegroundListener;
import java.awt.desktop.AppReopenedListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuBar;

/**
 * Joins the application's handlers to the OS X application menu, dock and application events,
 * through {@link Desktop} and {@link Taskbar}. Each call does nothing where the platform doesn't
 * support it.
 */
public class OSXAdapter {

	private static final Logger logger = Logger.getLogger(OSXAdapter.class.getName());

	public static void setAboutHandler(final Object target, final Method handler) {
		if (isSupported(Desktop.Action.APP_ABOUT)) {
			// The AboutEvent is dropped and the handler is called with no arguments, as the
			// preferences handler below is.
			Desktop.getDesktop().setAboutHandler(e -> invoke(target, handler));
		}
	}

	public static void setPreferencesHandler(final Object target, final Method handler) {
		if (isSupported(Desktop.Action.APP_PREFERENCES)) {
			Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, handler));
		}
	}

	/**
	 * The handler answers whether the application may quit.
	 */
	public static void setQuitHandler(final Object target, final Method handler) {
		if (isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			Desktop.getDesktop().setQuitHandler((e, response) -> {
				// Only a Boolean true lets the quit go on; false, any other result, or null from a
				// failed call cancels it.
				if (Boolean.TRUE.equals(invoke(target, handler))) {
					response.performQuit();
				} else {
					response.cancelQuit();
				}
			});
		}
	}

	public static void setAppReOpenedHandler(final Object target, final Method handler) {
		if (isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
			// The cast picks which listener interface the lambda implements, since
			// addAppEventListener accepts any system event listener.
			Desktop.getDesktop().addAppEventListener((AppReopenedListener) e -> invoke(target, handler));
		}
	}

	public static void setAppMovedToBackgroundHandler(final Object target, final Method handler) {
		if (isSupported(Desktop.Action.APP_EVENT_FOREGROUND)) {
			// Each call adds another listener, so calling twice runs the handler twice for each
			// event; the other callback stays empty.
			Desktop.getDesktop().addAppEventListener(new AppForegroundListener() {

				@Override
				public void appRaisedToForeground(AppForegroundEvent e) {
				}

				@Override
				public void appMovedToBackground(AppForegroundEvent e) {
					invoke(target, handler);
				}
			});
		}
	}

	public static void setAppRaisedToForegroundHandler(final Object target, final Method handler) {
		if (isSupported(Desktop.Action.APP_EVENT_FOREGROUND)) {
			Desktop.getDesktop().addAppEventListener(new AppForegroundListener() {

				@Override
				public void appRaisedToForeground(AppForegroundEvent e) {
					invoke(target, handler);
				}

				@Override
				public void appMovedToBackground(AppForegroundEvent e) {
				}
			});
		}
	}

	/**
	 * The handler is called with the path of each file opened.
	 */
	public static void setFileHandler(final Object target, final Method handler) {
		if (isSupported(Desktop.Action.APP_OPEN_FILE)) {
			Desktop.getDesktop().setOpenFileHandler(e -> {
				for (File file : e.getFiles()) {
					// The handler runs once for each file, with the absolute path as its single
					// String argument.
					invoke(target, handler, file.getAbsolutePath());
				}
			});
		}
	}

	public static void setDockMenu(PopupMenu menu) {
		// Taskbar support is checked before getTaskbar, which throws where there is no taskbar.
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.MENU)) {
			Taskbar.getTaskbar().setMenu(menu);
		}
	}

	public static void setDefaultMenuBar(JMenuBar menuBar) {
		if (isSupported(Desktop.Action.APP_MENU_BAR)) {
			Desktop.getDesktop().setDefaultMenuBar(menuBar);
		}
	}

	public static void requestForeground() {
		if (isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
			Desktop.getDesktop().requestForeground(true);
		}
	}

	private static boolean isSupported(Desktop.Action action) {
		// isDesktopSupported comes first because getDesktop throws where there is no desktop.
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
	}

	private static Object invoke(Object target, Method handler, Object... args) {
		try {
			// The handler's own result is returned, which the quit handler needs; for a static
			// method the target may be null.
			return handler.invoke(target, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			logger.log(Level.WARNING, "Could not call handler " + handler.getName() + "!", e);
			return null;
		}
	}
}
