/*
 * Base edit part for rich-text flow nodes that answers caret and text queries from its FlowType
 * model. Length, emptiness, display name and neighbouring leaf nodes come from the model. Model
 * results are turned back into edit parts by looking them up in the viewer's edit-part registry.
 * registerModel and unregisterModel keep that registry filled under both the model object and its
 * id, so neighbour and containing-block lookups find only parts that are currently registered.
 * Debug mode is taken from the parent part, and visuals are not refreshed until the model belongs
 * to a resource.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.FlowFigure;
import com.ibm.rdm.gef.text.SelectionRangeDragTracker;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;

public abstract class FlowTypePart<TEObject extends FlowType> extends EMFEditPart<TEObject> implements TextEditPart { 

	public FlowTypePart(EObject model) {
		super(model);
	}

	/**
	 * Always accepts the caret.
	 */
	public boolean acceptsCaret() {
		return true;
	}

	/**
	 * @see com.ibm.rdm.ui.gef.editparts.EMFEditPart#createEditPolicies()
	 */
	@Override
	protected void createEditPolicies() {
		//Not providing edit policies by default.
	}

	public TextEditPart getContainingBlock() {
		return (TextEditPart)getViewer().getEditPartRegistry().get(((FlowType)getModel()).getContainingBlock());
	}

	public DragTracker getDragTracker(Request request) {
		return new SelectionRangeDragTracker(this) {
			// Compares by absolute position, converting each part-relative offset through its own
			// model, so locations in different parts can be ordered; equal positions count as
			// less, e.g. two offsets both translating to 12 return true.
			protected boolean isLessThan(TextLocation one, TextLocation two) {
				if (((FlowType)one.part.getModel()).translateToAbsolute(one.offset) <= 
					((FlowType)two.part.getModel()).translateToAbsolute(two.offset)) {
					return true;
				}					
				return false;
			}			
		};
	}

	public TextEditPart getFollowingLeafNode(boolean includeSelf, boolean isCrossBlock) {
		FlowType type = ((FlowType)getModel()).getFollowingLeafNode(includeSelf, isCrossBlock);
		if (type == null)
			return null;
		// Gives null when the model has no following leaf, and also when no part is registered for
		// that node.
		return (TextEditPart)getViewer().getEditPartRegistry().get(type);
	}

	public int getLength() {
		return ((FlowType)getModel()).size();
	}

	public String getLocationDescription() {
		return ((FlowType)getModel()).getDisplayName();
	}

	public TextEditPart getPrecedingLeafNode(boolean includeSelf, boolean isCrossBlock) {
		FlowType type = ((FlowType)getModel()).getPrecedingLeafNode(includeSelf, isCrossBlock);
		if (type == null)
			return null;
		return (TextEditPart)getViewer().getEditPartRegistry().get(type);
	}

	public boolean isEmpty() {
		return ((FlowType)getModel()).isEmpty();
	}

	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Returns the unique identifier of the model. It is also registered in the
	 * viewer's edit part registry.
	 * 
	 * @return - The unique reference to this part
	 */
	protected String getUuid() {
		return ((FlowType)getModel()).getId();
	}
	
	protected boolean inDebugMode() {
		// The parent must itself be a FlowTypePart; the walk up the parents ends at a part that
		// overrides this method.
		return ((FlowTypePart<?>)getParent()).inDebugMode();
	}
	
	public void refreshVisuals(List<VisualProperty> features) {
		
		//Only refresh once the model is attached to a resource
		if (((FlowType)getModel()).eResource() != null) {
			super.refreshVisuals(features);
		}
	}
	
	protected void registerModel() {
		Map registry = getViewer().getEditPartRegistry();
		// Registered under both the model object and its id, so a lookup by either key finds this
		// part.
		registry.put(getModel(), this);
		if (getUuid() != null) {
			registry.put(getUuid(), this);
		}
	}

	public void setSelection(int begin, int end) {
		((FlowFigure)getFigure()).setSelection(begin, end);
	}

	protected void unregisterModel() {
		Map registry = getViewer().getEditPartRegistry();
		// Removes only entries that still point at this part, so a part registered later under the
		// same model or id keeps its entry.
		if (registry.get(getModel()) == this) {
			registry.remove(getModel());
		}
		if (getUuid() != null && registry.get(getUuid()) == this) {
			registry.remove(getUuid());
		}
	}
}
