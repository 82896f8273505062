/*
 * Reacts to changes of an exclusive gateway's default sequence flow. When the default is replaced,
 * the edit parts of the old flow and of the new flow each refresh their decoration. When the
 * default is cleared and the model still has none, the first outgoing edge whose element is a
 * sequence flow becomes the new default. That change is made through a SetAsDefaultCommand wrapped
 * in an RDCommandProxy and executed on the viewer's command stack.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.ExclusiveGateway;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.process.ui.diagram.properties.SetAsDefaultCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.gmf.runtime.notation.impl.EdgeImpl;

public class ExclusiveGatewayEditPart extends GatewayEditPart {

	public ExclusiveGatewayEditPart(View view) {
		super(view);
	}
	
	@Override
	protected void handleNotificationEvent(Notification notification) {	
		if (notification.getEventType() == Notification.SET
				&& Bpmn20Package.Literals.EXCLUSIVE_GATEWAY__DEFAULT.equals(notification.getFeature())) {
			if (notification.getOldValue() instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) notification.getOldValue();
				// Edit parts are looked up in the registry by the flow's id, and a flow with no
				// registered part gives null and is skipped. The cast assumes any part under that
				// key is a SequenceFlowEditPart.
				SequenceFlowEditPart ep = (SequenceFlowEditPart) getViewer().getEditPartRegistry().get(flow.getId());
				if (ep != null) {
					ep.refreshDecoration();
				}
				// if new value is null or not set
				if(notification.getNewValue() == null){
					// getting semantic element
					EObject element = resolveSemanticElement();
			 		if (element instanceof ExclusiveGateway) {
						ExclusiveGateway gateway = (ExclusiveGateway)element;	
						// The default is read back from the model rather than taken from the
						// notification; if a default is present, no fallback flow is picked.
						SequenceFlow defaultFlow = ((ExclusiveGateway)element).getDefault();
						// if default value is not set
						if(defaultFlow == null){
							// get the list of model source connections
							 List flows = getModelSourceConnections();
							 if(flows.size() > 0){
								 // loop through list
								 for(int i = 0; i < flows.size(); i++){
									 // if connection is an EdgeImpl
									 if(flows.get(i) instanceof EdgeImpl){
										 EdgeImpl e = (EdgeImpl)flows.get(i);
										 // if semantic element of edge is a sequence flow
										 if(e.getElement() instanceof SequenceFlow){
											// set default flow to sequence flow and exit loop
											 defaultFlow = (SequenceFlow)e.getElement();
											 break;
										 }
									 }
								 }
								// if default flow is not null
								 if(defaultFlow != null && gateway != null){
						 				 // get editing domain
						 			TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(defaultFlow);
						 			if (ed != null) {
										SetAsDefaultCommand command = new SetAsDefaultCommand(ed, "Set As Default", gateway, defaultFlow);
										Command cmd = new RDCommandProxy(command);
										EditDomain editDomain = getViewer().getEditDomain();
										// Each link from the viewer to its command stack is
										// checked for null; a missing link leaves the default
										// unset without any error.
										if (editDomain != null) {
											CommandStack stack = editDomain.getCommandStack();
											if (stack != null) {
												stack.execute(cmd);
											}
										}
									}		
								}			
							}
						}
					}
				}
			} 
			// This is checked separately from the old value, so a SET from null to a flow
			// refreshes only the new flow's part.
			if (notification.getNewValue() instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) notification.getNewValue();
				SequenceFlowEditPart ep = (SequenceFlowEditPart) getViewer().getEditPartRegistry().get(flow.getId());
				if (ep != null) {
					ep.refreshDecoration();
				}
			}
		}

		super.handleNotificationEvent(notification);
	}
}
