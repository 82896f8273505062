/*
 * GEF action that opens a context menu at the decoration button of the selected edit part. The
 * constructor captures the page input of the part. run asks the editor's IContextMenuBuilder
 * adapter to fill an enablement map and finds the button location through the part's
 * HandleDecoration edit policy. It then hands the input, the map and the absolute coordinates to
 * UIFacade. A property change on the decoration container destroys the menu for the same input.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.base.facade.IContextMenuBuilder;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;
import com.ibm.rdm.ui.gef.editpolicies.DecorationEditPolicy;
import com.ibm.rdm.ui.gef.handles.HandleDecorationContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class ContextMenuAction extends SingleSelectionAction {

	public static final String CONTEXT_MENU = "com.ibm.rdm.base.contextmenu"; //$NON-NLS-1$

	/**
	 * The page input of this action's own part, cleared when this action is disposed.
	 */
	private IAdaptable input;

	public ContextMenuAction(IWorkbenchPart part, EditPartViewer viewer) {
		super(part);
		setSelectionProvider(viewer);
		// Read once at construction; run and the listener both use this value, so the menu is
		// created and destroyed for the same input.
		input = part.getSite().getPage().getInput();
	}

	@Override
	protected boolean calculateEnabled(EditPart editpart) {
		// Returns true for whatever edit part is passed in.
		return true;
	}

	@Override
	protected void init() {
		setId(CONTEXT_MENU);
		setActionDefinitionId(CONTEXT_MENU);
		setText(RDMUIMessages.ContextMenuAction_ActionText);
		setImageDescriptor(ImageDescriptor.createFromFile(ContextMenuAction.class, "dropdown-canvas.gif")); //$NON-NLS-1$
		setToolTipText(RDMUIMessages.ContextMenuAction_ActionText);
	}

	private Map<String,String> getEnablementMap() {
		// The cast requires an editor part, and the builder adapter must be present, or the call
		// on it throws NullPointerException.
		IEditorPart part = (IEditorPart)getWorkbenchPart();
		IContextMenuBuilder builder = part.getAdapter(IContextMenuBuilder.class);
		Map<String,String> enablementMap = new HashMap<String,String>();
		builder.buildContextMenu(enablementMap);
		return enablementMap;
	}

	
	protected Point getPopupLocation() {
		DecorationEditPolicy policy = getDecorationEditPolicy();
		HandleDecorationContainer container = policy.getHandleDecorations();
		Point buttonLocation = container.getButtonLocation(CONTEXT_MENU);
		// Converts the button location in place from container-relative to absolute coordinates,
		// which the facade receives as x and y.
		container.translateToAbsolute(buttonLocation);
		return buttonLocation;
	}

	private DecorationEditPolicy getDecorationEditPolicy() {
		return (DecorationEditPolicy) getSelectedPart().getEditPolicy("HandleDecoration"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		Map<String,String> enablementMap = getEnablementMap();
		Point menuLocation = getPopupLocation();
		DecorationEditPolicy policy = getDecorationEditPolicy();
		HandleDecorationContainer container = policy.getHandleDecorations();
		// Any property change on the container destroys the menu that is opened below.
		container.addPropertyChangeListener(new PropertyChangeListener() {
		
			public void propertyChange(PropertyChangeEvent event) {
				UIFacade.getInstance().destroyContextMenu(input);
			}
		
		});
		UIFacade.getInstance().createContextMenu(input, enablementMap, menuLocation.x, menuLocation.y);
	}

	@Override
	public void dispose() {
		// Clears the page input after the superclass has been disposed.
		super.dispose();
		input = null;
	}
}
