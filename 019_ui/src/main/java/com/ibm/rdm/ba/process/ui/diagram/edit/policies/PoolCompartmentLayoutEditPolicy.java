/*
 * Builds the commands for creating, moving, resizing and adding children inside a pool's
 * compartment. A create request with no object type is routed by the notation view type in its
 * extended data. Lanes and text annotations get a new view and a constraint, and lanes may also be
 * reparented. Groups go to the diagram edit part two levels up. A create request whose type is an
 * activity, gateway, event or data object EClass also links the new element into the pool's
 * process as a flow element before its view is built. Move and resize requests are checked for
 * lane overlaps and negative x positions. Text annotations and groups are turned away as create
 * targets and on add or drop, so other policies handle them.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.ActivityDataRequirement;
import com.ibm.bpmn20.ActivityDataResult;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.Pool;
import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.DataObjectEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.EventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GatewayEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.MessageEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessContainerLayoutManager;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SubProcessEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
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
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.osgi.util.NLS;

public class PoolCompartmentLayoutEditPolicy extends LaneFeedbackLayoutEditPolicy {

	/**
	 * Any request that would collide is refused first. Otherwise, the cases that are not matched
	 * below fall back to the superclass create command.
	 */
	protected Command getCreateCommand(org.eclipse.gef.requests.CreateRequest request)
	{
		Object createType = request.getNewObjectType();
		if(wouldCollide(request))
			return UnexecutableCommand.INSTANCE;
		
		if (createType == null) {
			// The view type is a plain string key in the extended data. Null or any unmatched
			// string skips both branches and reaches the superclass.
			String viewType = (String) request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
			if("Lane".equals(viewType)|| 
				"TextAnnotation".equals(viewType) )// viewType could be Lane or TextAnnotation
			{
				IGraphicalEditPart host = (IGraphicalEditPart)getHost();
		    	TransactionalEditingDomainImpl domain = host.getEditingDomain();
		    	
		    	PreferencesHint hint = host.getDiagramPreferencesHint();
		    	View containerView =  host.getNotationView();
		    	
		    	
		    	// All steps share one composite transactional command, so they execute and undo as
		    	// a unit. Its label is the create prefix bound to the view type, for example the
		    	// prefix with "Lane".
		    	CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(domain, NLS.bind(Messages.CreateCommand_labelPrefix, viewType));
		    	txCmd.add(new CreateViewCommand(domain, request, containerView, 
		    			getViewFactory(), 
		    			viewType,
		    			hint));
		    	txCmd.add(new SetConstraintCommand(domain, request, getConstraintFor(request)));
		    	
		    	if("Lane".equals(viewType)) {
		    		// Only lane creation gets a reparent step, and a null result adds nothing.
		    		IUndoableOperation cmd = getLaneReparentCommand(request);
		    		if(cmd != null)
		    		{
		    			txCmd.add(cmd);
		    		}
		    	
				}
		    	
		    	// The transactional command is wrapped so it can be returned as a GEF command.
		    	return new RDCommandProxy(txCmd);
			}
			else if("Group".equals(viewType) && getHost().getParent() instanceof PoolEditPart &&
					getHost().getParent().getParent() instanceof ProcessDiagramEditPart)
			{
				//if we are dealing with Group view type, pool could be the only Parent		
				return ((ProcessDiagramEditPart)getHost().getParent().getParent()).getCommand(request);
					
			}
		}
		else if(createType instanceof EClass) {
			// Only subtypes of these four BPMN classes get the semantic setup. Other EClasses drop
			// through to the superclass.
			EClass eClass = (EClass)createType;
			//Setup the data objects on the activity when the activity is created
			if(Bpmn20Package.Literals.ACTIVITY.isSuperTypeOf( eClass ) ||
				Bpmn20Package.Literals.GATEWAY.isSuperTypeOf( eClass ) ||
				Bpmn20Package.Literals.EVENT.isSuperTypeOf( eClass ) ||
				Bpmn20Package.Literals.DATA_OBJECT.isSuperTypeOf( eClass))
			{
		    	IGraphicalEditPart host = (IGraphicalEditPart)getHost();
		    	TransactionalEditingDomainImpl domain = host.getEditingDomain();
		    	CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(domain, NLS.bind(Messages.CreateCommand_labelPrefix, eClass.getName()));
		    	
		    	//Create FlowElement
				Map options = new HashMap();
				// The request's extended data is copied into a fresh map and handed to the
				// configure command as its options.
				options.putAll(request.getExtendedData());
				//link the new element to the Process's list of containers
				com.ibm.bpmn20.Process process = null;
				// The process is only found when the compartment sits directly under a pool edit
				// part. A null process skips the whole branch, and the superclass builds the
				// command.
				if(host.getParent() instanceof PoolEditPart) {
					process = ((Pool)((PoolEditPart)host.getParent()).resolveSemanticElement()).getProcess();
				}
				if(process != null) {
					txCmd.add(new ConfigureElementCommand(domain, 
							(EObject) request.getNewObject(), Bpmn20Package.Literals.PROCESS__FLOW_ELEMENT, process, options));
					//If this is an activity then we need to add the data objects
					if(Bpmn20Package.Literals.ACTIVITY.isSuperTypeOf( eClass )) {
						// An activity gets a data requirement holding an input set and a data
						// result holding an output set. Each configure command attaches its
						// element to the one added just before it, or to the new activity.
						ActivityDataRequirement dataReq = Bpmn20Factory.eINSTANCE.createActivityDataRequirement();
						txCmd.add(new ConfigureElementCommand(domain, 
								dataReq, Bpmn20Package.Literals.ACTIVITY__ACTIVITY_REQUIREMENT, (EObject) request.getNewObject(), null));
						//Create the inputSet for the activity data
						txCmd.add(new ConfigureElementCommand(domain, 
								Bpmn20Factory.eINSTANCE.createInputSet(), Bpmn20Package.Literals.ACTIVITY_DATA_REQUIREMENT__INPUT_SET, dataReq, null));
	
						ActivityDataResult dataResult = Bpmn20Factory.eINSTANCE.createActivityDataResult();
						txCmd.add(new ConfigureElementCommand(domain, 
								dataResult, Bpmn20Package.Literals.ACTIVITY__ACTIVITY_RESULT, (EObject) request.getNewObject(), null));
	
						txCmd.add(new ConfigureElementCommand(domain, 
								Bpmn20Factory.eINSTANCE.createOutputSet(), Bpmn20Package.Literals.ACTIVITY_DATA_RESULT__OUTPUT_SET, dataResult, null));
					}
	
					
					// Unlike the lane branch, no view type string is passed here.
					txCmd.add(new CreateViewCommand(domain, request, host.getNotationView(), 
							getViewFactory(), null, host.getDiagramPreferencesHint()));
					
			    	txCmd.add(new SetConstraintCommand(domain, request, getConstraintFor(request)));
			    	
			    	return new RDCommandProxy(txCmd);
				}
			}
			
			
		}
		// This is reached for other EClasses, for a missing process, or for a view type with no
		// branch above.
		return super.getCreateCommand(request);
	   
    }
	
    /**
     * Feedback is drawn in the figure of the host's parent, one level above the compartment.
     */
    protected IFigure getFeedbackLayoutContainer() {
		return ((GraphicalEditPart)getHost().getParent()).getFigure();
	}
    
    protected ViewFactory getViewFactory() {
    	return CompositeViewFactory.INSTANCE;
    }
    
    /**
     * Each moved part is checked against every child of the compartment. A single failure refuses
     * the whole request.
     */
    protected Command getResizeChildrenCommand(ChangeBoundsRequest request) {
	    
		Iterator requestList = request.getEditParts().iterator();
		while (requestList.hasNext()) {
			IGraphicalEditPart requestChild = (IGraphicalEditPart) requestList.next();
			Iterator children = getHost().getChildren().iterator();
			while (children.hasNext()) {
				//ensure the activities are not colliding with the LaneEditpart
				IGraphicalEditPart child = (IGraphicalEditPart) children.next();
				// A lane being moved is refused if its transformed bounds would overlap another
				// lane. The lane itself is skipped so it is never tested against itself.
				if (child instanceof LaneEditPart) {
					if(child.equals(requestChild))
						continue;
					if(requestChild instanceof LaneEditPart)
					{
						Rectangle childBounds = child.getFigure().getBounds().getCopy();
						Rectangle requestChildBounds = requestChild.getFigure().getBounds().getCopy();
						child.getFigure().translateToAbsolute(childBounds);
						requestChild.getFigure().translateToAbsolute(requestChildBounds);
						requestChildBounds = request.getTransformedRectangle(requestChildBounds);
						if (childBounds.intersects(requestChildBounds))
							return UnexecutableCommand.INSTANCE;
					}
				}
				// Text annotations need to be able to layer over lanes
				if (requestChild instanceof LaneEditPart && !(child instanceof TextAnnotationEditPart)) {
					Rectangle childBounds = child.getFigure().getBounds().getCopy();
					Rectangle requestChildBounds = requestChild.getFigure().getBounds().getCopy();
					child.getFigure().translateToAbsolute(childBounds);
					requestChild.getFigure().translateToAbsolute(requestChildBounds);
					requestChildBounds = request.getTransformedRectangle(requestChildBounds);
					if (childBounds.intersects(requestChildBounds))
						return UnexecutableCommand.INSTANCE;
				}
			}
			// ensure that the activity's x position is not negative
			PrecisionRectangle requestChildBounds = new PrecisionRectangle(
					requestChild.getFigure().getBounds());
			// The transformed bounds are converted back into the parent's coordinates to test x.
			// At zoom 1, a part at x=5 moved by -10 ends at -5 and is refused.
			requestChild.getFigure().translateToAbsolute(requestChildBounds);
			Rectangle rect = request.getTransformedRectangle(requestChildBounds);
			requestChild.getFigure().getParent().translateToRelative(rect);

			if (rect.x < 0) {
				return UnexecutableCommand.INSTANCE;
			}
		}

		// Lanes should not check for collisions across all lanes
		setCheckCollisions(request.getEditParts().size() != 1
				|| !(request.getEditParts().get(0) instanceof LaneEditPart));

		// Moving lanes has a y movement limitation to ensure that the lanes do
		// not overlap
		if (request.getEditParts().size() == 1
				&& request.getEditParts().get(0) instanceof LaneEditPart) {
			// For a single moved lane, the horizontal delta is zeroed so it only slides
			// vertically. For example, (30,40) becomes (0,40). The delta is written back into the
			// request before the superclass uses it.
			Point deltaMove = request.getMoveDelta();
			deltaMove.x = 0;
			request.setMoveDelta(deltaMove);
		}

		return super.getResizeChildrenCommand(request);
	}
    
    /**
     * For a "create child" request of a group or text annotation, returning null keeps the
     * compartment from being the target. All other requests use the superclass choice.
     */
    public EditPart getTargetEditPart(Request request) {
    	String viewType = (String) request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
    	if("create child".equals(request.getType()) &&
    			("Group".equals(viewType) || "TextAnnotation".equals(viewType))) {
    		//Groups and text annotations are not created in the pool compartment.
    		return null;    		
    	}
    	return super.getTargetEditPart(request);
    }
    
    //Messages cannot be added to the pool compartment and groups are left to other policies
	protected Command createAddCommand(EditPart child, Object constraint) {
		// Messages are always refused here.
		if(child instanceof MessageEditPart) {
			return UnexecutableCommand.INSTANCE;
		}
		else if( child instanceof TaskEditPart || child instanceof EventEditPart || child instanceof LaneEditPart || child instanceof SubProcessEditPart || child instanceof GatewayEditPart ||
				child instanceof DataObjectEditPart) {
			return super.createAddCommand(child, constraint);
		}
		else if ( child instanceof GroupEditPart ) {
			// Null means the compartment contributes no command for a group.
			return null;
		}
		
		// Any other part type gets the same superclass add as the listed types.
		return super.createAddCommand(child, constraint);
	};
    
    /**
     * Returns null unless this is a lane create request identified only by its view type.
     */
    protected Rectangle getLaneLayoutObjectSize(CreateRequest createRequest) {
		Rectangle rect;
		//Lanes will always trigger this method, other elements create their own layout views.
		if (createRequest.getNewObjectType() == null && "Lane".equals(createRequest.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE))) {
			Object constraint = getConstraintFor(createRequest);
			rect = new Rectangle();

			// A point constraint sets only the location and leaves width and height at zero. A
			// rectangle constraint sets full bounds.
			if (constraint instanceof Point) {
				rect.setLocation((Point) constraint);
			} else if (constraint instanceof Rectangle) {
				rect.setBounds((Rectangle) constraint);
			}

			// Lanes always start at the fixed lane x offset within the pool, whatever x was
			// requested.
			rect.x = LaneEditPart.LANE_X_IN_POOL;

			// A missing or degenerate height, such as 0 from a point constraint, becomes 141
			// device pixels converted to HiMetric logical units.
			if (rect.height <= 1) {
				rect.height = HiMetricMapMode.INSTANCE.DPtoLP(141);
			}

			// The host figure's layout manager must be a ProcessContainerLayoutManager, or this
			// cast fails. It adjusts the lane rectangle to fit among the existing lanes.
			rect = ((ProcessContainerLayoutManager) getHostFigure().getLayoutManager()).getNewLaneRect(getHostFigure(), rect);

			// The result is shifted by the container's top-left, moving it out of the
			// container-local frame.
			rect.translate(getContainerFigureTopLeft());

			return rect;
		}

		return null;

	}

	/**
	 * Lanes are reparented into the compartment itself.
	 */
	protected EditPart getLaneReparentContainer() {
		return getHost();
	}

	/**
	 * Children are restricted to the compartment figure's own bounds.
	 */
	protected Rectangle getContainerBoundsRestriction() {
		return getHostFigure().getBounds();
	}

	@Override
	protected List<? extends EObject> getContainedEObjects() {
		// The host model must be a View whose element is a Pool with a non-null process. The
		// process's flow element list is returned as the contained objects.
		com.ibm.bpmn20.Process process = ((Pool) ((View)getHost().getModel()).getElement()).getProcess();
		return process.getFlowElement();
	}
	
	/**
	 * During an add or drop, a change-bounds request that includes any text annotation or group
	 * yields null, so this compartment contributes no command. Every other request goes to the
	 * superclass.
	 */
	public Command getCommand(Request request) {
		if(request instanceof ChangeBoundsRequest)
		{
			ChangeBoundsRequest req = (ChangeBoundsRequest)request;
			List parts = req.getEditParts();
			for(int i=0;i<parts.size();i++)
			{
				if(parts.get(i) instanceof TextAnnotationEditPart || parts.get(i) instanceof GroupEditPart)
				{
					if("add children".equals(req.getType()) || "drop".equals(req.getType()))
						return null;
				}
			}
		}
		
		return super.getCommand(request);
	}
}
