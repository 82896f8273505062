/*
 * Turns a finished in-place edit of a collection's description into a command. The cell editor's
 * value is compared with the model's current plain-text description. Only a real change produces a
 * SetDescriptionCommand; otherwise the shared unexecutable command is returned, so nothing runs.
 */
package com.ibm.rdm.collection.ui.editparts;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.commands.SetDescriptionCommand;
import com.ibm.rdm.ui.gef.editpolicies.LiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.DirectEditRequest;

public class CollectionDescriptionDirectEditPolicy extends LiveFeedbackDirectEditPolicy
{

	
	public CollectionDescriptionDirectEditPolicy(TextFigure figure)
	{
		super(figure);
	}

	protected Command getDirectEditCommand(DirectEditRequest request)
	{      
	       String newText = (String)request.getCellEditor().getValue();
	       ArtifactCollection element = (ArtifactCollection)getHost().getModel();
	       String currentDescription = element.getDescriptionAsText();
	       // A null value, or text equal to the current description, gives UnexecutableCommand.
	       // For example, confirming an unchanged "Specs" over "Specs" runs nothing and adds
	       // nothing to the undo stack.
	       if(newText != null && !newText.equals(currentDescription))
	       {
	    	   return new SetDescriptionCommand(element, newText);
	       }
	       else
	       {
	    	   return UnexecutableCommand.INSTANCE;
	       }
	   	}
}
