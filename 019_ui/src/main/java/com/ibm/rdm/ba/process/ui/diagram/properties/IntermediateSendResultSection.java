/*
 * Property section holding the result type entry for intermediate send events, visible only when
 * one intermediate send event edit part is selected and the base section allows it.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.rdm.ba.process.ui.diagram.edit.parts.IntermediateSendEventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.jface.viewers.IStructuredSelection;

public class IntermediateSendResultSection extends Section {

	private static final String SECTION_ID = "com.ibm.rdm.ba.process.ui.diagram.properties.IntermediateTriggerSection"; //$NON-NLS-1$
	
	protected IntermediateSendResultSection() {
		super(Messages.IntermediateSendResultSection_0, Icons.CORE, SECTION_ID);
		setTags(new String[] {"result"});
		add(new IntermediateSendResultTypeEntry());
		
	}

	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.forms.Section#calculateVisibility()
	 */
	protected boolean calculateVisibility() {
		// The selection test comes first, so the base visibility rule is consulted only for a
		// single send event.
		if (calculateEnabled(getSelection()))
			if (super.calculateVisibility()) {
				return true;
			}
		return false;
	}
	
	
	private boolean calculateEnabled(IStructuredSelection selection) {
		// Any selection size other than one hides the section.
		if (selection.size() == 1) {
			if (selection.getFirstElement() instanceof IntermediateSendEventEditPart) {
				return true;
			}
		}
		return false;
	}
}
