/*
 * Shows a baseline as a flat artifact details figure in a GEF viewer. The grouping choice becomes
 * the figure's grouping, and the status message becomes the part's one model child. The figure is
 * also the content pane, so children draw straight into it, and setModel refreshes the part after
 * every model change.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactDetailsFigure;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class BaselineArtifactsThumbnailListPart extends AbstractGraphicalEditPart implements EditPart{

	private ArtifactControlListEvent.GroupBy groupBy;

	private String statusMessage;

	/**
	 * Calls the superclass setModel directly, so construction skips the null substitution and the
	 * refresh done by the overriding setModel.
	 */
	public BaselineArtifactsThumbnailListPart(BaselineModel baseline, String statusMessage, ArtifactControlListEvent.GroupBy groupBy){
		this.groupBy = groupBy;
		this.statusMessage = statusMessage;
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
		// A null model is replaced by an empty ResultSet, so getModel does not return null after
		// this call.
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
		return new ArtifactDetailsFigure(groupBy, getViewer().getResourceManager());
	}


	@Override
	public IFigure getContentPane() {
		return getFigure();
	}


	@SuppressWarnings("unchecked")
	@Override
	protected List getModelChildren() {
		return Arrays.asList(statusMessage);
	}
	
	@Override
	public void setSelected(int value) {
		super.setSelected(value);
	}
}
