/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * A log file of the MTFTP service; writelogln always writes, displayln only in debug mode.
 */
package com.ibm.rdm.dserver.mtftp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LogWriter {

	private final boolean debug;
	private PrintWriter out;

	public LogWriter(String fileName, boolean debug) {
		this.debug = debug;
		try {
			File f = new File(fileName);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			out = new PrintWriter(new FileWriter(f, true), true);
		} catch (IOException e) {
			System.err.println("MTFTP log " + fileName + ": " + e.getMessage());
		}
	}

	public synchronized void writelogln(String line) {
		if (out != null)
			out.println(line);
	}

	public void displayln(String line) {
		if (debug)
			writelogln(line);
	}

	public synchronized void close() {
		if (out != null)
			out.close();
		out = null;
	}
}
