/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Tells a D-Server to delete files of its document root.
 */
package com.ibm.rdm.dserver.bean.ds;

public class DeleteFileMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	private final String[] fileName;

	public DeleteFileMsg(String[] fileName) {
		this.fileName = fileName;
	}

	public String[] getFileName() {
		return fileName;
	}

	public String toString() {
		return "DeleteFileMsg " + java.util.Arrays.asList(fileName);
	}
}
