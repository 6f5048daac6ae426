package com.dalvara.base.util.ui.dialog;

import com.dalvara.base.Starter;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.imaging.ImageBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class UpdateInformationFrame extends AbstractApplicationWindow {

	/*
	 // ################################################
	 // -> Attributes
	 // ################################################
	 */

	// ---> Constants

	public static enum CloseState {
		/**
		 * These states are declared, but no close path in this class sets or reports one.
		 */
		REMIND_ME_LATER, SKIP_UPDATE, DOWNLOAD_NOW
	};

	// --> UI

	/**
	 * Button to postpone the update ({@link CloseState#REMIND_ME_LATER})
	 */
	private JButton remindMeLaterButton;

	/**
	 * Button to navigate to download-page this will dispose this dialog ({@link CloseState#DOWNLOAD_NOW})
	 */
	private JButton downloadButton;

	// --> Meta

	/**
	 * The latest version-number that is available
	 */
	private String latestVersion;

	/**
	 * The version-history to display
	 */
	private String versionHistory;

	/*
	 // ################################################
	 // -> Construtors
	 // ################################################
	 */

	public UpdateInformationFrame(String latestVersion, String versionHistory)
	{
		// allow the user to press ESC to leave the dialog (-> "Remind me later")
		setAllowEscapeToCloseWindow(true);

		// set meta attributes
		this.latestVersion = latestVersion;
		this.versionHistory = versionHistory;

		// apply application icon-image to frame
		String resourcePath = null;
		switch (Starter.getApplication().getPlatform()) {
			case OS_X:
				resourcePath = "update_dialog_icon_mac.png";
				break;
			default:
				resourcePath = "update_dialog_icon_win.png";
		}

		// The platform icon wins. The generic icon is tried only if the platform file is absent,
		// and if neither exists the frame keeps its default icon.
		if (getClass().getResource("/resources/" + resourcePath) != null) {
			setIconImage(ImageBuilder.buildFor("/resources/" + resourcePath).getImage());
		} else if (getClass().getResource("/resources/" + "update_dialog_icon.png") != null) {
			setIconImage(ImageBuilder.buildFor("/resources/" + "update_dialog_icon.png").getImage());
		}

		// The UI is built only after latestVersion and versionHistory are assigned, because initUI
		// reads both.
		initUI();
	}

	/*
	 // ################################################
	 // -> Methods
	 // ################################################
	 */

	/**
	 * Called to initialize the UI
	 */
	private void initUI() {
		// The window title and the information text both use the "UpdateAvailable" key, one as a
		// label and one as a message.
		setTitle(Starter.getApplication().getLabel("UpdateAvailable"));
		setLayout(new BorderLayout());

		// dispose the dialog when it gets closed (-> "Remind me later")
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// create a panel to hold our controls
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// fill panel with UI components
		addInformationText(contentPanel, BorderLayout.NORTH);
		addVersionHistory(contentPanel, BorderLayout.CENTER);
		addDialogButtons(contentPanel, BorderLayout.SOUTH);

		// set content-panel to dialog
		add(contentPanel, BorderLayout.CENTER);

		// make "download now" default button
		getRootPane().setDefaultButton(downloadButton);

		// resolve and apply all action listeners
		addActionListeners();

		// if we made it up to here pack and apply minimum size
		setPreferredSize(new Dimension(640, 480));
		// The preferred size of 640x480 is set before pack, so pack sizes the frame from it. The
		// frame can still shrink down to 400x300.
		setMinimumSize(new Dimension(400, 300));
		pack();
	}

	/**
	 * Resolves and applies the action listeners for the UI
	 */
	private void addActionListeners() {
		// resolve "remind me later" action
		remindMeLaterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// dispose dialog
				dispose();
			}
		});

		// resolve "download now" action
		downloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// navigate to downloads page
				try {
					// A failure to open the URL is ignored, and the frame is still disposed
					// afterwards.
					Starter.getApplication().openURL(Starter.getApplication().getLabel("DownloadsURL"));
				} catch (IOException e1) {
					// silently ignore, nothing we can do about it
				}

				// dispose frame
				dispose();
			}
		});
	}

	/**
	 * Adds the information text (containing the new version number) to a parent panel
	 *
	 * @param parentPanel     the panel to add the controls to
	 * @param panelConstraint the panels constraints in it's parent layout
	 */
	private void addInformationText(JPanel parentPanel, String panelConstraint) {
		// add label to parent panel with constraints
		parentPanel.add(new JLabel(getMessage("UpdateAvailable", getApplication().getApplicationName(),
				this.latestVersion)), panelConstraint);
	}

	/**
	 * Adds the version-history list to a parent panel
	 *
	 * @param parentPanel     the panel to add the control to
	 * @param panelConstraint the panels constraints in it's parent layout
	 */
	private void addVersionHistory(JPanel parentPanel, String panelConstraint) {
		// create a JList to hold the version history
		final JList historyList = new JList(new DefaultListModel());

		// apply a custom selectionModel, that will always return false on list-item-selection
		historyList.setSelectionModel(new DefaultListSelectionModel() {
			// With these overrides no row ever reports itself as selected, so the list stays
			// read-only looking. The selected flag is also forced to false in the renderer below.
			public boolean isSelectedIndex(int index) {
				return false;
			}

			public boolean isSelectionEmpty() {
				return false;
			}
		});

		// create a custom cell-renderer for the list, that has the ability of displaying icons
		// (aka "[new] everything!" with a nice little icon of a "new"-ribbon, etc)
		DefaultListCellRenderer customListRenderer = new DefaultListCellRenderer() {
			// our custom label control
			private JLabel label;

			// our fonts to use
			private final Font headerFont = new Font(getFont().getName(), Font.PLAIN, getFont().getSize());
			// Entries use a font two points smaller than headers, built from the renderer's own
			// default font.
			private final Font entryFont = new Font(getFont().getName(), Font.PLAIN, getFont().getSize() - 2);

			// our icons to use
			private final Icon newIcon = ImageBuilder.buildFor("/resources/version_history_new.png");
			private final Icon improvedIcon = ImageBuilder.buildFor("/resources/version_history_improved.png");
			private final Icon fixedIcon = ImageBuilder.buildFor("/resources/version_history_fixed.png");

			// our icon-string prefixes
			private final String newString = Starter.getApplication().getLabel("New");
			private final String improvedString = Starter.getApplication().getLabel("Improved");
			private final String fixedString = Starter.getApplication().getLabel("Fixed");

			// our borders (to accommodate for the leading/trailing and in-between icon)
			private final Border headerBorder = BorderFactory.createEmptyBorder(3, 3, 3, 1);
			private final Border entryBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
					boolean hasFocus) {
				// get component
				label = (JLabel) super.getListCellRendererComponent(list, value, index, false, hasFocus);

				if (value != null) {
					// set the correct icon
					label.setFont(this.entryFont);
					label.setBorder(this.entryBorder);
					// The prefix lengths used by substring (5, 10, 7) must match the tag lengths
					// exactly. A line such as "[new] Foo" becomes "<New label>: Foo". A tag with
					// no text after it gives just the label and ": ".
					if (value.toString().startsWith("[new]")) {
						label.setText(this.newString + ": " + value.toString().substring(5).trim());
						label.setIcon(this.newIcon);
					} else if (value.toString().startsWith("[improved]")) {
						label.setText(this.improvedString + ": " + value.toString().substring(10).trim());
						label.setIcon(this.improvedIcon);
					} else if (value.toString().startsWith("[fixed]")) {
						label.setText(this.fixedString + ": " + value.toString().substring(7).trim());
						label.setIcon(this.fixedIcon);
					} else {
						// Any line without a known tag is treated as a header, in the base font
						// size and with the wider header border.
						label.setText(value.toString());
						label.setFont(this.headerFont);
						label.setBorder(this.headerBorder);
					}
				}

				return label;
			}
		};
		historyList.setCellRenderer(customListRenderer);

		// fill the list
		fillHistoryList(historyList, this.versionHistory);
		// Selecting index 0 only sets the model's state; the overridden isSelectedIndex still
		// reports no row as selected.
		historyList.setSelectedIndex(0);

		// create a scroll-pane to hold the list
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(historyList);

		// add the panel to the parent panel
		parentPanel.add(scrollPane, panelConstraint);
	}

	/**
	 * Adds a panel containing the "dialog-buttons" to a panel
	 *
	 * @param parentPanel     the panel to add the controls to
	 * @param panelConstraint the panels constraints in it's parent layout
	 */
	private void addDialogButtons(JPanel parentPanel, String panelConstraint) {
		// create a panel to align the buttons to the right side
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		// create the "remind me later" button
		this.remindMeLaterButton = new JButton(Starter.getApplication().getLabel("RemindMeLater"));

		// create the "download now" button
		this.downloadButton = new JButton(Starter.getApplication().getLabel("DownloadNow"));

		// add buttons to panel
		buttonPanel.add(this.remindMeLaterButton);
		buttonPanel.add(this.downloadButton);

		// add panel to parent
		parentPanel.add(buttonPanel, panelConstraint);
	}

	/**
	 * Fills a JList with each line of the given string
	 *
	 * @param list          the list to fill
	 * @param historyString the string to fill the list with
	 */
	private void fillHistoryList(JList list, String historyString) {
		// Carriage returns are stripped first so CRLF text splits like LF text. A null history
		// string throws here. An empty string still yields one blank entry, which the renderer
		// shows as a header line.
		for (String s : historyString.replaceAll("\\r", "").split("\n")) {
			((DefaultListModel) list.getModel()).addElement(s.trim());
		}
	}
}
