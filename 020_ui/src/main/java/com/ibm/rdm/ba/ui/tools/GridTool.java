/*
 * Toggles snap-to-grid and grid visibility on the diagram viewer of the active editor as a
 * one-shot palette action. Construction and activation read the viewer's grid-enabled property and
 * store its inverse in gridNextState, which also chooses the label and description. Activation
 * then writes that value to both the enabled and visible properties and hands control back to the
 * domain's default tool.
 */
package com.ibm.rdm.ba.ui.tools;

import com.ibm.rdm.ba.infra.ui.DiagramUIPlugin;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.core.RDMPlatform;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

public class GridTool extends CreationTool {

    /**
     * Value the next activation writes. It starts as true and keeps its previous value when there
     * is no viewer or the property is unset.
     */
    private boolean gridNextState=true;

	public GridTool(){
		setUnloadWhenFinished(true);
		GraphicalViewer v = getViewer();
		
		if (v != null){
			Object status = v.getProperty(SnapToGrid.PROPERTY_GRID_ENABLED);
			if (status != null){
				gridNextState = (Boolean)status;
				gridNextState = !gridNextState;
			}		
		}
	}

	protected String getDebugName() {
		return "Grid Tool"; //$NON-NLS-1$
	}

	public void setViewer(EditPartViewer viewer) {
		if (viewer == getCurrentViewer())
			return;
		super.setViewer(viewer);
	}

	public void activate(){
		setUnloadWhenFinished(true);

		GraphicalViewer v = getViewer();
		
		if (v != null){
			Object status = v.getProperty(SnapToGrid.PROPERTY_GRID_ENABLED);
			if (status != null){
				gridNextState = (Boolean)status;
				// Example: a grid that is currently enabled (true) gives gridNextState false, so
				// both properties below are switched off.
				gridNextState = !gridNextState;
			}		
		}
        
		if (v == null){
			
			RDMPlatform.log(CommonUIPlugin.getPluginId(), new RuntimeException("Viewer is null inside grid tool"));  //$NON-NLS-1$
			deactivateTool();
			return;
		}
		
		
        v.setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, gridNextState);
		v.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, gridNextState);

		deactivateTool();
	}
	
	protected void deactivateTool(){
		// Runs at the end of every activation, including the no-viewer case, so the tool never
		// stays active after one use.
		getDomain().setActiveTool(getDomain().getDefaultTool());
	}
	
	protected GraphicalViewer getViewer(){
		
		IWorkbenchWindow window = DiagramUIPlugin.getInstance().getWorkbench().getActiveWorkbenchWindow();
		IEditorPart editor = window.getActivePage().getActiveEditor();
		
		// Any other editor, or no active editor, yields null.
		if ( editor instanceof BaseDiagramEditor )
			return ((BaseDiagramEditor)editor).getDiagramGraphicalViewer();

		return null;
	}


	protected String getCurrentLabel(){
		return gridNextState ? Messages.GridTool_Hide_Label :  Messages.GridTool_Show_Label; 
	}
	
	protected String getCurrentDescription(){
		return gridNextState ? Messages.GridTool_Hide_Description :  Messages.GridTool_Show_Description; 
	}
	
}
