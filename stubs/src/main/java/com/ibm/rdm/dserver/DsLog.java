/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The D-Server's log: lines go to the configured log file, each stamped with the time.
 */
package com.ibm.rdm.dserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DsLog {

	/** The logger that the D-Server classes write to; set by initializeLogger. */
	public static DsLog logger = null;

	private final PrintWriter out;

	private DsLog(PrintWriter out) {
		this.out = out;
	}

	/** Opens the log file (appending) and makes it the D-Server's logger. */
	public static synchronized void initializeLogger(File logfile) throws IOException {
		if (logger != null)
			logger.out.close();
		logger = new DsLog(new PrintWriter(new FileWriter(logfile, true), true));
	}

	private synchronized void write(String level, String message) {
		out.println("[" + new LogTimestamp() + "] " + level + message);
	}

	public void log(String message) {
		write("", message);
	}

	public void debug(String message) {
		write("DEBUG ", message);
	}

	public void error(String message) {
		write("ERROR ", message);
	}

	public void error(Throwable t) {
		synchronized (this) {
			write("ERROR ", String.valueOf(t));
			t.printStackTrace(out);
		}
	}

	public void timeStamp4PerformanceMeasure(String message) {
		write("PERF " + System.currentTimeMillis() + " ", message);
	}
}
