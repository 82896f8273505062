/*
 * Select-all variant that selects only the selectable direct children of the first layer under the
 * viewer's contents.
 */
package com.ibm.rdm.ui.gef.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class LayerSelectAllAction extends SelectAllAction {
	
	private IWorkbenchPart part;
	private GraphicalViewer graphicalViewer;
	
	public LayerSelectAllAction(IWorkbenchPart part) {
		super(part);
		this.part = part;
	}
	
	public LayerSelectAllAction(IWorkbenchPart part, GraphicalViewer graphicalViewer) {
		super(part);
		this.graphicalViewer = graphicalViewer;
	}
	
	@Override
	public void run() {
		// With the two-argument constructor the part is not stored, so that constructor must be
		// given a non-null viewer; otherwise the viewer is adapted from the part on first run and
		// then kept.
		if(graphicalViewer == null)
			graphicalViewer = part.getAdapter(GraphicalViewer.class);
		
		// select the selectable children of the first layer
		EditPart layer = (EditPart)graphicalViewer.getContents().getChildren().get(0);
		List toSelect = new ArrayList();
		for(Iterator iter = layer.getChildren().iterator(); iter.hasNext();) {
			EditPart editPart = (EditPart)iter.next();
			if (editPart.isSelectable())
				toSelect.add(editPart);
		}
		graphicalViewer.setSelection(new StructuredSelection(toSelect));
	}

}
