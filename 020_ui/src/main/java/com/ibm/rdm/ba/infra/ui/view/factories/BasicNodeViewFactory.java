package com.ibm.rdm.ba.infra.ui.view.factories;

import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes a plain node view (a label or compartment of a shape) with no style and no layout
 * constraint: it takes its place from its shape's layout.
 */
public class BasicNodeViewFactory extends AbstractViewFactory {

	@Override
	protected View createViewObject() {
		// Has no layout constraint and no style; the parent shape places it.
		return NotationFactory.eINSTANCE.createNode();
	}
}
