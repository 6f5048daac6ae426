package com.dalvara.ts.plugin;

import com.dalvara.ts.notification.AbstractNotificationObserver;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Loads notification plug-ins from jar files in one directory; each jar contributes at most one
 * observer, built from its manifest Main-Class.
 */
public class PlugInManager {

	public static List<AbstractNotificationObserver> loadNotificationPlugIns(
			String pluginsDir) throws IOException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {

		List<AbstractNotificationObserver> classes = new ArrayList<AbstractNotificationObserver>();

		// jars
		File pluginsDirectory = new File(pluginsDir);
		// Only names ending in ".jar" are considered; the match is case-sensitive, so ".JAR" files
		// are skipped.
		File[] jars = pluginsDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		// A directory that is missing or can't be read holds no plug-ins.
		if (jars == null) {
			return classes;
		}
		for (File jar : jars) {
			JarFile jarFile = new JarFile(jar);
			Manifest mf = jarFile.getManifest();
			jarFile.close();
			// A jar without a manifest names no Main-Class, so it is no plug-in.
			if (mf == null) {
				continue;
			}
			String mainClass = mf.getMainAttributes().getValue(
					Attributes.Name.MAIN_CLASS);
			// Each jar gets its own class loader, so classes from different plug-ins are kept
			// apart.
			URLClassLoader cl = new URLClassLoader(new URL[] { jar.toURI()
					.toURL() });
			Class<?> clazz = cl.loadClass(mainClass);
			// The Main-Class must extend AbstractNotificationObserver, directly or through a
			// superclass, so that it can be cast to it. A plug-in's class loader stays open, as the
			// plug-in loads its other classes through it while it is used.
			if (AbstractNotificationObserver.class.isAssignableFrom(clazz)) {
				classes.add((AbstractNotificationObserver) clazz.newInstance());
			} else {
				cl.close();
			}
		}

		return classes;
	}
}
