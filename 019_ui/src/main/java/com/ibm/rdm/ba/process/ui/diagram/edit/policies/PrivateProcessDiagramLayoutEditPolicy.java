/*
 * Builds the commands that create elements on a process diagram and decides whether a move or
 * resize of its children is allowed. For a create request, getCreateCommand gathers the steps into
 * one composite transactional command wrapped in an RDCommandProxy. Lanes, groups and text
 * annotations get only a view. Activities, events, gateways and data objects first become flow
 * elements of the diagram's process, and then get a view. shouldResizeChildren rejects a bounds
 * change whenever the moved parts would overlap lanes or other nodes. The remaining hooks supply
 * the view factory, the process lookup, new lane sizes and the lane reparent container.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.ActivityDataRequirement;
import com.ibm.bpmn20.ActivityDataResult;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.Definitions;
import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessContainerLayoutManager;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.CreateViewCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetConstraintCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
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

/**
 * Collide restricted XYLayoutEditPolicy with lane and container auto sizing
 */
@SuppressWarnings("restriction")
public class PrivateProcessDiagramLayoutEditPolicy extends LaneFeedbackLayoutEditPolicy {
	
	/**
	 * Turns off the inherited collision checking at construction, so overlap rules come from
	 * shouldResizeChildren and the create-time wouldCollide test.
	 */
	public PrivateProcessDiagramLayoutEditPolicy() {
		super();
		setCheckCollisions(false);// we don't want to use the collisions
									// anymore
	}

	/**
	 * Creates the view (and, for flow elements, the semantic element) for a
	 * create request on the process diagram.
	 */
	protected Command getCreateCommand(CreateRequest request) {
		// A null type means the request carries no semantic class and only a view is to be made.
		Object createType = request.getNewObjectType();

		// This test runs before either branch, so a colliding create of any kind is refused
		// outright.
		if (wouldCollide(request)) {
			return UnexecutableCommand.INSTANCE;
		}
		
		// without a semantic type, the view type is carried in the extended data
		if (createType == null) {
			// The view type is stored in the extended data under the VIEW__TYPE literal key and is
			// expected to be a String.
			String viewType = (String) request.getExtendedData().get(
					NotationPackage.Literals.VIEW__TYPE);
			// Only these three view types are handled here; any other view type falls through to
			// the superclass at the end.
			if ("Lane".equals(viewType) || "Group".equals(viewType) || "TextAnnotation".equals(viewType)) {
				IGraphicalEditPart host = (IGraphicalEditPart) getHost();
				TransactionalEditingDomainImpl domain = host
						.getEditingDomain();
				PreferencesHint hint = host.getDiagramPreferencesHint();
				View containerView = host.getNotationView();
				CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(
						domain, NLS.bind(Messages.CreateCommand_labelPrefix, viewType));
				// The view command is added before the constraint command, so the steps run in
				// that order: the view is created first, then its bounds are set from the request.
				txCmd
						.add(new CreateViewCommand(
										domain,
										request,
										containerView,
										getViewFactory(),
										viewType, hint));

				txCmd.add(new SetConstraintCommand(domain,
						request, getConstraintFor(request)));
				if ("Lane".equals(viewType)) {
					// A lane may also need children reparented into it; when the inherited helper
					// returns null, no extra step is added.
					IUndoableOperation cmd = getLaneReparentCommand(request);
					if (cmd != null) {
						txCmd.add(cmd);
					}
				}
				// The proxy lets the transactional operation be returned where GEF expects a
				// Command.
				return new RDCommandProxy(txCmd);
			}
		} else {
			if (createType instanceof EClass) {
				EObject newObject = (EObject) request.getNewObject();
			
				IGraphicalEditPart host = (IGraphicalEditPart) getHost();
				TransactionalEditingDomainImpl domain = host
						.getEditingDomain();
				PreferencesHint hint = host.getDiagramPreferencesHint();
				View containerView = host.getNotationView();
				
				// Stays false unless the host is the diagram itself and a process is found; in
				// that case no command is built here and the superclass handles the request.
				boolean isValid = false;

				// The options are a fresh map copied from the request's extended data, so the
				// configure step gets its own map.
				Map<Object, Object> options = new HashMap<Object, Object>(request.getExtendedData());
				CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(
						domain, NLS.bind(Messages.CreateCommand_labelPrefix, ((EClass) createType).getName()));
				
				// first make the act contained in the proc
				
				if ((Bpmn20Package.Literals.ACTIVITY.isSuperTypeOf((EClass) createType) || 
						Bpmn20Package.Literals.EVENT.isSuperTypeOf((EClass) createType) ||
						Bpmn20Package.Literals.GATEWAY.isSuperTypeOf((EClass) createType) ||
						Bpmn20Package.Literals.DATA_OBJECT.isSuperTypeOf((EClass) createType)) && 	host instanceof ProcessDiagramEditPart ) {

					// If the diagram's definitions have no associated process, the element has no
					// container and creation is left to the superclass.
					com.ibm.bpmn20.Process containerProcess = getProcess(((ProcessDiagramEditPart) host));
					if (containerProcess != null) {
						isValid = true;
						txCmd.add(new ConfigureElementCommand(domain,
								newObject, Bpmn20Package.Literals.PROCESS__FLOW_ELEMENT, containerProcess, options));
					}
				}
				
				if (isValid) {
					// Each new activity also gets an ActivityDataRequirement holding an empty
					// InputSet and an ActivityDataResult holding an empty OutputSet, each attached
					// through its own configure step.
					if (Bpmn20Package.Literals.ACTIVITY.isSuperTypeOf((EClass) createType) ) {
						ActivityDataRequirement dataReq = Bpmn20Factory.eINSTANCE.createActivityDataRequirement();
						txCmd.add(new ConfigureElementCommand(domain, dataReq, Bpmn20Package.Literals.ACTIVITY__ACTIVITY_REQUIREMENT, 
								newObject, null));
						txCmd.add(new ConfigureElementCommand(domain, Bpmn20Factory.eINSTANCE.createInputSet(), Bpmn20Package.Literals.ACTIVITY_DATA_REQUIREMENT__INPUT_SET, dataReq, null));
						
						ActivityDataResult dataResult = Bpmn20Factory.eINSTANCE.createActivityDataResult();
						txCmd.add(new ConfigureElementCommand(domain, dataResult, Bpmn20Package.Literals.ACTIVITY__ACTIVITY_RESULT, 
								newObject, null));
						txCmd.add(new ConfigureElementCommand(domain, Bpmn20Factory.eINSTANCE.createOutputSet(), Bpmn20Package.Literals.ACTIVITY_DATA_RESULT__OUTPUT_SET, dataResult, null));
					}
					
				    // The view type is null here, unlike the view-only branch, so the factory is
				    // given only the request's semantic information.
				    txCmd.add(new CreateViewCommand(
	                        domain,
	                        request,
	                        containerView,
	                        getViewFactory(),
	                        null,
	                        hint));
				    
					txCmd.add(new SetConstraintCommand(domain,
							request, getConstraintFor(request)));
					return new RDCommandProxy(txCmd);
				}			
			}
		}

		// Reached for an unhandled view type, a non-EClass type, or a semantic create that did not
		// pass the validity check.
		return super.getCreateCommand(request);
	}
	
	/**
	 * Check if the move request would resize some childred and allow or
	 * disallow the selected move according to the child resizing policy.
	 */
	@SuppressWarnings("restriction")
	protected boolean shouldResizeChildren(ChangeBoundsRequest request) {
		// Returns false as soon as any check finds an overlap. All rectangles are compared in
		// absolute coordinates, and a moved part's rectangle has the request's move or resize
		// applied through getTransformedRectangle.
		Iterator children = getHost().getChildren().iterator();
		Iterator requestList = request.getEditParts().iterator();
		IGraphicalEditPart child;
		IGraphicalEditPart reqistChild;
		boolean needToTestLaneCollision = false;
		
		IGraphicalEditPart process = (IGraphicalEditPart) getHost();
		// First pass: every requested part except text annotations and groups is checked against
		// each lane child other than itself. For example, moving a task to (100,100,50,30) over a
		// lane at (0,80,500,200) rejects the move.
		while (requestList.hasNext()) {
			reqistChild = (IGraphicalEditPart) requestList.next();

			if (reqistChild instanceof TextAnnotationEditPart ||
					reqistChild instanceof GroupEditPart) {
				continue;
			}
			
			children = getHost().getChildren().iterator();
			while (children.hasNext()) {
				child = (IGraphicalEditPart)children.next();

				if (reqistChild.equals(child) || !(child instanceof LaneEditPart)) {
					continue;
				}
				Rectangle r1 = child.getFigure().getBounds().getCopy();
				child.getFigure().translateToAbsolute(r1);

				Rectangle r2 = reqistChild.getFigure().getBounds().getCopy();
				reqistChild.getFigure().translateToAbsolute(r2);
				r2 = request.getTransformedRectangle(r2);

				if (r1.intersects(r2)) {
					return false;
				}
			}
			
			// Records that a lane is being moved so that the lane-specific pass below runs.
			if (reqistChild instanceof LaneEditPart) {
				needToTestLaneCollision = true;
			}
		}
		// Each moved lane is checked against every host child; isCollisionMakingRequest skips the
		// lane itself, text annotations and groups.
		if (needToTestLaneCollision) {
			for (Object requestObject : request.getEditParts()) {
				IGraphicalEditPart requestEditPart = (IGraphicalEditPart) requestObject;
				if (requestEditPart instanceof LaneEditPart) {
					for (Object hostChildTarget : getHost().getChildren()) {
						IGraphicalEditPart target = (IGraphicalEditPart) hostChildTarget;
						if (isCollisionMakingRequest(request,
								(LaneEditPart)requestEditPart, target)) {
							return false;
						}
					}
				}
			}
		}

		// Compares host lanes with other requested lanes, using the iterator left by the first
		// pass.
		while (children.hasNext()) {
			child = (IGraphicalEditPart)children.next();
			if (child instanceof LaneEditPart) {
				requestList = request.getEditParts().iterator();
				while (requestList.hasNext()) {
					reqistChild = (IGraphicalEditPart) requestList.next();
					
					if (child.equals(reqistChild) || !(reqistChild instanceof LaneEditPart)) {
						continue;
					}
					Rectangle r1 = child.getFigure().getBounds().getCopy();
					Rectangle r2 = reqistChild.getFigure().getBounds().getCopy();
					child.getFigure().translateToAbsolute(r1);
					child.getFigure().translateToAbsolute(r2);
					r2 = request.getTransformedRectangle(r2);

					if (r1.intersects(r2)) {
						return false;
					}
				}
			}
		}

		// Last pass: each host child that is not a group or lane is compared with every other
		// requested node. Selected children are shifted by the request too, so parts moving
		// together are compared at their new positions.
		List<?> list = getHost().getViewer().getSelectedEditParts();
		for (Object objectChild : getHost().getChildren()) {
	
			child=(IGraphicalEditPart) objectChild;
			Rectangle rect = child.getFigure().getBounds().getCopy();
			child.getFigure().translateToAbsolute(rect);
			if (child instanceof GroupEditPart || child instanceof LaneEditPart) {
				continue;
			}
	
			
			// we apply the request only if the object is selected
			if (list.contains(child)) {
				rect = request.getTransformedRectangle(rect);
			}
			
			// check what any other requested object overlaps with the child
			if(request.getEditParts() != null) {
				for (Object reqobj : request.getEditParts()) {
					// overlapping is checked only for requested objects other than lanes and groups
					if (reqobj != child && !(reqobj instanceof GroupEditPart) && !(reqobj instanceof LaneEditPart)) {
						IGraphicalEditPart childfromrequ = (IGraphicalEditPart)reqobj;
						Rectangle rect2 = childfromrequ.getFigure().getBounds().getCopy();
						childfromrequ.getFigure().translateToAbsolute(rect2);
						rect2 = request.getTransformedRectangle(rect2);
						// Shrinking by 2 on each side lets edges touch without counting as
						// overlap; for example, (10,10,20,20) becomes (12,12,16,16).
						rect2.shrink(2,2);
						
						if (rect.intersects(rect2)) {
							return false;
						}
					}					
				}
			}
		}

		// No pass found an overlap, so the move is allowed.
		return true;
	}

	/**
	 * checks if current request will lead to collision
	 * 
	 * @param request
	 *            the request to check
	 * @param requestChild
	 *            the requested lane
	 * @param hostChild
	 *            the candidate child to check against for resize
	 * @return true if the moved lane would intersect the host child
	 */
	private boolean isCollisionMakingRequest(ChangeBoundsRequest request,
			LaneEditPart requestChild, IGraphicalEditPart hostChild) {
		if(requestChild == hostChild) return false;
		
		if (hostChild instanceof TextAnnotationEditPart || 
				hostChild instanceof GroupEditPart) {
			return false;
		}
		
		// Only the lane's rectangle is transformed by the request; the host child is taken at its
		// current absolute bounds.
		Rectangle r1 = hostChild.getFigure().getBounds().getCopy();
		hostChild.getFigure().translateToAbsolute(r1);

		Rectangle r2 = requestChild.getFigure().getBounds()
				.getCopy();
		requestChild.getFigure().translateToAbsolute(r2);
		r2 = request.getTransformedRectangle(r2);

		if (r1.intersects(r2)) {
			return true;
		}

		return false;
	}
	
	@Override
	protected EditPart getLaneReparentContainer() {
		// Returns the root's contents edit part, which is not necessarily the host, as the
		// container for lane reparenting.
		return getHost().getRoot().getContents();
	}
	
	/**
	 * Returns the process element to whom is attached the diagram
	 * @param host The ProcessDiagramEditPart
	 * @return The process element
	 */
	protected com.ibm.bpmn20.Process getProcess(ProcessDiagramEditPart host) {
        // Only a Definitions element yields a process. When there are several, the first
        // associated process is used, and null means none was found.
        EObject obj = host.resolveSemanticElement();
		if (obj instanceof Definitions) {
			List<com.ibm.bpmn20.Process> processes = ProcessSemanticUtil.getAssociatedProcess((Definitions) obj);
			if (processes != null && processes.size() > 0) {
				return processes.get(0);
			}			
		}
		return null;		
	}
	
    protected ViewFactory getViewFactory() {
        // The same composite factory serves both create branches in getCreateCommand.
        return CompositeViewFactory.INSTANCE;
    }

	@Override
	protected Rectangle getLaneLayoutObjectSize(CreateRequest createRequest) {
		// Without a ProcessContainerLayoutManager on the host figure, an empty rectangle is
		// returned.
		if (getHostFigure().getLayoutManager() instanceof ProcessContainerLayoutManager) {
			Object object = getConstraintFor(createRequest);
			Rectangle rect = new Rectangle();
			// A Point constraint gives only a location with zero size, and a Rectangle constraint
			// gives full bounds.
			if (object instanceof Point) {
				rect.setLocation((Point)object);
			} else if(object instanceof Rectangle){
				rect.setBounds((Rectangle)object);
			}
			// A height of 1 or less counts as unset, so 160 device pixels are converted into the
			// HiMetric logical units the diagram uses.
			if (rect.height <= 1) {
				// we compute an adequate size in case we don't have one from request
				rect.height = HiMetricMapMode.INSTANCE.DPtoLP(160);
			}
			
			// The layout manager adjusts the rectangle to fit the host figure's lane arrangement.
			rect = ((ProcessContainerLayoutManager)getHostFigure().getLayoutManager()).getNewLaneRect(getHostFigure(), rect);
			return rect;
		} else {
			return new Rectangle();
		}
	}
    protected Rectangle getContainerBoundsRestriction(){
        // Returns the inherited null restriction constant.
        return NULL_BOUNDS_RESTRICTION;
    }

	@Override
	protected List<? extends EObject> getContainedEObjects() {
		// Assumes the host's model element is a Definitions with at least one associated process,
		// and returns the flow elements of the first one.
		return ProcessSemanticUtil.getAssociatedProcess((Definitions) ((View) getHost().getModel()).getElement()).
				get(0).getFlowElement();
	}
    
}
