/*
 * Draws a system boundary as a rectangle that starts at the registered system-boundary minimum
 * size and holds a margin-padded name label as its first child. Its minimum size comes from that
 * label and a second, compartment child once one is present, and background colour changes are
 * passed on to compartment children.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;
import com.ibm.rdm.ba.ui.diagram.figures.IElementFigure;
import com.ibm.rdm.ba.usecase.ui.diagram.elementproperties.UsecasePropertiesUtil;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

import java.util.List;

import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

public class SystemBoundaryFigure extends RectangleFigure implements IElementFigure {

	
	private WrapLabel nameLabel;
	
	/**
	 * Evaluates to 200 by 400 device pixels in logical units through
	 * SystemBoundaryElementProperties; field initializers run before the constructor body uses it.
	 */
	private Dimension minimumSize = new Dimension(UsecasePropertiesUtil.getMinimumSize(UsecasecontextPackage.Literals.SYSTEM_BOUNDARY));
	public SystemBoundaryFigure() {
		setPreferredSize(minimumSize);
		createContents();
	}
	
	private void createContents() {
		int lp5= HiMetricMapMode.INSTANCE.DPtoLP(5);
		nameLabel = new BAWrapLabel();
		nameLabel.setText("");//$NON-NLS-1$
		nameLabel.setBorder(new MarginBorder(lp5, lp5, lp5, lp5));
		add(nameLabel);
	}
	
	public Dimension getMinimumSize(int wHint, int hHint) {
		// With fewer than two children there is no compartment yet, so plain rectangle sizing
		// applies.
		if (getChildren().size()<2)
			return super.getMinimumSize(wHint, hHint);
		
		WrapLabel label = (WrapLabel)getChildren().get(0);
		ShapeCompartmentFigure compartment = (ShapeCompartmentFigure)getChildren().get(1);
		
		// Union takes the larger width and the larger height: a 300x200 compartment and a 350x20
		// label give 350x200.
		return compartment.getPreferredSize().union(label.getPreferredSize());
	}
	
	public WrapLabel getNameLabel() {
		return nameLabel;
	}
	
	
	public void setBackgroundColor(Color bg) {
		super.setBackgroundColor(bg);
		List<?> children = getChildren();				
		for(Object child : children) {
			if (child instanceof ShapeCompartmentFigure)
				((ShapeCompartmentFigure)child).setBackgroundColor(bg);			
		}
	}
}
