/*
 * Maps model objects to GEF edit parts for terms: a Term gets a new TermEditPart wrapping it, and
 * any other model gets null.
 */
package com.ibm.rdm.ba.term.ui.factories;

import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.parts.TermEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class TermEditPartFactory implements EditPartFactory {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.EditPartFactory#createEditPart(org.eclipse.gef.EditPart, java.lang.Object)
	 */
	public EditPart createEditPart(EditPart context, Object model) {

		// The instanceof check also matches subclasses of Term.
		if (model instanceof Term)
			return new TermEditPart((Term)model);

		return null; // no other supported editparts
	}
}
