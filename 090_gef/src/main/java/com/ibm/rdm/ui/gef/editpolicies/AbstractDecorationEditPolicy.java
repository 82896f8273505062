/*
 * Shows, hides and disposes a handle decoration container on the host's handle layer in response
 * to selection changes, viewer focus, mouse downs anywhere on the display, and deemphasize/restore
 * selection feedback requests. activate installs a selection listener on the host, a focus
 * listener on the viewer control and a display-wide mouse-down listener, and deactivate removes
 * all three after disposing the decoration. The container lives in handleDecorations:
 * showHandleDecoration creates it on demand, hiding only makes it invisible, and disposing removes
 * it from its parent and drops the reference. The directEditInProgress flag stops mouse downs from
 * hiding the handles.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.ui.gef.handles.HandleDecorationContainer;
import com.ibm.rdm.ui.gef.requests.ExRequestConstants;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 
 * An editpolicy that hooks the GEF selection layer to show/hide a
 * handle decoration
 *
 */
public abstract class AbstractDecorationEditPolicy extends GraphicalEditPolicy{

    /**
     * Null until the first show and again after disposal; hiding keeps the same instance so it can
     * be made visible again without recreating it.
     */
    protected HandleDecorationContainer handleDecorations;
    private EditPartListener selectionListener;
    private FocusListener focusListener;

    /**
     * Set by callers through setDirectEditInProgress and cleared on activation and whenever the
     * viewer control gains focus.
     */
    private boolean directEditInProgress;
    
    private Listener mouseDownListener;
    

    public void activate () {
        super.activate ();
        //if the edit policy gets activated, a direct edit cannot be happening
        directEditInProgress = false;
        
        
        // Primary selection shows the handles or defers them; any other state, including secondary
        // selection, removes the container rather than just hiding it.
        selectionListener = new EditPartListener.Stub () {
            public void selectedStateChanged (EditPart part) {
                if (part.getSelected () == EditPart.SELECTED_PRIMARY)
                    showOrDelayHandleDecoration ();
                else disposeHandleDecoration();
            }
        };
        getHost().addEditPartListener (selectionListener);
        
        /*
         * Hide the handles on any mouse down in the display, unless a direct edit is occurring.
         * Show them again when the viewer control gains focus while the host is the primary selection.
         */
        focusListener = new FocusListener(){

            public void focusGained(FocusEvent e) {
                if (getHost().getSelected() == EditPart.SELECTED_PRIMARY)
                    showOrDelayHandleDecoration ();
                // Regaining focus ends direct edit mode, so later clicks hide the handles again.
                directEditInProgress = false;
            }

            public void focusLost(FocusEvent e) {
            }};
        
        mouseDownListener = new Listener(){
            public void handleEvent(Event event) {
                if(!directEditInProgress)
                    hideHandleDecoration();
            }};

        // Registered on the whole Display, so a click outside this viewer also hides the handles;
        // deactivate must remove it.
        Display.getDefault().addListener(SWT.MouseDown, mouseDownListener);
        getHost().getViewer().getControl().addFocusListener(focusListener);
    }
    
    /**
     * Create (but don't show or dispose) a handle decoration container.
     * @return a handle decoration
     */
    protected HandleDecorationContainer createDecorationContainer() {
        // The cast requires the host to be a GraphicalEditPart.
        return new HandleDecorationContainer((GraphicalEditPart) getHost());
    }

    public void setDirectEditInProgress(boolean directEdit) {
        directEditInProgress = directEdit;
    }

    public void deactivate () {
        // Disposed first, while the host and its layers can still be reached.
        disposeHandleDecoration ();
        if (getHost () != null){
            if (selectionListener != null)
                getHost().removeEditPartListener (selectionListener);
            if (focusListener != null)
                getHost().getViewer().getControl().removeFocusListener(focusListener);                
        }
        // Removed whether or not the host is still set, because this listener is held by the
        // Display rather than the host.
        Display.getDefault().removeListener(SWT.MouseDown, mouseDownListener);
        super.deactivate ();
        // Cleared after super.deactivate so a later activate builds fresh listeners.
        selectionListener = null;
        focusListener = null;
        mouseDownListener = null;
    }
	
    public void eraseTargetFeedback (Request request) {
        // Deemphasize ends with full disposal; every other request type is ignored here.
        if (request.getType () == ExRequestConstants.REQ_DEEMPHASIZE_SELECTION)
            disposeHandleDecoration ();
    }

    public HandleDecorationContainer getHandleDecorations () {
        return handleDecorations;
    }

    protected void disposeHandleDecoration () {
        // Only a container attached to a parent is removed, and clearing the field makes the next
        // show create a new one.
        if (handleDecorations != null && handleDecorations.getParent () != null){
            handleDecorations.getParent ().remove (handleDecorations);
            handleDecorations = null;
        }
    }

    /**
     * Just hide the handle decoration whether or not it is currently visible
     */
    protected void hideHandleDecoration () {
        if (handleDecorations != null)
            handleDecorations.setVisible (false);
    }

    protected void showHandleDecoration() {
        // The first show creates the container and adds it to the handle layer; later shows reuse
        // it.
        if (handleDecorations == null){
            handleDecorations = createDecorationContainer();
            getLayer (LayerConstants.HANDLE_LAYER).add (handleDecorations);
        }
        handleDecorations.setVisible (true);
    }
    
    /**
     * Hook for deferring the show; here it shows immediately, and subclasses may wait for a better
     * selection state.
     */
    protected void showOrDelayHandleDecoration() {
        showHandleDecoration();
    }

    public void showTargetFeedback (Request request) {
        // Deemphasize only hides, keeping the container so a later restore can show it again.
        if (request.getType () == ExRequestConstants.REQ_DEEMPHASIZE_SELECTION)
            hideHandleDecoration ();
        // Restore shows the handles only when exactly one edit part is selected; with two selected
        // they stay hidden.
        if (request.getType () == ExRequestConstants.REQ_RESTORING_SELECTION && getHost().getViewer().getSelectedEditParts().size () == 1)
            showHandleDecoration();
    }
}
