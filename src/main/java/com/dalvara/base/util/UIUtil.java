package com.dalvara.base.util;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.button.JTabButton;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * The class is used for creating UI objects like toolbars or buttons.
 */
public class UIUtil {

    /**
     * Adds a tool bar to the specified window.
     *
     * @param window the window to add the toolbar to
     * @param buttons the buttons to add to the toolbar
     * @return the created toolbar
     */
    public static JToolBar addToolBar(AbstractApplicationWindow window, JButton... buttons) {
        // set look
        window.getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);

        // create tool bar
        final JToolBar toolBar = new JToolBar();
        // Tool bars are fixed in place because the window is dragged by the tool bar below.
        toolBar.setFloatable(false);

        // set tool bar border for OS X, white background otherwise
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
            toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        } else {
            toolBar.setBackground(Color.WHITE);
        }

        // add buttons, null entries become separators
        for (JButton button : buttons) {
            // A null entry in buttons adds a separator, so callers can group buttons by passing
            // null between them.
            if (button == null) {
                toolBar.addSeparator();
            } else {
                setToolBarButtonProperties(button);
                toolBar.add(button);
            }
        }

        // make window draggable by tool bar
        window.enableMouseDragging(toolBar);

        // place tool bar at the top for frames with border layout
        if (window.getLayout() instanceof BorderLayout) {
            window.add(toolBar, BorderLayout.NORTH);
        } else {
            window.add(toolBar);
        }

        return toolBar;
    }

    /**
     * Adds a tab tool bar to the specified window.
     *
     * @param window the window to add the toolbar to
     * @param buttons the buttons to add to the toolbar
     * @return the created toolbar
     */
    public static JToolBar addTabToolBar(AbstractApplicationWindow window, final JTabButton... buttons) {
        // set look
        window.getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);

        // create tool bar
        final JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        // set tool bar border for OS X, white background otherwise
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
            toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        } else {
            toolBar.setBackground(Color.WHITE);
        }

        // add buttons, null entries become separators
        for (final JTabButton button : buttons) {
            if (button == null) {
                toolBar.addSeparator();
            } else {
                setPreferencesToolBarButtonProperties(button);
                toolBar.add(button);

                // activating a tab deactivates all others
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        for (JTabButton otherButton : buttons) {
                            if (otherButton != null) {
                                otherButton.setInactive();
                            }
                        }
                        // setActive is called last so the clicked button ends active even though
                        // the loop also made it inactive.
                        button.setActive();
                    }
                });
            }
        }

        // make window draggable by tool bar
        window.enableMouseDragging(toolBar);

        // place tool bar at the top for frames with border layout
        if (window.getLayout() instanceof BorderLayout) {
            window.add(toolBar, BorderLayout.NORTH);
        } else {
            window.add(toolBar);
        }
        return toolBar;
    }

    /**
     * Sets the properties of a toolbar button.
     *
     * @param button the button to set the properties for
     */
    private static void setToolBarButtonProperties(JButton button) {
        button.setHorizontalTextPosition(JButton.CENTER);
        button.setVerticalTextPosition(JButton.BOTTOM);
        button.setIconTextGap(5);
        button.setOpaque(false);
        button.setFocusPainted(false);
        // Tool bar buttons never take keyboard focus, so clicking one leaves focus in the window
        // content.
        button.setFocusable(false);
        button.setMargin(new Insets(5, 5, 5, 5));

        // use an empty border for os x
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
            button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
    }

    /**
     * Sets the preferences properties of the specified button.
     *
     * @param button the button to set the properties for
     */
    private static void setPreferencesToolBarButtonProperties(JButton button) {
        button.setHorizontalTextPosition(JButton.CENTER);
        button.setVerticalTextPosition(JButton.BOTTOM);
        // A negative icon-text gap of 20 pulls the label up into the icon area.
        button.setIconTextGap(-20);
        button.setOpaque(false);

        // use an empty border for os x
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
            // The OS X border has no bottom or right padding, unlike the regular tool bar buttons.
            button.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
        }
    }
}
