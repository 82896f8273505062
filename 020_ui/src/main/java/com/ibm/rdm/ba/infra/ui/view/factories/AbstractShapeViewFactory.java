package com.ibm.rdm.ba.infra.ui.view.factories;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes the view of a shape: a node placed by bounds (preferred size by default), with a shape
 * style (font, description, fill and line).
 */
public class AbstractShapeViewFactory extends AbstractViewFactory {

	@Override
	protected View createViewObject() {
		Node node = NotationFactory.eINSTANCE.createNode();
		// Bounds keep both position and size. Width and height left unset mean the preferred size.
		node.setLayoutConstraint(NotationFactory.eINSTANCE.createBounds());
		return node;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List createStyles(View view) {
		List styles = new ArrayList();
		// A ShapeStyle is itself a font, description, fill and line style, so getStyle finds it
		// for each of those.
		styles.add(NotationFactory.eINSTANCE.createShapeStyle());
		return styles;
	}
}
