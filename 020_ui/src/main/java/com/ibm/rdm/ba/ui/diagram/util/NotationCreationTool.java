/*
 * Creation tool that runs the creation command, selects the new shape's edit part, and at once
 * sends it a direct edit request at the creation location, so a label can be typed straight away.
 * The new model comes from the request's "New View" extended data when set, else from its new
 * object. Uses a custom creation cursor.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.ui.util.BACursors;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.swt.graphics.Cursor;

public class NotationCreationTool
    extends CreationTool {

	public NotationCreationTool() {
		super();
	}

	public NotationCreationTool(CreationFactory factory) {
		super(factory);
	}
    
     
    protected void performCreation(int button) {
        EditPartViewer viewer = getCurrentViewer();
        // Replaces the base behaviour, so only the selection and direct edit below follow the
        // command.
        executeCurrentCommand();
        selectAddedObject(viewer);
    }

    private void selectAddedObject(EditPartViewer viewer) {
        CreateRequest request = getCreateRequest();
        Object model;
	        model = request.getExtendedData().get("New View") == null ? 
	        		request.getNewObject() : request.getExtendedData().get("New View"); 
        if (model == null || viewer == null) {
            return;
        }
        // Unlike the connection tool, this looks up the model object itself as the registry key.
        Object editpart = viewer.getEditPartRegistry().get(model);
        if (editpart instanceof EditPart) {
            // Flush the viewer so the new edit part is up to date before selecting and editing it
            viewer.flush();
            viewer.select((EditPart) editpart);
            
            // The request carries the creation location, so the edit part receives the same point
            // where the shape was placed.
            DirectEditRequest request2 = new DirectEditRequest();
            request2.setLocation(request.getLocation());
            ((EditPart) editpart).performRequest(request2);
        }
    }    
    
    protected Cursor getDefaultCursor() {
    	return BACursors.CURSOR_CREATION; 
    }
    
}
