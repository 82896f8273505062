/*
 * Connection creation tool that selects the new connection's edit part once creation succeeds, and
 * passes keys it does not handle to the default selection tool. The created model is taken from
 * the request's "New View" extended data when present, else from the request's new object. Only
 * Element models are matched in the viewer's registry. The normal cursor is a custom connection
 * cursor, and the shared "no" cursor shows when creation is disabled.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.ui.util.BACursors;
import com.ibm.rdm.base.Element;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.Tool;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.ConnectionCreationTool;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Cursor;

public class  NotationConnectionCreationTool
    extends ConnectionCreationTool {

	public NotationConnectionCreationTool(CreationFactory factory) {
		setFactory(factory);
	}

    protected boolean handleCreateConnection() {
        // Captured before the base call, so selection uses the viewer that was current when the
        // connection was made.
        EditPartViewer viewer = getCurrentViewer();
        boolean success = super.handleCreateConnection();
        if (success) {
            selectAddedObject(viewer);
        }
        return success;
    }

    private void selectAddedObject(EditPartViewer viewer) {
        CreateRequest request = (CreateRequest) getTargetRequest();
        Object model;
	        // "New View" takes priority over the request's new object.
	        model = request.getExtendedData().get("New View") == null ? 
	        		request.getNewObject() : request.getExtendedData().get("New View"); 
        if (model == null || viewer == null) {
            return;
        }
        Object editpart = null;
        if (model instanceof Element) {
        	editpart = viewer.getEditPartRegistry().get(((Element)model).getId()); // the registry is looked up by the element's id
        }
        if (editpart instanceof EditPart) {
            // Flush the viewer so the new edit part is up to date before selecting it
            viewer.flush();
            viewer.select((EditPart) editpart);
        }
    }    
    
    protected Cursor getDefaultCursor() {
    	return BACursors.CURSOR_CONN_CREATION; 
    }
    
    protected Cursor getDisabledCursor() {
    	return SharedCursors.NO; 
    }
    
    /**
     * Always returns true, so the key counts as handled. A key the base tool ignores makes the
     * default tool active only if it is a SelectionTool, which is then given the viewer and
     * receives the same key.
     */
    protected boolean handleKeyDown(KeyEvent key) {
        EditPartViewer viewer = getCurrentViewer();
    	if (!super.handleKeyDown(key)) {
			Tool tool = getDomain().getDefaultTool();
			if(tool instanceof SelectionTool){
				getDomain().setActiveTool(tool);
				getDomain().getActiveTool().setViewer(viewer);
				getDomain().getActiveTool().keyDown(key, viewer);
		}
		}
		return true;
	}

}
