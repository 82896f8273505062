/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The time stamp at the front of a log line.
 */
package com.ibm.rdm.dserver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogTimestamp {

	private final Date when = new Date();

	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(when);
	}
}
