/*
 * A node drawn as a GroupFigure. It is visible only when its base visibility holds and at least
 * one child is visible.
 */
package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.GroupFigure;

import org.eclipse.draw2d.IFigure;

/*
 * a group of entries
 */
public class Group extends Node {

	protected Group() {
		super("Unnamed Group"); //$NON-NLS-1$
	}

	protected boolean calculateVisibility() {
		if (super.calculateVisibility()) {
			if (hasVisibleEntry()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops at the first visible child, so a group with no children is never visible.
	 */
	protected boolean hasVisibleEntry() {
		for (Object child : getChildren()) {
			if (((Node) child).calculateVisibility()) {
				return true;
			}
		}
		return false;
	}
	
	protected IFigure createPresentation() {
		return new GroupFigure();
	}

}
