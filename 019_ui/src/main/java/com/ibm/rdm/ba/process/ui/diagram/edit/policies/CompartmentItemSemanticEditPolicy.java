/*
 * Supplies the semantic command for moving flow elements into a BPMN process. getMoveCommand wraps
 * one MoveFlowElementCommand per element in an RDCommandProxy; targets that are not processes go
 * to the superclass. Each command needs setChild and setContainer called before it executes. It
 * detaches the child, adds it to the target's flow elements, and carries along connections whose
 * other end already lives in the target.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.FlowElement;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.requests.MoveRequest;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseSemanticEditPolicy;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;

public class CompartmentItemSemanticEditPolicy extends BaseSemanticEditPolicy {

	protected Command getMoveCommand(MoveRequest moveRequest) {
		EObject container = moveRequest.getTargetContainer();
		if (container instanceof com.ibm.bpmn20.Process) {
			CompoundCommand cc = new CompoundCommand();
			for (EObject child : moveRequest.getElementsToMove().keySet()) {
				// A single element that is not a FlowElement makes the whole move unexecutable.
				if (!Bpmn20Package.Literals.FLOW_ELEMENT.isInstance(child)) {
					return UnexecutableCommand.INSTANCE;
				}
				MoveFlowElementCommand cmd = new MoveFlowElementCommand(
						moveRequest.getEditingDomain(), "");
				cmd.setChild((FlowElement) child);
				cmd.setContainer((com.ibm.bpmn20.Process) container);
				cc.add(new RDCommandProxy(cmd));
			}
			// GEF's unwrap returns the lone command directly when there is exactly one.
			return cc.unwrap();
		} else {
			return super.getMoveCommand(moveRequest);
		}
	}

	protected static class MoveFlowElementCommand extends
			AbstractTransactionalCommand {

		/**
		 * Both fields are filled by the setters after construction, and doExecute reads them
		 * without a null check.
		 */
		private com.ibm.bpmn20.Process fContainer;
		private FlowElement fChild;

		public MoveFlowElementCommand(TransactionalEditingDomainImpl domain,
				String label) {
			super(domain, label);
		}

		protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {

			com.ibm.bpmn20.Process oldProcess = ProcessSemanticUtil
					.getAssociatedProcess(fChild);
			com.ibm.bpmn20.Process containerProcess = fContainer;
			// An identity test first, then equals. A null old process counts as a change, and an
			// unchanged process leaves the model untouched and still returns OK.
			if (oldProcess != containerProcess) {
				if (oldProcess == null ? containerProcess != null
						: !oldProcess.equals(containerProcess)) {
					// The child is detached from its current container before it is added to the
					// target's flow element list.
					EcoreUtil.remove(fChild);
					containerProcess.getFlowElement().add(fChild);

					// connections whose other end now lives in the target
					// process are moved along with the child
					Set<FlowElement> affectedConnection = new HashSet<FlowElement>();
					if (oldProcess != null) {
						// Scans the old process after the child has left it, keeping only
						// connectors of the child whose opposite end lies outside the old process.
						// An opposite end in the target is collected, while one in any third
						// process throws.
						for (FlowElement flowElement : oldProcess
								.getFlowElement()) {
							BaseElement opposite = ProcessSemanticUtil
									.getFlowConnectorOpposite(fChild, flowElement);
							if (opposite == null) {
								continue;
							}
							com.ibm.bpmn20.Process oppositeProcess = ProcessSemanticUtil
									.getAssociatedProcess(opposite);
							if (oldProcess.equals(oppositeProcess)) {
								continue;
							}
							if (containerProcess.equals(oppositeProcess)) {
								affectedConnection.add(flowElement);
							} else {
								throw new RuntimeException("Unexpected");
							}
						}
					}

					// Collected connections are moved only after the scan, so the old process's
					// list is not changed while it is being iterated.
					for (FlowElement flow : affectedConnection) {
						EcoreUtil.remove(flow);
						containerProcess.getFlowElement().add(flow);
					}
				}
			}
			return Status.OK_STATUS;
		}

		public void setChild(FlowElement child) {
			this.fChild = child;
		}

		public void setContainer(com.ibm.bpmn20.Process container) {
			this.fContainer = container;
		}

	}

}
