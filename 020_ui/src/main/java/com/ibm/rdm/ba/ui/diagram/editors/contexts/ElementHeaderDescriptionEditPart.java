/*
 * Edit part that shows an Element's description as a left-aligned label, with a placeholder
 * message when the description is null or empty. A left-button press on the label, or a direct
 * edit request, opens an inline text editor seeded with the real description. The editor does not
 * open when the parent header refuses direct editing.
 */
package com.ibm.rdm.ba.ui.diagram.editors.contexts;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.figures.TextFigure;
import com.ibm.rdm.ui.header.HeaderEditPart;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;

public class ElementHeaderDescriptionEditPart <TEObject extends Element> extends EMFEditPart<TEObject> {

	protected ElementHeaderDescriptionEditPart(Element req) {
		super(req);
	}

	protected String getUuid() {
		return null;
	}

	protected IFigure createFigure() {
		ExLabel textLabel = new ExLabel();
		textLabel.setLabelAlignment(PositionConstants.LEFT);
		Element element = (Element) getModel();
		String description = element.getDescriptionAsText();
		textLabel.setText(description == null	|| description.length() == 0 ? Messages.ElementHeaderDescriptionEditPart_0 
											: description );
		// Only button 1 starts an edit. The event is consumed so the press is treated as handled
		// here.
		textLabel.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				if (me.button != 1)
					return;
				me.consume();
				performDirectEdit(null);
			}
		});
		return textLabel;
	}

	
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE,
				new ElementDescriptionDirectEditPolicy(getFigure()));
	}

	@Override
	public TextFigure getFigure() {
		return (TextFigure) super.getFigure();
	}
	

	public void performDirectEdit(Request request) {

		// Returns without editing when the parent is a HeaderEditPart whose canPerformDirectEdit
		// is false.
		if (getParent() != null
				&& getParent() instanceof HeaderEditPart
				&& !((HeaderEditPart) getParent()).canPerformDirectEdit())
			return;

		Element element = (Element) getModel();
		String description = element.getDescriptionAsText();
		// The editor starts empty instead of showing the placeholder message, so that text is
		// never edited as if it were the description.
		description = description == null	|| description.length() == 0 ? new String() 
															: description;
		TextDirectEditManager.show(this, new TextFigureLocator(getFigure()), 
				description, getFigure().getFont());
		
	}

	/**
	 * Applies the same placeholder rule as createFigure to the current description.
	 */
	protected void refreshVisuals() {
		Element element = (Element) getModel();
		String description = element.getDescriptionAsText();
		getFigure().setText(description == null	|| description.length() == 0 ? Messages.ElementHeaderDescriptionEditPart_0 : description);
	}
	
}
