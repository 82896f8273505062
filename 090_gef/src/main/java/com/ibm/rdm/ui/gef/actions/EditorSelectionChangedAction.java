/*
 * Reports the selected fragment's location to GEFFacade each time the action is updated, so the
 * editor selection can be turned into a target address; the action itself is always enabled.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.base.facade.GEFFacade;
import com.ibm.rdm.ui.gef.editor.IFragment;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.ui.IWorkbenchPart;

public class EditorSelectionChangedAction extends SingleSelectionAction implements UpdateAction {

	public EditorSelectionChangedAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected boolean calculateEnabled(EditPart editpart) {
		return true;
	}

	public void update() {
		super.update();
		IFragment fragment = getFragment();
		// No fragment, id or resource URI means there is nothing to report, so the facade is not
		// called.
		if(null == fragment)
			return;
		String id = fragment.getLocationId();
		if(null == id || null == fragment.getResourceURI()){
			return;			
		}		
		// Result is the resource URI followed by '#' and the location id.
		String targetURL = URI.createURI(fragment.getResourceURI().toString()).appendFragment(id).toString();
		GEFFacade.getInstance().editorSelectionChanged(getWorkbenchPart(),targetURL);
			
	}		
}
