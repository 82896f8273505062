/*
 * Base for operations that change one participant's stored review result under a progress monitor.
 * run loads the latest results, calls the subclass's doRun, then saves this participant's result.
 * Cancellation is checked after loading and after doRun, and any exception is rethrown wrapped in
 * an InvocationTargetException. Subclasses supply the task name, the total work and doRun, and
 * reach the monitor, review and participant through the protected getters.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.ui.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public abstract class ReviewResultOperation implements
		IRunnableWithProgress {

	private ClientSideReview review;
	/**
	 * Set only when run starts, so getMonitor returns null before that.
	 */
	private IProgressMonitor monitor;
	private ParticipantInfo participant;
	
	public ReviewResultOperation(ClientSideReview review, ParticipantInfo participant) {
		super();
		this.review = review;
		this.participant = participant;
	}
	
	protected void fetchParticipantResults(IProgressMonitor monitor) throws Exception {
		monitor.setTaskName(Messages.OverrideArtifactStatusOperation_Fetching_Latest);
		review.loadResults();
		monitor.worked(1);
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		
		this.monitor = monitor;
		
		// getTaskLength has to count the unit reported by the fetch and the one reported by the
		// result save, besides doRun's own units.
		monitor.beginTask(getTaskName(), getTaskLength());
		try {
			fetchParticipantResults(monitor);
			if (getMonitor().isCanceled())
				return;
			doRun();
			if (getMonitor().isCanceled())
				return;
			saveResults();
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		}
	}

	private void saveResults() throws Exception {
		// Relies on doRun having created a result for this participant. Otherwise result is null
		// and the save fails, which run reports as an InvocationTargetException.
		ParticipantResult result = getReview().getParticpantResult(participant);
		getMonitor().setTaskName(NLS.bind(Messages.OverrideArtifactStatusOperation_Saving_Result_For,
				result.getParticipant().getUserId()));
		result.save();
		getMonitor().worked(1);
	}
	
	abstract protected String getTaskName();
	abstract protected int getTaskLength();
	abstract protected void doRun() throws Exception;

	protected IProgressMonitor getMonitor() {
		return monitor;
	}

	protected ClientSideReview getReview() {
		return review;
	}

	protected ParticipantInfo getParticpant() {
		return participant;
	}
	
}
