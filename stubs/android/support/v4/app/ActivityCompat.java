// Stand-in for the Android support library's ActivityCompat (not served here): only the call the app makes, done by the platform.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	/**
	 * Always calls the platform, which below API 23 the support library doesn't.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
