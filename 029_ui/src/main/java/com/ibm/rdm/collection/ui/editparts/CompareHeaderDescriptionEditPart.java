/*
 * Read-only counterpart of the collection description part, used in the compare view. It shows the
 * collection's description as a left-aligned label, or a prompt when the description is missing or
 * blank. A direct edit policy is installed, but the label has no mouse listener and
 * performDirectEdit is empty, so no editor is ever opened from this part.
 */
package com.ibm.rdm.collection.ui.editparts;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;

public class CompareHeaderDescriptionEditPart<TObject extends ArtifactCollection> extends EMFEditPart<TObject>
{

	

	public CompareHeaderDescriptionEditPart(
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
		// Blank text such as two spaces trims to length 0 and shows the prompt.
		int descriptionLength = modelElement.getDescriptionAsText().trim().length();
		if(description == null || descriptionLength == 0) {
			label.setText(CollectionUIMessages.CollectionHeaderDescriptionEditPart_EnterDescription);
		}
		else {

			label.setText(modelElement.getDescriptionAsText());
		}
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
	}

	
	
	/**
	 * Applies the same empty rule on refresh, so the label follows model changes.
	 */
	protected void refreshVisuals()
	{
		ArtifactCollection modelElement = (ArtifactCollection) getModel();
		
		if(modelElement.getDescription() == null ||  modelElement.getDescriptionAsText().trim().length() == 0) {
			getFigure().setText(CollectionUIMessages.CollectionHeaderDescriptionEditPart_EnterDescription);
		}
		else {

			getFigure().setText(modelElement.getDescriptionAsText());
		}
	}

}
