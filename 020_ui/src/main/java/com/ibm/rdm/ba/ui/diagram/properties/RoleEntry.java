/*
 * A labelled property entry marked with a single localized tag string; its presentation builds the
 * content first, then wraps it in an EntryFigure that shows the entry's name.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ui.forms.Entry;
import com.ibm.rdm.ui.forms.figures.EntryFigure;

import org.eclipse.draw2d.IFigure;

public class RoleEntry extends Entry {

	protected RoleEntry() {
		super(Messages.RoleEntry_0);

		setTags(new String[]{Messages.RoleEntry_1});
	}
	
	@Override
	protected IFigure createContent() {
		return super.createContent();
	}

	@Override
	protected IFigure createPresentation() {
		setContent(createContent());
		return new EntryFigure(getName(), getContent());
	}
	

}
