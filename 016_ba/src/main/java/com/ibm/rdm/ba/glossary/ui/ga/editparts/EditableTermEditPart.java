/*
 * Shows a single Term as an editable figure and exposes it to other code through getAdapter. The
 * figure is built from the model and kept in a field. Element requests get the Term itself, and
 * AbstractLinksHelper requests get a LinksHelper bound to this edit part.
 */
package com.ibm.rdm.ba.glossary.ui.ga.editparts;

import com.ibm.rdm.ba.glossary.ui.ga.figures.EditableTermFigure;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class EditableTermEditPart extends AbstractGraphicalEditPart {

	private EditableTermFigure termFigure;
	protected AbstractLinksHelper linksHelper;

	public EditableTermEditPart(Term term) {
		setModel(term);
	}

	@Override
	protected void createEditPolicies() {
	}

	@Override
	protected IFigure createFigure() {
		 termFigure =  new EditableTermFigure((Term) getModel(), this);
		 return termFigure;
	}

	@Override
	public Object getAdapter(Class key) {
		if (Element.class == key) {
			return getModel();
		} else if (AbstractLinksHelper.class == key) {
			// The helper is created on the first request and then reused, so every caller asking
			// for AbstractLinksHelper gets the same instance.
			if (linksHelper == null) {
				linksHelper = new LinksHelper(this);
			}
			return linksHelper;
		}
		return super.getAdapter(key);
	}
}
