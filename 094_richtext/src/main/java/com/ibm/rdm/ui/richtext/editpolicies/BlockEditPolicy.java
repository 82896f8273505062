/*
 * Edit policy for rich-text blocks that makes its host the target of text-editing, file-drop and
 * selection-anchor requests, and by default hands the command for each of them to an enclosing
 * edit part. getTargetEditPart claims these requests for the host. getCommand picks a per-kind
 * hook by request type. Each hook here calls forwardToParent, which searches upward from the
 * host's containing block, so a subclass can handle one kind locally by overriding just that hook.
 */
package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.gef.text.TextRequest;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.ui.gef.requests.ExRequestConstants;
import com.ibm.rdm.ui.gef.requests.URLDropRequest;
import com.ibm.rdm.ui.richtext.editparts.FlowContainerPart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

public class BlockEditPolicy<TEObject extends FlowContainer> extends GraphicalEditPolicy {
	
	/**
	 * The search asks the containing block first, then each parent in turn, stopping at the first
	 * edit part that returns a non-null target or when no parent is left. The command comes from
	 * whichever part accepted the request.
	 */
	protected Command forwardToParent(Request request){
		EditPart containingEditPart = getHost().getContainingBlock();
		EditPart target = null;
		// walk up from the containing block until some edit part accepts the request
		do {
			target = containingEditPart.getTargetEditPart(request);
			containingEditPart = containingEditPart.getParent(); 
		}
		while (target == null && containingEditPart!=null);
		return  target.getCommand(request);
	}
	
	protected Command getBackspaceCommand(TextRequest request) {
		return forwardToParent(request);
	}

	protected Command getChangeTextCommand(TextRequest change) {
		return forwardToParent(change);
		
	}

	/**
	 * Request types are matched by reference against the constants. Insert and overwrite share one
	 * hook, and any type not listed yields null, so this policy contributes no command for it.
	 */
	public Command getCommand(Request request) {
		if ( TextRequest.REQ_INSERT == request.getType() ||
			 TextRequest.REQ_OVERWRITE == request.getType() 
			 ) 
		{
			return getChangeTextCommand((TextRequest)request);			
		}
		if (TextRequest.REQ_REMOVE_RANGE == request.getType()) {
			return getRemoveRangeCommand((TextRequest) request);
		} else if (TextRequest.REQ_BACKSPACE == request.getType()) {
			return getBackspaceCommand((TextRequest) request);
		} else if (TextRequest.REQ_DELETE == request.getType()) {
			return getDeleteCommand((TextRequest) request);
		} else if (TextRequest.REQ_NEWLINE == request.getType()) {
			return getNewlineCommand((TextRequest) request);
		}else if (TextRequest.REQ_BREAK == request.getType()) {
			return getLinebreakCommand((TextRequest) request);
		} else if (TextRequest.REQ_OUTDENT  == request.getType()) {
			return getOutdentCommand((TextRequest) request);
		} else if (TextRequest.REQ_INDENT == request.getType()) {
			return getIndentCommand((TextRequest) request);
		} else if (ExRequestConstants.REQ_FILE_DROP == request.getType()) {
			// The cast assumes every file-drop request is a URLDropRequest.
			return getDropFileCommand((URLDropRequest) request);
		} else if (TextRequest.REQ_ADJUST_SELECTION_RANGE_ANCHOR == request.getType()) {
			// The request is passed uncast, since this hook takes a plain Request.
			return getAdjustSelectionRangeAnchor(request);
		} 
		return null;
	}
	
	
	protected Command getDeleteCommand(TextRequest request) {
		return forwardToParent(request);
	}	

	
	protected Command getDropFileCommand(URLDropRequest request) {
		return forwardToParent(request);
	}


	/** 
	 * Overridden to enforce covariant return type
	 */
	@Override
	public FlowContainerPart<TEObject> getHost() {
		// The cast is unchecked and relies on the host being a FlowContainerPart.
		return (FlowContainerPart<TEObject>) super.getHost();
	}

	protected Command getAdjustSelectionRangeAnchor(Request request) {
		return forwardToParent(request);
	}	
	
	/**
	 * Forwards an 'indent' request up to the parents.
	 * Subclasses that wish to determine their own indent/outdent behavior
	 * may override this.
	 */
	protected Command getIndentCommand(TextRequest request) {
			return forwardToParent(request);
	}

	protected Command getNewlineCommand(TextRequest request) {
		return forwardToParent(request);
	}
	
	protected Command getLinebreakCommand(TextRequest request) {
		return forwardToParent(request);
		}

	protected Command getOutdentCommand(TextRequest request) {
		return forwardToParent(request);
	}
	

	 

	protected Command getRemoveRangeCommand(TextRequest request) {
		return forwardToParent(request);
	}
	
	
	/**
	 * Any TextRequest is claimed whatever its type, while the other two kinds are matched by type
	 * only. Everything else returns null, so the host is not offered as the target.
	 */
	public EditPart getTargetEditPart(Request request){
		if (request instanceof TextRequest || 
			request.getType() == ExRequestConstants.REQ_FILE_DROP || 
			request.getType() == TextRequest.REQ_ADJUST_SELECTION_RANGE_ANCHOR)
		{
			return getHost();
		} else {
			return null;
		}
	}
}
