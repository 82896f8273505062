/*
 * Inline container for styled text with no state of its own, reporting the Bold metaclass and the
 * shared styled-text display name.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

public class BoldImpl extends InlineMixedContainerImpl implements Bold {

	protected BoldImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.BOLD;
	}

	public String getDisplayName() {
		return Messages.StyledText;
	}

}
