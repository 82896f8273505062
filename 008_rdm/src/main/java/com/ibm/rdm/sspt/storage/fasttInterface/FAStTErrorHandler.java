package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import org.apache.commons.logging.Log;

/**
 * Maps the string status codes from SMcli and the launcher to the numeric codes used elsewhere.
 */
public class FAStTErrorHandler {

	/**
	 * The logger
	 */
	private static Log log = SSPTLogFactory.getLog(FAStTErrorHandler.class.getName());

	/**
	 * SMCLI completed successfully status code
	 */
	static final int RC_SMCLI_OK = 0;

	/**
	 * An error occured - actual reason not known
	 */
	static final String RC_SMCLI_FAIL = "RC_SMCLI_FAIL";

	/**
	 * Wrong password
	 */
	static final String RC_SMCLI_WRONG_PASSWORD = "RC_SMCLI_WRONG_PASSWORD";

	/**
	 * Cannot connect to the FAStT storage - network problem [network shutdown,
	 * wrong IP etc.]
	 */
	static final String RC_SMCLI_NO_NETWORK = "RC_SMCLI_NO_NETWORK";

	/**
	 * No response from FAStT within the specified timeout
	 */
	static final String RC_SMCLI_TIMEOUT = "RC_SMCLI_TIMEOUT";

	/**
	 * No error
	 */
	static final String RC_OK = "RC_OK";

	/**
	 * Launcher problem
	 */
	static final String RC_LAUNCHER_PROBLEM = "RC_LAUNCHER_PROBLEM";

	/**
	 * Bad arguments sent to Launcher
	 */
	static final String RC_BAD_ARGS = "RC_BAD_ARGS";

	/**
	 * Device has no IP address
	 */
	static final String RC_NO_IP = "RC_NO_IP";

	/**
	 * Communication problem between SMAgent and Launcher
	 */
	static final String RC_IO_INT = "RC_IO_INT";

	/**
	 * Maps a local error code to a global error code
	 * 
	 * @param localErrorCode
	 *            the localErrorCode
	 * @return the global error code
	 */
	static int getGlobalErrorCode(String localErrorCode) {

		log.debug(new StringBuffer("getGlobalErrorCode - enter, localErrorCode=").append(localErrorCode).toString());
		
		// assume we have an error
		int globalErrorCode = -6;

		if (localErrorCode.equalsIgnoreCase(RC_OK)) {

			globalErrorCode = 0;
		}

		// both of these will generate a connection timeout:

		if (localErrorCode.equalsIgnoreCase(RC_SMCLI_TIMEOUT)
				|| localErrorCode.equalsIgnoreCase(RC_SMCLI_NO_NETWORK))
			globalErrorCode = -12;

		// both of these can lead to a not authenticated error
		if (localErrorCode.equalsIgnoreCase(RC_SMCLI_WRONG_PASSWORD)
				|| localErrorCode.equalsIgnoreCase(RC_SMCLI_FAIL))
			globalErrorCode = -18;

		
		log.debug(new StringBuffer("getGlobalErrorCode - exit, globalErrorCode=").append(globalErrorCode).toString());
		
		return globalErrorCode;
	}

	/**
	 * Checks whether local error code is an error
	 * 
	 * @param localErrorCode
	 *            the local error code
	 * @return true if the given error code is an error
	 */
	static boolean badErrorCode(String localErrorCode) {

		boolean badErrorCode = true;

		if (localErrorCode.equalsIgnoreCase(RC_OK))
			badErrorCode = false;

		return badErrorCode;

	}

}
