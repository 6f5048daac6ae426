/*
 * Builds the network tab of a preferences window: a check-for-updates-on-startup box with a
 * check-now button, a choice between system proxy settings and a manual HTTP proxy host and port,
 * and a test-settings button. loadPreferences fills the controls from the application's
 * Preferences, and savePreferences writes them back and applies the chosen proxy through
 * NetworkHandler. Each test button disables this tab and the parent frame, shows a spinner,
 * applies the proxy currently on screen and starts an update or connection check. A shared
 * completion callback then resets the proxy, clears the spinners and re-enables the controls on
 * the event thread. Edits set the root pane's Window.documentModified client property.
 */
package com.dalvara.base.util.ui.panel;

import com.dalvara.base.Starter;
import com.dalvara.base.constants.PrefConstants;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.UIManager;
import com.dalvara.base.ui.imaging.AnimatedIcon;
import com.dalvara.base.ui.imaging.ImageBuilder;
import com.dalvara.base.ui.layout.VerticalFlowLayout;
import com.dalvara.base.util.ApplicationUtilities;
import com.dalvara.base.util.net.NetworkHandler;
import com.dalvara.base.util.ui.frame.AbstractPreferencesFrame;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NetworkPreferencesTabPanel extends AbstractPreferencesTabPanel {
	private JCheckBox checkForUpdatesOnStartupButton;
	private JRadioButton useSystemDefaultsButton, useHTTPProxyButton;
	private JButton checkForUpdatesButton, checkSettingsButton;
	private JLabel checkForUpdatesAnimationLabel, checkNetworkSettingsAnimationLabel, proxyHostLabel, proxyPortLabel;
	private JTextField proxyHostField, proxyPortField;

	// Preferences
	private String checkForUpdatesOnStartup;
	/**
	 * Fallback for the startup-check flag when nothing is stored under the key held in
	 * checkForUpdatesOnStartup; that key is supplied by the caller rather than taken from
	 * PrefConstants.
	 */
	private boolean checkForUpdatesOnStartupDefault;

	// Others
	private AbstractPreferencesFrame parentFrame;

	/**
	 * The fields are stored before initUI runs, because initUI ends by calling loadPreferences,
	 * which reads the key and its default.
	 */
	public NetworkPreferencesTabPanel(AbstractPreferencesFrame parentFrame, String checkForUpdatesOnStartup, boolean checkForUpdatesOnStartupDefault) {
		this.parentFrame = parentFrame;
		this.checkForUpdatesOnStartup = checkForUpdatesOnStartup;
		this.checkForUpdatesOnStartupDefault = checkForUpdatesOnStartupDefault;
		initUI();
	}

	private void initUI() {
		setLayout(new VerticalFlowLayout());

		// Build the components
		UIManager uiManager = Starter.getApplication().getUIManager();
		// The look-and-feel checkbox margin plus 10 dots on top; it is applied below on platforms
		// other than OS X to space out the startup checkbox and the system-defaults choice.
		Insets marginInsets = javax.swing.UIManager.getInsets("CheckBox.margin");
		Insets adjustedMarginInsets = new Insets(marginInsets.top + uiManager.getPixelsForDots(10), marginInsets.left, marginInsets.bottom, marginInsets.right);
		checkForUpdatesOnStartupButton = new JCheckBox(Starter.getApplication().getLabel("CheckForUpdatesOnStartup"));
		checkForUpdatesButton = new JButton(Starter.getApplication().getLabel("CheckNow"));
		useSystemDefaultsButton = new JRadioButton(Starter.getApplication().getLabel("UseSystemDefaultSettings"));
		useHTTPProxyButton = new JRadioButton(Starter.getApplication().getLabel("UseHTTPProxy"));
		checkSettingsButton = new JButton(Starter.getApplication().getLabel("TestSettings"));
		checkForUpdatesAnimationLabel = new JLabel();
		// An empty 20x20-dot label reserves room for the spinner icon, so the row keeps its size
		// when the icon is set or cleared.
		checkForUpdatesAnimationLabel.setSize(uiManager.getPixelsForDots(20), uiManager.getPixelsForDots(20));
		checkForUpdatesAnimationLabel.setPreferredSize(uiManager.getPixelsForDots(new Dimension(20, 20)));
		checkNetworkSettingsAnimationLabel = new JLabel();
		checkNetworkSettingsAnimationLabel.setSize(uiManager.getPixelsForDots(20), uiManager.getPixelsForDots(20));
		checkNetworkSettingsAnimationLabel.setPreferredSize(uiManager.getPixelsForDots(new Dimension(20, 20)));
		// Grouping makes the two proxy choices mutually exclusive; loadPreferences always selects
		// exactly one of them.
		ButtonGroup proxyGroup = new ButtonGroup();
		proxyGroup.add(useSystemDefaultsButton);
		proxyGroup.add(useHTTPProxyButton);
		proxyHostField = new JTextField();
		// Widens the field to 250 dots but keeps the height the look and feel gives it.
		proxyHostField.setPreferredSize(new Dimension(uiManager.getPixelsForDots(250), (int)proxyHostField.getPreferredSize().getHeight()));
		proxyPortField = new JTextField();
		proxyPortField.setPreferredSize(new Dimension(uiManager.getPixelsForDots(60), (int)proxyPortField.getPreferredSize().getHeight()));
		// Caps the port field at five digits and rejects any insertion holding a non-digit or
		// making a port above 65535, so "8080" is accepted but "80a", a sixth digit or a pasted
		// "70000" is dropped whole.
		proxyPortField.setDocument(new PlainDocument() {
			public void insertString(int offset, String string, AttributeSet attributeSet) throws BadLocationException {
				if ((getLength() + string.length() > 5)) {
					return;
				}
				for (int i = 0; i < string.length(); i++) {
					if (!Character.isDigit(string.charAt(i))) {
						return;
					}
				}
				// Checks the text as it would read after the insertion: typing 9 at offset 0 of
				// "9999" gives "99999", which is above 65535 and refused. The five-character cap
				// keeps parseInt within int range. The length test skips parsing for an empty
				// insert, since parsing an empty field would throw.
				if (string.length() > 0 && Integer.parseInt(getText(0, offset) + string + getText(offset, getLength() - offset)) > 65535) {
					return;
				}
				super.insertString(offset, string, attributeSet);
			}
		});

		// The 20x20-dot spacers indent the check-now and test-settings buttons under the options
		// above them.
		JLabel spacer0Label = new JLabel();
		spacer0Label.setSize(uiManager.getPixelsForDots(20), uiManager.getPixelsForDots(20));
		spacer0Label.setPreferredSize(uiManager.getPixelsForDots(new Dimension(20, 20)));
		JLabel spacer1Label = new JLabel();
		spacer1Label.setSize(uiManager.getPixelsForDots(20), uiManager.getPixelsForDots(20));
		spacer1Label.setPreferredSize(uiManager.getPixelsForDots(new Dimension(20, 20)));

		JPanel checkForUpdatesPanel = new JPanel();
		// 5 dots of top padding separate the check-now row from the startup checkbox; clearing
		// opacity here and on the other rows lets the tab background show through.
		checkForUpdatesPanel.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(5), 0, 0, 0));
		checkForUpdatesPanel.add(spacer0Label);
		checkForUpdatesPanel.add(checkForUpdatesButton);
		checkForUpdatesPanel.add(checkForUpdatesAnimationLabel);
		checkForUpdatesPanel.setOpaque(false);
		JPanel settingsButtonPanel = new JPanel();
		settingsButtonPanel.add(spacer1Label);
		settingsButtonPanel.add(checkSettingsButton);
		settingsButtonPanel.add(checkNetworkSettingsAnimationLabel);
		settingsButtonPanel.setOpaque(false);
		proxyHostLabel = new JLabel();
		proxyHostLabel.setText(Starter.getApplication().getLabel("ProxyHost") + ":");
		proxyPortLabel = new JLabel();
		proxyPortLabel.setText(Starter.getApplication().getLabel("ProxyPort") + ":");
		JPanel proxyHostPanel = new JPanel(new FlowLayout());
		proxyHostPanel.add(proxyHostLabel);
		proxyHostPanel.add(proxyHostField);
		proxyHostPanel.add(proxyPortLabel);
		proxyHostPanel.add(proxyPortField);
		proxyHostPanel.setOpaque(false);

		// Add and position the components
		add(checkForUpdatesOnStartupButton);
		add(checkForUpdatesPanel);
		add(useSystemDefaultsButton);
		add(useHTTPProxyButton);
		add(proxyHostPanel);
		add(settingsButtonPanel);

		// On OS X only the host/port row gets 10 extra dots on top. Elsewhere the extra margin
		// goes on the startup checkbox and the system-defaults choice, and the HTTP-proxy choice
		// keeps the plain look-and-feel margin.
		if(Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
			// Assign a border
			proxyHostPanel.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(10), 0, 0, 0));
		}
		else {
			checkForUpdatesOnStartupButton.setMargin(adjustedMarginInsets);
			useSystemDefaultsButton.setMargin(adjustedMarginInsets);
			useHTTPProxyButton.setMargin(marginInsets);
		}
		// Add listeners

		Runnable reenableSettingsButtonRunnable = new Runnable() {
			@Override
			public void run() {
				// Given to both checks as their completion callback. It posts its work to the
				// event queue, so the Swing calls inside run on the event dispatch thread
				// whichever thread invokes the callback.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Replaces the proxy applied for the test with the one
						// NetworkHandler.getPreferredProxy returns.
						NetworkHandler.setProxy(NetworkHandler.getPreferredProxy());
						checkForUpdatesAnimationLabel.setIcon(null);
						checkNetworkSettingsAnimationLabel.setIcon(null);
						// enableUI ends with validateButtons, so the host and port controls stay
						// greyed out when system defaults is selected.
						enableUI();
					}
				});
			}
		};
		checkForUpdatesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The steps run in order: show the spinner, lock the controls, apply the unsaved
				// on-screen proxy so the check uses it, then start the check. The shared callback
				// undoes the first three when the check finishes.
				AnimatedIcon checkForUpdatesAnimation = new AnimatedIcon(ImageBuilder.buildFor("/resources/_progress.gif"));
				checkForUpdatesAnimationLabel.setIcon(checkForUpdatesAnimation);
				disableUI();
				setProxyAccordingToSettings();
				ApplicationUtilities.checkForUpdates(parentFrame, true, reenableSettingsButtonRunnable);
			}
		});
		checkSettingsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AnimatedIcon checkConnectionAnimation = new AnimatedIcon(ImageBuilder.buildFor("/resources/_progress.gif"));
				checkNetworkSettingsAnimationLabel.setIcon(checkConnectionAnimation);
				disableUI();
				setProxyAccordingToSettings();
				ApplicationUtilities.checkConnection(parentFrame, true, reenableSettingsButtonRunnable);
			}
		});
		// Despite its name, this listener is shared by both radio buttons, so switching either way
		// enables or greys out the host and port controls.
		ActionListener useSystemDefaultsButtonListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validateButtons();
			}
		};
		useSystemDefaultsButton.addActionListener(useSystemDefaultsButtonListener);
		useHTTPProxyButton.addActionListener(useSystemDefaultsButtonListener);

		// Listeners to send an update to the modified-document
		ActionListener buttonListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag is only ever set to TRUE in this class, never cleared.
				getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
			}
		};
		checkForUpdatesOnStartupButton.addActionListener(buttonListener);
		useSystemDefaultsButton.addActionListener(buttonListener);
		useHTTPProxyButton.addActionListener(buttonListener);

		// Loading happens before the key listener is built, so the listener's remembered host and
		// port start from the stored values and the load itself is not counted as an edit.
		loadPreferences();
		KeyListener fieldListener = new KeyListener() {
			private String lastHostContent = proxyHostField.getText();
			private String lastPortContent = proxyPortField.getText();
			@Override
			public void keyPressed(KeyEvent e) {
				checkForChange();
			}
			@Override
			public void keyReleased(KeyEvent e) {
				checkForChange();
			}
			@Override
			public void keyTyped(KeyEvent e) {
				checkForChange();
			}
			// Key events also fire for keys that change nothing, so a change counts only when
			// either field's text differs from the last text seen. For example, pressing an arrow
			// key in "8080" leaves the text unchanged and sets no flag. keyReleased catches text
			// that keyPressed saw before it changed.
			private void checkForChange() {
				if((lastHostContent.equals(proxyHostField.getText()) == false) || (lastPortContent.equals(proxyPortField.getText()) == false)) {
					lastHostContent = proxyHostField.getText();
					lastPortContent = proxyPortField.getText();
					getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
				}
			}
		};
		proxyHostField.addKeyListener(fieldListener);
		proxyPortField.addKeyListener(fieldListener);
	}

	/**
	 * Applies the on-screen choice without saving it. The port filter allows only digits up to
	 * 65535, so parseInt fails only on an empty field, which leaves port 0.
	 */
	private void setProxyAccordingToSettings() {
		if(useHTTPProxyButton.isSelected()) {
			int port = 0;
			try {
				port = Integer.parseInt(proxyPortField.getText());
			} catch (Exception e) { }
			NetworkHandler.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHostField.getText(), port)));
		}
		else {
			NetworkHandler.setProxy(NetworkHandler.getSystemProxy());
		}
	}

	/**
	 * Turns every control back on, then validateButtons greys out host and port again if system
	 * defaults is selected, so the final state matches the radio choice.
	 */
	private void enableUI() {
		parentFrame.enableUI();
		checkForUpdatesOnStartupButton.setEnabled(true);
		useSystemDefaultsButton.setEnabled(true);
		useHTTPProxyButton.setEnabled(true);
		checkForUpdatesButton.setEnabled(true);
		checkSettingsButton.setEnabled(true);
		proxyHostLabel.setEnabled(true);
		proxyPortLabel.setEnabled(true);
		proxyHostField.setEnabled(true);
		proxyPortField.setEnabled(true);
		validateButtons();
	}

	/**
	 * Locks this tab and the parent frame while a check runs; enableUI is the matching reset.
	 */
	private void disableUI() {
		parentFrame.disableUI();
		checkForUpdatesOnStartupButton.setEnabled(false);
		useSystemDefaultsButton.setEnabled(false);
		useHTTPProxyButton.setEnabled(false);
		checkForUpdatesButton.setEnabled(false);
		checkSettingsButton.setEnabled(false);
		proxyHostLabel.setEnabled(false);
		proxyPortLabel.setEnabled(false);
		proxyHostField.setEnabled(false);
		proxyPortField.setEnabled(false);
	}

	/**
	 * Writes the startup flag under the caller's key, then the proxy choice, host and port, and
	 * applies the proxy at once in the same way setProxyAccordingToSettings does.
	 */
	public void savePreferences() {
		Preferences preferences = Starter.getApplication().getPreferences();
		preferences.putBoolean(checkForUpdatesOnStartup, checkForUpdatesOnStartupButton.isSelected());
		preferences.putBoolean(PrefConstants.USE_HTTP_PROXY, useHTTPProxyButton.isSelected());
		preferences.put(PrefConstants.HTTP_PROXY_HOST, proxyHostField.getText());
		// An empty port field is saved as 0 and so reloads as "0".
		int port = 0;
		try {
			port = Integer.parseInt(proxyPortField.getText());
		} catch (Exception e) { }
		preferences.putInt(PrefConstants.HTTP_PROXY_PORT, port);
		if(useHTTPProxyButton.isSelected()) {
			NetworkHandler.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHostField.getText(), port)));
		}
		else {
			NetworkHandler.setProxy(NetworkHandler.getSystemProxy());
		}
	}

	public void loadPreferences() {
		Preferences preferences = Starter.getApplication().getPreferences();
		// The defaults make a fresh install show the caller's startup default, the PrefConstants
		// proxy default, and an empty host and port.
		checkForUpdatesOnStartupButton.setSelected(preferences.getBoolean(checkForUpdatesOnStartup, checkForUpdatesOnStartupDefault));
		// Both radio buttons read the same flag, one of them negated, so exactly one is selected
		// even though the group starts with none.
		useSystemDefaultsButton.setSelected(!preferences.getBoolean(PrefConstants.USE_HTTP_PROXY, PrefConstants.USE_HTTP_PROXY_DEFAULT));
		useHTTPProxyButton.setSelected(preferences.getBoolean(PrefConstants.USE_HTTP_PROXY, PrefConstants.USE_HTTP_PROXY_DEFAULT));
		proxyHostField.setText(preferences.get(PrefConstants.HTTP_PROXY_HOST, ""));
		// get returns the text that putInt stored, and setText passes through the filtering
		// document, so a stored port reappears as its digits.
		proxyPortField.setText(preferences.get(PrefConstants.HTTP_PROXY_PORT, ""));
		validateButtons();
	}

	/**
	 * Host and port controls are enabled only while the HTTP proxy choice is selected; this runs
	 * after loading, after re-enabling and on each radio click.
	 */
	private void validateButtons() {
		if(useHTTPProxyButton.isSelected()) {
			proxyHostLabel.setEnabled(true);
			proxyPortLabel.setEnabled(true);
			proxyHostField.setEnabled(true);
			proxyPortField.setEnabled(true);
		}
		else {
			proxyHostLabel.setEnabled(false);
			proxyPortLabel.setEnabled(false);
			proxyHostField.setEnabled(false);
			proxyPortField.setEnabled(false);
		}
	}

}
