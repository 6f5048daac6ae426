package com.dalvara.base.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * The class implements a vertical flow layout.
 *
 */
public class VerticalFlowLayout implements LayoutManager {

    /** The vertical gap. */
    private int vgap = 0;

    /**
     * Instantiates a new vertical flow layout.
     */
    public VerticalFlowLayout() {
        this(0);
    }

    /**
     * Instantiates a new vertical flow layout.
     *
     * @param vgap the vertical gap
     */
    public VerticalFlowLayout(int vgap) {
        // A negative gap is clamped to zero, so vgap is never below 0 and the layout never
        // overlaps components.
        if (vgap < 0) {
            this.vgap = 0;
        } else {
            this.vgap = vgap;
        }
    }

    /*
     * Adds the specified component with the specified name to the layout.
     * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String,
     * java.awt.Component)
     */
    @Override
	public void addLayoutComponent(String name, Component component) {}

    /*
     * Lays out the container in the specified panel.
     * @see
     * java.awt.LayoutManager#layoutContainer(java.awt.Container)
     */
    @Override
	public void layoutContainer(Container container) {
        Insets insets = container.getInsets();
        // Every visible component is stretched to the inner width of the container; its own
        // preferred width is ignored here.
        int width = container.getSize().width - insets.left - insets.right;
        int componentCount = container.getComponentCount();
        // An empty container needs no layout work, so the method returns before reading any
        // component.
        if (componentCount == 0) {
            return;
        }
        int top = insets.top;
        int left = insets.left;

        for (int i = 0; i < componentCount; i++) {
            Component component = container.getComponent(i);
            // Hidden components get no bounds and take no space, including no gap.
            if (component.isVisible()) {
                Dimension preferredSize = component.getPreferredSize();
                component.setBounds(left, top, width, preferredSize.height);
                // The gap follows every placed component, so with heights 20 and 30 and vgap 5 the
                // second starts 25 below the first.
                top += preferredSize.height + vgap;
            }
        }
    }

    /*
     * Calculates the minimum size dimensions for the specified panel, given the components that it contains.
     * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
     */
    @Override
	public Dimension minimumLayoutSize(Container container) {
        Insets insets = container.getInsets();
        int maxWidth = 0;
        int totalHeight = 0;
        int componentCount = container.getComponentCount();

        for (int i = 0; i < componentCount; i++) {
            Component component = container.getComponent(i);
            if (component.isVisible()) {
                Dimension minSize = component.getMinimumSize();
                maxWidth = Math.max(maxWidth, minSize.width);
                // The gap is counted for visible components only, as the layout places them.
                totalHeight += minSize.height + vgap;
            }
        }
        totalHeight += insets.top + insets.bottom;
        maxWidth += insets.left + insets.right;
        return new Dimension(maxWidth, totalHeight);
    }

    /*
     * Calculates the preferred size dimensions for the specified panel, given the components that it contains.
     * @see
     * java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
     */
    @Override
	public Dimension preferredLayoutSize(Container container) {
        Insets insets = container.getInsets();
        int maxWidth = 0;
        int totalHeight = 0;
        int componentCount = container.getComponentCount();

        for (int i = 0; i < componentCount; i++) {
            Component component = container.getComponent(i);
            if (component.isVisible()) {
                Dimension prefSize = component.getPreferredSize();
                maxWidth = Math.max(maxWidth, prefSize.width);
                // Same gap rule as the minimum size.
                totalHeight += prefSize.height + vgap;
            }
        }
        totalHeight += insets.top + insets.bottom;
        maxWidth += insets.left + insets.right;
        return new Dimension(maxWidth, totalHeight);
    }

    /*
     * Removes the specified component from the layout.
     * @see
     * java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
     */
    @Override
	public void removeLayoutComponent(Component component) {}
}
