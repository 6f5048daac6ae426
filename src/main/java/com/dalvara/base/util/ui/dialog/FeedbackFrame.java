/*
 * A resizable window that collects a name, email, website and free-text comment and posts them as
 * feedback for a given article id. The constructor picks a platform icon and initUI builds the
 * layout, storing the inputs and buttons in fields that the listeners use later. Send disables the
 * inputs and closing, shows a progress animation, and calls NetworkHandler.postFeedback on a
 * daemon thread. Each outcome is then passed back to the event queue to restore the UI. On result
 * code 0 the window records FEEDBACK_SENT in the preferences and closes; otherwise it shows the
 * returned description or a generic error.
 */
package com.dalvara.base.util.ui.dialog;

import com.dalvara.base.Starter;
import com.dalvara.base.constants.PrefConstants;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.imaging.AnimatedIcon;
import com.dalvara.base.ui.imaging.ImageBuilder;
import com.dalvara.base.ui.layout.VerticalFlowLayout;
import com.dalvara.base.util.net.NetworkHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class FeedbackFrame extends AbstractApplicationWindow 
{
	/**
	 * These component fields are assigned in addTextArea and addDialogButtons and stay null until
	 * initUI has called both.
	 */
	private JButton sendButton;
	private JButton cancelButton;
	private JTextPane comment;
	private JTextField username;
	private JTextField webpage;
	private JTextField email;
	private JLabel sendFeedbackAnimationLabel;
	/**
	 * Passed unchanged to postFeedback as the feedback target.
	 */
	private final int targetArticleId;

	public FeedbackFrame(final int targetArticleId)
	{
		// Set options to close window
		setAllowEscapeToCloseWindow(true);

		// Remember the article id we have to send the feedback to
		this.targetArticleId = targetArticleId;

		String iconFilename = null;
		switch (getApplication().getPlatform()) {
		case OS_X:
			iconFilename = "feedback_dialog_icon_mac.png";
			break;
		default:
			iconFilename = "feedback_dialog_icon_win.png";
			break;
		}
		// Check, whether resource is available
		if (getClass().getResource("/resources/" + iconFilename) != null) {
			setIconImage(ImageBuilder.buildFor("/resources/" + iconFilename).getImage());
		}
		else if (getClass().getResource("/resources/feedback_dialog_icon.png") != null) {
			setIconImage(ImageBuilder.buildFor("/resources/feedback_dialog_icon.png").getImage());
		}

		initUI();
	}

	private void initUI() {
		setTitle(getLabel("SendFeedback"));
		setResizable(true);
		setLayout(new BorderLayout());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Set up content panel
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// The content panel gets the information text at NORTH, the input area at CENTER and the
		// buttons at SOUTH.
		addInformationText(contentPanel);

		addTextArea(contentPanel);

		addDialogButtons(contentPanel);

		add(contentPanel, BorderLayout.CENTER);

		// Set default button
		getRootPane().setDefaultButton(sendButton);

		// Must run after addDialogButtons, because it attaches to the buttons that method creates.
		addActionListeners();

		// The same size is also set as the minimum, so the window can grow but never shrink below
		// 430x600.
		setPreferredSize(new Dimension(430, 600));
		setMinimumSize(new Dimension(430, 600));
		pack();
		
		username.requestFocus();
	}

	/**
	 * Blocking the close keeps the frame alive while the worker thread is still running; enableUI
	 * is the exact mirror and runs on every outcome.
	 */
	private void disableUI() {
		// Disable input elements and prevent user from closing
		cancelButton.setEnabled(false);
		sendButton.setEnabled(false);
		comment.setEnabled(false);
		webpage.setEnabled(false);
		email.setEnabled(false);
		username.setEnabled(false);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

	private void enableUI() {
		// Enable input elements and allow user to close
		cancelButton.setEnabled(true);
		sendButton.setEnabled(true);
		comment.setEnabled(true);
		webpage.setEnabled(true);
		email.setEnabled(true);
		username.setEnabled(true);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	private void addActionListeners() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Show loading animation
				AnimatedIcon anim = new AnimatedIcon(ImageBuilder.buildFor("/resources/_progress.gif"));

				// Disabling before the thread starts stops a second click from starting a parallel
				// submission.
				disableUI();

				// Show loading animation
				sendFeedbackAnimationLabel.setIcon(anim);
				
				// The animation label shrinks from its 20x20-dot reserved size to 16x16 dots,
				// converted to pixels.
				sendFeedbackAnimationLabel.setSize(
						getApplication().getUIManager().getPixelsForDots(new Dimension(16, 16)));

				// Send comment
				// Create worker thread to submit comment
				final Runnable r = new Runnable() {
					// postFeedback blocks on the network, so it runs here rather than on the event
					// thread; every branch posts its UI changes back with EventQueue.invokeLater.
					public void run() {
						try {
							final NetworkHandler.Result result = NetworkHandler.postFeedback(targetArticleId,
									username.getText(),
									email.getText(), webpage.getText(),
									comment.getText());
							// No exception, notify that submission ok
							final Runnable r = new Runnable() {
								public void run() {
									sendFeedbackAnimationLabel.setIcon(null);
									enableUI();
									// Only result code 0 counts as success; any other code keeps
									// the window open with the inputs re-enabled so the user can
									// retry.
									if (result.getResultCode() == 0) {
										// The preference is written before the thank-you dialog
										// and before the window is disposed.
										Starter.getApplication().getPreferences().putBoolean(PrefConstants.FEEDBACK_SENT, true);
										JOptionPane.showMessageDialog(FeedbackFrame.this, getMessage("ThanksForFeedback"));
										// Allow user to close dialog now
										setVisible(false);
										dispose();
									}
									else {
										JOptionPane.showMessageDialog(FeedbackFrame.this, result.getResultDescription());
									}
								}
							};
							EventQueue.invokeLater(r);
						} catch (MalformedURLException e) {
							// Url improper
							final Runnable r = new Runnable() {
								// MalformedURLException is a subclass of IOException, so it has to
								// be caught first; both branches reset the UI and show the same
								// FeedbackError message.
								public void run() {
									sendFeedbackAnimationLabel.setIcon(null);
									enableUI();
									JOptionPane.showMessageDialog(FeedbackFrame.this, getMessage("FeedbackError"));
								}
							};
							EventQueue.invokeLater(r);
						} catch (IOException e) {
							// Network failure, e.g. when not connected to the internet
							final Runnable r = new Runnable() {
								public void run() {
									sendFeedbackAnimationLabel.setIcon(null);
									enableUI();
									JOptionPane.showMessageDialog(FeedbackFrame.this, getMessage("FeedbackError"));
								}
							};
							EventQueue.invokeLater(r);
						}
					}
				};

				// As a daemon thread, a pending submission does not keep the JVM running once the
				// application exits.
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				thread.setName("SubmitCommentThread");
				thread.start();
			}
		});

	}

	private void addInformationText(JPanel contentPanel) {
		// Set up text
		JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		// The application name is passed as a format argument to the SendFeedbackMessage text.
		textPane.setText(getMessage("SendFeedbackMessage", getApplication().getApplicationName()));
		textPane.setOpaque(false);
		textPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		contentPanel.add(textPane, BorderLayout.NORTH);
	}

	/**
	 * Builds the scrollable comment pane under three label and field rows in a vertical flow, then
	 * wraps it with the privacy note below.
	 */
	private void addTextArea(JPanel contentPanel) {
		comment = new JTextPane();
		comment.setEditable(true);

		JScrollPane textScroll = new JScrollPane();
		textScroll.getViewport().add(comment);

		JPanel textPanel = new JPanel(new BorderLayout());

		// Add a border around input panels on non-mac platforms
		if (getApplication().getPlatform() != AbstractApplication.Platform.OS_X) 
			textPanel.setBorder(BorderFactory.createTitledBorder(""));

		// The comment scroll pane takes CENTER, so it gets all the extra space when the window is
		// resized.
		textPanel.add(textScroll, BorderLayout.CENTER);

		JPanel inputPanel = new JPanel(new VerticalFlowLayout());

		JPanel usernamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel usernameLabel = new JLabel(Starter.getApplication().getLabel("YourName") + "*");

		usernamePanel.add(usernameLabel);
		username = new JTextField();
		usernamePanel.add(username);

		// Labels are 100 dots wide and fields 250 dots, both keeping their natural heights, so the
		// three rows line up as columns.
		usernameLabel.setPreferredSize(new Dimension(
				getApplication().getUIManager().getPixelsForDots(100),
				usernameLabel.getPreferredSize().height));
		username.setPreferredSize(new Dimension(
				getApplication().getUIManager().getPixelsForDots(250),
				username.getPreferredSize().height));

		inputPanel.add(usernamePanel);

		JPanel emailPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel emailLabel = new JLabel(Starter.getApplication().getLabel("YourEMail"));
		emailPanel.add(emailLabel);
		email = new JTextField();
		emailPanel.add(email);
		emailLabel.setPreferredSize(new Dimension(
				getApplication().getUIManager().getPixelsForDots(100),
				emailLabel.getPreferredSize().height));
		email.setPreferredSize(new Dimension(
				getApplication().getUIManager().getPixelsForDots(250),
				email.getPreferredSize().height));
		inputPanel.add(emailPanel);

		JPanel websitePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel websiteLabel = new JLabel(Starter.getApplication().getLabel("YourWebsite"));
		websitePanel.add(websiteLabel);
		webpage = new JTextField();
		websitePanel.add(webpage);
		websiteLabel.setPreferredSize(new Dimension(
				getApplication().getUIManager().getPixelsForDots(100),
				websiteLabel.getPreferredSize().height));
		webpage.setPreferredSize(new Dimension(
				getApplication().getUIManager().getPixelsForDots(250),
				webpage.getPreferredSize().height));
		inputPanel.add(websitePanel);

		textPanel.add(inputPanel, BorderLayout.NORTH);

		JPanel textWrapperPanel = new JPanel(new BorderLayout());
		// The privacy note sits at SOUTH of the wrapper, below the input panel placed at CENTER.
		addPrivacyInformationPanel(textWrapperPanel);

		textWrapperPanel.add(textPanel, BorderLayout.CENTER);

		contentPanel.add(textWrapperPanel, BorderLayout.CENTER);
	}

	private void addPrivacyInformationPanel(JPanel contentPanel) {
		JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		textPane.setText(Starter.getApplication().getMessage("FeedbackPrivacyProtection"));
		textPane.setOpaque(false);
		// Same font family as the pane, plain style, with a size of 9 dots converted to pixels.
		textPane.setFont(new Font(textPane.getFont().getName(), Font.PLAIN, getApplication().getUIManager().getPixelsForDots(9)));
		textPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.add(textPane, BorderLayout.SOUTH);
	}

	private void addDialogButtons(JPanel contentPanel) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		cancelButton = new JButton(Starter.getApplication().getLabel("Cancel"));
		sendButton = new JButton(Starter.getApplication().getLabel("Send"));

		buttonPanel.add(cancelButton);
		buttonPanel.add(sendButton);

		// The 20x20-dot space is reserved up front so the button row does not shift when the
		// progress icon appears.
		sendFeedbackAnimationLabel = new JLabel();
		sendFeedbackAnimationLabel.setSize(getApplication().getUIManager().getPixelsForDots(20),
				getApplication().getUIManager().getPixelsForDots(20));
		sendFeedbackAnimationLabel.setPreferredSize(
				getApplication().getUIManager().getPixelsForDots(new Dimension(20, 20)));
		buttonPanel.add(sendFeedbackAnimationLabel);

		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

}
