/*
 * Top-level table edit part for a baseline's artifacts. Its model is the BaselineModel and its
 * figure is an ArtifactListFigure built with the group-by setting. Its only model child is the
 * status message string, placed in the figure's content figure. The constructor stores the model
 * through super.setModel, so this class's setModel, and the refresh it triggers, runs only on
 * later model changes.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListFigure;

import java.util.Arrays;
import java.util.Collections;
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

@SuppressWarnings({ "unchecked", "rawtypes" })
public class BaselineArtifactsTablePart extends AbstractGraphicalEditPart
		implements EditPart {

	private ArtifactControlListEvent.GroupBy groupBy;
	private String statusMessage;
	
	public BaselineArtifactsTablePart(BaselineModel baseline, ArtifactControlListEvent.GroupBy groupBy, String statusMessage) {
		super();
		this.groupBy = groupBy;
		this.statusMessage = statusMessage;
		super.setModel(baseline);
	}
	
    @Override
	public Object getAdapter(Class key) {
		// Lets callers adapt the part to the model when asking for BaselineModel.
		if (key == BaselineModel.class)
			return getModel();
		return super.getAdapter(key);
	}

    @Override
	public void setModel(Object model) {
		// A null model becomes an empty ResultSet, so the part never holds null. refresh then
		// rebuilds children and visuals at once.
		if (model == null) {
			super.setModel(new ResultSet(Collections.EMPTY_MAP, Entry.class));
		} else {
			super.setModel(model);
		}
		refresh();
	}
	
	@Override
	protected void createEditPolicies() {
	}

	@Override
	protected IFigure createFigure() {
		// Needs the viewer's resource manager, so the figure can only be created once the part is
		// in a viewer.
		return new ArtifactListFigure(groupBy, getViewer().getResourceManager());
	}

	@Override
	public IFigure			getContentPane() {
		return ((ArtifactListFigure)getFigure()).getContentFigure();
	}	
	
	@Override
	protected List getModelChildren() {
		// Always exactly one child, the status message; a null message still yields a one-element
		// list.
		return Arrays.asList(new String[] { statusMessage });
	}

	@Override
	public void setSelected(int value) {
		super.setSelected(value);
	}
	
	protected Font getBoldFont() {
		// Uses only the first FontData of the parent figure's font and ORs SWT.BOLD into its
		// style. NORMAL (0) becomes 1, and ITALIC (2) becomes 3.
		Font parnetFont = ((GraphicalEditPart) getParent()).getFigure().getFont(); 
		FontData data = parnetFont.getFontData()[0];

		FontData newData = new FontData(data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		
		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData);
			try {
				// The font comes from the viewer's resource manager; null is returned if the
				// device cannot create it.
				return getViewer().getResourceManager().createFont(fontdesc);
			} catch (DeviceResourceException e) {
				return null;
			}
		}
		return null;
	}

}
