/*
 * Fetches the allowed literal values of one attribute in a project area from the repository, then
 * hands them to a subclass. runInBackground resolves the repository from the project area, takes
 * the work item from the subclass's working copy if there is one, and stores the value set
 * client's answer in fValueSet. runInUI passes that stored list to setValueSet, so it relies on
 * runInBackground having filled it first.
 */
package com.ibm.team.workitem.ide.ui.internal.editor;

import com.ibm.team.jface.util.UIUpdaterJob;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IValueSetClient;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.LiteralDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class ValueSetUpdaterJob extends UIUpdaterJob {
	/**
	 * Milliseconds that scheduleDelayed passes to Job.schedule(long).
	 */
	public static final long DELAY = 500L;

	public static final String RETRIEVEENTRY = Messages2.DecoratedComboUpdaterJob_RETRIEVING;

	private IProjectAreaHandle fProjectArea;
	private String fAttributeId;
	protected String fFilterString;

	/**
	 * Written in runInBackground and read in runInUI; this field is the only hand-off between the
	 * two steps.
	 */
	protected List<LiteralDTO> fValueSet;

	public ValueSetUpdaterJob(String name, IProjectAreaHandle projectArea, String attributeId, String filter) {
		super(name);
		fProjectArea= projectArea;
		fAttributeId= attributeId;
		fFilterString= filter;
		setSystem(false);
	}

	@Override
	public IStatus runInBackground(IProgressMonitor monitor) {
		try {
			ITeamRepository repository = (ITeamRepository)fProjectArea.getOrigin();
			// Stays null when getWorkingCopy returns null, and is passed on as null to
			// getValueSet.
			IWorkItem workItem = null;
			WorkItemWorkingCopy workingCopy = getWorkingCopy();
			if (workingCopy != null) {
				workItem = workingCopy.getWorkItem();
			}
			IValueSetClient valueSetClient = (IValueSetClient)repository.getClientLibrary(IValueSetClient.class);
			ValueSetDTO result = valueSetClient.getValueSet(workItem, fProjectArea, fAttributeId, fFilterString, monitor);

			// Only OK keeps the result. Any other severity, including warnings, gives an empty
			// list and a call to onError.
			if (result.getStatus().getSeverity() == IStatus.OK)
				fValueSet = result.getValueSet();
			else {
				fValueSet = Collections.emptyList();
				onError(result.getStatus());

			}
		} catch (TeamRepositoryException x) {
			// On this path fValueSet is left as it was and super.runInBackground is skipped.
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.ui", 4, Messages2.ValueSetUpdaterJob_EXCEPTION_UPDATING_VALUESET,x); //$NON-NLS-1$
		}
		return super.runInBackground(monitor);
	}

	@Override
	public IStatus runInUI(IProgressMonitor monitor) {
		setValueSet(fValueSet);
		return super.runInUI(monitor);
	}

	public void scheduleJob() {
		schedule();

	}

	public void scheduleDelayed() {
		schedule(DELAY);
	}

	/**
	 * Affects only later runs and does not reschedule the job.
	 */
	public void setFilter(String filter) {
		fFilterString= filter;
	}

	protected abstract WorkItemWorkingCopy getWorkingCopy();

	protected abstract void setValueSet(List<LiteralDTO> valueSet);

	protected abstract void onError(StatusResultDTO status);
}
