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
 * While this class ties into the ui.gef.requests plugin, the class could 
 * be modified to be usable by any node/edge EditParts.
 *
 */
public class MaskableSelectionManager extends SelectionManager {
	/**
	 * Mask state pushed to every part that gets selected; starts as INACTIVE and is replaced by
	 * updateSelectionFeedback.
	 */
	private SelectionMaskRequest selectionMaskRequest = null;
	
	public static final int ACTIVE = 1;
	public static final int INACTIVE = 2;
	
	public MaskableSelectionManager() {
		selectionMaskRequest = new SelectionMaskRequest( INACTIVE );
	}
	
	@Override
	public void appendSelection(EditPart editpart) {
		super.appendSelection(editpart);
		
		// The appended part alone is notified; parts already selected keep the feedback they were
		// last given.
		List<EditPart> selected = new ArrayList<EditPart>(1);
		selected.add(editpart);
		notifyEditParts(selected, selectionMaskRequest);
		
	}
	
	@Override
	public void setSelection(ISelection newSelection) {
		super.setSelection(newSelection);
		// Selections that are not structured are not passed on to edit parts; the list is cast to
		// EditParts without checking the element types.
		if( newSelection instanceof IStructuredSelection ){
			List<EditPart> selected = ((IStructuredSelection)newSelection).toList();
			notifyEditParts(selected, selectionMaskRequest);
		}
	}
	
	/**
	 * This method is for exposing this feature to a consumer
	 * This can be to set the selection mask state, which will also reflect in 
	 * the real selection
	 * 
	 * @param request
	 */
	public void updateSelectionFeedback( SelectionMaskRequest request ) {
		// Stored before notifying so that later appendSelection and setSelection calls reuse the
		// same mask state.
		selectionMaskRequest = request;
		List<EditPart> selected = getViewer().getSelectedEditParts();
		notifyEditParts(selected, request);
	}
	
	private void notifyEditParts(List<EditPart> selected, SelectionMaskRequest request) {
		// The set makes sure each parent gets target feedback once, even when several of its
		// children are selected.
		Set<EditPart> parents = new HashSet<EditPart>(selected.size());
		for (EditPart part : selected) {
			// Inactive parts are only logged, and their parent is not collected from them.
			if (part.isActive()){
				part.showSourceFeedback(request);
				parents.add(part.getParent());
			}else{
				RDMPlatform.log("com.ibm.rdm.ui.gef", new RuntimeException("selected part is not active")); //$NON-NLS-1$
			}
		}
		for (EditPart parent : parents) {
			parent.showTargetFeedback(request);
		}
	}


}
