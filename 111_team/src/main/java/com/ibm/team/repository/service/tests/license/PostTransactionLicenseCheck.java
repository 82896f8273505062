/*
 * Runs a license check for an operation after the current outermost transaction ends, and passes
 * the outcome back to the thread that asked for it. testAsyncLicense puts a fresh UUID and the
 * operation id into a ChangeEvent and schedules this task. When the transaction succeeds or fails,
 * the task runs checkLicense, which stores the LicenseNotGrantedException, or null if the license
 * was granted, in the static results map under that UUID. waitForResult blocks on the same map
 * until that entry appears. The map's monitor guards every read and write and also serves for the
 * wait/notify handshake.
 */
package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class PostTransactionLicenseCheck extends AbstractPostOutermostTransactionTask {

	private static final String TASK_ID = "PostTransactionLicenseCheck";

	private static final String UUID_EXTENSION = TASK_ID + ".uuid";

	private static final String OPERATION_EXTENSION = TASK_ID + ".operation";

	/**
	 * Shared by all callers and task instances; it holds one entry for each finished check until
	 * waitForResult takes that entry out.
	 */
	private static Map<String, LicenseNotGrantedException> results = new HashMap<String, LicenseNotGrantedException>();

	public static UUID testAsyncLicense(String operationId, ITransactionService transactionService)
	{
		if(operationId == null){
			throw new IllegalArgumentException("The operationId must not be null");
		}
		
		UUID uuid;
		synchronized (results) {
			uuid = UUID.generate();
			ChangeEvent event = RepositoryFactory.eINSTANCE.createChangeEvent();
			Map<String, String> val = event.getStringExtensions();
			val.put(UUID_EXTENSION, uuid.getUuidValue());
			val.put(OPERATION_EXTENSION, operationId);
			transactionService.executeTaskAfterCurrentOutermostTransaction("com.ibm.team.repository.service.tests", TASK_ID,
					new EObject[] { event });
		}
		return uuid;
	}

	public static LicenseNotGrantedException waitForResult(UUID uuid) throws InterruptedException
	{
		synchronized (results) {
			String uuidValue = uuid.getUuidValue();
			// The test uses containsKey rather than a null check on get, because a granted license
			// is stored as a null value.
			while (!results.containsKey(uuidValue)) {
				results.wait();
			}
			// Removing the entry means each UUID can be waited on only once; a second call for the
			// same UUID finds no entry and keeps waiting.
			return results.remove(uuidValue);
		}
	}

	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	public void transactionFailed(EObject[] data) {
		checkLicense(data);
	}

	private void checkLicense(EObject[] data) {
		System.out.println(TeamServiceContext.getCurrent().getUserid());
		ChangeEvent event = (ChangeEvent) data[0];
		String operationId = event.getStringExtension(OPERATION_EXTENSION);
		String uuidValue = event.getStringExtension(UUID_EXTENSION);  
		ILicenseService service = getService(ILicenseService.class);
		// Stays null when assertLicense returns normally, and that null is what waitForResult
		// returns for a granted license.
		LicenseNotGrantedException exp = null;
		try {
			service.assertLicense(operationId);
		} catch (LicenseNotGrantedException e) {
			exp = e;
		}
		synchronized (results) {
			results.put(uuidValue,  exp);
			// Wakes every waiting thread; each one checks again for its own UUID, and threads
			// whose entry is still missing go back to waiting.
			results.notifyAll();
		}
	}

	
	@Override
	public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
		checkLicense(data);
	}

}
