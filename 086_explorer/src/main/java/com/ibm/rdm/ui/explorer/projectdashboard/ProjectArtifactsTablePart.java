/*
 * Edit part that shows a project's artifacts as a list figure whose only child is a status
 * message. The constructor stores the grouping and message and sets the Project as model. Later
 * calls to setModel swap in a replacement model and refresh. The figure is built lazily from the
 * viewer's resource manager, and children are placed in the list figure's inner content figure.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListFigure;

import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * 
 * Shows the project's artifacts in a table view
 * 
 */
public class ProjectArtifactsTablePart  extends AbstractGraphicalEditPart implements EditPart {
	
	private ArtifactControlListEvent.GroupBy groupBy;
	private String statusMessage;

	public ProjectArtifactsTablePart(Project project, 
			ArtifactControlListEvent.GroupBy groupBy,
			String statusMessage) {
		this.groupBy = groupBy;
		this.statusMessage = statusMessage;
		// Calls the superclass setter directly. The override below would refresh, and refresh
		// reaches createFigure, which needs the viewer's resource manager before this part is
		// attached to any viewer.
		super.setModel(project);
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class key) {
		// Returns whatever the model currently is. That is the constructor's Project unless
		// setModel has since replaced it.
		if (key == Project.class) {
			return getModel();
		} else {
			return super.getAdapter(key);

		}

	}

	public void setModel(Object model) {

		// A null model becomes an empty Results of Entry, so the part never holds a null model.
		// The refresh then rebuilds the figure and children.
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
		// Requires the part to be added to a viewer first, since the figure shares the viewer's
		// resource manager.
		return new ArtifactListFigure(groupBy, this.getViewer().getResourceManager());
	}

	public IFigure getContentPane() {
		// Child figures go into the list figure's content figure, not directly under the outer
		// figure.
		return ((ArtifactListFigure) getFigure()).getContentFigure();
	}

	protected List getModelChildren() {
		// The model children are always a one-element list holding the status message, whatever
		// the model is.
		return Arrays.asList(new String[] {statusMessage});
	}

	public void setSelected(int value) {
		super.setSelected(value);
	}

	protected Font getBoldFont() {

		// Requires the parent to be a GraphicalEditPart whose figure has a non-null font. Only the
		// first FontData is used.
		Font parnetFont = ((GraphicalEditPart) getParent()).getFigure().getFont();

		FontData data = parnetFont.getFontData()[0];
		// Keeps name and height and adds bold to the existing style bits. For example, height 9
		// with normal style 0 becomes height 9 with style SWT.BOLD.
		FontData newData = new FontData(data.getName(), data.getHeight(),
				data.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);

		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData);
			Font font;
			try {
				// The font comes from the viewer's resource manager, which owns it, so callers
				// must not dispose it directly. If the device cannot create it, the method returns
				// null.
				font = this.getViewer().getResourceManager().createFont(
						fontdesc);
				return font;
			} catch (DeviceResourceException e) {
				return null;
			}
		}
		return null;
	}


}
