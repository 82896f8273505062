/*
 * Warns at startup when the open-file-descriptor limit reported by UnixCommand.ulimit is below
 * ULIMIT_MIN, logging the measured value through a localized message; a low limit only logs, while
 * a failure to read the limit propagates out of run.
 */
package com.ibm.team.repository.service.internal.startup.linux;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.startup.IStartupChecker;
import com.ibm.team.repository.service.internal.startup.linux.nls.Messages;
import com.ibm.team.repository.service.internal.startup.linux.util.UnixCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UlimitChecker implements IStartupChecker {
	private static final Log LOGGER = LogFactory.getLog(UlimitChecker.class);
	
	private static final String LIMIT_TOO_LOW_MSG = "UlimitChecker.limitTooLow"; //$NON-NLS-1$
	
	private static long ULIMIT_MIN = 12000l;

	public void run() throws TeamRepositoryException {
		long ulimit = UnixCommand.ulimit();
		// Strict comparison, so 12000 passes and 11999 warns.
		if (ulimit < ULIMIT_MIN)
			LOGGER.warn(NLS.bind(Messages.getServerString(LIMIT_TOO_LOW_MSG), ulimit));
		
	}
}
