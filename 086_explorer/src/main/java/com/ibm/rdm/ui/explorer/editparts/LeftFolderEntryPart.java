/*
 * Shows one subfolder entry in the left column as a clickable name followed by a count of the
 * resources nested under it. Construction wraps the entry in a FolderTag and schedules a
 * ResourceCountJob. Until that job stores its count, the label shows "...". When the job finishes,
 * it asks the display thread to redraw the name. Clicking the figure, or an open request, opens
 * the folder in an editor.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.explorer.editparts.policies.FolderEditPolicy;
import com.ibm.rdm.ui.explorer.figures.FolderEntryFigure;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.SearchUtil;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;

public class LeftFolderEntryPart extends AbstractGraphicalEditPart {
	/**
	 * Placeholder shown until ResourceCountJob replaces it. For example, a folder named Specs
	 * reads "Specs (...)" and then "Specs (12)".
	 */
	private String childrenCount = "...";
	
	/**
	 * Background job that counts the resources nested under the folder and then refreshes this
	 * part's visuals.
	 */
	class ResourceCountJob extends Job {

		protected FolderTag folder;
		
		/**
		 * Set by abort while holding lock.
		 */
		boolean cancelled;
		protected Project project;

		public ResourceCountJob(FolderTag folder) {
			super("Resource Count Query");
			this.folder = folder;
			this.project = Factory.createProject(folder.getRepository(),folder.getProjectName());
		}

		void abort()
		{
			synchronized(lock)
			{
				cancelled = true;
			}
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Written on the job's thread and read by refreshVisuals, which runs later on the
			// display thread.
			childrenCount = String.valueOf(TagUtil.getInstance().getNestedChildResourceCount (project, folder));

			synchronized(lock)
			{
				// The name is redrawn on the display thread.
				Display.getDefault().asyncExec(new Runnable()
				{
					public void run() {
						refreshVisuals();
					}
				});
			}
			return new Status(Status.OK, RDMUIPlugin.getPluginId(), "");
		}
		
		
	}
	
	
	protected FolderTag folder;
	Object lock = new Object();
	ResourceCountJob job;
	
	public LeftFolderEntryPart(Entry entry) {
		setModel(entry);
       
    	// The FolderTag built from the entry is used by the job, the edit policy and getAdapter.
    	folder = new FolderTag(entry);
    	job = new ResourceCountJob(folder);
    	// Counting starts at construction and does not wait for activation.
    	job.schedule();
	}

	protected IFigure createFigure() {
		FolderEntryFigure result = new FolderEntryFigure(getModel());
		result.setImage(getViewer().getResourceManager().createImage(getIcon()));
		result.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) { 
				// A click opens the entry's URL in the folder editor, while an open request in
				// performRequest uses the default editor.
				navigateLink(getModel().getUrl());
			}});
		return result;
	}
	
	void navigateLink(URL url) { 
		URI uri = URI.createURI(url.toString());
		EditorInputHelper.openEditor(uri,
				"com.ibm.rdm.ui.explorer.FolderEditor");
	}
		
	
	private ImageDescriptor getIcon()
	{		
		return SearchUtil.lookupImageDescriptor(getModel());
	}
	
	@Override
	protected void createEditPolicies() {
		installEditPolicy("ContainerEditPolicy", new FolderEditPolicy(folder));	   
	}

	FolderEntryFigure getEntryFigure() { 
		return (FolderEntryFigure)getFigure();
	}
	
	public Entry getModel() { 
		return (Entry)super.getModel();
	}
	
	@Override
	public void performRequest(Request req) {
		if (req.getType() == "open") {
			URI uri = URI.createURI(getModel().getUrl().toString());
			EditorInputHelper.openEditor(uri);
		}
	}

	protected void refreshVisuals() {
		((FolderEntryFigure)getFigure()).updateName(getModel().getShortName() + " (" + childrenCount + ")");
	}
	
	@Override
	public void removeNotify() {
		// Releases the icon descriptor's image from the viewer's resource manager, where
		// createFigure created it.
		getViewer().getResourceManager().destroy(getIcon());
		super.removeNotify();
	}
	
	@Override
	public void setSelected(int value) {
		super.setSelected(value);
		// Any nonzero GEF selection state, primary or secondary, marks the figure as selected.
		getEntryFigure().setSelected(value != 0);
	}
	
	/**
	 * FolderTag and URL keys are answered from the wrapped folder; any other key goes to the
	 * superclass.
	 */
	public Object getAdapter(Class key)
	{
		if (key == FolderTag.class)
		{
			return folder;
		}
		if (key == URL.class)
		{
			return folder.getURL();
		}	
		return super.getAdapter(key);
	}
}
