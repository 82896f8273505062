/*
 * Lays out the top-level collaboration diagram, whose container holds pools. Group and
 * TextAnnotation creation makes views only. Pool creation also creates a Process of type NONE,
 * adds it to the Definitions, links the pool to it, and sizes the pool through the layout manager.
 * Message creation succeeds only when dropped onto a message flow that lacks a message, and it
 * attaches the new message to that flow. Flow-node parts cannot be added directly here. Resizing
 * is refused when a moved pool would overlap another pool.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Message;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.bpmn20.ProcessType;
import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.DataObjectEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.EventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GatewayEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.MessageFlowEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessContainerLayoutManager;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SubProcessEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.CreateViewCommand;
import com.ibm.rdm.ba.ui.diagram.commands.SetConstraintCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.osgi.util.NLS;

public class CollaborationProcessDiagramLayoutEditPolicy extends ProcessContainerLayoutEditPolicy {

	/**
	 * Fixed x for the pool drop preview, and fixed y when the container is still empty.
	 */
	private static final int POOL_OFFSET = 150;

	public CollaborationProcessDiagramLayoutEditPolicy() {
		super();
		// The collision flag is turned off, yet getCreateCommand still consults wouldCollide.
		setCheckCollisions(false);
	}

	protected ViewFactory getViewFactory() {
		return CompositeViewFactory.INSTANCE;
	}

	protected Command getCreateCommand(CreateRequest request) {
		Object createType = request.getNewObjectType();

		if (wouldCollide(request)) {
			return UnexecutableCommand.INSTANCE;
		}

		if (createType == null) {
			// With no semantic type, the request identifies what to create only by a notation view
			// type in its extended data.
			String viewType = (String) request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
			
			// These two get a view and bounds but no semantic element.
			if ("Group".equals(viewType) || "TextAnnotation".equals(viewType)) { //$NON-NLS-1$ //$NON-NLS-2$
				// special handling for group and text annotation
				IGraphicalEditPart host = (IGraphicalEditPart) getHost();
				TransactionalEditingDomainImpl domain = host.getEditingDomain();
				PreferencesHint hint = host.getDiagramPreferencesHint();
				View containerView = host.getNotationView();
				CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(domain,
						NLS.bind(Messages.CreateCommand_labelPrefix, viewType));
				txCmd.add(new CreateViewCommand(domain, request, containerView, getViewFactory(), viewType, hint));
				txCmd.add(new SetConstraintCommand(domain, request, getConstraintFor(request)));
				return new ICommandProxy(txCmd);
			}
		} else if (createType instanceof EClass) {
			EObject newObject = (EObject) request.getNewObject();
			IGraphicalEditPart host = (IGraphicalEditPart) getHost();
			TransactionalEditingDomainImpl domain = host.getEditingDomain();
			PreferencesHint hint = host.getDiagramPreferencesHint();
			View containerView = host.getNotationView();
			EObject container = containerView.getElement();

			// A copy, so pool options can be added without altering the request's own map.
			Map<Object, Object> options = new HashMap<Object, Object>(request.getExtendedData());

			CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(domain,
					NLS.bind(Messages.CreateCommand_labelPrefix, ((EClass) createType).getName()));

			// Steps run in order: add the Process to the Definitions, add the pool to the
			// collaboration with its process reference, create the view, set the bounds. The
			// Process is built now, so every execution of this command inserts the same instance.
			if (createType == Bpmn20Package.Literals.POOL && container.eClass() == Bpmn20Package.Literals.DEFINITIONS) {
				com.ibm.bpmn20.Process newProcess = Bpmn20Factory.eINSTANCE.createProcess();
				newProcess.setProcessType(ProcessType.NONE);
				
				txCmd.add(new ConfigureElementCommand(domain, newProcess, 
						Bpmn20Package.Literals.DEFINITIONS__REUSABLE_ELEMENT, container, options));

				Map<Object, Object> poolOptions = new HashMap<Object, Object>();
				poolOptions.putAll(options);
				poolOptions.put(Bpmn20Package.eINSTANCE.getPool_Process(), newProcess);
				
				txCmd.add(new ConfigureElementCommand(domain, newObject, Bpmn20Package.Literals.COLLABORATION__POOL,
						ProcessSemanticUtil.getAssociatedCollaboration((Definitions) container), poolOptions));
				txCmd.add(new CreateViewCommand(domain, request, containerView, getViewFactory(), null, hint));
				// Uses the lane rectangle from the layout manager rather than the raw drop
				// constraint.
				txCmd.add(new SetConstraintCommand(domain, request, getPoolLayoutObjectSize(request)));

				return new ICommandProxy(txCmd);
			} else if (createType == Bpmn20Package.Literals.MESSAGE
					&& container.eClass() == Bpmn20Package.Literals.DEFINITIONS) {
				// A message needs at least one message flow to attach to; with none, no command is
				// returned.
				EList<MessageFlow> messages = ProcessSemanticUtil.getAssociatedCollaboration(
						(Definitions) container).getMessageFlow();
				if (messages.size() == 0) {
					return null;
				}

				// Because the loop breaks on the first hit, this holds the flow under the drop
				// point once withinRange is true.
				MessageFlow currentFlow = null;

				boolean withinRange = false;
				for (int msgIdx = 0; msgIdx < messages.size(); msgIdx++) {
					currentFlow = messages.get(msgIdx);
					Message msgRef = currentFlow.getMessageRef();
					// Only flows with no message, or whose message has no id, are candidates;
					// their edit part is found in the viewer registry under the flow's id.
					if (msgRef == null || msgRef.getId() == null) {
						MessageFlowEditPart flowPart = (MessageFlowEditPart) getHost().getRoot().getViewer()
								.getEditPartRegistry().get(currentFlow.getId());

						// Copied so the request's location is not changed by the translation into
						// the figure's coordinates.
						Point location = request.getLocation().getCopy();
						flowPart.getFigure().translateToRelative(location);
						withinRange |= flowPart.getFigure().containsPoint(location);
						if(withinRange) {
							break;
						}
					}
				}
				if (!withinRange) {
					return null;
				}

				// First the message is added to the Definitions, then the chosen flow's message
				// reference is set to it through a configure command with no containing feature.
				txCmd.add(new ConfigureElementCommand(domain, newObject,
						Bpmn20Package.Literals.DEFINITIONS__REUSABLE_ELEMENT, container, null));

				Map<Object, Object> msgOptions = new HashMap<Object, Object>();
				msgOptions.put(Bpmn20Package.Literals.MESSAGE_FLOW__MESSAGE_REF, newObject);
				txCmd.add(new ConfigureElementCommand(domain, currentFlow, null, null, msgOptions));

				txCmd.add(new CreateViewCommand(domain, request, containerView, getViewFactory(), null, hint));

				txCmd.add(new SetConstraintCommand(domain, request, getConstraintFor(request)));
				return new ICommandProxy(txCmd);
			}

		}

		// Every other type, or a container that is not a Definitions, uses the inherited creation.
		return super.getCreateCommand(request);
	}

	/**
	 * Messages never count as colliding, because they are meant to be dropped onto message flows.
	 */
	protected boolean canCollide(Object newObjType) {
		if (super.canCollide(newObjType) && newObjType != Bpmn20Package.Literals.MESSAGE) {
			return true;
		}
		return false;
	}

	/**
	 * Tasks, events, lanes, subprocesses, gateways and data objects get null, so they cannot be
	 * moved straight into the collaboration container.
	 */
	protected Command createAddCommand(EditPart child, Object constraint) {
		if (child instanceof TaskEditPart || 
			child instanceof EventEditPart || 
			child instanceof LaneEditPart || 
			child instanceof SubProcessEditPart || 
			child instanceof GatewayEditPart ||
			child instanceof DataObjectEditPart)
			return null;
		return super.createAddCommand(child, constraint);
	}

	@Override
	protected void showPreviewOnDropFeedback(CreateRequest request) {
		IFigure feedback = getPreviewOnDropFeedback(request);

		if (feedback instanceof PoolEditPart.PoolFigure) {
			// Pool preview: x is pinned to POOL_OFFSET; y comes from the drop point, converted
			// into container coordinates and shifted by the negated layout origin, unless the host
			// has no children, in which case y is also POOL_OFFSET.
			Rectangle newBounds = getPoolLayoutObjectSize(request);
			if (newBounds != null) {
				feedback.setBounds(newBounds);

				Point p = request.getLocation().getCopy();
				IFigure figure = getFeedbackLayoutContainer();
				figure.translateToRelative(p);
				figure.translateFromParent(p);
				
				p.translate(getLayoutOrigin().getNegated());
				figure.translateToRelative(newBounds);
				figure.translateFromParent(newBounds);

				p.x = POOL_OFFSET;
				if (getHost().getChildren().size() == 0)
					p.y = POOL_OFFSET;

				feedback.setLocation(p);
			}
		} else {
			super.showPreviewOnDropFeedback(request);
		}
	}

	/**
	 * Returns false as soon as any pool in the request, at its proposed bounds, intersects another
	 * pool of the host; otherwise true.
	 */
	@Override
	protected boolean shouldResizeChildren(ChangeBoundsRequest request) {
		Iterator children = getHost().getChildren().iterator();
		while (children.hasNext()) {
			IGraphicalEditPart child = (IGraphicalEditPart) children.next();
			if (child instanceof PoolEditPart) {
				Iterator requestList = request.getEditParts().iterator();
				while (requestList.hasNext()) {
					IGraphicalEditPart requestChild = (IGraphicalEditPart) requestList.next();
					// A pool is not compared with itself.
					if (child.equals(requestChild))
						continue;
					if (requestChild instanceof PoolEditPart) {
						Rectangle childBounds = child.getFigure().getBounds().getCopy();
						Rectangle requestChildBounds = requestChild.getFigure().getBounds().getCopy();
						child.getFigure().translateToAbsolute(childBounds);
						child.getFigure().translateToAbsolute(requestChildBounds);

						// the child bounds of the children within the
						// ChangeBoundsRequest have been modified, so
						// the new (proposed) bounds must be restored
						requestChildBounds = request.getTransformedRectangle(requestChildBounds);
						if (childBounds.intersects(requestChildBounds))
							return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The pools of the collaboration associated with the host's semantic element.
	 */
	protected List<? extends EObject> getContainedEObjects() {
		return ProcessSemanticUtil.getAssociatedCollaboration((BaseElement) ((View) getHost().getModel()).getElement()).getPool();
	}

	/**
	 * The collaboration container imposes no bounds restriction.
	 */
	protected Rectangle getContainerBoundsRestriction() {
		return NULL_BOUNDS_RESTRICTION;
	}
	
	/**
	 * Starts from the drop constraint, either a point or a rectangle. A height of 1 or less, as
	 * from a point drop, becomes 160 device pixels in HiMetric units, and the layout manager then
	 * fits the lane rectangle. Hosts with another layout manager get an empty rectangle.
	 */
	protected Rectangle getPoolLayoutObjectSize(CreateRequest request) {
		if (getHostFigure().getLayoutManager() instanceof ProcessContainerLayoutManager) {
			ProcessContainerLayoutManager manager = (ProcessContainerLayoutManager) getHostFigure().getLayoutManager();
			Object constraint = getConstraintFor(request);
			Rectangle rect = new Rectangle();
			if (constraint instanceof Point) {
				rect.setLocation((Point) constraint);
			} else if (constraint instanceof Rectangle) {
				rect.setBounds((Rectangle) constraint);
			}

			if (rect.height <= 1)
				rect.height = HiMetricMapMode.INSTANCE.DPtoLP(160);

			rect = manager.getNewLaneRect(getHostFigure(), rect);
			return rect;
		}
		return new Rectangle();
	}	

}
