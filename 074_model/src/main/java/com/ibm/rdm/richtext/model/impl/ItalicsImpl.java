/*
 * Concrete inline container for italic text. It inherits the inline-only child rule and reports
 * the shared styled-text display name, which also appears in the empty-container warnings.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Italics;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

public class ItalicsImpl extends InlineMixedContainerImpl implements Italics {
	protected ItalicsImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.ITALICS;
	}

	public String getDisplayName() {
		return Messages.StyledText;
	}
}
