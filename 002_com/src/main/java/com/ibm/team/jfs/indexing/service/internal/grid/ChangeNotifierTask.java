/*
 * A post-transaction task that ends the resource change notifications ResourceWriteTransaction
 * deferred. Each TaskParam carries a notifier and its change. The success and failure callbacks
 * both call end for every entry, so a started change is ended whatever the transaction's outcome.
 */
package com.ibm.team.jfs.indexing.service.internal.grid;

import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

public class ChangeNotifierTask extends AbstractPostOutermostTransactionTask {

	/**
	 * The same value is used when the task is queued and when getTaskId answers, so the queued
	 * parameters reach this task.
	 */
	static public String TASKID = ChangeNotifierTask.class.getSimpleName();

	static public class TaskParam extends BasicEObjectImpl {
		public ChangeNotifier notifier;
		public IHttpIndexingService.ResourceChange resourceChange;
	}
	public ChangeNotifierTask() {
	}

	@Override
	public String getTaskId() {
		return TASKID;
	}

	@Override
	public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
		for (EObject obj : data) {
			TaskParam param = (TaskParam)obj;
			param.notifier.end(param.resourceChange);
		}
	}

	@Override
	public void transactionFailed(EObject[] data) {
		for (EObject obj : data) {
			TaskParam param = (TaskParam)obj;
			param.notifier.end(param.resourceChange);
		}
	}

}
