/*
 * Applies a new location or size to a lane node and keeps the surrounding layout consistent. When
 * a resize changes the lane's height, sibling nodes in the resize direction are pushed away just
 * far enough to keep BUFFER_SPACE between them and the lane. The parent SetConstraintCommand then
 * applies the constraint itself. When the width shrinks, the lanes inside a resized pool and the
 * sibling lanes and pools are all made the same width. Sibling positions are read from figure
 * bounds through the viewer's edit part registry.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.commands;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.diagram.commands.SetConstraintCommand;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;

public class LaneSetConstraintCommand extends SetConstraintCommand {
	/**
	 * The gap of 10 device pixels, converted to logical units, that is kept between a resized lane
	 * and the next node.
	 */
	private static final int BUFFER_SPACE = HiMetricMapMode.INSTANCE.DPtoLP(10);
	protected EditPartViewer viewer;
	
	public LaneSetConstraintCommand(TransactionalEditingDomainImpl domain, EditPartViewer viewer,View view, Object constraint) {
		super(domain, view, constraint);
		this.viewer = viewer;
	}

	public LaneSetConstraintCommand(TransactionalEditingDomainImpl domain, EditPartViewer viewer,CreateRequest request, Object constraint) {
		super(domain, request, constraint);
		this.viewer = viewer;
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
	
        if (constraint != null && view instanceof Node) {
	
                Bounds bounds = (Bounds) ((Node) view).getLayoutConstraint();
	
                // A Rectangle constraint supplies both a location and a size, while a Point keeps
                // the lane's stored width and height.
                Point point = (constraint instanceof Point) ? (Point) constraint : ((Rectangle) constraint).getLocation();
                Dimension size = (constraint instanceof Point) ? new Dimension(bounds.getWidth(), bounds.getHeight()) : ((Rectangle) constraint).getSize();
	
                int bottomOfLane = bounds.getY() + bounds.getHeight(); // e.g. y=0, height=140 => bottomOfLane=140
                // With a Point constraint, size is the current size, so heightChange is zero.
                int heightChange = size.height - bounds.getHeight();
                
                Set<View> modifiedViews = new HashSet<View>();
                modifiedViews.add(view);
	                
                if (heightChange != 0) {
	                
                        // A new top at or below the current top means the bottom edge moved, so
                        // the neighbours below are affected; otherwise the top edge moved and the
                        // neighbours above are affected.
                        boolean resizeDown = point.y >= bounds.getY(); // Detect whether resizing top or bottom
	
                        if(view.eContainer() instanceof View) { // Make sure the lane is inside a view
	                                
                                int nextY; // Y position of the next element
                                if (resizeDown)
                                	nextY = Integer.MAX_VALUE; // Infinity
                                else
                                	nextY = Integer.MIN_VALUE; // -Infinity

                                // nextY is set to the next (nearest) element
                                for (View child : (List<View>) ((View)view.eContainer()).getChildren()) {
                                        // Only nodes lying wholly beyond the lane's moving edge
                                        // count; overlapping siblings are ignored.
                                        if (child != view && child instanceof Node) {
                                                Rectangle childSize = getSize(child);
                                                if (resizeDown) {
                                                	if (childSize.y >= bottomOfLane)
                                                		nextY = Math.min(nextY, childSize.y);
                                                }
                                                else {
                                                	int bottomOfChild = childSize.y + childSize.height;
                                                	if (bottomOfChild <= bounds.getY())
                                                		nextY = Math.max(nextY, bottomOfChild);
                                                }
                                        }
                                }
	                    
                                int distanceFromLane; // distance from the lane to the nearest element in the resize direction
                                if (resizeDown)
                                	distanceFromLane = nextY - bottomOfLane;
                                else
                                	distanceFromLane = bounds.getY() - nextY;
	                    
                                // Worked example: a lane at y=0 with height 140 grown to 200 gives
                                // heightChange 60. A node below at y=150 is 10 away, so
                                // heightChange becomes 60 - 10 + BUFFER_SPACE. When nothing lies
                                // below, nextY stays Integer.MAX_VALUE, the result is negative,
                                // and nothing moves.
                                heightChange = heightChange - distanceFromLane + BUFFER_SPACE;
                                
                                // Move the neighbouring elements out of the way
                                if (heightChange > 0) {
                               
                                        for (View child : (List<View>) ((View) view.eContainer()).getChildren()) {
                                                if (child != this && child instanceof Node) {
	                                                
                                                        Rectangle childSize = getSize(child);
                                                        Location childLoc = (Location) ((Node)child).getLayoutConstraint();
	                                                
                                                        if (resizeDown) {
                                                        	if (childSize.y >= bottomOfLane) {
                                                        		// Every node past the lane's edge shifts by the same
                                                        		// amount, not only the nearest one, so the spacing
                                                        		// between those nodes is kept; only the Y of each
                                                        		// Location is rewritten.
                                                        		childLoc.setY(childSize.y + heightChange);
                                                        		modifiedViews.add(child);
                                                        	}
                                                        }
                                                        else {
                                                        	int bottomOfChild = childSize.y + childSize.height;
                                                        	if (bottomOfChild <= bounds.getY()) {
                                                        		childLoc.setY(childSize.y - heightChange);
                                                        		modifiedViews.add(child);
                                                        	}
                                                        }
                                                }
                                        }
                                }
                        }
                }
		
                // Adjust lane and pool width
				int adjustWidth = size.width > 0 ? size.width - bounds.getWidth() : 0;

				// Call parent implementation
				super.doExecute(monitor, info);
					
				// Adjust Children if needed
				if (adjustWidth < 0) {
					// adjustWidth is negative only when a Rectangle with a positive width is
					// narrower than the stored width. For example, 600 to 500 gives -100, so the
					// lanes inside this pool also shrink by 100.
					adjustLanesInPool(view, adjustWidth, modifiedViews);
					// The width is read from the stored bounds after the parent implementation has
					// run, and each sibling lane or pool is set to it.
					int newWidth = bounds.getWidth();
					for (View child : (List<View>) ((View) view.eContainer()).getChildren()) {
						if (child != view && child instanceof Node && (isLaneView(child) || isPoolView(child))) {
							Bounds childBounds = (Bounds) ((Node) child).getLayoutConstraint();
							if (childBounds.getWidth() != newWidth) {
								// diff is how much this sibling changed, so lanes nested inside
								// it, when it is a pool, change by the same amount.
								int diff = newWidth - childBounds.getWidth();
								childBounds.setWidth(newWidth);
								modifiedViews.add(child);
								adjustLanesInPool(child, diff, modifiedViews);
							}
						}
					}
				}
        }
		return Status.OK_STATUS;
}

/**
 * Recurses through nested pools and adds diff to the width of each lane found at any depth; a view
 * that is not a pool is left alone.
 */
private void adjustLanesInPool(View view, int diff, Set<View> modifiedViews) {
	if (!isPoolView(view))
		return;
	
	for (Object child : view.getChildren()) {
		if (child instanceof Node) {
			Node childNode = (Node) child;
			if (isPoolView(childNode)) {
				adjustLanesInPool(childNode, diff, modifiedViews);
			} else if (isLaneView(childNode)) {
				Bounds b = (Bounds) childNode.getLayoutConstraint();
				b.setWidth(b.getWidth() + diff);
				modifiedViews.add(childNode);
			}
		}
	}
}

private boolean isLaneView(View view) {
	if (view != null && "Lane".equals(view.getType()))
		return true;
	return false;
}

private boolean isPoolView(View view) {
	// A pool is recognised by the type of its semantic element, whereas a lane is recognised by
	// the view's type string.
	if (view != null && Bpmn20Package.Literals.POOL.isInstance(view.getElement()))
		return true;
	return false;
}

private Rectangle getSize(View view) {
	// Returns the figure's bounds as shown on screen, not the stored layout constraint, and
	// requires the view to have a registered edit part.
	return getEditPart(view).getFigure().getBounds();
}

private GraphicalEditPart getEditPart(View view) {
	return (GraphicalEditPart) viewer.getEditPartRegistry().get(view);
}
}
