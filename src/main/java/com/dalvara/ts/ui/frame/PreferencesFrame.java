/*
 * Builds the application's preference window from three tabs: general options, notification
 * observers and network settings. The general and notification tabs are anonymous
 * AbstractPreferencesTabPanel classes that create their widgets in an instance initializer, fill
 * them from the Preferences store through loadPreferences and write them back in savePreferences.
 * The general tab keeps its checkboxes consistent through checkFormularFields, shows different
 * options on OS X than elsewhere, and asks the system for the real autostart state on a background
 * thread. The notifications tab keeps one checkbox slot per observer from the notification manager
 * and stores each observer's on/off state under a prefixed key.
 */
package com.dalvara.ts.ui.frame;

import com.dalvara.base.Starter;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.UIManager;
import com.dalvara.base.ui.basic.MultiLineLabelUI;
import com.dalvara.base.ui.layout.VerticalFlowLayout;
import com.dalvara.base.util.system.AutostartHelper;
import com.dalvara.base.util.ui.frame.AbstractPreferencesFrame;
import com.dalvara.base.util.ui.panel.AbstractPreferencesTabPanel;
import com.dalvara.base.util.ui.panel.NetworkPreferencesTabPanel;
import com.dalvara.ts.constants.PrefConstants;
import com.dalvara.ts.constants.TaskTillDawnConstants;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.notification.AbstractNotificationObserver;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class PreferencesFrame extends AbstractPreferencesFrame {

	@Override
	protected void initTabs(
			SortedMap<AbstractPreferencesFrame.ITab, AbstractPreferencesTabPanel> tabs) {
		// Fills the tab map keyed by Tab. The network panel is given the update-check preference
		// key and its default so it can load and store that setting.
		tabs.put(Tab.GENERAL, getGeneralTab());
		tabs.put(Tab.NOTIFICATIONS, getNotificationsTab());
		tabs.put(Tab.NETWORK, new NetworkPreferencesTabPanel(this,
				PrefConstants.CHECK_FOR_UPDATES_ON_STARTUP, PrefConstants.CHECK_FOR_UPDATES_ON_STARTUP_DEFAULT));
	}

	private AbstractPreferencesTabPanel getGeneralTab() {
		return new AbstractPreferencesTabPanel() {
			private JCheckBox autoStartupButton;
			private JCheckBox showTasklistOnStartupButton;
			private JCheckBox menuItemEnabledButton;
			private JCheckBox blackWhiteMenuItemButton;
			private JCheckBox showTasksInMenuButton;
			private JCheckBox hideDockIconButton;
			private JLabel messageLabel;

			{
				initUI();
			}

			private void initUI() {
				setLayout(new VerticalFlowLayout());
				UIManager uiManager = Starter
						.getApplication().getUIManager();
				// Checkbox margins with 10 dots of extra top space, used to set the first checkbox
				// of a group apart from the one above it.
				Insets oldInsets = javax.swing.UIManager.getInsets("CheckBox.margin");
				Insets newInsets = new Insets(oldInsets.top
						+ uiManager.getPixelsForDots(10), oldInsets.left,
						oldInsets.bottom, oldInsets.right);

				autoStartupButton = new JCheckBox(
						PreferencesFrame.this.getLabel("window.preferencesFrame.button.autoStartup",
								new Object[] { PreferencesFrame.this.getApplication().getApplicationName() }));
				showTasklistOnStartupButton = new JCheckBox(
						PreferencesFrame.this.getLabel("ShowTasklistOnStartup"));
				menuItemEnabledButton = new JCheckBox(
						PreferencesFrame.this.getLabel("DisplayInMenubar"));
				blackWhiteMenuItemButton = new JCheckBox(
						PreferencesFrame.this.getLabel("UseBlackAndWhiteMenuItem"));
				showTasksInMenuButton = new JCheckBox(
						PreferencesFrame.this.getLabel("ShowTasksInMenu"));
				hideDockIconButton = new JCheckBox(
						PreferencesFrame.this.getLabel("HideDockIcon"));

				messageLabel = new JLabel("");
				messageLabel.setForeground(Color.RED);
				messageLabel.setUI(new MultiLineLabelUI());
				messageLabel.setFont(new Font(messageLabel.getFont().getName(),
						Font.PLAIN, messageLabel.getFont().getSize() - 2));
				messageLabel.setBorder(BorderFactory.createEmptyBorder(
						PreferencesFrame.this.getApplication().getUIManager().getPixelsForDots(30),
						PreferencesFrame.this.getApplication().getUIManager().getPixelsForDots(5), 0,
						PreferencesFrame.this.getApplication().getUIManager().getPixelsForDots(5)));

				add(autoStartupButton);
				add(showTasklistOnStartupButton);

				// On OS X all menu-bar options are shown: the menu-item checkbox is set apart and
				// its dependent options are indented 30 dots. Elsewhere only autostart, task list
				// on startup and tasks-in-menu are shown. menuItemEnabledButton then stays off
				// screen but still holds the loaded value that checkFormularFields reads.
				if (PreferencesFrame.this.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
					menuItemEnabledButton.setMargin(newInsets);
					blackWhiteMenuItemButton
							.setMargin(new Insets(oldInsets.top, uiManager
									.getPixelsForDots(30), oldInsets.bottom,
									oldInsets.right));
					showTasksInMenuButton
							.setMargin(new Insets(oldInsets.top, uiManager
									.getPixelsForDots(30), oldInsets.bottom,
									oldInsets.right));
					hideDockIconButton
							.setMargin(new Insets(oldInsets.top, uiManager
									.getPixelsForDots(30), oldInsets.bottom,
									oldInsets.right));
					add(menuItemEnabledButton);
					add(blackWhiteMenuItemButton);
					add(showTasksInMenuButton);
					add(hideDockIconButton);
					add(messageLabel);
				} else {
					autoStartupButton.setMargin(newInsets);
					showTasklistOnStartupButton.setMargin(newInsets);
					add(showTasksInMenuButton);
				}

				// Flags the window as having unsaved changes through the root pane client property
				// and reapplies the dependencies between the checkboxes.
				ActionListener documentActionListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
						checkFormularFields();
					}
				};

				// Attached only to the menu item and dock icon boxes, the options whose change
				// needs a restart.
				ActionListener messageActionListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						messageLabel.setText(PreferencesFrame.this.getMessage("MustRestartApplicationForChanges"));
					}
				};

				loadPreferences();
				menuItemEnabledButton.addActionListener(messageActionListener);
				hideDockIconButton.addActionListener(messageActionListener);

				menuItemEnabledButton.addActionListener(documentActionListener);
				blackWhiteMenuItemButton
						.addActionListener(documentActionListener);
				showTasksInMenuButton.addActionListener(documentActionListener);
				hideDockIconButton.addActionListener(documentActionListener);
				autoStartupButton.addActionListener(documentActionListener);
				showTasklistOnStartupButton
						.addActionListener(documentActionListener);

				// Applies the enabling rules to the values just loaded.
				checkFormularFields();
			}

			// While the menu item is off, the dock icon cannot be hidden: its box is disabled and
			// cleared. On OS X the two menu sub-options are disabled as well; elsewhere they keep
			// their state. Turning the menu item on enables all three.
			private void checkFormularFields() {
				if (!menuItemEnabledButton.isSelected()) {
					if (PreferencesFrame.this.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
						blackWhiteMenuItemButton.setEnabled(false);
						showTasksInMenuButton.setEnabled(false);
					}
					hideDockIconButton.setEnabled(false);
					hideDockIconButton.setSelected(false);
				} else {
					blackWhiteMenuItemButton.setEnabled(true);
					showTasksInMenuButton.setEnabled(true);
					hideDockIconButton.setEnabled(true);
				}
			}

			@Override
			public void savePreferences() {
				Preferences prefs = PreferencesFrame.this.getApplication().getPreferences();
				// autoStartupButton is disabled while loadPreferences asks the system for the real
				// autostart state, so a save during that query leaves both the stored value and
				// the system setting alone.
				if (autoStartupButton.isEnabled()) {
					final boolean enableAutoStartup = autoStartupButton
							.isSelected();
					prefs.putBoolean(PrefConstants.AUTO_STARTUP, enableAutoStartup);
					Runnable autostartTask = new Runnable() {
						@Override
						public void run() {
							AutostartHelper
									.setAutostartEnabled(enableAutoStartup);
						}
					};
					// Changes the system autostart entry on its own thread, after the preference
					// has been stored.
					new Thread(autostartTask).start();
				}
				prefs.putBoolean(PrefConstants.SHOW_TASKLIST_ON_STARTUP,
						showTasklistOnStartupButton.isSelected());
				prefs.putBoolean(PrefConstants.SHOW_MENU_ITEM,
						menuItemEnabledButton.isSelected());
				prefs.putBoolean(PrefConstants.USE_BW_MENU_ITEM,
						blackWhiteMenuItemButton.isSelected());
				// Once the menu options are stored, the tray menu is rebuilt so it reflects them.
				prefs.putBoolean(PrefConstants.SHOW_TASKS_IN_MENU,
						showTasksInMenuButton.isSelected());
				((TaskTillDawnApplication) PreferencesFrame.this.getApplication()).refreshTrayMenu();
				// The dock-icon option is shown only on OS X, so elsewhere its preference is left
				// as it was.
				if (PreferencesFrame.this.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
					prefs.putBoolean(PrefConstants.HIDE_DOCK_ICON,
							hideDockIconButton.isSelected());
				}
			}

			@Override
			public void loadPreferences() {
				// Clears any restart notice left over from earlier edits.
				messageLabel
				.setText("");
				Preferences prefs = PreferencesFrame.this.getApplication().getPreferences();
				autoStartupButton.setSelected(prefs.getBoolean(
						PrefConstants.AUTO_STARTUP, PrefConstants.AUTO_STARTUP_DEFAULT));
				showTasklistOnStartupButton.setSelected(prefs.getBoolean(
						PrefConstants.SHOW_TASKLIST_ON_STARTUP, PrefConstants.SHOW_TASKLIST_ON_STARTUP_DEFAULT));
				menuItemEnabledButton.setSelected(prefs.getBoolean(
						PrefConstants.SHOW_MENU_ITEM, PrefConstants.SHOW_MENU_ITEM_DEFAULT));
				blackWhiteMenuItemButton
						.setSelected(prefs
								.getBoolean(PrefConstants.USE_BW_MENU_ITEM,
										PrefConstants.USE_BW_MENU_ITEM_DEFAULT));
				showTasksInMenuButton.setSelected(prefs.getBoolean(
						PrefConstants.SHOW_TASKS_IN_MENU, PrefConstants.SHOW_TASKS_IN_MENU_DEFAULT));
				if (PreferencesFrame.this.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
					hideDockIconButton.setSelected(prefs.getBoolean(PrefConstants.HIDE_DOCK_ICON, PrefConstants.HIDE_DOCK_ICON_DEFAULT));
					// A hidden dock icon forces the menu item on, matching the rule in
					// checkFormularFields.
					if (hideDockIconButton.isSelected()) {
						menuItemEnabledButton.setSelected(true);
					}
				}
				// A stored true is shown without asking the system. When the stored value is
				// false, the box is disabled while a background thread asks AutostartHelper for
				// the system state. The answer is set, and the box re-enabled, on the event thread
				// through invokeLater. For example, stored false with the system entry present
				// ends with the box checked.
				if (!autoStartupButton.isSelected()) {
					autoStartupButton.setEnabled(false);
					Runnable autostartTask = new Runnable() {
						@Override
						public void run() {
							final boolean isEnabled = AutostartHelper
									.isAutostartEnabled();
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									autoStartupButton.setSelected(isEnabled);
									autoStartupButton.setEnabled(true);
								}
							});
						}
					};
					new Thread(autostartTask).start();
				}
			}
		};
	}

	private AbstractPreferencesTabPanel getNotificationsTab() {
		return new AbstractPreferencesTabPanel() {
			// One slot per observer at the same index as observers; a slot stays null when the
			// observer's couldBeAvailable is false, because no checkbox is made for it.
			private JCheckBox[] enableObserverButton;
			private AbstractNotificationObserver[] observers;

			{
				initUI();
			}

			private void initUI() {
				setLayout(new VerticalFlowLayout());
				UIManager uiManager = Starter
						.getApplication().getUIManager();
				Insets oldInsets = javax.swing.UIManager.getInsets("CheckBox.margin");
				Insets newInsets = new Insets(oldInsets.top
						+ uiManager.getPixelsForDots(10), oldInsets.left,
						oldInsets.bottom, oldInsets.right);
				observers = ((TaskTillDawnApplication) PreferencesFrame.this.getApplication())
						.getNotificationManager().getObservers();
				ActionListener checkboxActionListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
					}
				};
				enableObserverButton = new JCheckBox[observers.length];
				boolean first = true;
				for (int i = 0; i < observers.length; i++) {
					// Observers that cannot be available get no checkbox; those that could be but
					// are not available now are shown disabled.
					if (observers[i].couldBeAvailable()) {
						enableObserverButton[i] = new JCheckBox(
								PreferencesFrame.this.getLabel("Enable" + observers[i].getName()));
						enableObserverButton[i]
								.addActionListener(checkboxActionListener);
						// Only the first checkbox shown gets the extra top margin, and only
						// outside OS X.
						if (first) {
							first = false;
						if (PreferencesFrame.this.getApplication().getPlatform() != AbstractApplication.Platform.OS_X) {
							enableObserverButton[i].setMargin(newInsets);
						}
						}
						add(enableObserverButton[i]);
						if (!observers[i].isAvailable()) {
							enableObserverButton[i].setEnabled(false);
						}
					}
				}
				loadPreferences();
			}

			@Override
			public void savePreferences() {
				// An observer with no checkbox or an unchecked one is stored as false and
				// disabled; a checked one is stored as true and enabled. The key is the observer
				// prefix followed by getName().
				for (int i = 0; i < observers.length; i++) {
					if (enableObserverButton[i] != null
							&& enableObserverButton[i].isSelected()) {
						PreferencesFrame.this.getApplication().getPreferences().putBoolean(
								TaskTillDawnConstants.APPLICATION_PREFERENCES_OBSERVER_PREFIX + observers[i].getName(),
								true);
						observers[i].setEnabled(true);
					} else {
						PreferencesFrame.this.getApplication().getPreferences().putBoolean(
								TaskTillDawnConstants.APPLICATION_PREFERENCES_OBSERVER_PREFIX + observers[i].getName(),
								false);
						observers[i].setEnabled(false);
					}
				}
			}

			@Override
			public void loadPreferences() {
				// Reads only the slots that got a checkbox, so couldBeAvailable must answer as it
				// did in initUI. A missing key falls back to the observer's isDefaultEnabled.
				for (int i = 0; i < observers.length; i++) {
					if (observers[i].couldBeAvailable()) {
						enableObserverButton[i].setSelected(PreferencesFrame.this.getApplication()
								.getPreferences().getBoolean(
										TaskTillDawnConstants.APPLICATION_PREFERENCES_OBSERVER_PREFIX
												+ observers[i].getName(),
										observers[i].isDefaultEnabled()));
					}
				}
			}
		};
	}

	/**
	 * Keys for the tab map; the declaration order is also the enum's natural order.
	 */
	protected enum Tab implements AbstractPreferencesFrame.ITab {
		GENERAL, NOTIFICATIONS, NETWORK;
	}
}
