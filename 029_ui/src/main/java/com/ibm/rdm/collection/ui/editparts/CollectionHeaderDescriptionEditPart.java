/*
 * Shows a collection's description as a left-aligned label in the header and lets the user edit it
 * in place. A left click on the label opens a text editor seeded with the current description. The
 * installed CollectionDescriptionDirectEditPolicy turns the edited text into a
 * SetDescriptionCommand. refreshVisuals then re-reads the model, so the label shows either the new
 * text or a prompt when the description is empty.
 */
package com.ibm.rdm.collection.ui.editparts;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.contexts.NoContextTextDirectEditManager;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;

public class CollectionHeaderDescriptionEditPart<TObject extends ArtifactCollection> extends EMFEditPart<TObject>
{

	

	public CollectionHeaderDescriptionEditPart(
			ArtifactCollection modelElement) {
		super(modelElement);
	}
	
	@Override
	protected String getUuid() {
		return null;
	}

	@Override
	protected IFigure createFigure()
	{
		ExLabel label = new ExLabel();
		label.setLabelAlignment(PositionConstants.LEFT);
		
		ArtifactCollection modelElement = (ArtifactCollection) getModel();
		Body description = modelElement.getDescription();
		// Whitespace-only text counts as empty: a description of three spaces trims to length 0,
		// so the prompt text is shown instead of blanks.
		int descriptionLength = modelElement.getDescriptionAsText().trim().length();
		if(description == null || descriptionLength == 0) {
			label.setText(CollectionUIMessages.CollectionHeaderDescriptionEditPart_EnterDescription);
		}
		else {

			label.setText(modelElement.getDescriptionAsText());
		}
		label.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				// Only the first mouse button starts editing. Consuming the event keeps the click
				// from also reaching other listeners on the figure.
				if(me.button != 1){
					return;
				}
				me.consume();

				performDirectEdit(null);
			}
		});
		return label;
	}
	
	public TextFigure getFigure()
	{
		return (TextFigure)super.getFigure();
	}
	
	@Override
	protected void createEditPolicies()
	{
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new CollectionDescriptionDirectEditPolicy(
				this.getFigure()));
	}


	public void performDirectEdit(Request request)
	{
		
		ArtifactCollection model = (ArtifactCollection)getModel();
		// When there is no description body, the editor starts empty rather than with the prompt
		// text that the label displays.
		String desc = (model.getDescription() == null ? new String()
				: model.getDescriptionAsText());
		
		NoContextTextDirectEditManager.show(this,new TextFigureLocator(
				this.getFigure()), desc,
				this.getFigure().getFont());
		
	}

	
	
	protected void refreshVisuals()
	{
		ArtifactCollection modelElement = (ArtifactCollection) getModel();
		
		// Uses the same empty rule as createFigure, so the prompt comes back after an edit clears
		// the description.
		if(modelElement.getDescription() == null ||  modelElement.getDescriptionAsText().trim().length() == 0) {
			getFigure().setText(CollectionUIMessages.CollectionHeaderDescriptionEditPart_EnterDescription);
		}
		else {

			getFigure().setText(modelElement.getDescriptionAsText());
		}
	}

}
