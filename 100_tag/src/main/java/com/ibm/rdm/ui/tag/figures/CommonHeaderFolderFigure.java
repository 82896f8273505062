/*
 * Shows the folder path of a resource as a folder icon followed by text, with the path segments
 * joined by " | ". updateLabel first shows a loading text, then computes the path in a background
 * Job and posts the result to the UI thread. forceRefresh replaces the cached path when the
 * resource moves to another folder.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.tag.Icons;
import com.ibm.rdm.ui.tag.TagUIMessages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.widgets.Display;

public class CommonHeaderFolderFigure extends CommonHeaderLabelFigure {

	private static final String SEPARATOR = " | "; //$NON-NLS-1$

	String hierarchy;

	public CommonHeaderFolderFigure(Entry resource, GraphicalEditPart parent) {
		super(resource, parent);
		setBorder(new MarginBorder(2, 0, 0, 0));
	}

	public void updateLabel() {

		// Is loading
		updateLabel(true);

		// Run job
		Job job = new Job(
				TagUIMessages.CommonHeaderFolderFigure_Update_Folders_Label) {
			protected IStatus run(IProgressMonitor monitor) {

				// Force load
				CommonHeaderFolderFigure.this.getLabel();

				Display.getDefault().asyncExec(new Runnable() {

					public void run() {

						updateLabel(false);
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	public void forceRefresh(FolderTag newParentFolder) {
		// Builds the path from the project name and the new parent folder, replacing the cached
		// value that getLabel would otherwise keep returning.
		hierarchy = FolderUtil.getFolderPathString(project.getName(),
				newParentFolder, SEPARATOR);
		updateLabel(false);
	}

	protected void updateLabel(final boolean isLoading) {
		// Always posted through asyncExec, so both the job and UI callers may invoke this method.
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				if (isLoading) {
					label.setText(TagUIMessages.CommonHeaderTagsFigure_Loading);
					updateToolTip(TagUIMessages.CommonHeaderTagsFigure_Loading);
				} else {
					label.setText(getLabel());
					updateToolTip(getLabel());
				}
			}

		});
	}

	public void addNotify() {
		((ImageFigure) icon).setImage(rsrcMgr
				.createImage(Icons.FOLDER_ICON));
		super.addNotify();
	}

	protected void createIconFigure() {
		icon = new ImageFigure();
		((ImageFigure) icon).setAlignment(PositionConstants.CENTER);
	}

	protected String getLabel()
	{
		// Computed once from the resource and cached; it changes afterwards only through
		// forceRefresh.
		if (hierarchy == null)
			hierarchy = FolderUtil
					.getFolderPathString(resource, SEPARATOR);
		return hierarchy;
	}
	
	/**
	 * Releases the folder image created in addNotify; it is called from the superclass
	 * removeNotify.
	 */
	protected void destroyResources() {
		if (rsrcMgr != null)
			rsrcMgr.destroyImage(Icons.FOLDER_ICON);
	}
}
