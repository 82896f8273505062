/*
 * Edit part that shows a project's artifacts as a thumbnails figure. It passes an SWT control to
 * the figure along with the grouping and the viewer's resource manager. The Project is set as
 * model in the constructor without refreshing. setModel maps null to an empty Results and
 * refreshes, and the single child is the status message.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactThumbnailsFigure;

import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.widgets.Control;

public class ProjectArtifactsThumbnailsPart  extends AbstractGraphicalEditPart implements EditPart{

	private ArtifactControlListEvent.GroupBy groupBy;
	/**
	 * Typed Object, which matters for the Arrays.asList call below.
	 */
	private Object statusMessage;
	private Control control;

	public ProjectArtifactsThumbnailsPart(Project project,
			String statusMessage ,
			ArtifactControlListEvent.GroupBy groupBy,
			Control control) {
		this.groupBy = groupBy;
		// Kept only to hand to the thumbnails figure when it is created.
		this.control = control;
		this.statusMessage = statusMessage;
		super.setModel(project);
	}
	
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class key) {
		if (key == Project.class) {
			return getModel();
		} else {
			return super.getAdapter(key);

		}

	}

	public void setModel(Object model) {

		if (model == null)
			super.setModel(new Results(Entry.class));
		else
			super.setModel(model);
		refresh();

	}

	protected void createEditPolicies() {
	}

	
	@Override
	protected IFigure createFigure() {
		// Both the stored control and the viewer's resource manager must be available when the
		// figure is first requested.
		return new ArtifactThumbnailsFigure(groupBy, control, this.getViewer().getResourceManager());
	}

	public IFigure getContentPane() {
		return getFigure();
	}

	protected List getModelChildren() {
		// Because statusMessage is an Object, not an array, varargs wraps it, giving a one-element
		// list such as [msg]. A null message gives [null].
		return Arrays.asList(statusMessage);
	}

	public void setSelected(int value) {
		super.setSelected(value);
	}


}
