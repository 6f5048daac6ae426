/*
 * Starts the application and a local HTTP server process from stubs/server, then drives the update
 * check, the connection check, the proxy test and the feedback form through the Swing windows and
 * checks what they show. The static fields are shared by every test: the application, the server
 * process, the folder under the user's home whose files the server reads and writes, and the
 * server URL. The URL reaches the code under test only through a system property, so a test that
 * changes it must set it back. The server process is ended once, after all tests.
 */
package com.dalvara.base.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvara.base.util.ApplicationUtilities;
import com.dalvara.base.util.ui.dialog.FeedbackFrame;
import com.dalvara.base.util.ui.dialog.UpdateInformationFrame;
import com.dalvara.base.util.ui.panel.NetworkPreferencesTabPanel;
import com.dalvara.ts.TestSupport;
import com.dalvara.ts.core.TaskTillDawnApplication;
import com.dalvara.ts.ui.frame.PreferencesFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Feedback, the update check and the connection check, against the server stand-in in stubs/server.
 */
class NetworkHandlerTest {

	private static TaskTillDawnApplication application;
	private static Process server;
	private static File folder;
	private static String serverURL;

	@BeforeAll
	static void start() throws Exception {
		application = TestSupport.start(new Properties());
		folder = new File(System.getProperty("user.home"), "server");
		folder.mkdirs();
		// Removes feedback left from an earlier run in the same home folder, so the feedback test
		// can assert that no file exists before a valid submission.
		new File(folder, "feedback.txt").delete();
		Files.writeString(new File(folder, "history").toPath(), "Version 2.5\n[new] Tasks in folders\n[fixed] The tray menu\n");
		// The error stream is merged into standard output, so the first line read below is
		// whatever the process prints first.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/UpdateServer.java", "0", folder.getPath())
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		serverURL = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1) + "/";
		System.setProperty(NetworkHandler.SERVER_URL_PROPERTY, serverURL);
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	@Test
	void updateCheckShowsTheHistoryOfANewerVersionOnly() throws Exception {
		// The server now reports the application's own version, so the check must say no updates
		// were found and open no update window.
		Files.writeString(new File(folder, "version").toPath(), application.getApplicationVersion() + "\n");
		TestSupport.later(application::handleUpdateCheck);
		assertTrue(TestSupport.answerOptionPane("OK").contains("No updates found"));
		assertNull(TestSupport.onEdt(() -> application.getUIManager().getLastRegisteredApplicationWindow(UpdateInformationFrame.class)));

		Files.writeString(new File(folder, "version").toPath(), "2.5\n");
		TestSupport.later(application::handleUpdateCheck);
		UpdateInformationFrame frame = (UpdateInformationFrame) TestSupport.waitForWindow(w -> w instanceof UpdateInformationFrame, "the update window");
		JList<?> history = TestSupport.find(frame, JList.class, l -> true).get(0);
		// The history file has three lines, so the list holds three entries and entry 1 is the
		// second line.
		assertEquals(3, (int) TestSupport.onEdt(() -> history.getModel().getSize()));
		assertEquals("[new] Tasks in folders", String.valueOf(history.getModel().getElementAt(1)).trim());
		TestSupport.onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	@Test
	void connectionCheckSucceedsAgainstTheServerAndFailsAgainstAClosedPort() throws Exception {
		ApplicationUtilities.checkConnection(true);
		assertEquals("The connection check succeeded.", TestSupport.answerOptionPane("OK"));

		// Port 1 on localhost is expected to refuse the connection; the finally block restores the
		// server URL so tests that run later still reach the server.
		System.setProperty(NetworkHandler.SERVER_URL_PROPERTY, "http://localhost:1/");
		try {
			ApplicationUtilities.checkConnection(true);
			assertTrue(TestSupport.answerOptionPane("OK").startsWith("The connection check failed."));
		} finally {
			System.setProperty(NetworkHandler.SERVER_URL_PROPERTY, serverURL);
		}
	}

	@Test
	void proxyTestWithAPortAboveTheLastEndsWithItsAnswerAndTheTabUsable() throws Exception {
		PreferencesFrame preferences = TestSupport.onEdt(() -> {
			application.handlePreferences();
			return application.getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class);
		});
		TestSupport.waitUntil(preferences::isShowing, "the preferences");
		NetworkPreferencesTabPanel network = TestSupport.find(preferences, NetworkPreferencesTabPanel.class, p -> true).get(0);
		// The second text field of the Network tab is taken as the proxy port, and the first as
		// the host.
		JTextField port = TestSupport.find(network, JTextField.class, f -> true).get(1);
		TestSupport.onEdt(() -> {
			TestSupport.click(network, "Use an HTTP proxy");
			TestSupport.find(network, JTextField.class, f -> true).get(0).setText("localhost");
			// 70000 is above 65535, the highest TCP port, so the test expects a failed check and
			// the port field enabled again afterwards.
			port.setText("70000");
			return null;
		});
		TestSupport.later(() -> TestSupport.click(network, "Test settings"));
		assertTrue(TestSupport.answerOptionPane("OK").startsWith("The connection check failed."));
		TestSupport.waitUntil(port::isEnabled, "the Network tab enabled again");
		TestSupport.onEdt(() -> {
			preferences.dispose();
			return null;
		});
	}

	@Test
	void feedbackIsStoredByTheServerAndOneWithoutNameIsRefused() throws Exception {
		TestSupport.onEdt(() -> {
			application.handleFeedback();
			return null;
		});
		FeedbackFrame frame = (FeedbackFrame) TestSupport.waitForWindow(w -> w instanceof FeedbackFrame, "the feedback form");
		JTextPane comment = TestSupport.find(frame, JTextPane.class, JTextPane::isEditable).get(0);
		TestSupport.onEdt(() -> {
			comment.setText("Works fine");
			TestSupport.click(frame, "Send");
			return null;
		});
		// Without a name the form refuses to send: it stays open and the server writes no feedback
		// file.
		assertEquals("Please enter your name.", TestSupport.answerOptionPane("OK"));
		assertTrue(frame.isShowing());
		assertTrue(!new File(folder, "feedback.txt").exists());

		TestSupport.onEdt(() -> {
			TestSupport.find(frame, JTextField.class, f -> true).get(0).setText("Ada");
			TestSupport.click(frame, "Send");
			return null;
		});
		assertEquals("Thank you for your feedback!", TestSupport.answerOptionPane("OK"));
		TestSupport.waitUntil(() -> !frame.isShowing(), "the form to close");
		assertTrue(Files.readString(new File(folder, "feedback.txt").toPath()).contains("Ada"));
		// A successful submission must also set the feedbackSent preference.
		assertTrue(application.getPreferences().getBoolean("feedbackSent", false));
	}
}
