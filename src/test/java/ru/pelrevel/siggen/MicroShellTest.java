/*
 * Runs a real sh command through MicroShell and checks which output builders it keeps, what it
 * returns, and what it shows. The command writes one line to stdout and one to stderr, then exits
 * with 3. Across the tests, the last constructor arguments decide whether the two streams go to
 * separate builders, one shared builder, or none at all. The TextView given to the constructor is
 * updated through the main looper, so that looper has to be idled before its text can be read.
 */
package ru.pelrevel.siggen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroShellTest {

	private static final String[] PROGRAM = { "sh", "-c", "echo out; echo err >&2; exit 3" };

	@Test
	public void execKeepsSeparateOutputAndReturnsExitCode() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		TextView tv = new TextView(screen);
		screen.setContentView(tv);
		// With the last three flags set to true, true, false, stdout and stderr are collected in
		// separate builders.
		MicroShell shell = new MicroShell(tv, null, false, false, false, false, true, true, false);
		// Exec returns the process exit code, 3 here, unchanged.
		assertEquals(3, shell.Exec(PROGRAM));
		assertEquals("out\n", shell.sbStdOutput.toString());
		assertEquals("err\n", shell.sbStdError.toString());
		// Two lines were read in total: one from stdout and one from stderr.
		assertEquals(2, shell.GetStringCounter());
		// The TextView update is posted to the main thread, so the looper is idled before the text
		// is checked. Only stdout shows up in the view.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("out\n", tv.getText().toString());
	}

	@Test
	public void execKeepsOnlyWhatItsFlagsSay() {
		// With only the last flag set, both streams share one builder, which ends up holding both
		// lines.
		MicroShell single = new MicroShell(null, null, false, false, false, false, false, false, true);
		single.Exec(PROGRAM);
		assertSame(single.sbStdOutput, single.sbStdError);
		assertEquals(2, single.sbStdOutput.toString().split("\n").length);
		MicroShell none = new MicroShell(null, null, false, false, false, false, false, false, false);
		// With every flag false, no builder is created, but the exit code is still returned.
		assertEquals(3, none.Exec(PROGRAM));
		assertNull(none.sbStdOutput);
		assertNull(none.sbStdError);
	}

	@Test
	public void execOfMissingProgramFails() {
		// If the program cannot be started, Exec returns -9999 instead of an exit code.
		assertEquals(-9999, new MicroShell(null, null, false, false, false, false, false, false, false).Exec("/nonexistent/program"));
	}
}
