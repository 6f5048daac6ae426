package com.dalvara.base.util.ui.frame;

import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.button.JTabButton;
import com.dalvara.base.ui.dialog.JExtendedDialog;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.imaging.ImageBuilder;
import com.dalvara.base.util.UIUtil;
import com.dalvara.base.util.ui.panel.AbstractPreferencesTabPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * Subclasses fill the sorted tab map through initTabs. Tab order follows the map's ordering of
 * ITab keys, and the first key is shown first on OS X.
 */
public abstract class AbstractPreferencesFrame extends AbstractApplicationWindow {

	/*
	 // ################################################
	 // -> Attributes
	 // ################################################
	 */

	// ---> UI

	/**
	 * The button to cancel the changes
	 */
	private JButton cancelButton;

	/**
	 * The button to apply the changes
	 */
	private JButton saveButton;

	/**
	 * The current tab the user is on
	 */
	private JPanel currentTab;

	/**
	 * The panel holding the actual tab-contents
	 */
	private JPanel contentPanel;

	/**
	 * The sorted map of tabs
	 */
	private SortedMap<ITab, AbstractPreferencesTabPanel> tabs = new TreeMap<ITab, AbstractPreferencesTabPanel>();

	/*
	 // ################################################
	 // -> Constructors
	 // ################################################
	 */

	public AbstractPreferencesFrame()
	{
		// set reaction to WindowCloseEvent
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// allow the user to press ESC to leave the dialog
		setAllowEscapeToCloseWindow(true, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// if we're disabled, simply ignore the request
				if (getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
					return;
				}

				// show a confirm dialog if we have changes
				if (showDiscardChangesDialog()
						|| !isDirty()) {
					// dispose frame
					dispose();
				}
			}
		});

		// initialize the tabs-map
		initTabs(tabs);

		// initialize the UI
		initUI();
	}

	/*
	 // ################################################
	 // -> Abstract Classes / Interfaces
	 // ################################################
	 */

	protected interface ITab {
		String name();
	}

	/*
	 // ################################################
	 // -> Methods
	 // ################################################
	 */

	public void disableUI() {
		// if we're not running on OS X also disable the cancel and save-changes buttons
		if (getApplication().getPlatform() != AbstractApplication.Platform.OS_X) {
			// These buttons exist only on the non-OS X path. On OS X they stay null, so this call
			// is guarded by the platform check.
			cancelButton.setEnabled(false);
			saveButton.setEnabled(false);
		}

		// to ensure obeying the "disable"-promise, disable the window-listener handling the window-close event
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

	public void enableUI() {
		// if we're not running on OS X also enable the cancel and save-changes buttons
		if (getApplication().getPlatform() != AbstractApplication.Platform.OS_X) {
			cancelButton.setEnabled(true);
			saveButton.setEnabled(true);
		}

		// to ensure obeying the "enable"-promise, enable the window-listener handling the window-close event
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(boolean visible) {
		// forward to super method
		super.setVisible(visible);

		// lock window size
		setResizable(false);
	}

	/**
	 * Called to initialize the UI
	 */
	private void initUI() {
		// apply a new window layout
		setTitle(getLabel("Preferences"));
		setLayout(new BorderLayout());

		if (getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
			// add an empty content panel (to switch tabs properly)
			this.contentPanel = new JPanel();
			this.contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			this.contentPanel.setLayout(new BorderLayout());
			this.contentPanel.setBackground(new Color(240, 240, 240));
			this.contentPanel.setOpaque(true);
			add(this.contentPanel, BorderLayout.CENTER);

			// create a list of tab-buttons & handlers
			final List<JTabButton> tabButtons = new ArrayList<JTabButton>();

			for (final ITab tab : tabs.keySet()) {
				// The first letter is uppercased and the rest lowercased, so a tab named "GENERAL"
				// maps to the label key "PreferencesGeneral". An empty name throws here.
				final String tabName = tab.name().substring(0, 1).toUpperCase()
						+ tab.name().substring(1).toLowerCase();

				// create a tab-button
				JTabButton tabButton = new JTabButton();

				// set the tab-name
				tabButton.setText(getLabel("Preferences" + tabName));

				// apply the unselected icon
				tabButton.setIcon(ImageBuilder.buildFor("/resources/tab_" + tab.name().toLowerCase() + ".png"));

				// apply the unselected icon pressed
				tabButton
						.setPressedIcon(ImageBuilder.buildFor("/resources/tab_" + tab.name().toLowerCase() + "_pressed"
								+ ".png"));

				// apply the selected icon pressed
				tabButton.setPressedActiveIcon(ImageBuilder.buildFor("/resources/tab_" + tab.name().toLowerCase()
						+ "_active_pressed" + ".png"));

				// apply the selected icon
				tabButton
						.setActiveIcon(ImageBuilder.buildFor("/resources/tab_" + tab.name().toLowerCase() + "_active"
								+ ".png"));

				// add action listener to switch to the corresponding tab when clicked
				tabButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						switchToTab(tab);
					}
				});

				// add to our list
				tabButtons.add(tabButton);
			}

			// add a toolbar containing the buttons to the top of the window
			UIUtil.addTabToolBar(this, tabButtons.toArray(new JTabButton[0]));

			// switch to first tab
			tabButtons.get(0).doClick();
		} else {
			// other platforms get a different window icon
			setIconImage(ImageBuilder.buildFor("/resources/preferences_window_icon_win.png").getImage());

			// add a new tabbed pane to the content panel
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			for (ITab tab : tabs.keySet()) {
				String tabName =
						tab.name().substring(0, 1).toUpperCase() + tab.name().substring(1).toLowerCase();
				AbstractPreferencesTabPanel tabPanel = tabs.get(tab);
				tabbedPane.addTab(getLabel("Preferences" + tabName), tabPanel);

				// add empty border to panel
				tabPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			}

			// add the tabbed pane to the center of the window
			add(tabbedPane, BorderLayout.CENTER);

			// add a panel to the south the hold the buttons
			JPanel buttonPanel = new JPanel();

			// add button for saving the changes to the preferences
			this.saveButton = new JButton();
			this.saveButton.setText(getLabel("Save"));
			this.saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// if we're disabled, simply ignore the request
					if (getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
						return;
					}

					// save each tab
					saveChanges();

					// dispose frame
					dispose();
				}
			});

			// add button for discarding the changes to the preferences
			this.cancelButton = new JButton();
			this.cancelButton.setText(getLabel("Cancel"));
			this.cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// if we're disabled, simply ignore the request
					if (getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
						return;
					}

					// show a confirm dialog if we have changes
					if (showDiscardChangesDialog()
							|| !isDirty()) {
						// dispose frame
						dispose();
					}
				}
			});

			// add the two buttons
			buttonPanel.add(this.cancelButton);
			buttonPanel.add(this.saveButton);

			// add default button
			getRootPane().setDefaultButton(this.saveButton);

			// add the panel to the window
			add(buttonPanel, BorderLayout.SOUTH);
		}

		// apply minimum-size
		setMinimumSize(new Dimension(500, 400));

		// add listener to save on close
		addWindowListener(new WindowAdapter() {
			// Closing the window saves changes instead of asking, unlike ESC and Cancel, which
			// offer to discard them. A disabled frame skips the save.
			public void windowClosing(WindowEvent e) {
				// if we're disabled, simply ignore the request
				if (getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
					return;
				}

				//save changes
				saveChanges();
			}
		});

		// if we made it up to here pack
		pack();
	}

	/**
	 * Needs to add all tabs to the supplied map
	 *
	 * @param tabs the {@link SortedMap} to add all tabs to
	 */
	protected abstract void initTabs(SortedMap<ITab, AbstractPreferencesTabPanel> tabs);

	/**
	 * Called to make all tabs save their settings
	 */
	public void saveChanges() {
		// save each tab
		for (AbstractPreferencesTabPanel p : this.tabs.values()) {
			p.savePreferences();
		}

		// as the data is saved we can safely reset this
		getRootPane().putClientProperty("Window.documentModified", false);
	}

	/**
	 * Called to switch to a specified tab
	 *
	 * @param tab The {@link com.dalvara.base.util.ui.frame.AbstractPreferencesFrame.ITab} to change the current tab
	 *            with
	 */
	public void switchToTab(AbstractPreferencesFrame.ITab tab) {
		// remove the current tab
		if (this.currentTab != null) {
			this.contentPanel.remove(this.currentTab);
		}

		// add the selected tab
		this.contentPanel.add((this.currentTab = tabs.get(tab)), BorderLayout.CENTER);
		if (this.currentTab != null) {
			if (getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
				// on mac we imitate the standard preferences window by chromeless panels
				this.currentTab.setBorder(BorderFactory.createEmptyBorder());
				this.currentTab.setBackground(contentPanel.getBackground());
			} else {
				// on other platforms the tab gets a plain titled border
				this.currentTab.setBorder(new TitledBorder((String) null));
			}
		}

		// lay out and repaint the panel
		this.contentPanel.revalidate();
		this.contentPanel.repaint();
	}

	/**
	 * Displays the discard changes dialog
	 *
	 * @return <code>true</code> if the user opted to discard the changes,
	 * <code>false</code> if the user opted to jump back to his settings
	 */
	private boolean showDiscardChangesDialog() {
		// get button-labels
		String okString = getLabel("OK");

		// only show dialog if document is dirty
		if (isDirty()) {
			JExtendedDialog questionDialog = new JExtendedDialog(getLabel("DiscardChanges"),
					getMessage("ReallyDiscardChanges"),
					JOptionPane.WARNING_MESSAGE);

			Object[] ops = new Object[] {
					okString,
					getLabel("Cancel")
			};

			questionDialog.setOptions(ops);
			// Cancel is the initial choice, so the default answer keeps the changes. Only a return
			// equal to the OK label counts as a discard.
			questionDialog.setInitialValue(ops[1]);
			Object returnValue = questionDialog.showDialog(this);
			if (returnValue != null && (returnValue.equals(okString))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the modified-state of this document
	 * Aka, if there are unsaved changes or not
	 */
	public boolean isDirty() {
		// The flag is read from the root pane's "Window.documentModified" client property. When it
		// is absent the frame counts as clean, and saveChanges resets it to false.
		return (getRootPane().getClientProperty("Window.documentModified") != null)
				? (Boolean) getRootPane().getClientProperty("Window.documentModified")
				: false;
	}
}
