/*
 * Adds a DOORS section to the sidebar, but only for rich text content. The figure is added at
 * once, and a background Job then looks up the project's DOORS connection and the document's
 * association away from the UI thread. The results are handed back to the display thread, which
 * refreshes the figure with first the connection and then the association.
 */
package com.ibm.rdm.integration.ui.doors.actions;

import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.util.DoorsUtil;
import com.ibm.rdm.integration.ui.doors.figures.DoorsSidebarFigure;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.sidebar.OverviewExtension;
import com.ibm.rdm.ui.sidebar.OverviewExtensionFigure;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * An extension for adding a DOORS section to the sidebar of rich text documents
 */
public class DoorsOverviewFactory implements OverviewExtension {

	public OverviewExtensionFigure contributeOverviewExtension(String contentType, final Project project, final IEditorPart editor, Composite parentComposite, IFigure parentFigure, Font titleFont) {
		// For any other content type no figure is added and the method returns null.
		if (MimeTypeRegistry.RICHTEXT.getMimeType().equals(contentType)) {
			final DoorsSidebarFigure doors = new DoorsSidebarFigure(parentComposite, parentFigure, editor, titleFont);
			parentFigure.add(doors);
			
			// The job name is the label shown in the progress views while the lookups run.
			Job job = new Job("Get DOORS Connection"){

				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					final DoorsConnection con = DoorsConnection.getConnection(project);
					Resource res = editor.getAdapter(Resource.class);
					final DoorsAssociation assoc = DoorsUtil.getDoorsAssocation(res.getURL());
					
					// Figures must be changed on the display thread, so the refresh calls are
					// posted with asyncExec rather than made from the job's thread.
					Display.getDefault().asyncExec(new Runnable(){

						public void run() {
							doors.refresh(con);
							doors.refresh(assoc);
						}
						
					});
					
					return Status.OK_STATUS;
				}
				
			};
			
			job.schedule();
			
			return doors;
		}
		return null;
	}

}
