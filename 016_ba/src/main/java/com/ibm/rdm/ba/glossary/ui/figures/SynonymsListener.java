package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.util.SynonymsLinksHelper;
import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;

import org.eclipse.draw2d.Figure;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Action listener for the link button on a Term. Pops up a new Window that allows linking to Synonyms for a Term.
 *
 */
public class SynonymsListener  extends RelatedTermsListener {

	
	public SynonymsListener(ToolbarButton button, GraphicalEditPart parentEditPart, Figure termsFigure) {
		super(button, parentEditPart, termsFigure);
	}

	/**
	 * Only the helper differs from the parent; popup placement and save-on-close are inherited.
	 */
	@Override
	protected LinksHelper getHelper() {
		return new SynonymsLinksHelper(parentEditPart, getTerm()); 
    }
}
