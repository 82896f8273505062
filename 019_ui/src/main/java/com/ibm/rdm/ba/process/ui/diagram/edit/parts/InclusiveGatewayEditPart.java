/*
 * Keeps an inclusive gateway's default sequence flow and its display in step when the gateway's
 * default feature is set. The edit parts of both the old and the new flow are looked up by flow ID
 * and their decorations refreshed. When the default is cleared and the gateway still has none, the
 * first outgoing edge whose element is a SequenceFlow becomes the default through a
 * SetAsDefaultCommand on the editor's command stack. Every notification then reaches the
 * superclass.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.InclusiveGateway;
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

public class InclusiveGatewayEditPart extends GatewayEditPart {

	public InclusiveGatewayEditPart(View view) {
		super(view);
	}

	protected void handleNotificationEvent(Notification notification) {
		if (notification.getEventType() == Notification.SET) {
			if (Bpmn20Package.Literals.INCLUSIVE_GATEWAY__DEFAULT.equals(notification.getFeature())) {
				if (notification.getOldValue() instanceof SequenceFlow) {
					SequenceFlow flow = (SequenceFlow) notification.getOldValue();
					// The registry is keyed by the flow's ID, and the entry is cast to
					// SequenceFlowEditPart. It is null when the flow has no edit part, in which
					// case nothing is refreshed.
					SequenceFlowEditPart ep = (SequenceFlowEditPart) getViewer()
							.getEditPartRegistry().get(flow.getId());
					if (ep != null) {
						ep.refreshDecoration();
					}
					if (notification.getNewValue() == null) {
						EObject element = resolveSemanticElement();
						if (element instanceof InclusiveGateway) {
							InclusiveGateway gateway = (InclusiveGateway) element;
							// Re-read from the model so that a default already present is never
							// replaced.
							SequenceFlow defaultFlow = gateway.getDefault();
							
							if (defaultFlow == null) {
								// Outgoing edges are scanned in list order and the first
								// SequenceFlow wins. Example: for edges [association, flow A, flow
								// B], flow A becomes the default, assuming the association's
								// element is not a SequenceFlow.
								List flows = getModelSourceConnections();
								if (flows.size() > 0) {
									for (int i = 0; i < flows.size(); i++) {
										if (flows.get(i) instanceof EdgeImpl) {
											EdgeImpl e = (EdgeImpl) flows.get(i);
											if (e.getElement() instanceof SequenceFlow) {
												defaultFlow = (SequenceFlow) e.getElement();
												break;
											}
										}
									}
									if (defaultFlow != null) {
										if (gateway != null) {
											TransactionalEditingDomainImpl ed = TransactionUtil
													.getEditingDomain(defaultFlow);
											if (ed != null) {
												SetAsDefaultCommand command = new SetAsDefaultCommand(
														ed, "Set As Default", gateway, //$NON-NLS-1$
														defaultFlow);
												Command cmd = new RDCommandProxy(command);
												EditDomain editDomain = getViewer().getEditDomain();

												if (editDomain != null) {
													CommandStack stack = editDomain.getCommandStack();
													if (stack != null) {
														// Running through the command stack makes the change
														// undoable. Without an edit domain or stack, the
														// gateway is left with no default.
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
				}
				if (notification.getNewValue() instanceof SequenceFlow) {
					SequenceFlow flow = (SequenceFlow) notification.getNewValue();
					SequenceFlowEditPart ep = (SequenceFlowEditPart) getViewer()
							.getEditPartRegistry().get(flow.getId());
					if (ep != null) {
						ep.refreshDecoration();
					}
				}
			}
		}

		super.handleNotificationEvent(notification);
	}
}
