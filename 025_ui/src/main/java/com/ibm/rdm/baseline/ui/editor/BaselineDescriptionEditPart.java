/*
 * Displays a baseline's description as a clickable label and lets the user edit it in place. A
 * left click starts a direct edit seeded with the current description text, and the installed
 * policy previews and reverts the label text. The part is registered in the viewer under the
 * description object rather than the model, so lookups by description find it. unregisterModel
 * undoes this only while that entry still points at this part.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.ui.gef.contexts.NoContextTextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Baseline Description Edit Part.
 * Has specific direct edit classes defined.
 * 
 */
public class BaselineDescriptionEditPart<TObject extends BaselineModel> extends AbstractGraphicalEditPart{
	
	public BaselineDescriptionEditPart(BaselineModel modelElement) {
		setModel(modelElement);		
	}

	protected String getUuid() {
		return null;
	}
	
	/**
	 * Creates the label showing the description, or a default text if there is none.
	 * @return the label
	 */
	protected IFigure createFigure() {
		ExLabel label = new ExLabel();
		
		label.setLabelAlignment(PositionConstants.LEFT);
		BaselineModel modelElement = (BaselineModel)getModel();
		// A missing or blank description shows the default message. For example, a description of
		// three spaces trims to length 0 and falls back to the default.
		if(modelElement.getDescription() == null || modelElement.getDescriptionAsText().trim().length() == 0){
			label.setText(Messages.DescriptionEditPart_Text);
		}
		else{
			label.setText(modelElement.getDescriptionAsText());
		}
		
		label.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				// Only button 1 starts editing, and the event is consumed before the edit begins,
				// marking it handled.
				if(me.button != 1) {
					return;
				}
				me.consume();
				performDirectEdit(null);
			}
		});
		

		return label;
	}
	
	@Override
	public TextFigure getFigure()
	{
		return (TextFigure) super.getFigure();
	}

	/**
	 * Creates the Edit Policies.
	 */
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new BaselineDescriptionDirectEditPolicy((BaselineModel)getModel(),
				getFigure()));
	}
	
	public void performDirectEdit(Request request) {
		// The model must be a BaselineEntry here, a narrower type than the BaselineModel used
		// elsewhere in this part, or the cast throws.
		BaselineEntry model = (BaselineEntry) getModel();
		String desc = null;
		// A null description opens the editor with an empty string instead of null.
		if (model.getDescription() == null){
			desc = new String();
		}
		else{
			desc = model.getDescriptionAsText();
		}

		NoContextTextDirectEditManager.show(this,  new TextFigureLocator(getFigure()), desc, getFigure().getFont());

	}

	/**
	 * Register the editPart against the description of the model.
	 * Important if using direct edit.
	 */
	protected void registerModel() {
		getViewer().getEditPartRegistry().put(((BaselineModel)getModel()).getDescription(), this);

	}
	
	protected void refreshVisuals(){
		BaselineModel modelElement = (BaselineModel)getModel();
		// Uses the same blank test as createFigure, so a refresh shows the default message
		// whenever the description is missing or only whitespace.
		if(modelElement.getDescription() == null || modelElement.getDescriptionAsText().trim().length() == 0){
			getFigure().setText(Messages.DescriptionEditPart_Text);
		}
		else{
			getFigure().setText(modelElement.getDescriptionAsText());
		}
	}
	
	protected void unregisterModel() {
			// Unregister this object from the EditPartViewer's registry
			Map registry = getViewer().getEditPartRegistry();
			Object realModel = ((BaselineModel)getModel()).getDescription();
			// Removes the entry only when it still maps to this part, leaving alone any other part
			// registered under the same description.
			if (registry.get(realModel) == this)
				registry.remove(realModel);	
	}
	
}
