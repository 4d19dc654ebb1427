/*
 * Runs the main screen of the beacon app and sends fixed command strings to a native helper
 * process. onCreate holds a partial wake lock, writes the stored transmit settings back with
 * normalised values, and records the files directory path. Each onResume then checks permissions,
 * repairs the lib link if needed, and starts the bundled shell binary on a background MicroShell
 * thread. It also applies the stored period and volume. The send button and the abort and exit
 * menu items only send command strings to REMOTE_SOCKET1 through NativeLib. When the static
 * needRestart flag is set, the next onResume sends the exit command and finishes instead.
 */
package ru.pelrevel.siggen;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MainActivity extends Activity {

	public static final String LOGTAG = "siggenMainActivity";

	public static final byte RX_FLAG_HEADER_MSG = 1; // Header, Message
	public static final byte RX_FLAG_HEADER_BEACON = 2; // Header, Beacon
	public static final byte RX_FLAG_HEADER_ACK = 3; // Header, Acknowledge
	public static final byte RX_FLAG_BODY_BEACON = 4; // Body, Beacon
	public static final byte RX_FLAG_BODY_MSG_GOOD = 5; // Body, Message, Good
	public static final byte RX_FLAG_BODY_MSG_BAD = 6; // Body, Message, Bad

	public static final int RX_LAMP_GRAY = 0; // Base gray color
	public static final int RX_LAMP_BUSY = 1; // RX busy
	public static final int RX_LAMP_YELLOW = 2;
	public static final int RX_LAMP_GREEN = 3;
	public static final int RX_LAMP_RED = 4;
	public static final int RX_LAMP_GREEN_AT_GRAY = 5;

	/**
	 * Socket name passed to NativeLib for every command in this class; the three command strings
	 * below are the only payloads sent.
	 */
	public static final String REMOTE_SOCKET1 = "@ru.pelrevel.siggen.rx.in";
	public static final String REMOTE_SOCKET_EXIT_CMD = "ru.pelrevel.siggen.exit";
	public static final String REMOTE_SOCKET_START_TX_CMD = "ru.pelrevel.siggen.txstart";
	public static final String REMOTE_SOCKET_ABORT_TX_CMD = "ru.pelrevel.siggen.txabort";

	/**
	 * Static so that onCreate, the exit menu item, onNeedRestart and onDestroy share one lock;
	 * each release path sets it to null so a later path skips the release.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Checked first in onResume; when true the activity shuts the helper down and finishes instead
	 * of starting the shell.
	 */
	public static volatile boolean needRestart = false;

	private SharedPreferences spSettings;
	private SharedPreferences spSettingsExt;
	
	private Button enterMsgButton = null;

	private TextView tvPeriod;
	/**
	 * Period index loaded in onResume and clamped to 0..4; 0 enables the send button and the abort
	 * menu item, and any other value disables both.
	 */
	private int iPeriod = 0;
	
	public static String strMessages[] = { " ", " " };

	public static final String APP_PREFERENCES = "siggen_settings";
	public static final String APP_PREFERENCES_KEEP_SCREEN = "keep_screen";
	public static final String APP_PREFERENCES_AVOLUME = "a_volume";
	public static final String HFP_PREFERENCES = "hfp_ext_set";
	public static final String HFP_PREFERENCES_PERIOD = "i_period";
	public static final String INIT_PREFERENCES = "init_ext_set";

	public static File fWorkDir;

	private int soundVol = -1;

	final android.os.Handler myHandler = new android.os.Handler();
	ListView mList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOGTAG, "onCreate ..." );
        
		setContentView(R.layout.activity_main);
		
		// If the package lookup fails, the action bar keeps its default title.
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    String version = pInfo.versionName;
		    ActionBar ab = getActionBar();
		    ab.setTitle("IFSK Beacon V"+version);
		} catch (NameNotFoundException e) 
		{
		    
		}

		
		// Acquired on every onCreate and released only by the exit item, onNeedRestart or
		// onDestroy.
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOGTAG);
		wakeLock.acquire();

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		Log.i(LOGTAG, "Display width: "+width);
		
		tvPeriod = (TextView) findViewById(R.id.tvPeriod);
		
		spSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		// Any nonzero keep_screen value both keeps the screen on and turns it on when the window
		// shows.
		if (spSettings.getInt(APP_PREFERENCES_KEEP_SCREEN, 0) != 0) {
			getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		spSettingsExt = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);
		// The & 1 keeps only the low bit, so a stored 3 becomes 1 and a stored 2 becomes 0.
		int speed = spSettingsExt.getInt("i_speed2", 1) & 1;
		int txfreq = spSettingsExt.getInt("i_txfreq", 12);
		int cch = spSettingsExt.getInt("ch_counter", 1);
		int lsb = spSettingsExt.getInt("use_lsb", 0);
		int ip = spSettingsExt.getInt(HFP_PREFERENCES_PERIOD, 0);
		String cw_id_msg = spSettingsExt.getString("cw_id_message", "de XX0XXX");
		int cw_id = spSettingsExt.getInt("use_cw_id", 0);
		
		// Writes every value back, defaults included, so each key is present after the first
		// launch and the speed is stored as its masked bit.
		SharedPreferences.Editor editor1 = spSettingsExt.edit();
		editor1.putInt("i_speed2", speed);
		editor1.putInt("i_txfreq", txfreq);
		editor1.putInt("use_lsb", lsb);
		editor1.putInt(HFP_PREFERENCES_PERIOD, ip);
		editor1.putString("cw_id_message", cw_id_msg);
		editor1.putInt("use_cw_id", cw_id);
		editor1.putInt("ch_counter", cch);
		editor1.apply();

		
		// Stores the absolute path of the app files directory under intpath in a separate
		// preferences file.
		SharedPreferences spSettings2 = getSharedPreferences(INIT_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = spSettings2.edit();
		fWorkDir = getFilesDir();
		fWorkDir.mkdirs();
		editor2.putString("intpath", fWorkDir.getAbsolutePath());
		editor2.apply();
		
		enterMsgButton = (Button) findViewById(R.id.buttonSendMessage); 
		enterMsgButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onStartTone();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Enabled only when iPeriod is 0; onResume calls invalidateOptionsMenu after loading
		// iPeriod, so this runs again with the new value.
		MenuItem mi = menu.findItem(R.id.action_abort_tx);
		if(mi != null)
		{
			if(iPeriod == 0)
			{
				mi.setEnabled(true);
			} else
			{
				mi.setEnabled(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.i(LOGTAG, "onOptionsItemSelected ..." );		
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent j = new Intent(getBaseContext(), SettingsActivity.class);
			startActivity(j);

			return true;
		}

		// Sends the abort command and returns at once without waiting for any reply.
		if (id == R.id.action_abort_tx) {
			NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1,
					REMOTE_SOCKET_ABORT_TX_CMD);
			return true;
		}

		// Sends exit to the helper, drops the wake lock and pauses 100 ms before finishing the
		// activity.
		if (id == R.id.action_exit) {
			NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
			if(wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;		
			}
		    Sleep(100);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(LOGTAG, "onPause ..." );
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(LOGTAG, "onStop ..." );
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOGTAG, "onResume ..." );
		// The restart path returns early, so no shell is started and no settings are applied.
		if (needRestart) {
			onNeedRestart();
			return;
		}
		// Returns early unless both permissions are already held, so the shell is started only on
		// a resume where the check passes.
		int status = checkAndSetPermissions();
		Log.i(LOGTAG, "checkAndSetPermissions: "+ status);
		if(status != PackageManager.PERMISSION_GRANTED) return;
		
		// Runs on the UI thread and can block it for about 500 ms of fixed sleeps.
		CheckAndFixLib();
		
		// dataDir/lib, which CheckAndFixLib may have just replaced with a symlink to
		// nativeLibraryDir.
		final String libDir = getApplicationInfo().dataDir + "/lib/";
		final MicroShell shell = new MicroShell(null, null, false, false, false, false, false, false, false);
		// Exec blocks until the binary exits, so it runs on its own thread and its exit value is
		// only logged.
		new Thread() {
			public void run() {
				try {
					int retval;
					// Devices older than Jelly Bean get the separate sh14 build of the binary.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						retval = shell.Exec(libDir + "lib_siggen_sh14.so");
					} else {
						retval = shell.Exec(libDir + "lib_siggen_sh.so");
					}
					Log.i(LOGTAG, "Shell return: " + retval);
					Sleep(100);
				} catch (Exception e) {
					Log.e(LOGTAG, "siggen_sh start exception! ");
				}
			}
		}.start();

		int av = spSettings.getInt(APP_PREFERENCES_AVOLUME, 10);

		iPeriod = spSettingsExt.getInt(HFP_PREFERENCES_PERIOD, 0);
		// A negative stored period becomes 1 and one above 4 becomes 4; for example, -2 gives 1
		// and 7 gives 4.
		if (iPeriod < 0)
			iPeriod = 1;
		if (iPeriod > 4)
			iPeriod = 4;

		invalidateOptionsMenu();
		
		if(iPeriod < 1)
		{
			enterMsgButton.setEnabled(true);
		} else
		{
			enterMsgButton.setEnabled(false);
		}
		
		// Indexed by iPeriod, so the periods array needs at least five entries.
		String sts[] = getResources().getStringArray(R.array.periods);
		String strtp = getString(R.string.period) + " " + sts[iPeriod];
		SetTextView(tvPeriod, strtp);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Uses the stored volume on the 0..15 scale, 10 if unset.
		setVolume(av);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(LOGTAG, "onDestroy ..." );
		// Releases the lock only if neither exit path has already done so.
		if(wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	public void onStartTone() {
		NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1,REMOTE_SOCKET_START_TX_CMD);
	}

	/**
	 * Reads at most the first 512 bytes with one read call and decodes them as WINDOWS-1251. It
	 * returns an empty string for a directory, an unreadable or unopenable file, an empty file or
	 * a read error. It returns the eight question marks if decoding throws.
	 */
	public static String getTextFromFile(File f) {
		byte[] ba = new byte[512];
		int r = 0;
		FileInputStream fis = null;
		
		if (f.isDirectory())
			return "";

		if (!f.canRead())
			return "";

		try {

			fis = new FileInputStream(f);

		} catch (Exception e) {
		}

		if (fis == null) 
		{
			return "";
		}

		try {
			r = fis.read(ba);
			fis.close();
		} catch (Exception e) {
			r = 0;
		}

		if (r < 1) 
		{
			return "";
		}

		String ret = "????????";

		try {
			ret = new String(ba, 0, r, "WINDOWS-1251");
		} catch (Exception e) {

		}

		return ret;
	}

	/**
	 * Fills ba from the start of f with one read call and returns the byte count, at most
	 * ba.length. Failures return -1 for a directory, -2 for unreadable, -3 if open fails and -4 if
	 * read throws. An empty file also returns -1, because read reports end of stream that way.
	 */
	public static int getDataFromFile(File f, byte[] ba) {
		int r = 0;
		FileInputStream fis = null;

		if (f.isDirectory())
			return -1;

		if (!f.canRead())
			return -2;

		try {

			fis = new FileInputStream(f);

		} catch (Exception e) {
		}

		if (fis == null) {
			return -3;
		}

		try {
			r = fis.read(ba);
			fis.close();
		} catch (Exception e) {
			r = -4;
		}

		return r;
	}
	
	
	/**
	 * Sets the music stream volume directly, with no flags, so no volume UI is shown.
	 */
	public void setVolume(int v)
	{
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		int iMaxSoundVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.i(LOGTAG, "Max audio volume: "+ iMaxSoundVolume);
		// Volume settings are on a 0..15 scale; rescale to the device range
		if (iMaxSoundVolume != 15) 
		{
			// Integer division truncates; for example, v=10 with a maximum of 25 gives 250/15 =
			// 16.
			v = v * iMaxSoundVolume / 15;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
		Log.i(LOGTAG, "New volume: "+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	
	/**
	 * Blocks the UI thread 400 ms in total, so the helper gets the exit command before the
	 * activity finishes.
	 */
	public void onNeedRestart() {
		Log.i(LOGTAG, "onNeedReboot ");		
		needRestart = false;
		Toast.makeText(getApplicationContext(),
				getString(R.string.do_reboot_for_settings), Toast.LENGTH_LONG)
				.show();
		Sleep(300);
		NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
		if(wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
		Sleep(100);
		finish();

	}

	/**
	 * An interrupt is printed and swallowed, so the caller simply resumes early.
	 */
	private void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posting to the view's queue lets background threads update the text safely on the UI thread.
	 */
	private void AppendStringToTextView(final TextView to, final String str) {
		
		to.post(new Runnable() {
		    @Override
		    public void run() {
		    	to.append(str);
		    }
		});

	}
	
	private void SetTextView(final TextView to, final String str) {
		
		to.post(new Runnable() {
		    @Override
		    public void run() {
		    	to.setText(str);
		    }
		});

	}
	
	// Replaces <dataDir>/lib with a symlink to the native library dir when the shell binary is missing there
	private void CheckAndFixLib() {
		Log.i(LOGTAG,"CheckAndFixLib");
		try
		{
			final ApplicationInfo ai = getApplicationInfo();
			String dataDir = ai.dataDir;
			// Canonical paths resolve symlinks, so the existence check and the link use real
			// directories.
			dataDir = new File(dataDir).getCanonicalPath();
			Log.i(LOGTAG,"dataDir(canonical): "+dataDir);
			String do_sh = dataDir+"/lib"+"/lib_siggen_sh.so";
			File f = new File(do_sh);
			// When the binary is already reachable under dataDir/lib, nothing is changed.
			if(f.exists())
			{
				Log.i(LOGTAG,do_sh+" exists");
				return;
			}

			String libraryDir = ai.nativeLibraryDir;
			libraryDir = new File(libraryDir).getCanonicalPath();
			Log.i(LOGTAG,"libraryDir(canonical): "+libraryDir);
			String libd = dataDir+"/lib";
			final String cmdRm = "rm "+libd;
			final MicroShell shell1 = new MicroShell(null, null, false, false, false, false, false, false, false);
			// rm and ln each run on their own thread. The fixed sleeps of 300 ms and 200 ms on the
			// calling thread are the only thing ordering them before the Exec in onResume.
			new Thread() {
				public void run() 
				{
					try 
					{
						shell1.Exec(cmdRm);
						Sleep(100);
					} 
					catch(Exception e) 
					{
						Log.e(LOGTAG,"rm exception: " + e.toString());
					}
					
					catch(Throwable t) 
					{
						Log.e(LOGTAG,"rm more exception: " + t.toString());
					}
				}
			}.start();
			Sleep(300);
			// Creates dataDir/lib as a symlink to the native library directory so the libDir path
			// in onResume finds the binary.
			final String cmdLn = "ln -s " + libraryDir + " "+ libd;
			final MicroShell shell2 = new MicroShell(null, null, false, false, false, false, false, false, false);
			new Thread() {
				public void run() 
				{
					try 
					{
						shell2.Exec(cmdLn);
						Sleep(100);
					} 
					catch(Exception e) 
					{
						Log.e(LOGTAG,"ln -s exception: " + e.toString());
					}
					
					catch(Throwable t) 
					{
						Log.e(LOGTAG,"ln -s more exception: " + t.toString());
					}
				}
			}.start();
			Sleep(200);
		}
		catch(IOException e)
		{
			Log.i(LOGTAG,"IO Exception: "+e.toString());
		}
		catch(Exception e)
		{
			Log.i(LOGTAG,"Exception: "+e.toString());
		}
	
	}
	
	/**
	 * Returns 0 (PERMISSION_GRANTED) when both permissions are held. Otherwise it requests both
	 * and returns a bitmask, 8 for MODIFY_AUDIO_SETTINGS and 256 for WAKE_LOCK; for example, 264
	 * when neither is held.
	 */
	private int checkAndSetPermissions()
	{
		int s1 = ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.MODIFY_AUDIO_SETTINGS);
		int s2 = ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WAKE_LOCK);
		int status = 0;
		if(s1 != PackageManager.PERMISSION_GRANTED)	status |= 8;
		if(s2 != PackageManager.PERMISSION_GRANTED)	status |= 256;
		if(status != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.WAKE_LOCK,
                        },REQUEST_CODE_ASK_PERMISSIONS
                );
			return status;
		}
		return PackageManager.PERMISSION_GRANTED;
	}
	
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 1504424775;
}
