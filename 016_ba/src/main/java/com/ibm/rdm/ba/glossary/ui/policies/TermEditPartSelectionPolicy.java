/*
 * Copies GEF selection state onto the host figure by toggling its selected flag, so the host
 * figure must implement ITermFigure.
 */
package com.ibm.rdm.ba.glossary.ui.policies;

import com.ibm.rdm.ba.glossary.ui.figures.ITermFigure;

import org.eclipse.gef.editpolicies.SelectionEditPolicy;

public class TermEditPartSelectionPolicy extends SelectionEditPolicy {
	
	@Override
	protected void hideSelection() {
		ITermFigure tfig = (ITermFigure) getHostFigure();
		tfig.setSelected(false);
	}

	@Override
	protected void showSelection() {
		ITermFigure tfig = (ITermFigure) getHostFigure();
		tfig.setSelected(true);
	}

}
