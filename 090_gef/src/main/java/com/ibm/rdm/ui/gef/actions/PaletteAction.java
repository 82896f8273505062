/*
 * Action that makes a given GEF tool active in an edit domain when run, enabled whenever it has an
 * editor part.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.gef.EditDomain;
import org.eclipse.gef.Tool;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.gef.ui.actions.EditorPartAction;
import org.eclipse.ui.IEditorPart;

public class PaletteAction extends EditorPartAction {
	
	private EditDomain editDomain;
	private Tool tool;

	public PaletteAction(IEditorPart editor, EditDomain factoryEditDomain, Tool factoryTool, String id) {
		super(editor);
		tool = factoryTool;
		editDomain = factoryEditDomain;
		setId(id);
		// A selection tool also becomes the domain's default, so the domain starts with it and
		// falls back to it after other tools finish.
		if (tool instanceof SelectionTool) {
			editDomain.setDefaultTool(tool);
			editDomain.setActiveTool(tool);
		}
	}

	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		editDomain.setActiveTool(tool);		
	}

	/**
	 * @see org.eclipse.gef.ui.actions.EditorPartAction#calculateEnabled()
	 */
	protected boolean calculateEnabled() {
		if (getEditorPart() != null)
			return true;
		return false;
	}
	
	/**
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#dispose()
	 */
	public void dispose() {
		super.dispose();
		// Clearing the part, tool and domain means the action must not be run after dispose.
		setWorkbenchPart(null);
		tool = null;
		editDomain = null;
	}

}
