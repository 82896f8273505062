/*
 * Edit part for a pool's name label. It takes its properties from the process properties helper
 * and can be dragged by the selection tool. It turns both double-click open requests and direct
 * edit requests into in-place editing of the name.
 */
package com.ibm.rdm.ba.process.ui.diagram.part;

import com.ibm.rdm.ba.infra.ui.tools.DragEditPartsTrackerEx;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ElementNameEditPart;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.gmf.runtime.notation.View;

public class PoolNameEditPart extends ElementNameEditPart {

	public PoolNameEditPart(View view) {
		super(view);
	}

	protected ElementPropertiesUtil getPropertiesUtil() {
		return ProcessPropertiesUtil.INSTANCE;
	}

	/**
	 * Allow the selection tool to drag this part.
	 * <p>
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.gef.GraphicalEditPart#getDragTracker(org.eclipse.gef.Request)
	 */
	public DragTracker getDragTracker(Request req) {
		return new DragEditPartsTrackerEx(this);
	}
	
	@Override
	public void performRequest(Request req) {
		boolean done=false;
		// An open request starts editing at the point where the selection happened. Setting done
		// keeps the later branches from handling the same request again.
		if (req instanceof SelectionRequest) {
			String reqType = (String) req.getType();
			if ("open"==reqType){ //$NON-NLS-1$
				Point location = ((SelectionRequest)req).getLocation();
				performDirectEdit(location);
				done=true;
			}
		}
		
		if (!done){
			if("direct edit"==req.getType()){ //$NON-NLS-1$
				performDirectEditRequest(req);
				done=true;
			}
		}

		// Any other request falls through to the inherited handling.
		if (!done){
			super.performRequest(req);
		}
	}

}
