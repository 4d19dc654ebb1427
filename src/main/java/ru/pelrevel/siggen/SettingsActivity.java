/*
 * Settings screen for the signal generator. onResume loads saved values from two preference files
 * into the widgets; Apply reads them back, clamps them and writes the signal options to
 * HFP_PREFERENCES, then bumps a change counter in that file, and finally stores the screen and
 * volume options in APP_PREFERENCES and sets the music stream volume. A change to the keep-screen
 * box sets MainActivity.needRestart. Cancel closes the screen without saving anything.
 */
package ru.pelrevel.siggen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class SettingsActivity extends Activity {

	public static final String LOGTAG = "SigGenSettingsActivity";
	private EditText cwIdMessage;
	private CheckBox cbUseCwId;
	private CheckBox cbScreenOn;
	private CheckBox cbLsb;
	private Spinner spinAvolume;
	private Spinner spinSpeed2;
	private Spinner spinTxFreq;
	private Spinner spinPeriod;
	/**
	 * Keep-screen value loaded in onResume; Apply compares the checkbox with it to tell whether a
	 * restart is needed.
	 */
	private int iScreenOn=0; 
	/**
	 * Stored volume on the 1..15 scale; -1 until onResume loads it. Apply compares against it so
	 * an unchanged volume is neither saved nor reapplied.
	 */
	private int     aVol = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		cwIdMessage= (EditText) findViewById(R.id.etCwIdMessage);
		cbUseCwId=(CheckBox) findViewById(R.id.checkBoxUseCwId);
		cbScreenOn=(CheckBox)findViewById(R.id.checkBoxScreenOn);
		cbLsb=(CheckBox)findViewById(R.id.checkBoxLsb);
		spinSpeed2=(Spinner)findViewById(R.id.spinnerSpeed2);
		spinTxFreq=(Spinner)findViewById(R.id.spinnerTxFreq);
		spinPeriod=(Spinner)findViewById(R.id.spinnerPeriod);
		spinAvolume=(Spinner) findViewById(R.id.spinnerAvolume);
		// Cancel Apply buttons ----------------------------------------------------
		Button cancelButton = (Button) findViewById(R.id.setCancelrButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button applyButton = (Button) findViewById(R.id.setApplyButton);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int  iScreenOn_new = cbScreenOn.isChecked() ? 1:0;
				if(iScreenOn_new != iScreenOn) MainActivity.needRestart = true;
				int    iUseLsb = cbLsb.isChecked() ? 1:0;
				// The mask limits the value to 0 or 1.
				final int     i_speed2 = ((int) spinSpeed2.getSelectedItemId()) & 0x0001;
				Log.i(LOGTAG,  "speedIndex2="+i_speed2);
				final int     i_txfreq = ((int) spinTxFreq.getSelectedItemId()) & 0x00FF;
				// The logged frequency is index*100+500 Hz, so index 12 (the default in onResume)
				// is logged as 1700 Hz.
				Log.i(LOGTAG, "TxFreq: "+((i_txfreq*100)+500)+" Hz  Index="+i_txfreq);
				int i_period = (int) spinPeriod.getSelectedItemId();
				if(i_period<0) i_period=0;
				if(i_period>4) i_period=4;
				// Message fetch
				String cw_id_message= cwIdMessage.getText().toString().trim();
				// The message is capped at 16 characters and trimmed again because the cut can
				// leave a trailing space; the cleaned text is written back into the field.
				if(cw_id_message.length()>16) cw_id_message=cw_id_message.substring(0,16);
				cw_id_message=cw_id_message.trim();
				if(cw_id_message.length()<1) cw_id_message= "";
				cwIdMessage.setText(cw_id_message);
				int iUseCwId = cbUseCwId.isChecked() ? 1:0;

				SharedPreferences prefs =  SettingsActivity.this.getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
				SharedPreferences.Editor  editor = prefs.edit();
				editor.putInt   ("i_speed2", i_speed2);
				editor.putInt   ("i_txfreq", i_txfreq);
				editor.putInt   (MainActivity.HFP_PREFERENCES_PERIOD, i_period);
				editor.putInt   ("use_lsb",  iUseLsb);
				editor.putString("cw_id_message", cw_id_message);
				editor.putInt   ("use_cw_id", iUseCwId);
				editor.apply();

				// Wait little bit 
				try { Thread.sleep(150);} catch(InterruptedException e)  { e.printStackTrace(); }

				// pick new counter
				int change_counter = prefs.getInt("ch_counter",1);
				// Incremented on every Apply and wrapped from 10000 back to 1; with no stored
				// value the first save writes 2.
				++change_counter;
				if(change_counter>10000) change_counter=1;
				editor = prefs.edit();
				editor.putInt   ("ch_counter", change_counter);
				editor.apply();
				//------------------------------------------------

				SharedPreferences settings = SettingsActivity.this.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
				SharedPreferences.Editor  editor2 = settings.edit();

				editor2.putInt (MainActivity.APP_PREFERENCES_KEEP_SCREEN, iScreenOn_new);

				// Spinner index 0..14 maps to volume 1..15.
				int a_vol = (int)spinAvolume.getSelectedItemId() & 0x00FF;
				if( aVol != (a_vol+1)) {
				    aVol = a_vol+1;	
				    editor2.putInt(MainActivity.APP_PREFERENCES_AVOLUME, aVol);
				    setVolume(aVol);
				}
				editor2.apply();
				SettingsActivity.this.finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOGTAG, "onResume ...");
		SharedPreferences prefs =  SettingsActivity.this.getSharedPreferences(MainActivity.HFP_PREFERENCES,Context.MODE_PRIVATE);
		// Defaults apply when nothing has been saved yet: empty-use flags, speed index 1,
		// frequency index 12 and period 0.
		String cw_id_message = prefs.getString("cw_id_message", "de XX0XXX");
		cwIdMessage.setText(cw_id_message);
		int iUseCwId = prefs.getInt("use_cw_id", 0);
		if(iUseCwId!=0) cbUseCwId.setChecked(true);
		else 			cbUseCwId.setChecked(false);
		// Masked to 0 or 1 so the selection stays within the two speed entries.
		final int i_speed2    = prefs.getInt("i_speed2", 1)  & 1;
		final int i_txfreq    = prefs.getInt("i_txfreq", 12);
		int i_period   = prefs.getInt(MainActivity.HFP_PREFERENCES_PERIOD, 0);
		if(i_period<0) i_period=0;
		if(i_period>4) i_period=4;
		int use_lsb = prefs.getInt("use_lsb",0);
		spinSpeed2.setSelection(i_speed2);
		spinTxFreq.setSelection(i_txfreq);
		spinPeriod.setSelection(i_period);

		// get audio volume  and screen parms
		SharedPreferences  settings = SettingsActivity.this.getSharedPreferences(MainActivity.APP_PREFERENCES,Context.MODE_PRIVATE);
		// Stored volume defaults to 10 and becomes a spinner index by subtracting one, clamped to
		// 0..14; aVol keeps the raw stored value.
		int a_volume = settings.getInt(MainActivity.APP_PREFERENCES_AVOLUME, 10);
        aVol = a_volume;
		a_volume--;
		if(a_volume <0)  a_volume=0;
		if(a_volume >14) a_volume=14;
		spinAvolume.setSelection(a_volume);

		iScreenOn = settings.getInt(MainActivity.APP_PREFERENCES_KEEP_SCREEN, 0);
		if(iScreenOn!=0) cbScreenOn.setChecked(true);
		else  cbScreenOn.setChecked(false);

		if(use_lsb!=0) cbLsb.setChecked(true);
		else  cbLsb.setChecked(false);
	}

	/**
	 * Scales a 0..15 value to the device's own maximum with integer division, so vol 10 with a
	 * maximum of 25 becomes 250/15 = 16. It also routes the hardware volume keys to the music
	 * stream while this screen is shown.
	 */
	public void setVolume(int vol) {

        AudioManager  audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG,"Max audio volume: "+max);
        if(max!=15) vol=(vol*max)/15;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,vol, 0);
        int newVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG,"New volume: "+newVol);
     }

}
