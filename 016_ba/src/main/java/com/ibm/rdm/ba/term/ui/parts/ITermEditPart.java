/*
 * Graphical edit part that exposes the Term it displays.
 */
package com.ibm.rdm.ba.term.ui.parts;

import com.ibm.rdm.ba.term.Term;

import org.eclipse.gef.GraphicalEditPart;

public interface ITermEditPart extends GraphicalEditPart{
	Term getTerm();
}
