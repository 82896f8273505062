package com.ibm.rdm.sspt.common.dirExt;

/**
 * Command codes of the requests that the SSPT task server (service node "SSPT") answers.
 */
public interface SSPTTaskConstants {
	/**
	 * The codes run in sequence from 75025. A new command needs a code that the task server
	 * doesn't already answer.
	 */
	public static final int GET_STORAGE_CMD = 75025;
	public static final int GET_SERVERS_CMD = 75026;
	public static final int PROVISION_CMD = 75027;
	public static final int GET_HOST_GROUPS_CMD = 75028;
	public static final int GET_LU_CMD = 75029;
	public static final int GET_ISCSI_STORAGE_CMD = 75030;
}
