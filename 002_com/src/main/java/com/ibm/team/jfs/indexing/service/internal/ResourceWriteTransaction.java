/*
 * Runs a resource write inside the repository transaction service and brackets it with a change
 * notification. Subclasses override runWithResult or runWithoutResult. run() calls runWithResult
 * first, calls runWithoutResult only when that returns null, and wraps checked exceptions in
 * TeamRepositoryException. runWriteTransaction starts a ResourceChange before the transaction and
 * fills it with the written resource on success. It then ends the change either at once or through
 * ChangeNotifierTask after the outermost transaction completes.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.grid.ChangeNotifierTask;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.JfsRuntimeException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

public class ResourceWriteTransaction implements ITransactionRunnable<IResourceHandle> {

	static public IResourceHandle runWriteTransaction(ResourceWriteTransaction writeTransaction, String resourceNotificationId, ChangeNotifier changeNotifier, ITransactionService transactionService, IResourceServiceInternal resourceService) throws JfsException, TeamRepositoryException {
		IHttpIndexingService.ResourceChange change = null;
		try {
			// With a null id no notification is started, and change stays null for the whole call.
			if (resourceNotificationId != null)
				change = changeNotifier.start(resourceNotificationId);
			IResourceHandle handle = (IResourceHandle) transactionService.runInTransaction(false, writeTransaction);
			if (resourceNotificationId != null) {
				if (handle != null) {
					// A handle without full state is fetched again, so the notifier always
					// receives a complete resource.
					if (handle.hasFullState())
						change.setResource((IResource)handle);
					else
						change.setResource(resourceService.basicFetchState(handle));
				}
				// Reached only when the transaction returned normally; an exception skips this
				// assignment.
				change.failed = false;
			}
			return handle;
		} catch (TeamRepositoryException e) {
			// Unwraps JFS exceptions that run() or the transaction layer wrapped, so callers see
			// the original type; any other cause is rethrown wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof JfsException)
				throw (JfsException)cause;
			if (cause instanceof JfsRuntimeException)
				throw (JfsRuntimeException)cause;
			throw e;
		} finally {
			if (resourceNotificationId != null) {
				// For any transaction type other than 1, ending the change is queued as a
				// ChangeNotifierTask; for type 1 it ends at once.
				if (transactionService.currentTransactionType() != 1) {
					// Defer the change notification until the outermost transaction has finished.
					ChangeNotifierTask.TaskParam changeParam = new ChangeNotifierTask.TaskParam();
					changeParam.notifier = changeNotifier;
					changeParam.resourceChange = change;
					transactionService.executeTaskAfterCurrentOutermostTransaction(
							"com.ibm.team.jfs", 
							ChangeNotifierTask.TASKID, 
							new ChangeNotifierTask.TaskParam[] { changeParam });
				} else {
					changeNotifier.end(change);
				}
			}
		}
	}

	public void runWithoutResult() throws Exception {
	}
	
	public IResourceHandle runWithResult() throws Exception {
		return null;
	}

	@Override
	public IResourceHandle run() throws TeamRepositoryException {
		try {
			IResourceHandle result = runWithResult();
			// A subclass that overrides only runWithoutResult therefore returns a null handle, and
			// no resource is set on the change.
			if (result == null)
				runWithoutResult();
			return result;
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

}
