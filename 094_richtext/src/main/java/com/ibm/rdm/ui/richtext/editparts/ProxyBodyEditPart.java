/*
 * Shows a body without inherited style. A plain figure with BorderLayout holds an opaque FlowPage
 * in its centre, set to the preferred body font with 5-pixel left and right margins. The page is
 * stored in contentPane, where the body's content is placed.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.FlowPage;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.ecore.EObject;

/**
 * An edit part representing a bodycontainer that takes no parent style
 * information.
 * 
 * 
 */
public class ProxyBodyEditPart extends BodyEditPart {

	public ProxyBodyEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();		
		BorderLayout layout = new BorderLayout();
		figure.setLayoutManager(layout);
		contentPane = new FlowPage();
		contentPane.setFont(FontPreferences.getInstance().getBodyFont());
		contentPane.setBorder(new MarginBorder(0, 5, 0, 5));
		contentPane.setOpaque(true);
		figure.add(contentPane, BorderLayout.CENTER);
		return figure;
	}
	
}
