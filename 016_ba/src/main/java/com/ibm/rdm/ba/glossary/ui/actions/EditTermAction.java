/*
 * Selection action that puts the selected glossary term edit parts into edit mode. Enablement
 * looks only at the first selected object. A non-term part disables it, and so does a term already
 * in edit mode. An empty selection enables it. Running checks every selected term before changing
 * any part, so edit mode is set on all the parts or on none.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;

public class EditTermAction extends SelectionAction {

	public EditTermAction(EMFGlossaryEditor part) {
		super(part);
		setText(Messages.EDIT_TERM_LABEL);
		setImageDescriptor(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
				"icons/", "editor_area")); //$NON-NLS-1$ //$NON-NLS-2$;
	}

	protected boolean calculateEnabled() {
		return calculateEnabled(getSelectedObjects());
	}
	
	private boolean calculateEnabled(List selectedObjects) {
		Iterator iterator = getSelectedObjects().iterator();
		if (iterator.hasNext()) {
			Object editPart = iterator.next();
			if (!(editPart instanceof  GlossaryTermEditPart)) {
				return false;
			}
			// A term already being edited cannot be entered again, so the action is disabled.
			return !((GlossaryTermEditPart) editPart).isInEditMode();
		}

		return true;
	}

	public void run() {
		List selectedParts = getSelectedObjects();
		// Check that every selected term exists and may be edited
		for (int i = 0; i < selectedParts.size(); i++) {
			GlossaryTermEditPart gtep = (GlossaryTermEditPart) selectedParts.get(i);
			Term entry = gtep.getTerm();
			// A part with no term ends the run quietly, before any part is switched.
			if(entry==null) return;
			
			// Editability is judged from the term's resource URI, rebuilt from its string form. A
			// single term that cannot be edited shows the notice and cancels the whole run.
			if(!EditorUtil.calculateEditable(URI.createURI(entry.eResource().getURI().toString()))) {
				EditorUtil.notifyEditNotAllowed();
				return; 
			}		
		}		

		// This is reached only when every term passed the checks above.
		for (int i = 0; i < selectedParts.size(); i++) {
			// put the term into edit mode
			((GlossaryTermEditPart) selectedParts.get(i)).setInEditMode(true);
		}
	}

	public String getId() {
		return GlossaryActionIds.EDIT_TERM;
	}
}
