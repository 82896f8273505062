/*
 * Base for named editable entries: the presentation wraps the content from createContent in a
 * LeftEntryFigure labelled with the name. Read-only state comes from the adapted
 * PropertiesCompoundCommand.
 */
package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.LeftEntryFigure;

import org.eclipse.draw2d.IFigure;

/**
 * Wrapper class for editable entries
 */
public abstract class Entry<Content extends IFigure> extends Node {

	protected Entry(String name) {
		super(name);
	}

	/**
	 * Null until the first isReadOnly call and cached afterwards, so later changes to editability
	 * are not seen.
	 */
	private Boolean isReadOnly;
	
	protected Content createContent() {
		return null;
	}
	
	protected IFigure createPresentation() {
		setContent(createContent());
		return new LeftEntryFigure(getName(), getContent());
	}

	@SuppressWarnings("unchecked")
	protected Content getContent() {
		return (Content) super.getContent();
	}
	
	protected boolean isSelectable() {
		return true;
	}
	
	/**
	 * With no compound command adapted, the entry counts as editable.
	 */
	protected boolean calculateReadOnly() {
		PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
		if (compoundCommand != null && compoundCommand.isEditable() == false) {
			return true;
		}
		return false;
	}

	protected boolean isReadOnly() {
		if (isReadOnly == null) {
			isReadOnly = calculateReadOnly();
		}
		return isReadOnly;
	}
}
