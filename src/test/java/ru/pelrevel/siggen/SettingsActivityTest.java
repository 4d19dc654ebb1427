/*
 * Checks that SettingsActivity fills its widgets from the HFP and APP preference files, and that
 * the apply and cancel buttons store or discard the edits. Apply writes both files, adjusts the
 * music stream volume, raises MainActivity.needRestart and closes the screen. Cancel only closes
 * it. The static restart flag is cleared after each test so that one test's apply cannot affect
 * another's checks.
 */
package ru.pelrevel.siggen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * These are the same two files MainActivity reads. The tests seed them before opening the
	 * screen and read them back after a button click.
	 */
	private final SharedPreferences ext = app.getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
	private final SharedPreferences settings = app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	@After
	public void noRestartLeft() {
		// needRestart is static, so it is reset here to start the next test with it false.
		MainActivity.needRestart = false;
	}

	private static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static Spinner spinner(SettingsActivity s, int id) {
		return (Spinner) s.findViewById(id);
	}

	private static CheckBox checkBox(SettingsActivity s, int id) {
		return (CheckBox) s.findViewById(id);
	}

	@Test
	public void showsStoredValues() {
		ext.edit().putString("cw_id_message", "de RA3ABC").putInt("use_cw_id", 1).putInt("i_speed2", 0)
				.putInt("i_txfreq", 20).putInt("i_period", 3).putInt("use_lsb", 1).commit();
		settings.edit().putInt("a_volume", 5).putInt("keep_screen", 1).commit();
		SettingsActivity s = open();
		assertEquals("de RA3ABC", ((EditText) s.findViewById(R.id.etCwIdMessage)).getText().toString());
		assertTrue(checkBox(s, R.id.checkBoxUseCwId).isChecked());
		assertTrue(checkBox(s, R.id.checkBoxScreenOn).isChecked());
		assertTrue(checkBox(s, R.id.checkBoxLsb).isChecked());
		assertEquals(0, spinner(s, R.id.spinnerSpeed2).getSelectedItemPosition());
		// A stored i_txfreq of 20 selects the spinner item whose text is "2500 Hz".
		assertEquals("2500 Hz", spinner(s, R.id.spinnerTxFreq).getSelectedItem());
		assertEquals(3, spinner(s, R.id.spinnerPeriod).getSelectedItemPosition());
		// Volume and spinner position are off by one: a stored a_volume of 5 selects position 4.
		assertEquals(4, spinner(s, R.id.spinnerAvolume).getSelectedItemPosition());
	}

	@Test
	public void applyStoresEverythingAndCloses() {
		ext.edit().putInt("ch_counter", 5).commit();
		SettingsActivity s = open();
		((EditText) s.findViewById(R.id.etCwIdMessage)).setText("  de RA3ABC/QRP portable ");
		checkBox(s, R.id.checkBoxUseCwId).setChecked(true);
		checkBox(s, R.id.checkBoxScreenOn).setChecked(true);
		checkBox(s, R.id.checkBoxLsb).setChecked(true);
		spinner(s, R.id.spinnerSpeed2).setSelection(0);
		spinner(s, R.id.spinnerTxFreq).setSelection(25);
		spinner(s, R.id.spinnerPeriod).setSelection(4);
		// Position 2 is stored as a_volume 3 and applied to the music stream as 3.
		spinner(s, R.id.spinnerAvolume).setSelection(2);
		s.findViewById(R.id.setApplyButton).performClick();

		assertEquals(0, ext.getInt("i_speed2", -1));
		assertEquals(25, ext.getInt("i_txfreq", -1));
		assertEquals(4, ext.getInt("i_period", -1));
		assertEquals(1, ext.getInt("use_lsb", -1));
		assertEquals("de RA3ABC/QRP po", ext.getString("cw_id_message", null));
		assertEquals(1, ext.getInt("use_cw_id", -1));
		// Apply increases ch_counter by one, from the seeded 5 to 6.
		assertEquals(6, ext.getInt("ch_counter", -1));
		assertEquals(1, settings.getInt("keep_screen", -1));
		assertEquals(3, settings.getInt("a_volume", -1));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Changes such as the keep-screen box set the restart flag that MainActivity acts on when
		// it resumes.
		assertTrue(MainActivity.needRestart);
		assertTrue(s.isFinishing());
	}

	@Test
	public void applyLeavesAnUnchangedVolume() {
		// The stream volume is set before opening the screen, so the spinner starts on the current
		// level.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		SettingsActivity s = open();
		s.findViewById(R.id.setApplyButton).performClick();
		// Apply with nothing changed writes no a_volume, leaves the stream at 2, and does not ask
		// for a restart.
		assertFalse(settings.contains("a_volume"));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(MainActivity.needRestart);
	}

	@Test
	public void cancelStoresNothingAndCloses() {
		SettingsActivity s = open();
		checkBox(s, R.id.checkBoxScreenOn).setChecked(true);
		spinner(s, R.id.spinnerPeriod).setSelection(2);
		s.findViewById(R.id.setCancelrButton).performClick();
		// Both preference files stay empty even though widgets were changed before the click.
		assertTrue(ext.getAll().isEmpty());
		assertTrue(settings.getAll().isEmpty());
		assertFalse(MainActivity.needRestart);
		assertTrue(s.isFinishing());
	}
}
