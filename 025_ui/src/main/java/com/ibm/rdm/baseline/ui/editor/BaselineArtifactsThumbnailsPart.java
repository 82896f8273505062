/*
 * Shows a baseline as artifact thumbnails in a GEF viewer. The grouping choice and the SWT control
 * passed at construction go to the thumbnails figure, and the status message becomes the part's
 * one model child. The figure is also the content pane, and setModel refreshes the part after
 * storing the model.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactThumbnailsFigure;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.widgets.Control;

public class BaselineArtifactsThumbnailsPart extends AbstractGraphicalEditPart implements EditPart{

	private ArtifactControlListEvent.GroupBy groupBy;

	private Object statusMessage;
	
	private Control control;
	
	public BaselineArtifactsThumbnailsPart(BaselineModel baseline, String statusMessage, ArtifactControlListEvent.GroupBy groupBy, Control control){
		this.groupBy = groupBy;
		this.control = control;
		this.statusMessage = statusMessage;
		// Calls the superclass setModel directly, so construction skips the null substitution and
		// the refresh done by the overriding setModel.
		super.setModel(baseline);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class key) {
		if(key == BaselineModel.class)
			return getModel();
		return super.getAdapter(key);
	}

	@Override
	public void setModel(Object model) {
		// A null model becomes an empty ResultSet of Entry rows, so later getModel calls do not
		// return null.
		if(model == null)
			super.setModel(new ResultSet(Collections.EMPTY_MAP, Entry.class));
		else {
			super.setModel(model);
		}	
		refresh();
	}

	@Override
	protected void createEditPolicies() {		
	}

	protected IFigure createFigure() {
		return new ArtifactThumbnailsFigure(groupBy, control, getViewer().getResourceManager());
	}


	@Override
	public IFigure getContentPane() {
		return getFigure();
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected List getModelChildren() {
		return Arrays.asList(statusMessage);
	}

	@Override
	public void setSelected(int value) {
		super.setSelected(value);
	}
}
