package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.XYLayoutEditPolicy;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.CreateViewCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetConstraintCommand;
import com.ibm.rdm.ba.ui.diagram.commands.UploadLinkTargetCommand;
import com.ibm.rdm.ba.ui.diagram.util.FeedbackUtil;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.osgi.util.NLS;

/**
 * XY layout policy for diagram containers: creates links, notes and text views, keeps autosize
 * heights and vetoes resizes that make selected children collide.
 */
public abstract class AbstractXYLayoutEditPolicy extends XYLayoutEditPolicy {

	boolean checkCollisions = true;

	/**
	 * Routes create requests to this policy's own create command.
	 */
	public Command getCommand(Request request) {
		if (REQ_CREATE.equals(request.getType())) {
			return getCreateCommand((CreateRequest)request);
		} else
			return super.getCommand(request);
	}
	
	/**
	 * Returns null for a child that is not an IGraphicalEditPart or whose view is not a Node, so
	 * no constraint change is offered for it.
	 */
	protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
		if (child instanceof IGraphicalEditPart) {
			Object view = ((IGraphicalEditPart)child).getNotationView();
			if (constraint instanceof Rectangle) {
			    
			    //check the child's preferred size for this constraint
			    int height = ((IGraphicalEditPart)child).getFigure().getPreferredSize(((Rectangle)constraint).width, -1).height;
			    
			    //if we are within the preferred size range of the preferred height, set it to -1
			    //so that the shape retains its autosize
                if (Math.abs(((Rectangle)constraint).height -height) < PREFERRED_SIZE_RANGE) {
                    ((Rectangle)constraint).height = -1;
                }
			}
			// The constraint, with height possibly set to -1, is stored on the notation Node
			// through the host's editing domain.
			if (view instanceof Node)
				return new RDCommandProxy(
						new SetConstraintCommand(
							((IGraphicalEditPart) getHost()).getEditingDomain(), 
							(Node)view, constraint));
		}
		return null;
	}
	
	
	protected abstract ViewFactory getViewFactory();
	
	/**
	 * Handles two cases: link creation on the host's semantic element, and note or text views
	 * named by the VIEW__TYPE hint when no element type is given. Anything else returns null.
	 */
	protected Command getCreateCommand(CreateRequest request) {
		Object elementType = request.getNewObjectType();
		if (elementType == RichtextPackage.Literals.LINK) {
			// Hints are copied so the upload and configure commands share one map without writing
			// back into the request's extended data.
			Map<Object, Object> hints = new HashMap<Object, Object>(request.getExtendedData());
			TransactionalEditingDomainImpl editingDomain = ((IGraphicalEditPart) getHost()).getEditingDomain();
			CompositeTransactionalCommand ctc = new CompositeTransactionalCommand(editingDomain, null);
			//in case a new target needs to be uploaded
			ctc.add(new UploadLinkTargetCommand(editingDomain, hints));
			// Runs after the upload command in the same composite, so it can read any target the
			// upload put into the shared hints.
			IUndoableOperation op = new ConfigureElementCommand(editingDomain,
					(EObject)request.getNewObject(),
					BasePackage.Literals.ELEMENT__LINKS,
					((IGraphicalEditPart) getHost()).resolveSemanticElement(),
					hints);
			ctc.add(op);
			ctc.setLabel(op.getLabel());
			return new RDCommandProxy(ctc);
		} else if (elementType == null) {
			// The extended data value is cast to String; a non-String value there would throw
			// ClassCastException.
			String type = (String) request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
			if (ViewType.NOTE.equals(type) || ViewType.TEXT.equals(type)) {
				IGraphicalEditPart diagram = (IGraphicalEditPart) getHost();
				TransactionalEditingDomainImpl editingDomain = diagram.getEditingDomain();
				PreferencesHint preferencesHint = diagram.getDiagramPreferencesHint();
				View container = diagram.getNotationView();
				
				CompositeTransactionalCommand cmd = new CompositeTransactionalCommand(editingDomain, NLS.bind(Messages.CreateCommand_labelPrefix, type));
				cmd.add(new CreateViewCommand(editingDomain, request, container, getViewFactory(), type, preferencesHint));
				// Added after the view creation so the bounds are applied to the view that command
				// creates.
				cmd.add(new SetConstraintCommand(editingDomain, request, getConstraintFor(request)));
				return new RDCommandProxy(cmd);
			}
		}
		return null;
	}
	
    /**
     * Vetoes the whole resize when any child, moved if selected, would overlap another part in the
     * request. Comparison is in absolute coordinates so differently nested figures can be
     * compared.
     */
    protected Command getResizeChildrenCommand(ChangeBoundsRequest request) {

        if (checkCollisions) {
            List<?> selEPs = getHost().getViewer().getSelectedEditParts();
                        
            //compare in absolute
            for (Object o : getHost().getChildren()) {
                // Every child of the host is assumed to be an IGraphicalEditPart; any other child
                // type fails this cast.
                IGraphicalEditPart child = (IGraphicalEditPart) o;
                // A copy is taken because translateToAbsolute changes the rectangle in place and
                // would otherwise alter the figure's bounds.
                Rectangle childRect = child.getFigure().getBounds().getCopy();
                child.getFigure().translateToAbsolute(childRect);
                //check if it's a selected edit part and translate the rectangle
                //if so
                if (selEPs.contains(o))
                    childRect = request.getTransformedRectangle(childRect);
                //compare against the rest of the selected children
                if (request.getEditParts( ) != null) {
                    for (Object selEP : request.getEditParts()) {
                        if (selEP != child) {
                            IGraphicalEditPart siblingEP = (IGraphicalEditPart)selEP;
                            Rectangle rect = siblingEP.getFigure().getBounds().getCopy();
                            siblingEP.getFigure().translateToAbsolute(rect);
                            rect = request.getTransformedRectangle(rect);
                            // Shrinking by SNAPPING_OVERLAP on each side lets edges touch or
                            // overlap by up to 2 units without counting as a collision.
                            rect.shrink(SNAPPING_OVERLAP, SNAPPING_OVERLAP);
                            if (childRect.intersects(rect)) {
                                return UnexecutableCommand.INSTANCE;
                            }
                        }
                    }
                }
            }
        }

        return super.getResizeChildrenCommand(request);
    }

    /**
     * @return Returns the checkForCollisions.
     */
    public boolean isCheckCollisions() {
        return checkCollisions;
    }
    /**
     * @param checkForCollisions The checkForCollisions to set.
     */
    public void setCheckCollisions(boolean checkForCollisions) {
        this.checkCollisions = checkForCollisions;
    }

    protected IFigure createSizeOnDropFeedback(CreateRequest createRequest) {
        // Rectangle feedback shown while sizing a new element on drop; it is added to the feedback
        // layer before being returned.
        IFigure fig = FeedbackUtil.getRectangleFeedback(4);
        
        addFeedback(fig);
        
        return fig;
    }


    /**
     * Preferred size range. If the requested height is within this range of
     * the preferred height, the height is set to -1 so that it will continue
     * to retain autosize height
     */
    public static final int PREFERRED_SIZE_RANGE = HiMetricMapMode.INSTANCE.DPtoLP(5);

    /**
     * The amount two nodes can overlap and not trigger a collision. When they
     * overlap, the two have decrease each other's size by this value on each
     * side so that global containing rect of two edit parts doesn't overlap.
     */
    public static final int SNAPPING_OVERLAP = 2;

}
