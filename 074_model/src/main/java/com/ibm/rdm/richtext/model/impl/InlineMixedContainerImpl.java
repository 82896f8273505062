/*
 * Abstract mixed container for inline content. Unlike a heading, its child rule is not final and
 * accepts only InlineEntity instances.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.InlineEntity;
import com.ibm.rdm.richtext.model.InlineMixedContainer;
import com.ibm.rdm.richtext.model.RichtextPackage;

import org.eclipse.emf.ecore.EClass;

public abstract class InlineMixedContainerImpl extends MixedContainerImpl implements InlineMixedContainer {

	protected InlineMixedContainerImpl() {
		super();
	}

	public boolean acceptsChild(FlowType child) {
		// Text runs and other non-inline nodes are rejected unless they implement InlineEntity.
		return child instanceof InlineEntity ;
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.INLINE_MIXED_CONTAINER;
	}
}
