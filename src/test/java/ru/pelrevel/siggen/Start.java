/*
 * Launches the app in Robolectric with both permissions granted and nativeLibraryDir pointed at
 * target/native, then prints the title, the period line, the send button's state and every menu
 * item's state. Launching also starts the transmitter, which writes its progress to a log file in
 * the working directory. The test clears that log first, then polls it until the listening line
 * appears. TransmitterTest reuses launch, the log helpers and await.
 */
package ru.pelrevel.siggen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

// The start: launches the app in Robolectric as a device would and prints what the main screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * A relative path, so the log lands in the directory the tests are run from.
	 */
	public static final File TRANSMITTER_LOG = new File("siggen_sh.log");
	/**
	 * The exact line the transmitter logs once it is listening on REMOTE_SOCKET1, including the
	 * newline.
	 */
	public static final String LISTENING = "listening on " + MainActivity.REMOTE_SOCKET1 + "\n";

	// The device's part: grants the two permissions, installs the native folder, and launches MainActivity.
	public static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WAKE_LOCK);
		// Setting the native library directory before the activity is built lets the activity find
		// the native folder during creation.
		app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
		// Runs the lifecycle step by step instead of calling setup(), which would also call
		// postCreate.
		return Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
	}

	public static String transmitterLog() {
		try {
			// The bytes are decoded with the platform's default charset.
			return new String(Files.readAllBytes(TRANSMITTER_LOG.toPath()));
		} catch (IOException e) {
			// A log that is missing or unreadable counts as empty, so waits keep polling instead
			// of throwing.
			return "";
		}
	}

	public static void clearTransmitterLog() throws IOException {
		// Opening a FileOutputStream without append truncates the log, or creates it if it does
		// not exist.
		new FileOutputStream(TRANSMITTER_LOG).close();
	}

	// Waits for the condition for ten seconds at most.
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked up to 200 times, 50 ms apart, and the loop stops as soon as it
		// holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// A final check, so a timeout fails the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void start() throws Exception {
		clearTransmitterLog();
		MainActivity main = launch().get();
		System.out.println("Title: " + main.getActionBar().getTitle());
		System.out.println(((TextView) main.findViewById(R.id.tvPeriod)).getText());
		System.out.println("Send message enabled: " + main.findViewById(R.id.buttonSendMessage).isEnabled());
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("Menu " + item.getTitle() + " enabled: " + item.isEnabled());
		}
		// The transmitter starts asynchronously, so its log is printed only after the listening
		// line has appeared.
		await(() -> transmitterLog().contains(LISTENING));
		System.out.print("Transmitter (" + TRANSMITTER_LOG + "): " + transmitterLog());
	}
}
