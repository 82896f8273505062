package com.ibm.rdm.ba.infra.ui.view.factories;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes the view of a label of a connection: a node whose location is its offset from the middle
 * of the connection, with a font style.
 */
public class AbstractLabelViewFactory extends AbstractViewFactory {

	@Override
	protected View createViewObject() {
		Node node = NotationFactory.eINSTANCE.createNode();
		// A location keeps only a position, with no stored size.
		node.setLayoutConstraint(NotationFactory.eINSTANCE.createLocation());
		return node;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List createStyles(View view) {
		List styles = new ArrayList();
		// Only a font style: a label gets no fill or line style.
		styles.add(NotationFactory.eINSTANCE.createFontStyle());
		return styles;
	}
}
