/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Tells a D-Server to copy a file of the master's repository: its name, size and time stamp.
 */
package com.ibm.rdm.dserver.bean.ds;

public class ReplicateMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final long fileSize;
	private final long fileTS;

	public ReplicateMsg(String fileName, long fileSize, long fileTS) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileTS = fileTS;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getFileTS() {
		return fileTS;
	}

	public String toString() {
		return "ReplicateMsg " + fileName + " " + fileSize + " " + fileTS;
	}
}
