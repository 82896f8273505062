/*
 * Shows a ResultSet as a list whose entries become child parts inside the inner contents figure of
 * a SearchResultsDetailsFigure. An empty set yields a single message child instead. getBoldFont
 * derives a bold form of the parent figure's font.
 */
package com.ibm.rdm.ui.attributegrouplist.editparts;

import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.attributegrouplist.figures.SearchResultsDetailsFigure;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class SearchResultsDetailsEditPart extends AbstractGraphicalEditPart {

	/**
	 * The model is kept in this field rather than through setModel, and getModel returns it.
	 */
	protected ResultSet model;
	
	public SearchResultsDetailsEditPart(ResultSet model) {
		this.model = model;
	}

	@Override
	public ResultSet getModel() {
		return model;
	}

	@Override
	protected void createEditPolicies() {}

	@Override
	protected IFigure createFigure() {
		return new SearchResultsDetailsFigure();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List getModelChildren() {
		List groups = getModel().getEntries(); 
		if(groups.isEmpty())
		{
			// With no entries, the only child is the message string, so the viewer builds a single
			// part for that text.
			return Collections.singletonList(RDMUIMessages.SearchResultsDetailsEditPart_none_defined);
		}
		
		return groups;
	}
	
	@Override
	public boolean isSelectable() {
		return false;
	}

    public IFigure getContentPane() {
    	// Children are placed in the inner contents figure, not directly in the outer figure.
    	return ((SearchResultsDetailsFigure)getFigure()).getSearchContentsFigure();
    }
	
	protected Font getBoldFont(){
		Font parnetFont = ((GraphicalEditPart)getParent()).getFigure().getFont();
		// Only the first FontData of the parent's font is used. For example, a 9-point normal font
		// becomes a 9-point bold font with the same name.
		FontData data = parnetFont.getFontData()[0];
		
		FontData newData = new FontData(data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if (newData  != null){
			fontdesc =  FontDescriptor.createFrom(newData);
			try {
				return getViewer().getResourceManager().createFont(fontdesc);
			} catch (DeviceResourceException e) {
				// no bold font available
			}	
		}
		// Reached only when the bold font cannot be created, so callers must handle null.
		return null;
	}

}
