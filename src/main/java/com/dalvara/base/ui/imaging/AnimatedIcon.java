package com.dalvara.base.ui.imaging;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An icon that keeps an animated image moving: each new frame repaints the component it was last
 * painted on, or the list or table a cell renderer painted it for.
 */
public class AnimatedIcon implements Icon, ImageObserver {

	private final ImageIcon icon;

	private Component target = null;

	public AnimatedIcon(ImageIcon icon) {
		this.icon = icon;
		// The image's frames then arrive at imageUpdate.
		this.icon.setImageObserver(this);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Component component = c;
		// A cell renderer isn't shown itself, so the repaint goes to the list or table holding the
		// CellRendererPane.
		if (component.getParent() instanceof CellRendererPane) {
			component = component.getParent().getParent();
		}
		// Only the latest component is kept; earlier ones stop being repainted.
		this.target = component;
		this.icon.paintIcon(c, g, x, y);
	}

	@Override
	public int getIconWidth() {
		return this.icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return this.icon.getIconHeight();
	}

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		if (this.target != null && (infoflags & (FRAMEBITS | ALLBITS)) != 0) {
			this.target.repaint();
		}
		// Updates stop once ALLBITS or ABORT arrives; FRAMEBITS alone keeps them coming.
		return (infoflags & (ALLBITS | ABORT)) == 0;
	}
}
