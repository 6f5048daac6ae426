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
		File pluginsDir1 = new File(pluginsDir);
		// Only names ending in ".jar" are considered; the match is case-sensitive, so ".JAR" files
		// are skipped.
		for (File jar : pluginsDir1.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar") ? true : false;
			}
		})) {
			JarFile jarFile = new JarFile(jar);
			Manifest mf = jarFile.getManifest();
			String mainClass = mf.getMainAttributes().getValue(
					Attributes.Name.MAIN_CLASS);
			// Each jar gets its own class loader, so classes from different plug-ins are kept
			// apart.
			URLClassLoader cl = new URLClassLoader(new URL[] { jar.toURI()
					.toURL() });
			Class<?> clazz = cl.loadClass(mainClass);
			// Only interfaces declared directly on the Main-Class are examined. A class that gets
			// the interface only through a superclass is not picked up.
			Class<?>[] ints = clazz.getInterfaces();
			boolean isAbstractNotificationObserver = false;
			for (int i = 0; i < ints.length && !isAbstractNotificationObserver; i++) {
				if (ints[i].getName().equals(
						"com.dalvara.ts.notification.NotificationObserver")) {
					isAbstractNotificationObserver = true;
				}
			}
			// The class must also be castable to AbstractNotificationObserver; the interface check
			// alone does not ensure this.
			if (isAbstractNotificationObserver) {
				classes.add((AbstractNotificationObserver) clazz.newInstance());
			}
		}

		return classes;
	}
}
