/*
 * Places and sizes elements inside a lane's compartment. Creating a BPMN activity, gateway, event
 * or data object adds the element to the owning process's flow elements, creates its view and
 * constraint, and chains a command that grows the lane when the drop point nears its right or
 * bottom edge. In a pooled lane, moves and resizes of children are refused when a child would
 * leave the compartment; otherwise they chain their own lane growth command. The owning process,
 * the feedback figure and the redirected create targets are all found by walking up from the host:
 * compartment, then lane, then the diagram or a pool compartment.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.ActivityDataRequirement;
import com.ibm.bpmn20.ActivityDataResult;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.FlowElement;
import com.ibm.bpmn20.Pool;
import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.commands.LaneSetConstraintCommand;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.CreateViewCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetConstraintCommand;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.osgi.util.NLS;

public class LaneCompartmentLayoutEditPolicy extends ProcessContainerLayoutEditPolicy {
	protected Command getCreateCommand(CreateRequest request) {
		Object createType = request.getNewObjectType();
		// Collision is checked before any branch, so a colliding create is refused whatever its
		// type.
		if (wouldCollide(request))
			return UnexecutableCommand.INSTANCE;

		// A null object type means a notation-only create; its view type comes from the request's
		// extended data.
		if (createType == null) {
			String viewType = (String) request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
			if("TextAnnotation".equals(viewType)) { //$NON-NLS-1$
				IGraphicalEditPart host = (IGraphicalEditPart) getHost();
				TransactionalEditingDomainImpl domain = host.getEditingDomain();
				PreferencesHint hint = host.getDiagramPreferencesHint();
				View containerView = host.getNotationView();
				// Text annotations get only a view and its constraint, with no semantic element,
				// grouped in one transaction so both are undone together.
				CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(domain, NLS.bind(Messages.CreateCommand_labelPrefix, viewType));
				txCmd.add(new CreateViewCommand(domain, request, containerView, getViewFactory(), viewType, hint));
				txCmd.add(new SetConstraintCommand(domain, request, getConstraintFor(request)));
				return new RDCommandProxy(txCmd);
			}
			else {
				Command cmd = getCreateNotationCommand(request);
				if (cmd != null) {
					return cmd;
				}
			}
		} else if ((createType instanceof EClass) && (Bpmn20Package.Literals.ACTIVITY.isSuperTypeOf((EClass) createType) || Bpmn20Package.Literals.GATEWAY.isSuperTypeOf((EClass) createType) || Bpmn20Package.Literals.EVENT.isSuperTypeOf((EClass) createType) || 
				Bpmn20Package.Literals.DATA_OBJECT.isSuperTypeOf((EClass) createType))) {
			IGraphicalEditPart host = (IGraphicalEditPart) getHost();
			
			TransactionalEditingDomainImpl domain = host.getEditingDomain();
			
			CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(domain, NLS.bind(Messages.CreateCommand_labelPrefix, ((EClass) createType).getName()));
			
			Map<Object, Object> options = new HashMap<Object, Object>();
			
			options.putAll(request.getExtendedData());
			// Without a process there is nowhere to store the flow element, so creation falls back
			// to the superclass.
			com.ibm.bpmn20.Process process =  getProcess();
			if (process == null)
				return super.getCreateCommand(request);

			// The new element is added to the process's flow elements, not to the lane; the
			// options pass the request's extended data on to configuration.
			txCmd.add(new ConfigureElementCommand(domain, (EObject) request.getNewObject(), Bpmn20Package.Literals.PROCESS__FLOW_ELEMENT, 
					process, options));
			// Activities also get a data requirement holding a new input set and a data result
			// holding a new output set.
			if (Bpmn20Package.Literals.ACTIVITY.isSuperTypeOf((EClass) createType)) {
				ActivityDataRequirement dataReq = Bpmn20Factory.eINSTANCE.createActivityDataRequirement();
				txCmd.add(new ConfigureElementCommand(domain, dataReq, Bpmn20Package.Literals.ACTIVITY__ACTIVITY_REQUIREMENT, 
						(EObject) request.getNewObject(), null));
				txCmd.add(new ConfigureElementCommand(domain, Bpmn20Factory.eINSTANCE.createInputSet(), Bpmn20Package.Literals.ACTIVITY_DATA_REQUIREMENT__INPUT_SET, 
						dataReq, null));
				
				ActivityDataResult dataResult = Bpmn20Factory.eINSTANCE.createActivityDataResult();
				txCmd.add(new ConfigureElementCommand(domain, dataResult, Bpmn20Package.Literals.ACTIVITY__ACTIVITY_RESULT, 
						(EObject) request.getNewObject(), null));
				txCmd.add(new ConfigureElementCommand(domain, Bpmn20Factory.eINSTANCE.createOutputSet(), Bpmn20Package.Literals.ACTIVITY_DATA_RESULT__OUTPUT_SET, 
						dataResult, null));
			}
			txCmd.add(new CreateViewCommand(domain, request, host.getNotationView(), getViewFactory(), null, host.getDiagramPreferencesHint()));

			txCmd.add(new SetConstraintCommand(domain, request, getConstraintFor(request)));

			Command cmd = new RDCommandProxy(txCmd);
			// When the lane need not grow, getLaneNewSizeCommand returns null, and GEF's chain
			// then returns the create command unchanged.
			cmd = cmd.chain(getLaneNewSizeCommand(request));
			return cmd;
			
		}
		return super.getCreateCommand(request);
	}

	public EditPart getTargetEditPart(Request request) {
		// The host's grandparent is either the diagram or a pool compartment; in the pool case the
		// target moves up two more levels, past the pool's edit part.
		EditPart host = getHost().getParent().getParent();
		if (host instanceof PoolCompartmentEditPart) {
			host = host.getParent().getParent();			
		}
		
		String viewType = (String) request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
		// Group and text annotation creates are sent to that outer part, so they are never placed
		// inside the lane.
		if( "create child".equals(request.getType()) //$NON-NLS-1$
				&& ("Group".equals(viewType) || "TextAnnotation".equals(viewType))) { //$NON-NLS-1$ //$NON-NLS-2$
			return host;
		}

		return super.getTargetEditPart(request);
	}

	private com.ibm.bpmn20.Process getProcess() {
		// On the diagram, the first process associated with the diagram's Definitions is used;
		// null is returned when there is none, or when the grandparent is of neither kind.
		if(getHost().getParent().getParent() instanceof ProcessDiagramEditPart) {
			Definitions def = (Definitions) ((GraphicalEditPart)getHost().getParent().getParent()).getNotationView().getElement();
			List<com.ibm.bpmn20.Process> processList =  ProcessSemanticUtil.getAssociatedProcess(def);
			if(processList != null && processList.size() > 0) {
				return processList.get(0);
			}
		}
		else if(getHost().getParent().getParent() instanceof PoolCompartmentEditPart) {
			// In a pool, the process comes from the Pool element behind the pool edit part three
			// levels above the host.
			return  ((Pool)((PoolEditPart)getHost().getParent().getParent().getParent()).resolveSemanticElement()).getProcess();
		}
		return null;
	}

	protected List<? extends EObject> getContainedEObjects() {
		return getProcess().getFlowElement();
	}

	@Override
	protected Point getContainerFigureTopLeft() {
		return getFeedbackLayoutContainer().getBounds().getTopLeft();
	}

	@Override
	protected IFigure getFeedbackLayoutContainer() {
		EditPart parent = getHost().getParent();
		// Walks up to the first ancestor whose model is a Diagram or that is a pool, so feedback
		// is drawn in that figure rather than inside the lane.
		while (!(parent.getModel() instanceof Diagram) && !(parent instanceof PoolEditPart))
			parent = parent.getParent();
		
		return ((GraphicalEditPart) parent).getFigure();
	}
	
	private Command getCreateNotationCommand(CreateRequest request) {
		String viewType = (String) request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
		
		// Lanes may not be created inside a lane compartment; any other notation-only type returns
		// null and falls through to the superclass.
		if ("Lane".equals(viewType)) { //$NON-NLS-1$
			return UnexecutableCommand.INSTANCE;
		}
		
		return null;
	}

	@Override
	protected ViewFactory getViewFactory() {
		return CompositeViewFactory.INSTANCE;
	}

	protected Rectangle getContainerBoundsRestriction() {
		return getHostFigure().getBounds();
	}


	@Override
	protected Command getResizeChildrenCommand(ChangeBoundsRequest request) {
				
		// Only for a lane inside a pool: each moved child except text annotations must still
		// overlap the compartment's absolute bounds after the move and resize. A single child that
		// leaves it entirely refuses the whole request.
		IGraphicalEditPart parent = (IGraphicalEditPart) getHost().getParent().getParent();
		
		if(parent instanceof PoolCompartmentEditPart) {
			IGraphicalEditPart laneCompartment = (IGraphicalEditPart) getHost();
			Rectangle laneCompartmentBounds = laneCompartment.getFigure().getBounds().getCopy();

			laneCompartment.getFigure().translateToAbsolute(laneCompartmentBounds);

			Iterator requestChildren = request.getEditParts().iterator();
			while (requestChildren.hasNext()) {

				IGraphicalEditPart child = (IGraphicalEditPart) requestChildren.next();
				if(child instanceof TextAnnotationEditPart) {
					continue;
				}
				
				Rectangle childBounds = child.getFigure().getBounds().getCopy();				

				child.getFigure().translateToAbsolute(childBounds);

				childBounds = request.getTransformedRectangle(childBounds);
				if (!laneCompartmentBounds.intersects(childBounds)) {
					return UnexecutableCommand.INSTANCE;
				}
			}
		}

		Command cmd = super.getResizeChildrenCommand(request);
		
		// The lane growth is computed from the same request and is written to the lane's notation
		// view, not to the compartment's.
		Rectangle newBounds = getLaneResizedBounds(getHost(), request);

		if (newBounds != null) {

			Command resizeLane = new RDCommandProxy(new LaneSetConstraintCommand(((IGraphicalEditPart) getHost()).getEditingDomain(), getHost().getViewer(), ((GraphicalEditPart) getHost().getParent()).getNotationView(), newBounds));
			cmd = cmd.chain(resizeLane);
		}
		
		return cmd;			
	}
	
	protected Command getLaneNewSizeCommand(CreateRequest request) {
		
		Rectangle newBounds = getNewLaneSize(request);
		
		if (newBounds != null) {
			
			return new RDCommandProxy(new LaneSetConstraintCommand(((IGraphicalEditPart) getHost()).getEditingDomain(), getHost().getViewer(), ((GraphicalEditPart) getHost().getParent()).getNotationView(), newBounds));
		}
		
		return null;
	}
	
	/**
	 * Returns new relative bounds for the lane's content pane, or null when the host is not in a
	 * lane, nothing moves or resizes, or no growth is needed. Only the size changes; the location
	 * stays.
	 */
	public static Rectangle getLaneResizedBounds(EditPart host, ChangeBoundsRequest request) {
		
		if (host == null || request == null) {
			return null;
		}
		
		IFigure laneFig = null;
		EditPart hostParent = host.getParent();
		if (hostParent instanceof LaneEditPart) {
			laneFig = ((LaneEditPart)hostParent).getContentPane();
		}
		else {
			return null;
		}
		
		if (laneFig == null) {
			return null;
		}
		
		Rectangle newLaneBounds = laneFig.getBounds().getCopy();
		
		IFigure laneCompartmentFig = ((GraphicalEditPart) host).getContentPane();		
		if (laneCompartmentFig == null) return null;
		Rectangle laneCompartmentBounds = laneCompartmentFig.getBounds().getCopy();
		
		Rectangle absLane = newLaneBounds.getCopy();
		laneFig.translateToAbsolute(absLane);
		Rectangle absComp = laneCompartmentBounds.getCopy();
		laneCompartmentFig.translateToAbsolute(absComp);
		
		Point absDelta = request.getMoveDelta();
		
		// fall back to the size delta when the request does not move
		if (absDelta == null || absDelta.x == 0 && absDelta.y == 0) 
			absDelta = new Point(request.getSizeDelta().width, request.getSizeDelta().height);
		
		if (absDelta.x == 0 && absDelta.y == 0) 
			return null;
		
		List parts = request.getEditParts();
		if (parts == null)
			return null;
		
		// Growth accumulates in newLaneBounds across parts, but every test uses the lane's
		// original absolute edges. Only DecoratedElementShapeEditPart parts are considered.
		for (int i = 0; i < parts.size(); i++) {
			if (parts.get(i) instanceof DecoratedElementShapeEditPart) {
				IFigure partFig = ((DecoratedElementShapeEditPart)parts.get(i)).getFigure();
				
				Rectangle relativeElementBounds = partFig.getBounds().getCopy();				
				Rectangle absElement = partFig.getBounds().getCopy();
				
				partFig.translateToAbsolute(absElement);
				absElement.translate(absDelta);				
				
				// Example: a lane spanning x 0 to 500 and a 100-wide element moved to x 420 give
				// 520 + 50 > 500, so the width grows by DPtoLP(20) plus half the element's
				// relative width. The overshoot is measured in device pixels and converted to
				// logical units; it is negative when only the half-width margin crosses the edge.
				if (absElement.x + absElement.width + (absElement.width) / 2 > absLane.x + absLane.width) {
					
					newLaneBounds.setSize(newLaneBounds.width + HiMetricMapMode.INSTANCE.DPtoLP(absElement.x + absElement.width - (absLane.x + absLane.width)) + relativeElementBounds.width / 2, newLaneBounds.height);
				}
				
				if (absElement.y + absElement.height + (absElement.height) / 2 > absLane.y + absLane.height) {
					
					newLaneBounds.setSize(newLaneBounds.width, newLaneBounds.height + HiMetricMapMode.INSTANCE.DPtoLP(absElement.y + absElement.height - (absLane.y + absLane.height)) + relativeElementBounds.height / 2);
				}
				
				// For moves up or left, an element ending above the lane's top adds its full
				// height, and one ending left of the compartment's left edge adds its full width,
				// because this method never moves the lane.
				if (absDelta.x < 0 || absDelta.y < 0) {
					if (absLane.y > absElement.y)
						newLaneBounds.setSize(newLaneBounds.width, newLaneBounds.height + relativeElementBounds.height);
					if (absComp.x > absElement.x)
						newLaneBounds.setSize(newLaneBounds.width + relativeElementBounds.width, newLaneBounds.height);
				}
			}
		}
		
		// Unchanged bounds are reported as null so that callers chain nothing.
		if (laneFig.getBounds().getCopy().equals(newLaneBounds)) return null;
		
		return newLaneBounds;
	}
	
	/**
	 * Works like getLaneResizedBounds but for a create: only the drop location is tested, against
	 * fixed offsets, and only new FlowElement objects can grow the lane.
	 */
	private Rectangle getNewLaneSize(CreateRequest request) {
		
		IFigure laneFig = null;
		EditPart hostParent = getHost().getParent();
		if (hostParent instanceof LaneEditPart) {
			laneFig = ((LaneEditPart)hostParent).getContentPane();
		}
		else {
			return null;
		}
		
		if (laneFig == null) {
			return null;
		}
		
		Rectangle newLaneBounds = laneFig.getBounds().getCopy();
		
		Rectangle absLane = newLaneBounds.getCopy();
		laneFig.translateToAbsolute(absLane);

		Object newObject = request.getNewObject();
		Point requestLocation = request.getLocation();
		
		final int widthOffset = 150;
		final int hightOffset = 70;
		final int widthIncrease = HiMetricMapMode.INSTANCE.DPtoLP(170);
		final int heightIncrease = HiMetricMapMode.INSTANCE.DPtoLP(70);
		
		if (newObject instanceof FlowElement) {			
			
			// Example: a lane spanning x 0 to 400 and a drop at x 300 give 300 + 150 > 400, so the
			// width grows by 170 device pixels converted to logical units; the height test works
			// the same way with 70.
			if (requestLocation.x + widthOffset > absLane.x + absLane.width) 
				newLaneBounds.setSize(newLaneBounds.width + widthIncrease, newLaneBounds.height);
			
			if (requestLocation.y + hightOffset > absLane.y + absLane.height)
				newLaneBounds.setSize(newLaneBounds.width, newLaneBounds.height + heightIncrease);
				
		}
		
		if (laneFig.getBounds().getCopy().equals(newLaneBounds)) return null;
		
		return newLaneBounds;
	}
	
	// Collides when the new element overlaps a child, unless that child is a container fully enclosing it.
	@Override
	protected boolean wouldCollide(CreateRequest request) {
		// A point constraint becomes a zero-size rectangle at that point; any other constraint is
		// cast to Rectangle.
		Object constraint = getConstraintFor(request);

		Rectangle shape = new Rectangle();
		if (constraint instanceof Point) {
			shape = new Rectangle((Point) constraint, new Dimension(0, 0));
		} else {
			shape = (Rectangle) constraint;
		}

		Object newObjType = request.getNewObject();

		// The type key is the view type for notation-only creates and the EClass for semantic
		// ones; it feeds both canCollide and the properties lookup.
		if (newObjType == null) {
			newObjType = request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
		} else if (newObjType instanceof EObject) {
			newObjType = ((EObject) newObjType).eClass();
		}

		// A type for which canCollide is false is reported as colliding, so its create is refused.
		if (!canCollide(newObjType)) {
			return true;
		}

		if (getPropertiesUtil().getElementProperties(newObjType) != null) {

			// The shape is extended to cover the extra intersection size that the element's
			// properties report for its cached name and this request.
			shape.union(getPropertiesUtil().getElementProperties(newObjType).getIntersectionSize(getCachedNameFor(request.getNewObject()), request));
		}

		for (Object o : getHost().getChildren()) {
			EditPart child = (EditPart) o;
			if (child instanceof GraphicalEditPart) {
				// Children are tested by their figure bounds as stored, without translating them
				// to absolute coordinates.
				Rectangle rect = ((GraphicalEditPart) child).getFigure().getBounds();
				if (rect.intersects(shape)) {
					// Overlapping a container is allowed only when the new shape lies fully inside
					// it.
					if (isContainer(child)) {
						if (!rect.contains(shape)) {
							return true;
						}
					} else {
						return true;
					}
				}
			}
		}

		return false;
	}

}
