/*
 * An inline container for underlined content; it adds no state of its own and reports the shared
 * styled-text label as its display name.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Underline;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

public class UnderlineImpl extends InlineMixedContainerImpl implements Underline {
	protected UnderlineImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.UNDERLINE;
	}
	public String getDisplayName() {
		return Messages.StyledText;
	}
	

} //UnderlineImpl
