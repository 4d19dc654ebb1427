/*
 * Loads the native library when the class is first used and exposes its calls for storing and
 * fetching indexed int, long and double values and for sending bytes to a named Unix socket, with
 * ASCII wrappers for the socket call. The pure-Java helpers are lenient parsers that pull the
 * first signed number out of text and return zero on any failure, TextView updates posted to the
 * view's thread, a short file preview, and a sleep.
 */
package ru.pelrevel.siggen;

import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

public class NativeLib {

	public static final String LOGTAG = "SigGenNativeLib";

	static
	{
		System.loadLibrary("nativelib");  
	}

	//------------------------------------------------
	static native int  getAndSaveIntj(int Index, int Value, int Op);
	static native long getAndSaveLongj(int Index, long Value, int Op);
	static native double getAndSaveDoublej(int Index, double Value, int Op);
	
	static native void sendBytesToUnixSocket(String socket_name, byte[] bytes, int length);
	
	/**
	 * Sends the text as ASCII followed by a zero byte: the appended placeholder character is
	 * overwritten with 0, so "AB" goes out as 65, 66, 0 with length 3; if encoding fails the
	 * fallback becomes "??" plus the terminator.
	 */
	public static void sendAsciizToUnixSocket(String socket_name, String text){
		String txt = text+"0";
		byte[] b;
		try {
			b = txt.getBytes("US-ASCII");
		} catch(Exception e) {b = new byte[] { 63,63,63 }; }
		int length = b.length;
		b[length-1]=0;
		sendBytesToUnixSocket(socket_name,b,length);
	}

	public static void sendAsciiToUnixSocket(String socket_name, String text) {
		byte[] b;
		try {
			b = text.getBytes("US-ASCII");
		} catch(Exception e) { b = new byte[] { 63,63,63 }; }
		int length = b.length;
		// Empty text sends nothing.
		if(length < 1) return;
		sendBytesToUnixSocket(socket_name, b, length);
	}

	/**
	 * Finds the first sign or digit, then extends over the digits after it; the appended space
	 * makes the inner scan stop on a non-digit. For example, "ab-12x" starts at index 2, stops at
	 * 'x' (index 5) and parses "-12". A lone sign, or a value beyond int range, fails parseInt and
	 * yields 0.
	 */
	public static int atoi(String text) {

		int n=0;

		if(text==null) return  0;
		if(text.length() < 1) return  0;

		text = text + " ";
		int L=text.length();
		int i0;

		for(int i=0; i<L; ++i) {
			char ch=text.charAt(i);
			if(ch=='-' || ch=='+'||  ( ch>='0' && ch<='9')) {
				i0=i+1;

				for(i=i0; i<L; ++i) {
					ch=text.charAt(i);
					if(ch<'0' || ch>'9') {
						if((i-(i0-1))<1) return 0;
						break;
					}
				}
				try {
					n=Integer.parseInt(text.substring(i0-1,i));
				}
				catch(NumberFormatException e) {return   0;}
				return n;
			}
		}
		return   0;
	}

	/**
	 * Same scan as atoi, but parsed as a long, so out-of-range values also give 0L.
	 */
	public static long atol(String text) {

		long n=0;

		if(text==null) return  0L;
		if(text.length() < 1) return  0L;

		text=text+" ";
		int L=text.length();
		int i0;

		for(int i=0; i<L; ++i) {
			char ch=text.charAt(i);
			if(ch=='-' || ch=='+' || (ch>='0' && ch<='9')) {
				i0=i+1;

				for(i=i0; i<L; ++i) {
					ch=text.charAt(i);
					if(ch<'0' || ch>'9') {
						if((i-(i0-1))<1) return 0L;
						break;
					}
				}
				try {
					n=Long.parseLong(text.substring(i0-1,i));
				}
				catch(NumberFormatException e) {return  0L;}
				return n;
			}
		}
		return  0L;
	}

	/**
	 * After the first sign or digit, digits, '.', 'e', 'E' and signs all extend the number, so
	 * "x3.5e2y" parses "3.5e2" to 350.0, while "1-2" fails parsing and returns 0.0.
	 */
	public static double atod(String text) {

		double  n=0.0d;

		if(text == null) return   0.0d;
		if(text.length() < 1) return   0.0d;

		text = text + " ";  
		int L=text.length();
		int i0;

		for(int i=0; i<L; ++i) {
			i0=i+1;
			char ch=text.charAt(i);
			if(ch=='-' || ch=='+' || (ch>='0' && ch <='9')) {
				for(i=i0;i<L;++i) {
					ch=text.charAt(i);
					if((ch>='0' && ch<='9') || ch=='.' || ch=='e' || ch=='E' || ch=='-' || ch=='+') continue;
					try {
						n= Double.parseDouble(text.substring(i0-1,i));

					}
					catch(NumberFormatException e) { return  0.0d; }
					return n;
				}
			  return 0.0d;
			}
			continue;
		}
		return 0.0d;
	}

	//------------------------------------------
	public static void AppendStringToTextView(final TextView textView, final String Str) {
		// post queues the change on the view's thread, so these helpers can be called from a
		// background thread.
		textView.post(new Runnable(){
			@Override
			public void run() {
				textView.append(Str);
			}
		});
	}

	public static void SetTextView(final TextView textView, final String Str) {
		textView.post(new Runnable(){
			@Override
			public void run() {
				textView.setText(Str);
			}
		});
	}

	//------------------------------------------
	public static int FileShow(String  filePathName, TextView textView)
	{
		// One read call is made, so at most 2048 bytes are shown; an open or read error leaves n
		// at 0 and an empty string is appended. The method returns 0 in every case.
		int n=0; 
		byte[] buffer = new byte[2048];
		try {
			FileInputStream fis = new FileInputStream(filePathName);

			n = fis.read(buffer);
			fis.close();
		}
		catch(IOException e) { n=0; }
		String text;
		try {
			text =  (n>0) ? new String(buffer, 0, n, "US-ASCII") : "";
		}
		catch(Exception e) { text = "????????"; }
		if(textView!=null) AppendStringToTextView(textView , text);
		return 0;
	}

	//------------------------------------------
	public static void Sleep(int tmms)	
	{
		try {
			// An interruption is only printed, so the method may return before tmms milliseconds
			// have passed.
			Thread.sleep(tmms);
		}
		catch(InterruptedException e) {
			e.printStackTrace();
		} 
	}
}
