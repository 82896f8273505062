/*
 * Sets the wrap width of a label figure from its notation view. A view whose Size constraint has
 * an explicit width gets no maximum (-1). Otherwise the label wraps at the default maximum width
 * configured for its semantic class, or for its view type when there is no element. Edges, and
 * figures that are not BAWrapLabel, are left unchanged.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.LayoutConstraint;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.Size;
import org.eclipse.gmf.runtime.notation.View;

public abstract class FixedWidthUtil {

	public static void refreshWidth(View source, IFigure figure,
			ElementPropertiesUtil elementProperties) {
		LayoutConstraint constraints = null;
		if (source instanceof Edge) {
			// edges don't have design dimensions
			return;
		}
		// Nodes hold their constraint directly; other views are searched for it among their
		// styles.
		if (source instanceof Node) {
			constraints = ((Node) source).getLayoutConstraint();
		} else {
			constraints = (LayoutConstraint) source
					.getStyle(NotationPackage.eINSTANCE.getLayoutConstraint());
		}
		if (figure instanceof BAWrapLabel) {
			// A width other than -1 counts as explicitly set, so the label is left unbounded.
			if ((constraints instanceof Size)
					&& ((Size) constraints).getWidth() != -1) {
				((BAWrapLabel) figure).setMaxWidth(-1);
			} else {
				Object type = null;
				if (source.getElement() != null) {
					type = source.getElement().eClass(); 					
				} else {
					type = source.getType(); 
				}
				((BAWrapLabel) figure).setMaxWidth(elementProperties
						.getElementProperties(type)
						.getDefaultMaximumWidth());
				
			}
		}
	}

}
