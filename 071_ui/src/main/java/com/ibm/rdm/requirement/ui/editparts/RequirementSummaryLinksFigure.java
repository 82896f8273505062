/*
 * Extends the header summary links with a ReqPro action button, added only when the requirement's
 * project has a valid ReqPro connection. addButtons first adds the inherited buttons, then finds
 * the project from the header URL and schedules a background job to check the connection. When the
 * connection is valid, the button is added through asyncExec on the display thread, so it can
 * appear some time after the other buttons. No button is added when there is no connection or it
 * is not valid.
 */
package com.ibm.rdm.requirement.ui.editparts;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.ui.sidebar.ReqProActionButton;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.figures.ISummaryLinksFigureInput;
import com.ibm.rdm.ui.header.figures.SummaryLinksFigure;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * Summary links figure for requirements, which adds a ReqPro action button.
 */
public class RequirementSummaryLinksFigure extends SummaryLinksFigure {

	public RequirementSummaryLinksFigure(IEditorPart editorPart, Requirement requirement, HeaderEditPart<?> headerPart) {
		super(editorPart, requirement, headerPart);
	}

	public RequirementSummaryLinksFigure(ISummaryLinksFigureInput input, HeaderEditPart<?> headerPart) {
		super(input, headerPart);
	}

	/**
	 * Adds a ReqPro action button if the project has a valid ReqPro connection.
	 */
	protected void addButtons() {
		super.addButtons();
		URL url = headerPart.getURL();
		// The project is resolved on the calling thread and captured as final for the job.
		final Project project = ProjectUtil.getInstance().getProject(url);
		Job job = new Job("Get Reqpro Connection") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The connection lookup runs inside the job, off the UI thread.
				ReqProConnection connection = ReqProConnection.getReqProConnection(project.getRepository(), project.getName());
				if (connection != null && connection.isValidConnection()) {
					final Requirement requirement = (Requirement) headerPart.getModel();

					// The button is added on the display thread, because a widget change from the
					// job thread is not allowed.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							add(new ReqProActionButton(headerPart.getViewer().getControl(), input.getEditPart(), requirement));
						}
					});
				}
				// The job reports OK in every case, so a missing connection causes no error.
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
}
