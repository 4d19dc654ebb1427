/*
 * Pins down how NativeLib's number parsers read the first number inside arbitrary text. Parsing
 * starts at the first sign or digit. A sign that is not directly followed by a digit, an empty or
 * null string, and a value that overflows the result type all give 0.
 */
package ru.pelrevel.siggen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric as the other tests: NativeLib's library loads into one class loader only.
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {

	@Test
	public void atoiReadsTheFirstNumber() {
		assertEquals(-42, NativeLib.atoi("f=-42Hz"));
		assertEquals(7, NativeLib.atoi("+7"));
		assertEquals(0, NativeLib.atoi(""));
		assertEquals(0, NativeLib.atoi(null));
		assertEquals(0, NativeLib.atoi("none"));
		// The minus sign starts the number, but a space follows it, so the result is 0 rather than
		// 5.
		assertEquals(0, NativeLib.atoi("- 5"));
		// 3000000000 exceeds the int range, so atoi returns 0 rather than a wrapped value.
		assertEquals(0, NativeLib.atoi("3000000000"));
	}

	@Test
	public void atolReadsTheFirstNumber() {
		// atol takes the same value that overflowed atoi and returns it in full as a long.
		assertEquals(-3000000000L, NativeLib.atol("t -3000000000;"));
		assertEquals(0L, NativeLib.atol(""));
		assertEquals(0L, NativeLib.atol(null));
		assertEquals(0L, NativeLib.atol("99999999999999999999"));
	}

	@Test
	public void atodReadsTheFirstNumber() {
		assertEquals(-1500.0, NativeLib.atod("v=-1.5e3 V"), 0.0);
		assertEquals(0.25, NativeLib.atod("+.25"), 0.0);
		assertEquals(0.0, NativeLib.atod(""), 0.0);
		assertEquals(0.0, NativeLib.atod(null), 0.0);
		// An exponent marker with no digits after it makes the whole parse return 0.0, not 1.0.
		assertEquals(0.0, NativeLib.atod("1e"), 0.0);
	}
}
