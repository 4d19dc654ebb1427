/*
 * Checks MainActivity under Robolectric: what a first launch stores and shows, how stored settings
 * change the period line, the buttons, the screen flag and the volume, and how the wake lock
 * follows the activity's lifecycle. It also covers the permission request, the settings menu item,
 * and the two static file readers. Most tests share launch(), which grants both permissions before
 * building the activity, because without them creation stops early. Values are read back through
 * the same SharedPreferences files and AudioManager that the activity writes.
 */
package ru.pelrevel.siggen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Gives each test its own scratch directory, which is deleted afterwards, for the file-reading
	 * checks.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	// Launches as the device does with the permissions granted, without the native folder installed.
	private MainActivity launch() {
		// The grant has to come before setup(), because the activity checks the permissions while
		// it is being created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WAKE_LOCK);
		// setup() runs the whole create, start, resume and visible sequence, so the returned
		// activity is already showing and holds its wake lock.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Inflates a new RoboMenu through the activity's own onCreateOptionsMenu, so the abort item's
	 * enabled state is whatever the activity sets while building the menu.
	 */
	private static boolean abortEnabled(MainActivity main) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.action_abort_tx).isEnabled();
	}

	private static String periodLine(MainActivity main) {
		return ((TextView) main.findViewById(R.id.tvPeriod)).getText().toString();
	}

	private int musicVolume() {
		return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void firstLaunchStoresDefaultsAndShowsManualPeriod() {
		MainActivity main = launch();
		assertEquals("IFSK Beacon V1.0", main.getActionBar().getTitle());
		assertEquals("Period: manual", periodLine(main));
		assertTrue(main.findViewById(R.id.buttonSendMessage).isEnabled());
		assertTrue(abortEnabled(main));
		SharedPreferences ext = app.getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
		// The first launch writes every default into the HFP file. A -1 fallback would show that a
		// key was missing rather than stored as 0.
		assertEquals(1, ext.getInt("i_speed2", -1));
		assertEquals(12, ext.getInt("i_txfreq", -1));
		assertEquals(1, ext.getInt("ch_counter", -1));
		assertEquals(0, ext.getInt("use_lsb", -1));
		assertEquals(0, ext.getInt("i_period", -1));
		assertEquals("de XX0XXX", ext.getString("cw_id_message", null));
		assertEquals(0, ext.getInt("use_cw_id", -1));
		// The stored internal path is the app's files directory, taken as an absolute path.
		assertEquals(app.getFilesDir().getAbsolutePath(),
				app.getSharedPreferences(MainActivity.INIT_PREFERENCES, Context.MODE_PRIVATE).getString("intpath", null));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// With no keep_screen setting stored, the window does not get FLAG_KEEP_SCREEN_ON.
		assertFalse(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		// With no a_volume setting stored, the test expects the music stream at 10 after the first
		// launch.
		assertEquals(10, musicVolume());
	}

	@Test
	public void storedSettingsSetPeriodScreenAndVolume() {
		// Settings are committed before launch so that onCreate reads them. commit() writes
		// synchronously, unlike apply().
		app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putInt(MainActivity.APP_PREFERENCES_KEEP_SCREEN, 1).putInt(MainActivity.APP_PREFERENCES_AVOLUME, 7).commit();
		app.getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putInt(MainActivity.HFP_PREFERENCES_PERIOD, 2).commit();
		MainActivity main = launch();
		// A stored i_period of 2 is shown as a five-minute period, while 0 on first launch shows
		// as manual.
		assertEquals("Period: every 5 min", periodLine(main));
		// While a period is set, both the send button and the abort item are disabled.
		assertFalse(main.findViewById(R.id.buttonSendMessage).isEnabled());
		assertFalse(abortEnabled(main));
		assertTrue(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		// The stored a_volume of 7 is applied to the music stream at launch.
		assertEquals(7, musicVolume());
	}

	@Test
	public void wakeLockIsReleasedWhenScreenIsRecreatedOrClosed() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WAKE_LOCK);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Keeps the first instance's lock so it can be checked after the activity is recreated.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// recreate() destroys this instance and builds a new one. The old lock must be released
		// and the new instance must hold a fresh one.
		controller.recreate();
		assertFalse(first.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Takes the recreated activity down through pause, stop and destroy. Its wake lock must
		// not stay held afterwards.
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void withoutPermissionsAsksForThemAndStops() {
		// No permissions are granted here, so the activity asks for both at once, in this order.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertArrayEquals(new String[] { Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WAKE_LOCK },
				shadowOf(main).getLastRequestedPermission().requestedPermissions);
		// An empty period line shows that creation stopped before the screen was filled in.
		assertEquals("", periodLine(main));
	}

	@Test
	public void settingsItemOpensSettings() {
		MainActivity main = launch();
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readsTextAndDataFromFiles() throws Exception {
		File f = folder.newFile();
		// Five bytes are written: three non-ASCII bytes followed by 'v' and '1'. Each byte maps to
		// one character of the expected text.
		Files.write(f.toPath(), new byte[] { (byte) 0xcf, (byte) 0xf0, (byte) 0xe8, 'v', '1' });
		assertEquals("\u041f\u0440\u0438v1", MainActivity.getTextFromFile(f));
		byte[] ba = new byte[16];
		// getDataFromFile returns the byte count, here 5, and copies the bytes into the larger
		// buffer starting at index 0, so '1' lands at index 4.
		assertEquals(5, MainActivity.getDataFromFile(f, ba));
		assertEquals('1', ba[4]);

		// A directory gives "" as text and -1 as data, while a missing file gives "" and -2. The
		// two error codes are how callers tell the cases apart.
		assertEquals("", MainActivity.getTextFromFile(folder.getRoot()));
		assertEquals(-1, MainActivity.getDataFromFile(folder.getRoot(), ba));
		File missing = new File(folder.getRoot(), "missing");
		assertEquals("", MainActivity.getTextFromFile(missing));
		assertEquals(-2, MainActivity.getDataFromFile(missing, ba));
	}
}
