/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The command line of the HTTP request by which one D-Server tells another of a message file:
 * the command, the sender, the message number, the URL of the file, its size and time stamp.
 */
package com.ibm.rdm.dserver.bean;

public class DsHttpCommand {

	private final int command;
	private final String hostname;
	private final long messageNumber;
	private final String url;
	private final long fileSize;
	private final long fileTimestamp;
	private final long waitTime;

	public DsHttpCommand(int command, String hostname, long messageNumber, String url, long fileSize, long fileTimestamp, long waitTime) {
		this.command = command;
		this.hostname = hostname;
		this.messageNumber = messageNumber;
		this.url = url;
		this.fileSize = fileSize;
		this.fileTimestamp = fileTimestamp;
		this.waitTime = waitTime;
	}

	public String toString() {
		return "DSCMD " + command + " " + hostname + " " + messageNumber + " " + url + " " + fileSize + " " + fileTimestamp + " " + waitTime;
	}
}
