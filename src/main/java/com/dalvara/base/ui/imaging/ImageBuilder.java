package com.dalvara.base.ui.imaging;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * Builds images from the resources on the class path.
 */
public class ImageBuilder {

	private static final Logger logger = Logger.getLogger(ImageBuilder.class.getName());

	/**
	 * @param path
	 *            the absolute class path of the image, e.g. "/resources/idle.gif"
	 * @return the image, or an empty icon when there is no such resource
	 */
	public static ImageIcon buildFor(String path) {
		// A path starting with "/" is absolute; without it, it is relative to this class's
		// package.
		URL url = ImageBuilder.class.getResource(path);
		if (url == null) {
			logger.log(Level.WARNING, "Image resource not found: " + path);
			// Callers get an icon without an image instead of null.
			return new ImageIcon();
		}
		return new ImageIcon(url);
	}
}
