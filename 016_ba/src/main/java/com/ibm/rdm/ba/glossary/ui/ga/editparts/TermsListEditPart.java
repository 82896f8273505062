/*
 * Acts as the non-selectable root for a list of term entries, with one child per list element. An
 * empty list instead yields a single message string as the only child. Whatever creates child
 * parts must therefore handle a String as well as an entry.
 */
package com.ibm.rdm.ba.glossary.ui.ga.editparts;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.ga.figures.TermsListFigure;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class TermsListEditPart extends AbstractGraphicalEditPart {
	private List<TermEntry> model;

	public TermsListEditPart(List<TermEntry> model) {
		this.model = model;
	}

	@Override
	public List<TermEntry> getModel() {
		return model;
	}

	@Override
	protected void createEditPolicies() {

	}

	@Override
	protected IFigure createFigure() {
		return new TermsListFigure();
	}

	@Override
	protected List<?> getModelChildren() {
		List<?> groups = getModel();
		if (groups.isEmpty()) {
			return Collections.singletonList(Messages.TermsListEditPart_0);
		}
		return groups;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}
}
