/*
 * Marks a term as selected or unselected by toggling its figure's selected flag, so the host
 * figure must be a TermFigure.
 */
package com.ibm.rdm.ba.glossary.ui.ga.editpolicies;

import com.ibm.rdm.ba.glossary.ui.ga.figures.TermFigure;

import org.eclipse.gef.editpolicies.SelectionEditPolicy;

public class TermSelectionEditPolicy extends SelectionEditPolicy {

	protected void hideSelection() {
		((TermFigure)getHostFigure()).setSelected(false);
	}

	protected void showSelection() {
		((TermFigure)getHostFigure()).setSelected(true);
	}

}
