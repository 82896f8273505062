/*
 * Moves a group of diagram nodes into a lane view just created by the request, then resizes that
 * lane to enclose them. doExecute reads the created view from the request's extended data under
 * the key New View, and descends from a Lane node to its Lane Compartment child. It then rebases
 * each part's bounds to be relative to the drop constraint and inserts the part's view there.
 * Finally it runs a SetConstraintCommand on the new lane with the rectangle from
 * getFinalLaneConstraint.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.commands;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.diagram.commands.SetConstraintCommand;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.LayoutConstraint;
import org.eclipse.gmf.runtime.notation.Node;

public class LaneReparentCommand extends AbstractTransactionalCommand {

	private CreateRequest request;
	private List<IGraphicalEditPart> parts;
	private final Object constraint;

	public LaneReparentCommand(TransactionalEditingDomainImpl domain, CreateRequest req, List<IGraphicalEditPart> parts, Object constraint) {
		super(domain, "LaneReparent");
		this.request = req;
		this.parts = parts;
		this.constraint = constraint;
	}

	@Override
	public boolean canExecute() {
		// Without extended data there is no way to find the created lane view, so the command is
		// disabled.
		if(this.request.getExtendedData() == null) {
			return false;
		}
		return super.canExecute();
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		Object newView = this.request.getExtendedData().get("New View");
		if(!(newView instanceof Node)) {
			return Status.CANCEL_STATUS;
		}
		Node parent = (Node)newView;
		if(parent.getType().equals("Lane")) {
			// If several children have the compartment type, the last one found is used.
			for(Object child : parent.getChildren()) {
				if(((Node)child).getType().equals("Lane Compartment")) {
					parent = (Node) child;
				}
			}
		}
		if(parent.getType().equals("Lane Compartment")) {
			for(IGraphicalEditPart part : parts) {
				Node node = (Node) part.getNotationView();
				LayoutConstraint c = node.getLayoutConstraint();
				if (this.constraint instanceof Rectangle && c instanceof Bounds) {
					Bounds b = (Bounds)c;
					// Shifts the child from the enclosing coordinates into the lane's own: a node
					// at x=500, y=300 dropped with a constraint at 400, 200 ends at 100, 100.
					b.setY(b.getY() - ((Rectangle)this.constraint).y);
					b.setX(b.getX() - ((Rectangle)this.constraint).x);
					node.setLayoutConstraint(b);
				}
				parent.insertChild(part.getNotationView());
			}
			new SetConstraintCommand(getEditingDomain(), (Node)newView, getFinalLaneConstraint()).execute(monitor, info);
			return Status.OK_STATUS;
		}
		// Reached when the created view is neither a lane holding a compartment nor a compartment
		// itself; nothing is moved.
		return Status.CANCEL_STATUS;
	}
	
	public Rectangle getFinalLaneConstraint() {
        Rectangle boundary = null;
        
        if(this.constraint instanceof Rectangle) {
                boundary = ((Rectangle)this.constraint).getCopy();
                // A width or height of -1 means the size is unset, and it is replaced by a default
                // device-pixel size converted to logical units.
                if (boundary.width == -1)
                        boundary.width = HiMetricMapMode.INSTANCE.DPtoLP(230);
                if (boundary.height == -1)
                        boundary.height = HiMetricMapMode.INSTANCE.DPtoLP(141);
        }
        else {
                // A constraint that is not a Rectangle is cast to Point and given a 230 by 141
                // size.
                boundary = new Rectangle(((Point)this.constraint).getCopy(), new Dimension(230, 141));
        }

        Rectangle initialBoundary = boundary.getCopy();
        
        // Grows the boundary until it covers every moved part's current figure bounds.
        for (IGraphicalEditPart part : parts) {
                boundary.union(part.getFigure().getBounds());
        }

        // The extra 10 device pixels of height are added only when some part stuck out of the
        // initial rectangle; if all parts fit, the size stays as computed above.
        if (!initialBoundary.equals(boundary))
                boundary.height += HiMetricMapMode.INSTANCE.DPtoLP(10);

        return boundary;

}
}
