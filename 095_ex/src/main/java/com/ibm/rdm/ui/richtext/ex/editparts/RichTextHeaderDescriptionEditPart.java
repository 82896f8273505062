/*
 * Shows a Text model's description as a left-aligned label, with a prompt text when the
 * description is empty. A left click starts an in-place text editor unless the parent
 * HeaderEditPart refuses direct editing. The part also registers itself under the description
 * object, so viewer lookups by that object find this part.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.figures.TextFigure;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.ex.editpoliciies.RichTextDescriptionDirectEditPolicy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.Request;

public class RichTextHeaderDescriptionEditPart<TEObject extends Text>  extends EMFEditPart<TEObject> {

	protected RichTextHeaderDescriptionEditPart(Text model) {
		super(model);
	}
	
    protected String getUuid() {
        return null;
    }

	@Override
	protected IFigure createFigure() {
		ExLabel label = new ExLabel();
		label.setLabelAlignment(PositionConstants.LEFT);
		Text model =  (Text) getModel();
		// A missing or whitespace-only description shows the prompt instead.
		if (model.getDescription() == null || model.getDescriptionAsText().trim().length() == 0) {
			label.setText(Messages.RichTextHeaderDescriptionEditPart_Enter_Description);
		} else {
			label.setText(model.getDescriptionAsText());
		}
		label.addMouseListener(new MouseListener.Stub () {
    		@Override
    		public void mousePressed(MouseEvent me) {
    			// Only button 1 starts editing; the event is consumed so other listeners do not
    			// handle it as well.
    			if (me.button != 1) {
    				return;
    			}
    			me.consume();
    			performDirectEdit(null);
    		}
    	});
		return label;
	}
	
	@Override
	protected void createEditPolicies() {
		installEditPolicy("DirectEditPolicy", new RichTextDescriptionDirectEditPolicy(getFigure()));
	}

	@Override
	public TextFigure getFigure() {
		return (TextFigure) super.getFigure();
	}
	
	public void performDirectEdit(Request request) {
		// The instanceof test already excludes null; parents of other types never block editing.
		if (getParent() != null && getParent() instanceof HeaderEditPart) {
			if (!((HeaderEditPart)getParent()).canPerformDirectEdit()) {
				return;
			}
		}
		
		Text model = (Text) getModel();
		// The editor opens with empty text when there is no description object.
		String desc = model.getDescription() == null ? new String() : model.getDescriptionAsText();
		TextDirectEditManager.show(this, new TextFigureLocator(getFigure()), desc, getFigure().getFont());
	}

	@Override
	protected void registerModel() {
		super.registerModel();
		// Adds a second registry key, the description object itself, on top of the model
		// registered by the superclass.
		getViewer().getEditPartRegistry().put(((Text) getModel()).getDescription(), this);
	}
	
	
	
	
	/**
	 * Refresh the visuals with the current model 
	 */
	@Override
	protected void refreshVisuals() {
		// An empty string shows the prompt; unlike createFigure, the text is not trimmed here.
		String description = ((Text) getModel()).getDescriptionAsText();
		if (description.length() == 0) {
			getFigure().setText(Messages.RichTextHeaderDescriptionEditPart_Enter_Description);
		} else {
			getFigure().setText(description);
		}
	}
}
