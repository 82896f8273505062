/*
 * Action service for an in-place cell editor. On init, it fetches the CellEditor from the context
 * and declares the standard edit ids as global. Enabling hands those actions to a JFace
 * CellEditorActionHandler on the editor site's action bars instead of merging upward. Disabling
 * builds a restore map covering each of those ids before withdrawing from the parent.
 */
package com.ibm.rdm.ui.gef.contexts;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.CellEditorActionHandler;

public class DirectEditActionService extends ActionService {
	private CellEditor cellEditor;
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.contexts.UIService#disable()
	 */
	protected void disable() {
		RestoreActionMap restore = new RestoreActionMap();
		for (String s : getGlobalActionIds()) {
			// One entry per declared id, so every edit handler the cell editor took over is
			// covered when the map is applied.
			restore.clear(s);
		}
		setGlobalActionHandlers(restore);
		super.disable();
	}
	
	protected void enable() {
		// Each enable creates a new CellEditorActionHandler, which routes the standard edit
		// actions to the cell editor while its control has focus.
		IActionBars actionBars = getActionBars();
		// register the cell editor with the active action bars
		new CellEditorActionHandler(actionBars).addCellEditor(cellEditor);	
	}
	
	private IActionBars getActionBars() {
		IEditorSite site = getContext().findAdapter(IEditorSite.class);
		// Fails with a NullPointerException if the context does not adapt to an editor site.
		return site.getActionBars();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.contexts.ActionService#updateActionBars()
	 */
	protected void updateActionBars() {
		getActionBars().updateActionBars();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.contexts.ActionService#init(com.ibm.rdm.ui.gef.contexts.UIContext<?>)
	 */
	public void init(UIContext<?> context) {
		super.init(context);
		// Relies on the context returning its cell editor from findAdapter; DirectEditContext sets
		// that field before installing this service.
		this.cellEditor = getContext().findAdapter(CellEditor.class);
		registerGlobalActionIds();
	}
	
	private void registerGlobalActionIds() {
		registerGlobalActionId(ActionFactory.COPY.getId());
		registerGlobalActionId(ActionFactory.CUT.getId());
		registerGlobalActionId(ActionFactory.DELETE.getId());
		registerGlobalActionId(ActionFactory.FIND.getId());
		registerGlobalActionId(ActionFactory.PASTE.getId());
		registerGlobalActionId(ActionFactory.REDO.getId());
		registerGlobalActionId(ActionFactory.SELECT_ALL.getId());
		registerGlobalActionId(ActionFactory.UNDO.getId());
	}
}
