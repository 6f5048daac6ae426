/*
 * Replaces the one-line painting of a Swing label with text broken into lines, with the icon, if
 * any, drawn at the top left before the text. Sizing and painting both call getLines. It splits
 * the text at each newline and, once the label has a width, wraps words to that width less the
 * insets and the icon, so the preferred size follows the label's current width.
 */
package com.dalvara.base.ui.basic;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * A label UI that shows the text of a {@link JLabel} on several lines: it breaks at each line
 * break and wraps words that don't fit the label's width.
 */
public class MultiLineLabelUI extends BasicLabelUI {

	@Override
	public Dimension getPreferredSize(JComponent c) {
		JLabel label = (JLabel) c;
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		Insets insets = label.getInsets();
		List<String> lines = getLines(label, metrics);
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, metrics.stringWidth(line));
		}
		int iconWidth = label.getIcon() != null ? label.getIcon().getIconWidth() + label.getIconTextGap() : 0;
		// The height is whichever is taller: the text lines stacked at the font's line height, or
		// the icon.
		int height = Math.max(lines.size() * metrics.getHeight(), label.getIcon() != null ? label.getIcon().getIconHeight() : 0);
		return new Dimension(width + iconWidth + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JLabel label = (JLabel) c;
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		Insets insets = label.getInsets();
		int x = insets.left;
		if (label.getIcon() != null) {
			label.getIcon().paintIcon(c, g, x, insets.top);
			x += label.getIcon().getIconWidth() + label.getIconTextGap();
		}
		g.setFont(label.getFont());
		g.setColor(label.isEnabled() ? label.getForeground() : label.getBackground().darker());
		// drawString takes the baseline, so the first line sits one ascent below the top inset.
		int y = insets.top + metrics.getAscent();
		for (String line : getLines(label, metrics)) {
			g.drawString(line, x, y);
			y += metrics.getHeight();
		}
	}

	/**
	 * Breaks the text at its line breaks, and wraps it at the label's width once it has one.
	 */
	private List<String> getLines(JLabel label, FontMetrics metrics) {
		List<String> lines = new ArrayList<String>();
		String text = label.getText() == null ? "" : label.getText();
		Insets insets = label.getInsets();
		int iconWidth = label.getIcon() != null ? label.getIcon().getIconWidth() + label.getIconTextGap() : 0;
		int width = label.getWidth() - insets.left - insets.right - iconWidth;
		// The -1 limit keeps trailing empty paragraphs, so "a\n" gives the lines "a" and "".
		for (String paragraph : text.split("\n", -1)) {
			// A width of zero or less, as before layout, leaves every paragraph unwrapped.
			if (width <= 0 || metrics.stringWidth(paragraph) <= width) {
				lines.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				// A word starts a new line once adding it would pass the width. At width 100, with
				// "aa bb" 80 and "aa bb cc" 120 wide, "cc" moves down. A single word wider than
				// the width still stays whole on its own line.
				if (line.length() > 0 && metrics.stringWidth(line + " " + word) > width) {
					lines.add(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			lines.add(line.toString());
		}
		return lines;
	}
}
