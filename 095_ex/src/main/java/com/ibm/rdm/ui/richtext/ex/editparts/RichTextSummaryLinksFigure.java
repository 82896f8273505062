/*
 * Adds a DOORS action button to the standard summary links, but only when the document's project
 * has a valid DOORS connection. addButtons adds the base buttons first and resolves the project
 * from the header URL on the calling thread. It then checks the connection in a background job and
 * adds the button on the UI thread.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.ui.doors.figures.DoorsActionButton;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.figures.SummaryLinksFigure;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class RichTextSummaryLinksFigure extends SummaryLinksFigure {
 
	public RichTextSummaryLinksFigure(IEditorPart editorPart, Element element, HeaderEditPart<?> headerPart) {
		super(new RichTextEditorSummaryLinksFigureInput(editorPart, element), (HeaderEditPart) headerPart);
	}
	
	@Override
	protected void addButtons() {
		super.addButtons();
		// The URL and project are resolved before the job is scheduled, so the job captures them
		// as final values.
		final URL test = headerPart.getURL();
		final Project project = ProjectUtil.getInstance().getProject(test);
		Job job = new Job("Add Doors Button"){
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				 DoorsConnection con = DoorsConnection.getConnection(project);
					if (con.isValidConnection()){
					// The job runs off the UI thread, so the figure is changed through asyncExec
					// on the SWT display thread.
					Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							add(new DoorsActionButton(headerPart.getViewer().getControl(), input.getEditPart()));
						}
					});
					
				 }
				 // Returns OK whether or not the button was added.
				 return Status.OK_STATUS;
			}
			
		};
	
		job.schedule();
	}
	
}
