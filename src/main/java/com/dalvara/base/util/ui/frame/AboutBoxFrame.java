package com.dalvara.base.util.ui.frame;

import com.dalvara.base.Starter;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.imaging.ImageBuilder;
import com.dalvara.base.ui.layout.VerticalFlowLayout;
import com.dalvara.base.util.ApplicationUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class AboutBoxFrame extends AbstractApplicationWindow {

	/*
	 // ################################################
	 // -> Attributes
	 // ################################################
	 */

	// ---> Constants

	private final int feedbackArticleID;

	// ---> UI

	/**
	 * Button to visit the application-website
	 */
	private JButton visitWebpageButton;

	/**
	 * Button to open the feedback for a given knowledge-base article-id {@link AboutBoxFrame#feedbackArticleID}
	 */
	private JButton sendFeedbackButton;

	/*
	 // ################################################
	 // -> Constructors
	 // ################################################
	 */

	public AboutBoxFrame(int feedbackArticleID)
	{
		// remember the feedback article and dispose the window when it gets closed
		this.feedbackArticleID = feedbackArticleID;
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// allow the user to press ESC to leave the dialog
		setAllowEscapeToCloseWindow(true);

		// initialize the UI
		initUI();
	}

	/*
	 // ################################################
	 // -> Methods
	 // ################################################
	 */

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(boolean visible) {
		// forward to super method
		super.setVisible(visible);

		// lock window size
		setResizable(false);

		// call pack to auto-size window
		pack();
	}

	/**
	 * Called to build the UI
	 */
	private void initUI() {
		// apply a new window layout
		setLayout(new BorderLayout());
		setTitle(Starter.getApplication().getLabel("About"));

		// create a layout panel using a vertical flow-layout
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new VerticalFlowLayout());

		// add an icon to the panel (use JLabel for centering capabilities)
		final JLabel iconLabel = new JLabel();
		iconLabel.setIcon(ImageBuilder.buildFor("/resources/aboutbox_icon.png"));
		iconLabel.setHorizontalAlignment(JLabel.CENTER);
		iconLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));

		// add the application name (as a label)
		final JLabel appNameLabel = new JLabel(Starter.getApplication().getApplicationName());
		appNameLabel.setHorizontalAlignment(JLabel.CENTER);
		appNameLabel.setFont(new Font(appNameLabel.getFont().getName(), Font.BOLD, appNameLabel.getFont().getSize() + 2));
		appNameLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		// add the application version (as a label)
		final JLabel versionNumberLabel = new JLabel(Starter.getApplication().getLabel("Version")
				+ " "
				+ Starter.getApplication().getApplicationVersion());
		versionNumberLabel.setHorizontalAlignment(JLabel.CENTER);
		versionNumberLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));

		// add the components to the content panel
		contentPanel.add(iconLabel);
		contentPanel.add(appNameLabel);
		contentPanel.add(versionNumberLabel);

		// add credits placeholder
		final JTextPane creditsPane = new JTextPane();
		creditsPane.setEditable(false);

		// The year placeholder in the notice never falls below 2014, even if the system clock runs
		// earlier.
		int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
		if (year < 2014) {
			year = 2014;
		}

		// Every occurrence of "${YEAR}" in the NOTICE resource is replaced before the text is
		// formatted.
		fillTextPane(creditsPane, ApplicationUtilities.getResourceAsString("/resources/NOTICE").replace("${YEAR}", String.valueOf(year)));

		// put credits pane in scroll-pane
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(creditsPane);
		// The 300x300 size is passed through the UI manager's dots-to-pixels conversion before it
		// is used as the preferred size.
		scrollPane.setPreferredSize(getApplication().getUIManager().getPixelsForDots(new Dimension(300, 300)));
		contentPanel.add(scrollPane);

		// add the content panel to the main window
		add(contentPanel, BorderLayout.CENTER);

		// add a button to visit the application homepage
		this.visitWebpageButton = new JButton(Starter.getApplication().getLabel("VisitWebsite"));
		this.visitWebpageButton.putClientProperty("JButton.buttonType", "gradient");
		contentPanel.add(this.visitWebpageButton);

		// add a button to open the feedback-form for a given knowledge-base article-id {@see #AboutBoxFrame.feedbackArticleID}
		this.sendFeedbackButton = new JButton(Starter.getApplication().getLabel("SendFeedback"));
		this.sendFeedbackButton.putClientProperty("JButton.buttonType", "gradient");
		contentPanel.add(this.sendFeedbackButton);

		// reset caret position of pane (otherwise it auto-scrolls to the bottom)
		creditsPane.setCaretPosition(0);

		// add action listeners to buttons
		addActionListeners();
	}

	/**
	 * Adds the action listeners for the dialog buttons
	 */
	private void addActionListeners() {
		// add action listener for feedback-button
		this.sendFeedbackButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ApplicationUtilities.sendFeedback(AboutBoxFrame.this.feedbackArticleID);
			}
		});

		// add action listener for "Visit Website"-Button
		this.visitWebpageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Errors while opening the homepage are ignored and the About window stays
					// open.
					Starter.getApplication().openURL(getLabel("HomepageURL"));
				} catch (IOException e1) {
					// simply ignore, nothing we can do about it
				}
			}
		});
	}

	/**
	 * Fills a text pane with a formatted text
	 *
	 * @param creditsPane the pane to fill
	 * @param creditsText the credits text to use
	 */
	private void fillTextPane(JTextPane creditsPane, String creditsText) {
		// change font size
		creditsPane.setFont(new Font(creditsPane.getFont().getName(), Font.PLAIN, creditsPane.getFont().getSize() - 2));

		// get styled document
		StyledDocument doc = (StyledDocument) creditsPane.getDocument();

		// create a plain text attribute set
		SimpleAttributeSet plainText = new SimpleAttributeSet();

		// create plain header attribute set
		SimpleAttributeSet headerText = new SimpleAttributeSet();
		StyleConstants.setAlignment(headerText, StyleConstants.ALIGN_CENTER);
		StyleConstants.setSpaceBelow(headerText, 5 + 2);

		// create a plain list attribute set
		SimpleAttributeSet listText = new SimpleAttributeSet();
		StyleConstants.setAlignment(listText, StyleConstants.ALIGN_LEFT);
		StyleConstants.setSpaceAbove(listText, 0);
		StyleConstants.setSpaceBelow(listText, 0);

		// remove all carriage-returns
		String[] newLines = creditsText.replace("\r", "").split("\n");

		try {
			// a string-builder to collect consecutive lines
			StringBuilder collectedLines = new StringBuilder();

			// insert text
			for (String s : newLines) {
				// A line starting with "-" counts as a header. Two marker characters are cut from
				// each end, so "--Foo--" becomes "Foo". A header line shorter than four characters
				// makes substring throw.
				if (s.startsWith("-")) {
					// if we bump into a header line, add all previous collected lines (if any), and set their attributes
					if (collectedLines.length() != 0) {
						// Paragraph attributes are applied at the end offset before the collected
						// text is inserted, so the pending paragraph takes list alignment with no
						// extra spacing.
						doc.setParagraphAttributes(doc.getLength(), collectedLines.length(), listText, false);
						doc.insertString(doc.getLength(), collectedLines.toString(), plainText);

						// reset string-builder
						collectedLines = new StringBuilder();
					}

					// cut off the two marker characters on both ends
					String headerLine = s.substring(2, s.length() - 2);

					// set header attributes to header only -> the new line after gets the fallback list-attributes
					doc.setParagraphAttributes(doc.getLength(), headerLine.length() + 1, headerText, false);

					// add a "opaque" jpanel to the text-pane with the header text nicely aligned
					JPanel headerPanel = new JPanel();
					headerPanel.add(new JLabel(headerLine));
					headerPanel.setOpaque(true);

					// set the component to the document as a attribute-set
					SimpleAttributeSet attrSet = new SimpleAttributeSet();
					// The header is inserted as an embedded panel component, so its text is drawn
					// by the JLabel inside that panel rather than as styled document text.
					StyleConstants.setComponent(attrSet, headerPanel);

					// add the header text and a line break to the document
					doc.insertString(doc.getLength(), headerLine + '\n', attrSet);
				} else {
					// Consecutive non-header lines are buffered and inserted in one call, each
					// with its newline added back.
					collectedLines.append(s);
					collectedLines.append('\n');
				}
			}

			// if there are any remaining lines, add them now and set their attributes
			if (collectedLines.length() != 0) {
				// Lines left after the last header are flushed here, since no later header arrives
				// to trigger the flush.
				doc.setParagraphAttributes(doc.getLength(), collectedLines.length(), listText, false);
				doc.insertString(doc.getLength(), collectedLines.toString(), plainText);
			}

		} catch (BadLocationException e1) {
			// output stacktrace, add further exception handling if needed
			e1.printStackTrace();
		}
	}
}
