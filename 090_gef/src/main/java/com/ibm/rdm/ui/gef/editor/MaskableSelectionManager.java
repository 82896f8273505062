package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.requests.SelectionMaskRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Selection manager that shows selection feedback on the selected edit parts and their parents
 * using a {@link SelectionMaskRequest}.
 */
public class MaskableSelectionManager extends SelectionManager {
	
	/**
	 * The request used for feedback on every selection change until updateSelectionFeedback
	 * replaces it; it starts as INACTIVE.
	 */
	private SelectionMaskRequest selectionMaskRequest = null;
	
	/**
	 * State passed to SelectionMaskRequest; INACTIVE is the initial state.
	 */
	public static final int ACTIVE = 1;

	public static final int INACTIVE = 2;
	
	public MaskableSelectionManager(){
		selectionMaskRequest = new SelectionMaskRequest(INACTIVE);
	}
	
	/**
	 * Only the newly appended part gets feedback; parts already selected are not notified again.
	 */
	public void appendSelection(EditPart editpart) {
		super.appendSelection(editpart);
		List<EditPart> selected = new ArrayList<EditPart>(1);
		selected.add(editpart);
		notifyEditParts(selected, selectionMaskRequest);
	}
	
	/**
	 * Sets the selection and then shows feedback: sourceFeedback on each selected edit part
	 * and targetFeedback on its parent to indicate containment.
	 */
	public void setSelection(ISelection newSelection) {
		super.setSelection(newSelection);
		if (newSelection instanceof IStructuredSelection) {
			List<EditPart> selected = ((IStructuredSelection) newSelection).toList();
			notifyEditParts(selected, selectionMaskRequest);
		}
		
	}
	
	/**
	 * Re-notifies edit parts visually of their selected state with the new SelectionMaskRequest.
	 * Unlike setSelection this method does not fire a selection changed event.  It also does not
	 * change the selected state of the edit parts only the visuals of the edit parts.
	 * @param request
	 */
	public void updateSelectionFeedback(SelectionMaskRequest request) {
		this.selectionMaskRequest = request;
		List<EditPart> selected = getViewer().getSelectedEditParts();
		notifyEditParts(selected, this.selectionMaskRequest);
	}

	private void notifyEditParts(List<EditPart> selected,
			SelectionMaskRequest request) {
		// A set, so a parent shared by several selected parts gets target feedback only once.
		Set<EditPart> parents = new HashSet<EditPart>(selected.size());
		for (EditPart part : selected) {
			// Inactive parts are logged and skipped, and their parents get no target feedback from
			// them.
			if (!part.isActive()) {
				RDMPlatform.log("com.ibm.rdm.ui.gef.base", new RuntimeException( //$NON-NLS-1$
						"selected part is not active")); //$NON-NLS-1$
				continue;
			}
			part.showSourceFeedback(request);
			parents.add(part.getParent());
		}
		for (EditPart parent : parents) {
			// Parent feedback comes after all child source feedback.
			parent.showTargetFeedback(request);
		}

	}
	
}
