/*
 * Runs one external command per Exec call and drains its stderr and stdout on two StreamGobbler
 * threads. This keeps the child from stalling on a full pipe while Exec waits for it to exit. Each
 * line from either stream bumps a shared counter and can be printed, posted to a TextView, or kept
 * in a bounded StringBuffer, as the constructor flags choose. Exec resets the counter, result and
 * buffers first. It records the exit value and sets the finished flag only after both gobblers are
 * joined.
 */
package ru.pelrevel.siggen;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class MicroShell {

	public static final int OUTPUT_PROCESS_BUFFER_LENGTH = 8192;
	/**
	 * 8192 - 1024 = 7168 characters, the length past which old output is trimmed.
	 */
	public static final int OUTPUT_PROCESS_BUFFER_THRESHOLD = OUTPUT_PROCESS_BUFFER_LENGTH - (OUTPUT_PROCESS_BUFFER_LENGTH / 8);
	public static final int OUTPUT_PROCESS_BUFFER_CUT = 1023;

	public StringBuffer sbStdOutput;
	public StringBuffer sbStdError;
	private TextView tvStdOutput;
	private TextView tvStdError;
	private boolean bUseStdOutputString;
	private boolean bUseStdErrorString;
	private boolean bDoStdOutputSystemPrint;
	private boolean bDoStdErrorSystemPrint;
	
	private boolean isFinished = false;
	/**
	 * Sentinel kept until a run completes normally; a failed Exec leaves it in place.
	 */
	private int iRetVal = -9999999;

	
	/**
	 * Shared by both gobblers, so it counts the lines of both streams together, updated from two
	 * threads.
	 */
	AtomicInteger aiStringCounter = new AtomicInteger();
	
	/**
	 * In single-string mode both fields point to one buffer, so stdout and stderr lines interleave
	 * and the keep flags are ignored. Otherwise a stream's buffer is null unless it is kept.
	 */
	public MicroShell(TextView _tvStdOutput, TextView _tvStdError, boolean _bUseStdOutputString, boolean _bUseStdErrorString, boolean _bDoStdOutputSystemPrint, boolean _bDoStdErrorSystemPrint, boolean _bKeepStdOutput, boolean _bKeepStdError, boolean _bUseSingleString)
	{

		if(_bUseSingleString)
		{
			sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
			sbStdError = sbStdOutput;
		} else
		{
			if(_bKeepStdOutput)
				sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
			else
				sbStdOutput = null;
			if(_bKeepStdError)
				sbStdError = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
			else
				sbStdError = null;
		}
		
		
		this.tvStdOutput = _tvStdOutput;
		this.tvStdError = _tvStdError;
		this.bUseStdOutputString = _bUseStdOutputString;
		this.bUseStdErrorString = _bUseStdErrorString;
		this.bDoStdOutputSystemPrint = _bDoStdOutputSystemPrint;
		this.bDoStdErrorSystemPrint = _bDoStdErrorSystemPrint;
	}

	private void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean IsFinished()
	{
		return this.isFinished;
	}
	
	public int GetExitVal()
	{
		return this.iRetVal;
	}
	
	public int GetStringCounter()
	{
		return this.aiStringCounter.get();
	}
	
	/**
	 * Resets the same state that each Exec clears on entry.
	 */
	public void  ClearFinished()
	{
		this.isFinished = false;
		this.iRetVal = -9999999;
		aiStringCounter.set(0);
	}
	
	class StreamGobbler extends Thread {
		private boolean doSystemPrint;
		private TextView tvOutput;
		private StringBuffer sbOutput;

		private AtomicInteger stringCounter;
		
		InputStream stream;
		String type;

		StreamGobbler(InputStream stream, String type, boolean doSystemPrint,
				TextView tvOutput, StringBuffer sbOutput, AtomicInteger stringCounter) {
			this.stream = stream;
			this.type = type;
			this.doSystemPrint = doSystemPrint;
			this.tvOutput = tvOutput;
			this.sbOutput = sbOutput;
			this.stringCounter = stringCounter;
		}

		public void run() {
			try {
				InputStreamReader inr = new InputStreamReader(stream);
				BufferedReader br = new BufferedReader(inr);
				String line = null;
				// readLine strips line terminators, so each consumer gets the line with "\n" added
				// back.
				while ((line = br.readLine()) != null) {
					stringCounter.incrementAndGet();
					if (doSystemPrint) {
						System.out.println(type + "> " + line);
					}

					if(tvOutput != null)
					{
						final String s = line + "\n";
						// Posted so the append runs on the UI thread, not the gobbler thread.
						tvOutput.post(new Runnable() {
							public void run() {
								tvOutput.append(s);
							}
						});						
					}
					
					if(sbOutput != null)
					{
						// Drop the oldest output once the buffer nears its capacity
						if(sbOutput.length() > OUTPUT_PROCESS_BUFFER_THRESHOLD)
						{
							// For example, at 7200 characters the first 1023 are deleted, leaving
							// 6177 before the new line is appended; the cut can split a line.
							sbOutput.delete(0, OUTPUT_PROCESS_BUFFER_CUT);
						}
						sbOutput.append(line+"\n");
					}
					
				}
			} catch (IOException ioe) {
				// A read error ends this gobbler, but Exec still waits for the process and joins.
				ioe.printStackTrace();
			}
		}
	}

	public int Exec(String execString) {
		
		this.isFinished = false;
		this.iRetVal = -9999999;
		aiStringCounter.set(0);
		
		if (sbStdOutput != null && sbStdOutput.length() > 0) {
			sbStdOutput.setLength(0);
		}
		if (sbStdError != null && sbStdError.length() > 0) {
			sbStdError.setLength(0);
		}

		try {
			int exitVal;
			// The single-string form splits the command on whitespace and runs it without a shell.
			Process proc = Runtime.getRuntime().exec(execString);
			// Error
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(),
					"ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, this.aiStringCounter);

			// Output
			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput,
					sbStdOutput, this.aiStringCounter);

			errorGobbler.start();
			outputGobbler.start();

			// Joins after waitFor so all output is consumed before isFinished becomes true.
			exitVal = proc.waitFor();
			errorGobbler.join();
			outputGobbler.join();

			this.isFinished = true;
			this.iRetVal = exitVal;
			return exitVal;
		} catch (Throwable e) {
			// Any failure sets isFinished but returns -9999 and leaves iRetVal at its sentinel.
			e.printStackTrace();
			this.isFinished = true;
			return -9999;
		}
	}

	/**
	 * Same flow as the single-string Exec, but the arguments are passed already split.
	 */
	public int Exec(String[] execStrings) {
		this.isFinished = false;
		this.iRetVal = -9999999;
		aiStringCounter.set(0);

		if (sbStdOutput != null && sbStdOutput.length() > 0) {
			sbStdOutput.setLength(0);
		}
		if (sbStdError != null && sbStdError.length() > 0) {
			sbStdError.setLength(0);
		}

		try {
			int exitVal;
			Process proc = Runtime.getRuntime().exec(execStrings);
			// Error
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(),
					"ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, this.aiStringCounter);

			// Output
			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput,
					sbStdOutput, this.aiStringCounter);

			errorGobbler.start();
			outputGobbler.start();

			exitVal = proc.waitFor();
			errorGobbler.join();
			outputGobbler.join();

			this.isFinished = true;
			this.iRetVal = exitVal;
			return exitVal;
		} catch (Throwable e) {
			e.printStackTrace();
			this.isFinished = true;
			return -9999;
		}
	}

}
