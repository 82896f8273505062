/*
 * Abstract base for the process diagram shape edit parts. It adds a component edit policy after
 * the inherited defaults and reads a view's stored bounds straight from the notation model.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ProcessComponentEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

public abstract class ProcessComponentEditPart extends DecoratedElementShapeEditPart {
	
	public ProcessComponentEditPart(View view) {
		super(view);
	}
	
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("ComponentEditPolicy", new ProcessComponentEditPolicy());
	}
	
	/**
	 * Builds the rectangle from the stored size and location features rather than from the figure.
	 * Each value is unboxed from Integer, so a null value would throw.
	 */
	public Rectangle getModelBounds() {
		int width = (Integer)(getStructuralFeatureValue(NotationPackage.eINSTANCE.getSize_Width()));
		int height = (Integer)(getStructuralFeatureValue(NotationPackage.eINSTANCE.getSize_Height()));
		int x = (Integer)(getStructuralFeatureValue(NotationPackage.eINSTANCE.getLocation_X()));
		int y = (Integer)(getStructuralFeatureValue(NotationPackage.eINSTANCE.getLocation_Y()));

		return new Rectangle(x, y, width, height);
	}
	

}
