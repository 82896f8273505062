package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsFactory;
import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.GravityConstrainedFlowLayout;
import com.ibm.rdm.ba.infra.ui.figures.GravityDirectionType;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.BPMNElementItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CompartmentContainerResizableEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.LaneComponentEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.LaneHaloEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.LaneLayoutEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.figures.LaneFigure;
import com.ibm.rdm.ba.process.ui.diagram.figures.VerticalLabel;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.graphics.Color;

/**
 * Edit part for a lane; its semantic element is the annotation element stored on the notation view
 * rather than a separate model object.
 */
public class LaneEditPart extends ProcessComponentEditPart {

	/**
	 * Horizontal offset of a lane inside its pool, 5 device pixels converted to HiMetric logical
	 * units.
	 */
	public static final int LANE_X_IN_POOL = HiMetricMapMode.INSTANCE.DPtoLP(5);
	
	public static final int LANE_HEIGHT = 141;
	
	public static final int LANE_WIDTH = 230;
	
	public LaneEditPart(View view) {
		// The constructor adds the annotation element if the view lacks one, so
		// resolveSemanticElement below does not return null for a lane view. A null view is passed
		// through unchanged.
		super(view);

		// make sure the view carries an annotation element holding the lane name
		if (view != null && view.getEAnnotation("com.ibm.rdm.ba.bpmn.extensions.AnnotationElement") == null) {			
			AnnotationElement elt = ExtensionsFactory.eINSTANCE.createAnnotationElement();
			view.getEAnnotations().add(elt);
			// The name is set after the element is added to the view, and it comes from the
			// description parser's print string for that view.
			elt.setName(DescriptionCompartmentEditPart.DescriptionParser.getInstance().getPrintString(view));
		}		
	}
	
	@Override
	public EObject resolveSemanticElement() {
		// Looks the annotation up by the same source key that the constructor uses when it adds
		// it.
		return getNotationView().getEAnnotation("com.ibm.rdm.ba.bpmn.extensions.AnnotationElement");
	}
	/**
	 * @override so we can restore registration in UUID map if it was previously
	 * not set
	 */
	@Override
	protected void registerModel(){
        // The superclass registration runs first. A guid is then derived here only when none is
        // set yet and the annotation element exists.
        super.registerModel();
        EObject element = resolveSemanticElement();
        
        if(elementGuid == null && element != null) {
        	//establish the elementGuid
			elementGuid = EcoreUtil.getID(element);
			// set the part into the diagram's mapping
			if(elementGuid != null)
				((DiagramGraphicalViewer)getViewer()).registerEditPartForElement(elementGuid, this);
        }
	}
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new BPMNElementItemSemanticEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new ConnectingObjectCreationGraphicalNodeEditPolicy());
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new LaneComponentEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new LaneLayoutEditPolicy());
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new LaneHaloEditPolicy());
	}

	protected IFigure createNodeShape() {
		LaneFigure fig =  new LaneFigure(this);
		primaryShape = fig;		
		return primaryShape;
	}

	protected NodeFigure createNodePlate() {
		// Default plate height is 141 device pixels. A lane placed directly on the process diagram
		// gets 160 instead. Both are converted to HiMetric along with the 230 pixel width.
		int defaultHeight = LANE_HEIGHT;
		if (getParent() instanceof ProcessDiagramEditPart)
			defaultHeight = 160;
		return new DefaultSizeNodeFigure(HiMetricMapMode.INSTANCE.DPtoLP(LANE_WIDTH),
				HiMetricMapMode.INSTANCE.DPtoLP(defaultHeight)) {
			// Pushes the background color down to every child figure before setting its own, so
			// the lane body and its label share one color.
			public void setBackgroundColor(Color bg) {
				List children = getChildren();
				Iterator iterator = children.iterator();
				while (iterator.hasNext()) {
					Object object = iterator.next();
					((IFigure) object).setBackgroundColor(bg);
				}
				super.setBackgroundColor(bg);
			}
			// Enforces a minimum width of LANE_WIDTH and a height of at least 1. The result is
			// copied before it is raised, so the dimension returned by the superclass is never
			// modified in place.
			public Dimension getMinimumSize(int wHint, int hHint) {
				Dimension result = super.getMinimumSize(wHint, hHint);
				if(result.width < LANE_WIDTH || result.height < 1) {
					result = result.getCopy();
					result.width = Math.max(result.width, LANE_WIDTH);
					result.height = Math.max( result.height, 1);
				}
				return result;
			}
		};
	}

	/**
	 * Default implementation treats passed figure as content pane.
	 * Respects layout one may have set for generated figure.
	 * @param nodeShape instance of generated figure class
	 */
	protected IFigure setupContentPane(IFigure nodeShape) {
		// A layout already set on the lane figure is kept. Otherwise children flow westward, 5
		// pixels apart.
		if (nodeShape.getLayoutManager() == null){
			GravityConstrainedFlowLayout layout = new GravityConstrainedFlowLayout();
			layout.setGravity(GravityDirectionType.WEST);
			layout.setSpacing(HiMetricMapMode.INSTANCE.DPtoLP(5));
			nodeShape.setLayoutManager(layout);
		}
		return nodeShape; // use nodeShape itself as contentPane
	}

	public EditPolicy getPrimaryDragEditPolicy() {
		CompartmentContainerResizableEditPolicy result = new CompartmentContainerResizableEditPolicy();
		// Lanes inside a pool can only be resized vertically. A lane directly on the diagram keeps
		// the policy's default resize directions.
		if (!(getParent() instanceof ProcessDiagramEditPart))
			result.setResizeDirections(PositionConstants.NORTH | PositionConstants.SOUTH);
		return result;
	}
	
	@Override
	public EditPart getPrimaryChildEditPart() {
		// The lane's name label is the child view with the semantic hint "Lane Name".
		return getChildBySemanticHint("Lane Name");
	}

	/**
	 * Direct editing is only supported on the label. So, we check the location of the
	 * mouse pointer here and forward off to the superclass if we are directly over the label.
	 * @override
	 */
	@Override
	protected void performDirectEditRequest(Request request) {
		if(request instanceof DirectEditRequest) {
			Point pointerLocation = ((DirectEditRequest)request).getLocation();
			if(pointerLocation != null) {
				// The request location is converted into this figure's coordinates before the hit
				// test.
				getFigure().translateToRelative(pointerLocation);
				IFigure targetFigure = getFigure().findFigureAt(pointerLocation);
				// only process the request if the cursor is over the lane label
				if(targetFigure instanceof VerticalLabel) {
					super.performDirectEditRequest(request);
				}
			} else {
				// A direct edit request without a pointer location, for example one started from
				// the keyboard, is always accepted.
				super.performDirectEditRequest(request);
			}
		}
		else if (RequestConstants.REQ_DIRECT_EDIT == request.getType()) {
			super.performDirectEditRequest(request);
		}
	}
	
	/**
	 * Selection (OPEN) is only expected on the label. So, we check the location of the
	 * mouse pointer here and forward off to the superclass if we are directly over the label.
	 * @override
	 */
	@Override
	public Command getOpenCommand(Request request) {
		if (request instanceof SelectionRequest) {
			Point pointerLocation = ((SelectionRequest) request).getLocation();
			if (pointerLocation != null) {
				getFigure().translateToRelative(pointerLocation);
				IFigure targetFigure = getFigure().findFigureAt(pointerLocation);
				// only process if the cursor is over the lane label
				if(targetFigure instanceof VerticalLabel) {
					return super.getOpenCommand(request);
				}
			} 
		}
		// No open command is created for non-selection requests, requests without a location, or
		// clicks off the label.
		return null;
	}

	/**
	 * @override so that change bounds requests are targeted at the lane compartment.
	 */
	@Override
	public EditPart getTargetEditPart(Request request) {
		// Move and resize requests go to the first LaneCompartmentEditPart child. If there is
		// none, the superclass decides.
		if(request instanceof ChangeBoundsRequest) {
			List<EditPart> childern = this.getChildren();
			for(EditPart child : childern) {
				if(child instanceof LaneCompartmentEditPart)
					return child;
			}
			
		}
		
		return super.getTargetEditPart(request);
	}
}
