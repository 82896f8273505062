/*
 * Moves keyboard navigation between term edit parts grouped under parent edit parts, treating all
 * groups as one continuous ring. The target is found from the host's index within its parent and
 * the parent's index among its own siblings, and is then handed to the inherited navigateTo.
 */
package com.ibm.rdm.ba.glossary.ui.ga.editparts;

import com.ibm.rdm.ui.gef.editpolicies.KeyPressedHelper;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.events.KeyEvent;

public class TermEditKeyHelper extends KeyPressedHelper {

	public TermEditKeyHelper(AbstractGraphicalEditPart host) {
		super(host);
	}

	/**
	 * Example: with groups A(a1,a2) and B(b1), forward from a2 goes to b1, forward from b1 wraps
	 * to a1, and backward from a1 wraps to b1. Any direction other than 4 or 1 returns false. When
	 * navigation crosses into another group, that group needs at least one child, because its
	 * first or last child is read directly.
	 */
	protected boolean navigateNextSibling(KeyEvent event, int direction) {
		EditPart parent = getHost().getParent();
		List siblings = parent.getChildren();
		int index = siblings.indexOf(getHost());		
		List parentSiblings = parent.getParent().getChildren();
		int parentIndex = parentSiblings.indexOf(parent);
		
		// 4 moves to the next item, 1 to the previous one, wrapping across groups
		if (4 == direction){
			EditPart nextItem = null;
			if (index == siblings.size()-1){
				if (parentIndex != parentSiblings.size()-1){
					EditPart nextParentSibling = (EditPart)parentSiblings.get(parentIndex+1);
					nextItem = (EditPart)nextParentSibling.getChildren().get(0);
				}else{
					EditPart nextParentSibling = (EditPart)parentSiblings.get(0);
					nextItem = (EditPart)nextParentSibling.getChildren().get(0);
				}
			}else{
				nextItem = (EditPart)siblings.get(index+1);
			}
			if (nextItem != null) {
				return navigateTo(nextItem, event);
			}
		} else if (1 == direction) {
			EditPart previousItem = null;
			if (index == 0){
				if (parentIndex != 0){
					EditPart prevParentSibling = (EditPart)parentSiblings.get(parentIndex-1);
					int childrenCount = prevParentSibling.getChildren().size();
					previousItem = (EditPart)prevParentSibling.getChildren().get(childrenCount-1);
				}else{
					EditPart prevParentSibling = (EditPart)parentSiblings.get(parentSiblings.size()-1);
					int childrenCount = prevParentSibling.getChildren().size();
					previousItem = (EditPart)prevParentSibling.getChildren().get(childrenCount-1);
				}
			}else{
				previousItem = (EditPart)siblings.get(index-1);
			}
			if (previousItem != null) {
				return navigateTo(previousItem, event);
			}
		}
		return false;
	}
}
