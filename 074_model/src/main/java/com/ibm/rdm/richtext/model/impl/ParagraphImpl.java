/*
 * A paragraph is a mixed container that accepts any flow child except block entities, so it can
 * hold inline content but not nested blocks.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

/**
 * Declares no constructor, so the implicit public one is used.
 */
public class ParagraphImpl extends BlockMixedContainerImpl implements
		Paragraph {

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.PARAGRAPH;
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (style: "); //$NON-NLS-1$
		result.append(getStyle());
		result.append(')');
		return result.toString();
	}

	public boolean acceptsChild(FlowType child) {
		// Any child that is not a BlockEntity passes, including types this class makes no other
		// mention of.
		return !(child instanceof BlockEntity);
	}

	public String getDisplayName() {
		return Messages.Paragraph;
	}
	
	
}
