/*
 * Drives the transmitter started by Start.launch through MainActivity's button, menu items and
 * settings restart, and through direct socket sends. Each result is checked by polling the
 * transmitter's log. Before each test, the log is cleared and the test waits until the transmitter
 * is listening. After each test, an exit command is sent if the log has not already recorded one,
 * so every test ends with the transmitter gone.
 */
package ru.pelrevel.siggen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelrevel.siggen.Start.await;
import static ru.pelrevel.siggen.Start.transmitterLog;

import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

// MainActivity started as the start starts it, driving the transmitter stand-in; its log is read back.
@RunWith(RobolectricTestRunner.class)
public class TransmitterTest {

	/**
	 * A suffix match, because the transmitter logs the exit command after a byte-count prefix.
	 */
	private static final String EXIT = ": " + MainActivity.REMOTE_SOCKET_EXIT_CMD + "\n";

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		Start.clearTransmitterLog();
		controller = Start.launch();
		main = controller.get();
		await(() -> transmitterLog().contains(Start.LISTENING));
	}

	@After
	public void exitTransmitter() throws Exception {
		// Tests that already ended the transmitter are skipped here, because a second exit command
		// would find no listener.
		if (!transmitterLog().contains(EXIT)) {
			NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, MainActivity.REMOTE_SOCKET_EXIT_CMD);
			await(() -> transmitterLog().contains(EXIT));
		}
	}

	@Test
	public void launchLinksTheNativeFolderAndStartsTheTransmitter() throws Exception {
		Path lib = new File(main.getApplicationInfo().dataDir, "lib").toPath();
		assertTrue(Files.isSymbolicLink(lib));
		// Launching creates a symbolic link named lib in the data directory, pointing at the
		// canonical native folder path.
		assertEquals(new File("target/native").getCanonicalPath(), Files.readSymbolicLink(lib).toString());
	}

	@Test
	public void sendMessageStartsTransmitting() throws Exception {
		main.findViewById(R.id.buttonSendMessage).performClick();
		// The send button delivers the start command as a single 27-byte message.
		await(() -> transmitterLog().contains("received 27 bytes: " + MainActivity.REMOTE_SOCKET_START_TX_CMD + "\n"));
	}

	@Test
	public void abortItemAbortsTransmitting() throws Exception {
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_abort_tx));
		await(() -> transmitterLog().contains(": " + MainActivity.REMOTE_SOCKET_ABORT_TX_CMD + "\n"));
	}

	@Test
	public void exitItemEndsTransmitterAndActivity() throws Exception {
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_exit));
		await(() -> transmitterLog().contains(EXIT));
		// The activity logs "Shell return: 0" once the transmitter's shell has exited cleanly, and
		// the test waits for that entry.
		await(() -> ShadowLog.getLogsForTag(MainActivity.LOGTAG).stream().anyMatch(l -> l.msg.equals("Shell return: 0")));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(main.isFinishing());
	}

	@Test
	public void keepScreenChangeRestarts() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBox) settings.findViewById(R.id.checkBoxScreenOn)).setChecked(true);
		settings.findViewById(R.id.setApplyButton).performClick();
		// The restart flag is checked on resume: the activity shows a toast, exits the
		// transmitter, clears the flag and finishes.
		controller.pause().resume();
		assertEquals(main.getString(R.string.do_reboot_for_settings), ShadowToast.getTextOfLatestToast());
		await(() -> transmitterLog().contains(EXIT));
		assertFalse(MainActivity.needRestart);
		assertTrue(main.isFinishing());
	}

	@Test
	public void sendAsciiSendsTextWithoutNulAndNothingWhenEmpty() throws Exception {
		// An empty send logs nothing, and "cq" arrives as exactly 2 bytes with no trailing NUL, so
		// the log holds only these two lines.
		NativeLib.sendAsciiToUnixSocket(MainActivity.REMOTE_SOCKET1, "");
		NativeLib.sendAsciiToUnixSocket(MainActivity.REMOTE_SOCKET1, "cq");
		await(() -> transmitterLog().contains("received 2 bytes: cq\n"));
		assertEquals(Start.LISTENING + "received 2 bytes: cq\n", transmitterLog());
	}
}
