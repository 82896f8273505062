/*
 * Starts the SMcli command-line process for one storage address and exchanges script commands with
 * it over the process's stdin and stdout. init must succeed first: it builds the command line,
 * starts the process, passes stderr to a StreamParserThread and wraps stdin and stdout. runCommand
 * then writes a script that ends with a statement printing a fixed sentinel line. printResult
 * reads stdout until that sentinel, so each runCommand is meant to be followed by one printResult.
 * stop closes stdin and waits for the process to exit.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.common.utils.SSPTTokenizer;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.StorageConnection;
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;

public class AccessorHandle {
	
	/**
	 * Returns the reader over the process stdout, which is null until init has succeeded.
	 */
	public BufferedReader getReader() {
		return br;
	}

	private String ipAddress;

	private String userName;

	private String password;

	private InputStream processOutput;

	private InputStreamReader isr;

	private BufferedReader br;

	private BufferedOutputStream fos;

	private Process execProcess;

	/**
	 * Set only when the process cannot be started; it holds the formatted message that init also
	 * logs.
	 */
	protected String failureReason;

	private static final int RC_SMCLI_FAIL = -1;

	private static final int RC_NO_IP = -2;

	private static final String SMCLI_CMD = "SMcli ";

	private static final String WINDOWS_CMD_LAUNCHER = "ssptLauncher.exe ";

	private static Log log = SSPTLogFactory.getLog(AccessorHandle.class.getName());

	/**
	 * Returns 0 once the process has started and -6 if exec throws, in which case the reader,
	 * writer and process fields stay null.
	 */
	public int init() {
		log.trace("init Handle - enter");

		StringBuffer cmdBuffer = new StringBuffer();
		// On Windows the launcher executable comes first, so it becomes the program that is run
		// and SMcli is only its argument.
		cmdBuffer = (TWGEnvironment.isWindows()) ? cmdBuffer
				.append(WINDOWS_CMD_LAUNCHER) : cmdBuffer;

		cmdBuffer.append(SMCLI_CMD);
		cmdBuffer.append(ipAddress);
		// User name and password are added only when non-empty, giving "SMcli <ip> -n <user> -p
		// <password>" with both set.
		if (userName != null && userName.length() > 0)
			cmdBuffer = cmdBuffer.append(new StringBuffer(" -n ").append(
					userName).toString());
		if (password != null && password.length() > 0)
			cmdBuffer.append(new StringBuffer(" -p ").append(password)
					.toString());

		String cmd = null;
		String cmdArray[] = null;

		cmd = cmdBuffer.toString();
		// the password is the last part of the command, so mask it before logging
		String loggedCmd = (password != null && password.length() > 0) ? cmd
				.substring(0, cmd.length() - password.length())
				+ "****" : cmd;
		log.debug(new StringBuffer("initHandle - command: ").append(loggedCmd)
				.toString());
		// break the command into its components, and execute the components
		// as separate arguments

		cmdArray = SSPTTokenizer.tokenize(cmd, ' ');

		// The command was split on single spaces, so each token becomes a separate process
		// argument and a value that contains a space is split across arguments.
		try {
			execProcess = Runtime.getRuntime().exec(cmdArray);
		} catch (IOException e) {
			failureReason = ExceptionMessage.formatMessage("REASON_FAStT_SMCLI");
			log.warn(new StringBuffer("initHandle - ").append(failureReason)
					.toString(), e);
			return -6;
		}

		processOutput = execProcess.getInputStream();

		// Stderr is read separately under the label ERROR, so br sees only stdout.
		new StreamParserThread(execProcess
				.getErrorStream(), "ERROR"); // parser for the error output
												// stream
		isr = new java.io.InputStreamReader(execProcess.getInputStream());
		br = new java.io.BufferedReader(isr);
		// Writes to stdin stay buffered until runCommand flushes them after each command.
		fos = new BufferedOutputStream(execProcess.getOutputStream());
 		
		return 0;
	}

	/**
	 * Closing stdin ends SMcli's input, and waitFor then blocks until it exits; exceptions are
	 * only logged, and the result is always 0.
	 */
	public synchronized int stop() {
		log.debug("stop - enter");
		try {
			fos.close();

			int exitValue = execProcess.waitFor();
			log.debug(new StringBuffer("ExitValue: ").append(exitValue)
					.toString());

		} catch (java.io.IOException e) {
			log.debug(new StringBuffer("execption in stop:").append(e)
					.toString());
		} catch (InterruptedException e3) {
			log
					.debug(new StringBuffer("Interrupted execption in stop:")
							.append(e3).toString());
		}
		return 0;
	}

	/**
	 * Returns 0 once the script has been written and flushed, and -6 on an IOException.
	 */
	public synchronized int runCommand(String cmd, boolean readResult) {

		log.debug(new StringBuffer("RunCommand was called with:").append(cmd)
				.toString());
		String cmdString = new String(cmd);
		StringBuffer buff = new StringBuffer();
		buff
				.append(cmdString)
				.append("show \"SMcli completed successfully\"; "); //$NON-NLS-1$ //$NON-NLS-2$
		String cmdBuffer = buff.toString();
		try {

			// Lines left over from an earlier command are read and dropped, so that an old
			// sentinel cannot end the next printResult early.
			if (br.ready()) {
				String output = null;
				log.warn("Empty Buffer from previus commands");
				while (br.ready()) {
					output = br.readLine();
					log.debug(new StringBuffer("clean buffer :").append(output)
							.toString());
				}

			}
			fos.write(cmdBuffer.toString().getBytes());
			fos.flush();
		} catch (IOException e1) {

			e1.printStackTrace();

			return -6;
		}

		return 0;
	}

	/**
	 * Blocks on readLine and logs each line until the sentinel arrives (case-insensitive) or the
	 * stream ends when the process exits; an IOException also ends the read.
	 */
	public synchronized void printResult() {

		boolean stop = true;
		String output = null;

		try {
			while (stop == true) {

				output = this.getReader().readLine();
				if (output != null) {
					log.debug(new StringBuffer(">>").append(output).toString());
					if (output.equalsIgnoreCase("SMcli completed successfully")) {
						stop = false;
					}
				} else {
                                    break;
				}
			}
			log.debug("TheEnd");
		} catch (IOException ex) {
			log.debug(new StringBuffer("Exception ").append(ex).toString());

		}

	}

	

	/**
	 * @param ip
	 * @param userName
	 * @param pass
	 */
	public AccessorHandle(String ip, String userName, String pass) {
		// Only stores the connection data; no process exists until init is called.
		super();

		ipAddress = ip;
		this.userName = userName;
		this.password = pass;
	}

	/**
	 * main function to test accessor handler
	 * 
	 * @param args
	 *            arguments
	 */
	public static void main(String[] args) {

		StorageConnection sC = new StorageConnection();
		sC.setIpAddress("203.0.113.10");

		// A null user name leaves "-n" out of the command, so only the password is passed.
		AccessorHandle handler = new AccessorHandle(sC.getIpAddress(), null,
				"<password>");
		handler.init();

		handler.runCommand("show storagesubsystem profile;", false);

		handler.printResult();

		handler.runCommand("show storagesubsystem profile;", false);

		handler.printResult();

		handler.runCommand("create hostGroup userLabel = \"Dana\";", false);

		handler.printResult();

	}
}
