/*
 * Abstract heading block whose child rule, made final, accepts any flow node except a block
 * entity. A heading therefore holds only inline content.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Heading;
import com.ibm.rdm.richtext.model.RichtextPackage;

import org.eclipse.emf.ecore.EClass;

public abstract class HeadingImpl extends BlockMixedContainerImpl implements Heading {

	protected HeadingImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.HEADING;
	}

	public final boolean acceptsChild(FlowType child) {
		return !(child instanceof BlockEntity);
	}
}
