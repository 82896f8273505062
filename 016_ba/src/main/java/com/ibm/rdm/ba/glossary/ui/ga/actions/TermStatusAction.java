/*
 * Defines a menu action that sets one fixed status on one glossary term when run. The label, id
 * and icon all come from that status, so each status choice for a term gets its own distinct
 * entry.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.ga.figures.Images;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class TermStatusAction extends Action {
	protected Term term;
	protected Status status;
		
	public TermStatusAction(Term term,Status status) {
		super(Messages.getStatusLabel(status));
		this.term = term;
		this.status = status;
		
		// Using the status literal as the id keeps the ids of the status entries in one menu
		// distinct.
		setId(status.getLiteral());
		setImageDescriptor(ImageDescriptor.createFromImage(Images.getStatusImage(status)));
	}
	
	public void run() {
		term.setStatus(status);
	}

}
