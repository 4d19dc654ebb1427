// Stand-in for the Android support library's ContextCompat (not served here): only the call the app makes, done by the platform.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	/**
	 * A null permission goes to the platform here; the support library throws
	 * IllegalArgumentException.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
