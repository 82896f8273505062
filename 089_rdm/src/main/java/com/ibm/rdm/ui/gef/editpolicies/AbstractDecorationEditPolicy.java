/*
 * Shows a handle decoration container on the Handle Layer for the host edit part while that part
 * is the primary selection and its viewer control has focus. A selection listener creates or
 * removes the container, and a focus listener hides it on focus loss and shows it again on focus
 * gain. The directEditInProgress flag, set through setDirectEditInProgress before a direct edit
 * starts, keeps the handles visible while focus moves to the cell editor and is cleared when focus
 * comes back. Selection de-emphasis and restore requests arriving as target feedback hide, remove
 * or re-show the container.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.ui.gef.handles.HandleDecorationContainer;
import com.ibm.rdm.ui.gef.requests.ExRequestConstants;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;

public abstract class AbstractDecorationEditPolicy extends GraphicalEditPolicy {
	protected HandleDecorationContainer handleDecorations;
	private EditPartListener selectionListener;
	private FocusListener focusListener;
	private boolean directEditInProgress;
	
	@Override
	public void activate() {
		super.activate();
		directEditInProgress = false;
		// listen for selection changes
		selectionListener = new EditPartListener.Stub(){
			public void selectedStateChanged(EditPart part) {
				// the selection has changed
				if( part.getSelected() == EditPart.SELECTED_PRIMARY ){
					showOrDelayHandleDecoration();
				} else {
					disposeHandleDecoration();
				}
			}
		};
		getHost().addEditPartListener(selectionListener);
		
		// listen for focus changes
		focusListener = new FocusListener() {
			
			public void focusLost(FocusEvent e) {
				// hide handle decoration if (1) there is no direct edit ongoing and 
				// (2) the focus is lost to another control, e.g. a tooltip 
				// NOTE: We shouldn't hide the handle decoration when the focus is lost to the direct edit's cell editor
				if (!directEditInProgress)
					hideHandleDecoration();
			}
			
			public void focusGained(FocusEvent e) {
				// regain the handle decoration when (1) the edit part is selected and (2) the focus is back
				if (getHost().getSelected() == EditPart.SELECTED_PRIMARY)
					showOrDelayHandleDecoration();
				directEditInProgress = false;
			}
		};
		// The focus listener sits on the viewer's control rather than the host, so focus changes
		// anywhere in the viewer affect this part's handles; deactivate removes it again.
		getHost().getViewer().getControl().addFocusListener(focusListener);
	}
	
	protected HandleDecorationContainer createDecorationContainer(){
		return new HandleDecorationContainer((GraphicalEditPart)getHost());
	}
	
	public void setDirectEditInProgress(boolean directEditInProgress) {
		this.directEditInProgress = directEditInProgress;
	}
	
	@Override
	public void deactivate() {
		disposeHandleDecoration();
		if (selectionListener != null)
			getHost().removeEditPartListener(selectionListener);
		if (focusListener != null)
			getHost().getViewer().getControl().removeFocusListener(focusListener);
		
		super.deactivate();
	}
	
	@Override
	public void eraseTargetFeedback( Request request ) {
		if( request.getType() == ExRequestConstants.REQ_DEEMPHASIZE_SELECTION ) {
			disposeHandleDecoration();
		}
	}
	
	public HandleDecorationContainer getHandleDecorations() {
		return handleDecorations;
	}
	
	/**
	 * Disposing detaches the container and drops it so the next show builds a fresh one, whereas
	 * hideHandleDecoration keeps it for reuse.
	 */
	protected void disposeHandleDecoration(){
		if( handleDecorations != null && handleDecorations.getParent() != null ){
			handleDecorations.getParent().remove(handleDecorations);
		}
		handleDecorations = null;
	}
	
	protected void hideHandleDecoration(){
		if( handleDecorations != null ){
			handleDecorations.setVisible(false);
		}
	}
	
	protected void showHandleDecoration() {
		if( handleDecorations == null ){
			handleDecorations = createDecorationContainer();
			getLayer("Handle Layer").add(handleDecorations);
		}
		handleDecorations.setVisible(true);
	}
	protected void showOrDelayHandleDecoration() {
		showHandleDecoration();
	}
	
	@Override
	public void showTargetFeedback( Request request ) {
		if( request.getType() == ExRequestConstants.REQ_DEEMPHASIZE_SELECTION ) {
			hideHandleDecoration();
		}
		if( request.getType() == ExRequestConstants.REQ_RESTORING_SELECTION && 
				getHost().getViewer().getSelectedEditParts().size() == 1) {
			showHandleDecoration();
		}
	}
			
}
