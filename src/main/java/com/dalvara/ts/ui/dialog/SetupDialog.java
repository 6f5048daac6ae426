/*
 * Runs a two-step first-start wizard that asks whether the application should start automatically
 * and whether it should check for updates on startup. The constructor builds the widgets once in
 * initUI, which then shows step 0. Next and Back move currentStep, and switchStep rebuilds the
 * center panel for that step. The four radio buttons are fields that outlive each rebuild, so a
 * choice made on one step is kept when the user goes back. Closing the dialog by any route ends in
 * windowClosed, which writes both choices to the preferences and applies the autostart choice.
 */
package com.dalvara.ts.ui.dialog;

import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.dialog.AbstractApplicationDialog;
import com.dalvara.base.ui.layout.VerticalFlowLayout;
import com.dalvara.base.util.system.AutostartHelper;
import com.dalvara.ts.constants.PrefConstants;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

public class SetupDialog extends AbstractApplicationDialog {
    private static final Logger logger = Logger.getLogger(SetupDialog.class.getName());
    /**
     * Index of the step on screen, from 0 to LAST_STEP; a value past LAST_STEP makes switchStep
     * close the dialog.
     */
    private int currentStep = 0;
    private static final int LAST_STEP = 1;
    private JPanel setupPanel;
    private JLabel currentStepLabel;
    private JButton nextButton;
    private JButton previousButton;

    private JRadioButton enableUpdateCheckButton;
    private JRadioButton disableUpdateCheckButton;
    private JRadioButton enableAutoStartupButton;
    private JRadioButton disableAutoStartupButton;

    public SetupDialog(Window parent, Dialog.ModalityType modalityType) {
	super(parent, modalityType);
	// DISPOSE_ON_CLOSE makes the close box, Escape and Done all end in a disposed window, which
	// fires windowClosed and so saves the choices.
	setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	setAllowEscapeToCloseDialog(true);
	initUI();
    }

    private void nextStep() {
	currentStep++;
	switchStep();
    }

    private void previousStep() {
	currentStep--;
	switchStep();
    }

    /**
     * Clears the center panel and refills it for currentStep. Pressing Next on the last step
     * raises currentStep to 2, which falls to the default branch and disposes the dialog instead
     * of drawing a third step.
     */
    private void switchStep() {
	setupPanel.removeAll();
	switch (currentStep) {
	case 0:
	    addAutoStartupOption(setupPanel);
	    break;
	case 1:
	    addUpdateCheckOnStartupOption(setupPanel);
	    break;
	default:
	    dispose();
	    return;
	}

	// Shows a one-based position: step 0 gives "1" of "2", since LAST_STEP is 1.
	currentStepLabel.setText(getMessage("dialog.setupDialog.stepXofX", new Object[] { String.valueOf(currentStep + 1),
		String.valueOf(LAST_STEP + 1) }));
	// Back is disabled on step 0, so currentStep never goes below 0.
	previousButton.setEnabled(currentStep > 0);
	previousButton.setText("< " + getLabel("common.button.back"));
	if (currentStep == LAST_STEP) {
	    nextButton.setText(getLabel("common.button.done"));
	} else {
	    nextButton.setText(getLabel("common.button.next") + " >");
	}

	// Makes the panel lay out and repaint the components just swapped in.
	setupPanel.updateUI();
    }

    private void initUI() {
	setTitle(getLabel("dialog.setupDialog.title"));
	setResizable(false);
	setLayout(new BorderLayout());

	JPanel panel = new JPanel(new BorderLayout());
	panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

	setupPanel = new JPanel(new VerticalFlowLayout());
	if (getApplication().getPlatform() != AbstractApplication.Platform.OS_X) {
	    setupPanel.setBorder(BorderFactory.createTitledBorder((String) null));
	}

	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	nextButton = new JButton();
	previousButton = new JButton();
	currentStepLabel = new JLabel();
	buttonPanel.add(currentStepLabel);
	buttonPanel.add(previousButton);
	buttonPanel.add(nextButton);

	enableUpdateCheckButton = new JRadioButton(getLabel("common.button.yes"));
	disableUpdateCheckButton = new JRadioButton(getLabel("common.button.no"));
	// Exactly one button of each pair starts selected, taken from the stored value or its default.
	if (getApplication().getPreferences().getBoolean(PrefConstants.CHECK_FOR_UPDATES_ON_STARTUP, PrefConstants.CHECK_FOR_UPDATES_ON_STARTUP_DEFAULT)) {
	    enableUpdateCheckButton.setSelected(true);
	} else {
	    disableUpdateCheckButton.setSelected(true);
	}

	enableAutoStartupButton = new JRadioButton(getLabel("common.button.yes"));
	disableAutoStartupButton = new JRadioButton(getLabel("common.button.no"));
	// Autostart falls back to true when the preference has never been stored.
	if (getApplication().getPreferences().getBoolean(PrefConstants.AUTO_STARTUP, true)) {
	    enableAutoStartupButton.setSelected(true);
	} else {
	    disableAutoStartupButton.setSelected(true);
	}

	panel.add(setupPanel, BorderLayout.CENTER);
	panel.add(buttonPanel, BorderLayout.SOUTH);

	add(panel, BorderLayout.CENTER);

	// Enter triggers Next, so the wizard can be stepped through and finished from the keyboard.
	getRootPane().setDefaultButton(nextButton);
	addActionListeners();

	setMinimumSize(new Dimension(550, 330));

	// Draws step 0 and sets the button texts; every field that switchStep uses must exist before
	// this call.
	switchStep();
    }

    private void addActionListeners() {
	nextButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		nextStep();
	    }
	});
	previousButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		previousStep();
	    }
	});
	addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(WindowEvent e) {
		if (getDefaultCloseOperation() == WindowConstants.DO_NOTHING_ON_CLOSE) {
		    return;
		}
	    }

	    @Override
	    public void windowClosed(WindowEvent e) {
		// Runs after dispose whichever way the dialog was closed, so the choices are saved even
		// when the user leaves before the last step.
		saveChanges();
	    }
	});
    }

    /**
     * Stores each yes/no pair as the selection of its yes button. The preference is written on the
     * calling thread. The autostart change is then handed to AutostartHelper on a new thread, so
     * the window-closed handler returns without waiting for it.
     */
    private void saveChanges() {
	if (enableUpdateCheckButton.isSelected() || disableUpdateCheckButton.isSelected()) {
	    getApplication().getPreferences().putBoolean(PrefConstants.CHECK_FOR_UPDATES_ON_STARTUP,
		    enableUpdateCheckButton.isSelected());
	    if (logger.isLoggable(Level.FINE)) {
		logger.log(Level.FINE,
			"Stored preference CHECK_FOR_UPDATES_ON_STARTUP: "
				+ enableUpdateCheckButton.isSelected());
	    }
	}
	if (enableAutoStartupButton.isSelected() || disableAutoStartupButton.isSelected()) {
	    final boolean enable = enableAutoStartupButton.isSelected();
	    getApplication().getPreferences().putBoolean(PrefConstants.AUTO_STARTUP, enable);
	    Runnable autostartTask = new Runnable() {
		@Override
		public void run() {
		    AutostartHelper.setAutostartEnabled(enable);
		}
	    };
	    new Thread(autostartTask).start();
	}
    }

    /**
     * Adds the update-check question and its yes/no buttons to the given panel. A new ButtonGroup
     * is made each time the step is shown and keeps the two buttons exclusive.
     */
    private void addUpdateCheckOnStartupOption(JPanel panel) {
	JPanel optionPanel = new JPanel(new VerticalFlowLayout());
	optionPanel.setOpaque(false);
	JPanel choicePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	choicePanel.setOpaque(false);
	ButtonGroup bg = new ButtonGroup();
	bg.add(enableUpdateCheckButton);
	bg.add(disableUpdateCheckButton);
	choicePanel.add(enableUpdateCheckButton);
	choicePanel.add(disableUpdateCheckButton);
	JTextPane pane = new JTextPane();
	pane.setEditable(false);
	pane.setOpaque(false);
	pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	pane.setText(getMessage("dialog.setupDialog.enableUpdateCheckOnStartup", new Object[] { getApplication().getApplicationName() }));
	optionPanel.add(pane);
	optionPanel.add(choicePanel);
	panel.add(optionPanel);
    }

    /**
     * Same layout as the update-check step, for the automatic startup question; the message text
     * is filled with the application name.
     */
    private void addAutoStartupOption(JPanel panel) {
	JPanel optionPanel = new JPanel(new VerticalFlowLayout());
	optionPanel.setOpaque(false);
	JPanel choicePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	choicePanel.setOpaque(false);
	ButtonGroup bg = new ButtonGroup();
	bg.add(enableAutoStartupButton);
	bg.add(disableAutoStartupButton);
	choicePanel.add(enableAutoStartupButton);
	choicePanel.add(disableAutoStartupButton);
	JTextPane pane = new JTextPane();
	pane.setEditable(false);
	pane.setOpaque(false);
	pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	pane.setText(getMessage("dialog.setupDialog.enableAutomaticStartup", new Object[] { getApplication().getApplicationName() }));
	optionPanel.add(pane);
	optionPanel.add(choicePanel);
	panel.add(optionPanel);
    }

}
