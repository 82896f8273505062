/*
 * Edit part that shows a project's artifacts in a details figure, with a single status-message
 * child. It follows the same model handling as the table part: the Project is set in the
 * constructor without refreshing, and a null model from setModel becomes an empty Results. The
 * constructor takes the message before the grouping, the reverse of the table part.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactDetailsFigure;

import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class ProjectArtifactsThumbnailListPart   extends AbstractGraphicalEditPart implements EditPart{

	private ArtifactControlListEvent.GroupBy groupBy;
	private String statusMessage;

	public ProjectArtifactsThumbnailListPart(Project project,
			String statusMessage,
			ArtifactControlListEvent.GroupBy groupBy) {
		this.groupBy = groupBy;
		this.statusMessage = statusMessage;
		// Sets the model without the refresh done by the override, because refreshing needs a
		// viewer-backed figure.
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

		// A null model is replaced by an empty Results of Entry before refreshing.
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
		// Needs the viewer attached because the figure takes the viewer's resource manager.
		return new ArtifactDetailsFigure(groupBy, this.getViewer().getResourceManager());
	}

	public IFigure getContentPane() {
		// Unlike the table part, children are added straight into the details figure.
		return getFigure();
	}

	protected List getModelChildren() {
		// The only child is the status message.
		return Arrays.asList(new String[] {statusMessage});
	}

	public void setSelected(int value) {
		super.setSelected(value);
	}


}
