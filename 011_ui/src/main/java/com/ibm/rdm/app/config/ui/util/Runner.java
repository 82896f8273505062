package com.ibm.rdm.app.config.ui.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Command line runner<br>
 * Utility that encapsulates common command-lines executions.
 * 
 *
 */
public class Runner {

	/**
	 * Determines if local machine is running Windows
	 */
	public static boolean windowsOS = System.getProperty("os.name").toLowerCase().startsWith("windows");
	
	/**
	 * Captured output is re-joined with the platform separator, so "\r\n" versus "\n" depends on
	 * the local OS.
	 */
	private static final String LINE_END = System.getProperty("line.separator");
	
	/**
	 * Determines the printstream to send the output
	 */
	private static PrintStream outStream = System.out;
	
	/**
	 * Changes the printstream to send the output
	 * @param stream
	 */
	public static void changeStream(OutputStream stream){
		// This replaces the stream for every later command in the JVM; the previous stream is not
		// closed.
		outStream = new PrintStream(stream);
	}
	
	/** a boolean value to indicate if time to stop the all threads. */
	private static boolean timeToStop;
	
	static {
		timeToStop = false;
	}

	/**
	 * a synchized method to check if it is time to stop. Not all threads access the vairable in asynchronized way, thus it
	 * is better to use synchronized way in the method  call.
	 * 
	 * @return
	 */
	public synchronized static boolean isTimeToStop() {
		return timeToStop;
	}

	/**
	 * a synchized method to set time to stop condition. A thread is supposed to call this method to stop all the threads
	 * including itself.
	 * 
	 * @param timeToStop
	 */
	public synchronized static void setTimeToStop(boolean timeToStop) {
		Runner.timeToStop = timeToStop;
	}
	
	/** stop all the threads. */
	public static void stopAllThreads() {
		// The flag is global: once set, every output reader, including those of later runs,
		// returns at its next check until setTimeToStop(false) is called.
		setTimeToStop(true);
		// sleep for a while give other threads sufficient amount of time to exit
		try {
			// A fixed 500 ms pause, not a join; readers blocked inside readLine do not see the
			// flag until their next line arrives.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			RRCLogger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Executes the given command on the local OS, taking in note on the startupDirectory param.
	 * Blockist call, until the command being executed is finished.
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param checkBufferFirst Determines if the output stream should check for new info before block waiting.
	 * @param cmd the command
	 * @return true if there are no errors.
	 */
	public static boolean execCmd(String cmd, File startupDirectory, boolean checkBufferFirst)
	{
		// Any nonzero code, including the -1 returned when launching fails, gives false.
		int exitCode = execCmdGetCode(cmd, startupDirectory, checkBufferFirst);
		if(exitCode==0)
			return true;
		else 
			return false;
		
	}
	
	/**
	 * Executes the given command on the local OS. Not change the current directory.
	 * Blockist call, until the command being executed is finished.
	 * @param checkBufferFirst Determines if the output stream should check for new info before block waiting.
	 * @param cmd the command
	 * @return true if there are no errors.
	 */
	public static boolean execCmd(String cmd, boolean checkBufferFirst)
	{
		return execCmd(cmd, null, checkBufferFirst);
	}
	
	/**
	 * Executes the given commands on the local OS, taking in note on the startupDirectory param.
	 * Blockist call, until the commands are being executed
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param checkBufferFirst Determines if the output stream should check for new info before block waiting.
	 * @param cmds the commands
	 * @return true if there are no errors.
	 */
	public static boolean execCmd(String[] cmds, File startupDirectory, boolean checkBufferFirst)
	{
		int exitCode = execCmdGetCode(cmds, startupDirectory, checkBufferFirst);
		if( exitCode == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Executes the given commands on the local OS, taking in note on the startupDirectory param.
	 * The output will be appended to a StringBuffer instance. Doesn't check the output buffer before blocking waiting for more content.
	 * Blockist call, until the commands are being executed
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param cmds the commands
	 * @return true if there are no errors.
	 */
	public static boolean execCmd(String[] cmds, File startupDirectory)
	{
		// The captured output is collected only to drive the buffered variant and is then
		// discarded; only the exit code is used.
		StringBuffer output = new StringBuffer(1000);
		int exitCode = execCmdGetCode(cmds, startupDirectory, output);
		if( exitCode == 0)
			return true;
		else
			return false;
	}

	/**
	 * Executes the given command  on the local OS, taking in note on the startupDirectory param.
	 * Return exit code.
	 * Blockist call, until the command is being executed
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param cmd command will be executed 
	 * @param checkBufferFirst Determines if the output stream should check for new info before block waiting.
	 * @return exit code
	 */
	public static int execCmdGetCode(String cmd, File startupDirectory, final boolean checkBufferFirst) {
		int exitCode = 0;
		RRCLogger.debug("Executing cmd async reading");
		try {			
			RRCLogger.debug("Getting the Runtime instance");
			Runtime rt = Runtime.getRuntime();
			final Process proc;
			// A null, missing or non-directory path silently falls back to this JVM's working
			// directory.
			if(startupDirectory==null || !startupDirectory.isDirectory()){
				RRCLogger.debug("Executing " + cmd);
				// Runtime.exec splits a single string on whitespace with no quote handling, so
				// arguments containing spaces need the array overload.
				proc = rt.exec(cmd);
			}
			else{
				RRCLogger.debug("Executing " + cmd + " using " + startupDirectory);
				proc = rt.exec(cmd, null, startupDirectory);
			}
			// stdout and stderr are drained on their own threads so the child is not blocked on a
			// full pipe while waitFor waits. The threads are not joined, so waitFor can return
			// before the last lines are printed.
			Thread t1 = new Thread() {
				@Override
				public void run() {
					printOutputStream("Cmd output", new BufferedReader(new InputStreamReader(proc.getInputStream())), checkBufferFirst);
				}
			};
			RRCLogger.debug("Starting output reader");
			t1.start();
			Thread t2 = new Thread() {
				@Override
				public void run() {
					// Any error message?
					printOutputStream("Cmd error", new BufferedReader(new InputStreamReader(proc.getErrorStream())), checkBufferFirst);
				}
			};
			RRCLogger.debug("Starting error reader");
			t2.start();
			RRCLogger.debug("Waiting for process to finish");
			exitCode = proc.waitFor(); 
		} catch (Exception e) {
			RRCLogger.error(Messages.RRCCommandExecution_Error, e);
			// -1 marks a failure to launch or wait; it can clash with a real exit code of -1 from
			// the command.
			exitCode = -1;
		}
		return exitCode;
	}
	
	/**
	 * Executes the given commands  on the local OS, taking in note on the startupDirectory param.
	 * Return exit code.
	 * Blockist call, until the commands are being executed
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param cmds the commands will be executed 
	 * @param checkBufferFirst Determines if the output stream should check for new info before block waiting.
	 * @return exit code
	 */
	public static int execCmdGetCode(String[] cmds, File startupDirectory, final boolean checkBufferFirst)
	{
		int exitCode = 0;
		
		RRCLogger.debug("Executing array async reading");
		try {			
			RRCLogger.debug("Getting the Runtime instance");
			Runtime rt = Runtime.getRuntime();
			
			final Process proc;
			if(startupDirectory==null|| !startupDirectory.isDirectory()){
				RRCLogger.debug("Executing cmd array");
				// The array form hands each element to the process as one argument, without
				// splitting.
				proc = rt.exec(cmds);
			}
			else{
				RRCLogger.debug("Executing cmd array using " + startupDirectory);
				proc = rt.exec(cmds, null, startupDirectory);
			}
			Thread t1 = new Thread() {
				@Override
				public void run() {
					printOutputStream("Cmd output", new BufferedReader(new InputStreamReader(proc.getInputStream())), checkBufferFirst);
				}
			};
			RRCLogger.debug("Starting output reader");
			t1.start();
			Thread t2 = new Thread() {
				@Override
				public void run() {
					// Any error message?
					printOutputStream("Cmd error", new BufferedReader(new InputStreamReader(proc.getErrorStream())), checkBufferFirst);
				}
			};
			RRCLogger.debug("Starting error reader");
			t2.start();
			RRCLogger.debug("Waiting for process to finish");
			exitCode = proc.waitFor(); 
		} catch (Exception e) {
			RRCLogger.error(Messages.RRCCommandArrayExecution_Error, e);
			exitCode = -1;
		}
		return exitCode;
	}
	
	
	/**
	 * Executes the given command on the local OS, taking in note on the startupDirectory param.
	 * The output will be appended to a StringBuffer instance. 
	 * Doesn't check the output buffer before blocking waiting for more content.
	 * Blockist call, until the command is being executed
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param cmd the command
	 * @param output the buffer where all the cmd will be executed
	 * @return true if there are no errors.
	 */
	public static boolean execCmd(String cmd, File startupDirectory, StringBuffer output)
	{
		int exitCode = execCmdGetCode(cmd, startupDirectory, output);
		if(exitCode==0)
			return true;
		else 
			return false;
		
	}
	
	/**
	 * Executes the given commands on the local OS, taking in note on the startupDirectory param.
	 * The output will be appended to a StringBuffer instance. Doesn't check the output buffer before blocking waiting for more content.
	 * Blockist call, until the commands are being executed
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param cmds the commands
	 * @param output the buffer where all the cmd will be executed
	 * @return true if there are no errors.
	 */
	public static boolean execCmd(String[] cmds, File startupDirectory, StringBuffer output)
	{
		int exitCode = execCmdGetCode(cmds, startupDirectory, output);
		if( exitCode==0)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Executes the given command on the local OS, taking in note on the startupDirectory param.
	 * The output will be appended to a StringBuffer instance and return exit code. 
	 * Doesn't check the output buffer before blocking waiting for more content.
	 * Blockist call, until the command is being executed
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param cmd the command
	 * @param output the buffer where all the cmd will be executed
	 * @return exit code
	 */
	public static int execCmdGetCode(String cmd, File startupDirectory, StringBuffer output)
	{
		int exitCode = 0;
		RRCLogger.debug("Executing cmd to output");
		try {			
			RRCLogger.debug("Getting the Runtime instance");
			Runtime rt = Runtime.getRuntime();
			
			final Process proc;
			if(startupDirectory==null || !startupDirectory.isDirectory()){
				RRCLogger.debug("Executing " + cmd);
				proc = rt.exec(cmd);
			}
			else{
				RRCLogger.debug("Executing " + cmd + " using " + startupDirectory);
				proc = rt.exec(cmd, null, startupDirectory);
			}
			
			copyProcessOutput(proc, output, Messages.RRCCommandToOutputExecution_Error);

			// Both output streams are read to their end, so the process is waited for on any OS.
			RRCLogger.debug("Waiting for process to finish");
			exitCode = proc.waitFor();
		} catch (Exception e) {
			RRCLogger.error(Messages.RRCCommandToOutputExecution_Error, e);
			// A null exception message is appended as the text "null".
			output.append(e.getMessage());
			exitCode = -1;
		}
		return exitCode;
	}
	
	/**
	 * Executes the given commands on the local OS, taking in note on the startupDirectory param.
	 * The output will be appended to a StringBuffer instance and return exit code. 
	 * Doesn't check the output buffer before blocking waiting for more content.
	 * Blockist call, until the commands are being executed
	 * @param startupDirectory The new directory in which the cmd must be executed. Could be null.
	 * @param cmds the commands
	 * @param output the buffer where all the cmd will be executed
	 * @return exit code
	 */
	public static int execCmdGetCode(String[] cmds, File startupDirectory,StringBuffer output)
	{
		int exitCode = 0;
		
		RRCLogger.debug("Executing cmd array to output");
		try {			
			RRCLogger.debug("Getting the Runtime instance");
			Runtime rt = Runtime.getRuntime();
			
			final Process proc;
			if(startupDirectory==null|| !startupDirectory.isDirectory()){
				RRCLogger.debug("Executing cmd array");
				proc = rt.exec(cmds);
			}
			else{
				RRCLogger.debug("Executing cmd array using " + startupDirectory);
				proc = rt.exec(cmds, null, startupDirectory);
			}
			
			copyProcessOutput(proc, output, Messages.RRCCommandArrayToOutputExecution_Error);
			// Both output streams are read to their end, so the process is waited for on any OS.
			RRCLogger.debug("Waiting for process to finish");
			exitCode = proc.waitFor();
		} catch (Exception e) {
			RRCLogger.error(Messages.RRCCommandArrayToOutputExecution_Error, e);
			output.append(e.getMessage());
			exitCode = -1;
		}
		return exitCode;
	}
	
	
	/**
	 * prints out the output content.
	 * 
	 * @param outputTitle
	 * @param bufRdr
	 */
	private static void printOutputStream(String outputTitle,
			BufferedReader bufRdr, boolean checkBufferFirst) {
		try {
			for (;;) {
				// The stop flag is checked once per line read, or once per 100 ms pause.
				if (isTimeToStop()) {
					return;
				}
				
				// With checkBufferFirst false, readLine blocks, so the stop flag is checked only
				// between lines.
				if (!checkBufferFirst || bufRdr.ready()) {
					String line = bufRdr.readLine();
					if (line == null) {
						return;
					}
					// Form feeds become spaces and blank lines are skipped; each kept line goes to
					// both the output stream and the INFO log.
					line = line.replace('\f', ' ').trim();
					if (line.length() != 0) {
						outStream.println(line);
						RRCLogger.info(line);
					}
				} else {
					Thread.sleep(100);
				}
			}
		}catch (Exception e) {
			RRCLogger.error(Messages.RRCPrintOutputStream_Error, e);
			outStream.println(e.getMessage());
		}
	}	
	
	/**
	 * Copies the process's output, then its error output, into the string buffer instance. The
	 * error stream is read on its own thread, so the process is not blocked on a full pipe.
	 * @param proc
	 * @param output
	 * @param errorMessage logged when the error stream can't be read
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static void copyProcessOutput(final Process proc, StringBuffer output, final String errorMessage)
			throws IOException, InterruptedException {
		// Append any message to the string buffer
		RRCLogger.debug("Copying error stream");
		final StringBuffer errorOutput = new StringBuffer();
		Thread errorReader = new Thread() {
			@Override
			public void run() {
				try {
					copyOutputStream(new BufferedReader(new InputStreamReader(proc.getErrorStream())), errorOutput);
				} catch (IOException e) {
					RRCLogger.error(errorMessage, e);
				}
			}
		};
		errorReader.start();
		RRCLogger.debug("Copying output stream");
		copyOutputStream(new BufferedReader(new InputStreamReader(proc.getInputStream())), output);
		errorReader.join();
		output.append(errorOutput);
	}

	/**
	 * Copies the output stream into the string buffer instance
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	private static void copyOutputStream(BufferedReader source, StringBuffer target) throws IOException {
		String line;
		// Reads until end of stream, so this returns only once the process has closed this pipe.
		while( ( line = source.readLine()) != null){
			target.append(line);
			target.append(LINE_END);
		}
	}
}
