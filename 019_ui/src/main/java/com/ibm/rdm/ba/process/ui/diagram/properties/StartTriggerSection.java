/*
 * Shows a trigger section, tagged "trigger" and holding a StartTriggerTypeEntry, only when exactly
 * one start event edit part is selected and the inherited visibility rules also allow it.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.rdm.ba.process.ui.diagram.edit.parts.StartEventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.jface.viewers.IStructuredSelection;

public class StartTriggerSection extends Section {

	private static final String SECTION_ID = "com.ibm.rdm.ba.process.ui.diagram.properties.StartTriggerSection"; //$NON-NLS-1$
	
	protected StartTriggerSection() {
		super(Messages.StartTriggerSection_0, Icons.TRIGGER, SECTION_ID);
		
		setTags(new String[] {"trigger"}); //$NON-NLS-1$
		
		add(new StartTriggerTypeEntry());
	}
	
	protected boolean calculateVisibility() {
		if (calculateEnabled(getSelection()) && super.calculateVisibility()) {
             return true;
		}
		return false;
	}
	
	private boolean calculateEnabled(IStructuredSelection selection) {
		
		// A selection of zero or several elements, or of any other edit part type, returns false.
		if (selection.size() == 1 && selection.getFirstElement() instanceof StartEventEditPart) {
            return true;
		}
		return false;
	}
}
