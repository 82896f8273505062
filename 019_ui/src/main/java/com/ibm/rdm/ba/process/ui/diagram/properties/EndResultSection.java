/*
 * Property section holding the end event result type entry, shown only when exactly one end event
 * edit part is selected and the base section also allows it.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.rdm.ba.process.ui.diagram.edit.parts.EndEventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.jface.viewers.IStructuredSelection;

public class EndResultSection extends Section {

	private static final String SECTION_ID = "com.ibm.rdm.ba.process.ui.diagram.properties.ResultSection"; //$NON-NLS-1$
	
	
	protected EndResultSection() {
		super(Messages.EndResultSection_0, Icons.CORE, SECTION_ID);
		setTags(new String[] {"result"});
		add(new EndResultTypeEntry());
	}
	
	
	protected boolean calculateVisibility() {
		// The selection check runs first, so the base visibility rule is consulted only for a
		// single end event.
		if (calculateEnabled(getSelection()))
			if (super.calculateVisibility()) {
				return true;
			}
		return false;
	}
	
	
	private boolean calculateEnabled(IStructuredSelection selection) {
		if (selection.size() == 1) {
			if (selection.getFirstElement() instanceof EndEventEditPart)
				return true;
		}
		return false;
	}
}
