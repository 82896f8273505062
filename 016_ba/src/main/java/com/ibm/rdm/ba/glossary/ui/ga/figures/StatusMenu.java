/*
 * Status button for a term whose menu offers one TermStatusAction for each Status value, each
 * bound to the term given at construction. Every getMenuManager call builds a fresh manager that
 * starts with a separator before the status actions.
 */
package com.ibm.rdm.ba.glossary.ui.ga.figures;

import com.ibm.rdm.ba.glossary.ui.ga.actions.TermStatusAction;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.figures.ButtonWithContextMenu;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class StatusMenu extends ButtonWithContextMenu {

	private Term term;

	public StatusMenu(GraphicalEditPart graphicalEditPart, Term term) {
		super(graphicalEditPart);
		this.term = term;
	}

	protected MenuManager getMenuManager() {
		MenuManager manager = new MenuManager("TermStatusMenu"); //$NON-NLS-1$
		manager.add(new Separator());
		for( Status status :  Status.values()){
			manager.add(new TermStatusAction(term, status));
		}
		return manager;
	}

}
