/*
 * XY layout policy for message shapes that refuses moves and builds views through
 * CompositeViewFactory.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.ui.diagram.edit.policies.AbstractXYLayoutEditPolicy;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;

public class MessageEditPolicy extends AbstractXYLayoutEditPolicy{

	@Override
	public Command getCommand(Request request) {
	    // A move request gets the unexecutable command, so a message can't be dragged; every other
	    // request type goes to the parent class.
	    if (request.getType().equals(RequestConstants.REQ_MOVE)) return UnexecutableCommand.INSTANCE;
	    return super.getCommand(request);
	}
	
	protected ViewFactory getViewFactory() {
		return CompositeViewFactory.INSTANCE;
	}

}
