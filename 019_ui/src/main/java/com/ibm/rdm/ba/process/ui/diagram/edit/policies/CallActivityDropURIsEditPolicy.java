/*
 * Handles a process URI dropped on a call activity by linking the activity to the dropped process
 * through a qualified name. One composite command first clears the activity's direct
 * called-element reference and then sets its called-element QName. Target feedback is turned off.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.commands.CompositeCommand;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.requests.DropURIsRequest;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.View;

/**
 * This subclass enables hyperlinking of CallActivities
 */ 
public class CallActivityDropURIsEditPolicy extends CallActivityEmbedDropURIsEditPolicy {

	@Override
	protected Command getCallActivityCommand(DropURIsRequest dropRequest, URI processPathURI, DropInfo info){
		Map<Object, Object> options = new HashMap<Object, Object>(); 
		// The QName comes from the inherited createQName, built from the drop info and the process
		// path URI.
		options.put(Bpmn20Package.Literals.CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME, createQName(info, processPathURI));
		
		//unset existing hyperlink if any
		Map<Object, Object> options2 = new HashMap<Object, Object>(); 
		options2.put(Bpmn20Package.Literals.CALL_ACTIVITY__CALLED_ELEMENT, null);

		// The two configure steps run in this order, so after execution the direct reference is
		// null and only the QName names the called process.
		CompositeCommand cc = new CompositeCommand(Messages.CallActivityDropURIsEditPolicy_LinkCallActivity);		
		cc.add(new ConfigureElementCommand(
				((GraphicalEditPart) getHost()).getEditingDomain(), 
				Messages.CallActivityDropURIsEditPolicy_UnLinkCallActivity, 
				((View) getHost().getModel()).getElement(), null, null, options2));		
		cc.add(new ConfigureElementCommand(
				((GraphicalEditPart) getHost()).getEditingDomain(), 
				Messages.CallActivityDropURIsEditPolicy_LinkCallActivity, 
				((View) getHost().getModel()).getElement(), null, null, options));
		
		return new RDCommandProxy(cc);
	}


	
	/**
	 * No drop highlight is drawn while hovering, so eraseTargetFeedback has nothing to remove
	 * either.
	 */
	@Override
	public void showTargetFeedback(Request request) {
		// do nothing
	}

	@Override
	public void eraseTargetFeedback(Request request) {
		// do nothing
	}
}
