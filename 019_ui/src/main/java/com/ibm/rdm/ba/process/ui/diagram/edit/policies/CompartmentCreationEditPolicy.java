/*
 * Builds the command that runs when edit parts are dropped into a compartment, pairing a move of
 * the semantic element with a reparent of its view. getReparentCommand(ChangeBoundsRequest) first
 * works out the target context with getReparentContextSemantic, which climbs past lanes and maps a
 * Pool or Definitions to a process. For each dragged part it then composes either a full reparent
 * or a view-only reparent. A full reparent sends a MoveRequest to the host, then reparents the
 * view. canReparentSemanticslly finally checks, through ProcessSemanticUtil, that the whole set of
 * elements can change process together.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Pool;
import com.ibm.rdm.ba.infra.ui.commands.CommandProxy;
import com.ibm.rdm.ba.infra.ui.commands.CompositeCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.LabelEditPart;
import com.ibm.rdm.ba.infra.ui.l10n.DiagramUIMessages;
import com.ibm.rdm.ba.infra.ui.requests.MoveRequest;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.diagram.edit.policies.CustomCreationEditPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gmf.runtime.notation.View;

public class CompartmentCreationEditPolicy extends CustomCreationEditPolicy {
	
	/**
	 * Returns null when nothing was composed, and UnexecutableCommand when at least one semantic
	 * element would move but the group check fails.
	 */
	protected Command getReparentCommand(ChangeBoundsRequest request) {
		Iterator<?> editParts = request.getEditParts().iterator();

		EObject context = getReparentContextSemantic();

		List<EObject> reparentSemantics = new ArrayList<EObject>(request
				.getEditParts().size());
		CompositeCommand cc = new CompositeCommand(DiagramUIMessages.AddCommand_Label);
		while (editParts.hasNext()) {
			EditPart ep = (EditPart) editParts.next();
			// Labels are filtered out here by canReparentEditPart, so they never get a command of
			// their own.
			if (!canReparentEditPart(ep)){
				continue;
			}
			
			View view = ep.getAdapter(View.class);
			if (view == null)
				continue;
			
			EObject semantic = getReparentSemantic(ep, false);
			// A part with no semantic element can only have its view reparented.
			if (semantic == null){
				cc.compose(getReparentViewCommand((IGraphicalEditPart) ep));
				continue;	
			}
						
			// When no context resolves, a part that has a semantic element adds no command at all.
			if (context != null) {
				if (shouldReparent(semantic, context)) {
					cc.compose(getReparentCommand((IGraphicalEditPart) ep));
					reparentSemantics.add(semantic);
				}else{
					cc.compose(getReparentViewCommand((IGraphicalEditPart) ep));
				}
			}
		}
		// canReparentSemanticslly returns false for any context that is not a Process, so any
		// semantic reparent into such a context ends up unexecutable.
		if (reparentSemantics.isEmpty() == false
				&& cc.canExecute() == true
				&& canReparentSemanticslly(context, reparentSemantics) == false) {
			return UnexecutableCommand.INSTANCE;
		}
		// reduce() simplifies the composite, for example when it holds a single child.
		return cc.isEmpty() ? null : new ICommandProxy(cc.reduce());
	}

	/**
	 * Returns false for an element already associated with the target process, so that element
	 * only has its view reparented.
	 */
	protected boolean shouldReparent(EObject element, EObject newContext) {
		if (!super.shouldReparent(element, newContext)) {
			return false;
		}

		if (newContext instanceof com.ibm.bpmn20.Process
				&& element instanceof BaseElement) {
			com.ibm.bpmn20.Process oldProcess = ProcessSemanticUtil
					.getAssociatedProcess((BaseElement) element);
			if (newContext.equals(oldProcess)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The semantic move is composed ahead of the view reparent. If the host offers no command for
	 * the MoveRequest, the whole reparent becomes unexecutable.
	 */
	protected ICommand getReparentCommand(IGraphicalEditPart gep) {
		CompositeCommand cc = new CompositeCommand(DiagramUIMessages.AddCommand_Label);
		EObject context = getReparentContextSemantic();
		EObject element = getReparentSemantic(gep, false);

		TransactionalEditingDomainImpl editingDomain = ((IGraphicalEditPart) getHost())
				.getEditingDomain();
		
		if (element != null){
			Command moveSemanticCmd = getHost().getCommand(
					new MoveRequest(editingDomain, context, element));
			if (moveSemanticCmd == null){
				return com.ibm.rdm.ba.infra.ui.commands.UnexecutableCommand.INSTANCE;
			}
			cc.compose(new CommandProxy(moveSemanticCmd));
		}
		cc.compose(getReparentViewCommand(gep));
		return cc;
	}

	/**
	 * With forContext set, lane and lane-compartment parts are skipped by recursing to the parent,
	 * so the context comes from the first ancestor that is neither.
	 */
	protected EObject getReparentSemantic(EditPart ep, boolean forContext) {
		if (forContext) {
			if (ep instanceof LaneCompartmentEditPart
					|| ep instanceof LaneEditPart) {
				return getReparentSemantic(ep.getParent(), forContext);
			}
		}

		if (ep instanceof IGraphicalEditPart) {
			return ((IGraphicalEditPart) ep).resolveSemanticElement();
		} else {
			// Parts that are not IGraphicalEditPart fall back to the element of their View
			// adapter, or null if they have none.
			View view = ep.getAdapter(View.class);
			return (view == null) ? null : view.getElement();
		}
	}

	/**
	 * A Pool resolves to its associated process and Definitions to its defined private process;
	 * any other element is returned unchanged.
	 */
	private EObject getReparentContextSemantic() {
		EObject context = getReparentSemantic(getHost(), true);
		if (context instanceof Pool) {
			context = ProcessSemanticUtil
					.getAssociatedProcess((Pool) context);
		} else if (context instanceof Definitions) {
			context = ProcessSemanticUtil
					.getDefinedPrivateProcess((Definitions) context);
		}
		return context;
	}

	/**
	 * Children already in the target process are dropped first. Each remaining child is then
	 * checked against the full list of affected children, so moves that depend on siblings moving
	 * too are judged as a group.
	 */
	protected boolean canReparentSemanticslly(EObject newContext,
			List<EObject> children) {
		if (newContext instanceof com.ibm.bpmn20.Process) {
			List<BaseElement> affectedChildren = new ArrayList<BaseElement>(
					children.size());			
			for (EObject child : children) {
				// collect all real affected children, the children which has no
				// change are ignored
				com.ibm.bpmn20.Process childProcess = ProcessSemanticUtil
						.getAssociatedProcess((BaseElement) child);
				if (newContext.equals(childProcess)) {
					continue;
				}
				affectedChildren.add((BaseElement) child);
			}

			for (BaseElement child : affectedChildren) {
				if (ProcessSemanticUtil.canMoveBetweenProcess(
						(com.ibm.bpmn20.Process) newContext, child,
						affectedChildren) == false) {
					return false;
				}
			}
			return true;
		} 
		return false;
	}

	protected boolean canReparentEditPart(EditPart ep) {
		return !(ep instanceof LabelEditPart);
	}

}
