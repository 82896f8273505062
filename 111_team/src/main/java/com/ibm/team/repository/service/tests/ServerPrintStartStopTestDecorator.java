/*
 * Extends the start/stop printing test decorator so that each message is also sent to the server
 * through the remote test service. A TeamRepositoryException, or a RuntimeException whose cause is
 * a TeamServiceException, is tolerated; any other runtime exception propagates.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.internal.PrintStartStopTestDecorator;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.service.tests.remotetests.IRemoteTestService;
import com.ibm.team.repository.service.tests.remotetests.ServiceTestClientHelper;

import junit.framework.Test;

public class ServerPrintStartStopTestDecorator extends PrintStartStopTestDecorator {

	private static boolean ERROR_PRINTING_ON_SERVER_STACK_LOGGED = false;

	public ServerPrintStartStopTestDecorator(Test test) {
		super(test);
	}

	protected void printOnServerIfNecessary(Test test, String message) {
		try {
			IRemoteTestService svc = (IRemoteTestService)ServiceTestClientHelper.getService(IRemoteTestService.class);
			svc.printMessage(message);
		}catch(TeamRepositoryException e) {
			printStackOneTime(e);
		}
		catch (RuntimeException e) {
			// it is okay here if we cannot print on the server.
			if (!(e.getCause() instanceof TeamServiceException))
				throw e;
			printStackOneTime(e);
		}

	}
	
	/**
	 * Only the first tolerated failure's stack trace is printed. The flag is static, shared by all
	 * instances and never reset, so later failures stay silent.
	 */
	private void printStackOneTime(Exception e) {
		if (!ERROR_PRINTING_ON_SERVER_STACK_LOGGED) {
			ERROR_PRINTING_ON_SERVER_STACK_LOGGED = true;
			e.printStackTrace();
		}	
	}

}
