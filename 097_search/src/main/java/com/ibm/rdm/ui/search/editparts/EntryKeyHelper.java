package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.ui.gef.editpolicies.KeyPressedHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.events.KeyEvent;

/**
 * Arrow-key navigation over the entries of a list: up/left go to the previous entry, down/right to
 * the next; the entries of all groups of the list count as one sequence.
 */
public class EntryKeyHelper extends KeyPressedHelper {

	public EntryKeyHelper(AbstractGraphicalEditPart host) {
		super(host);
	}

	/**
	 * The entries of the host's list, across the groups when the host is in a group.
	 */
	private List<EditPart> getEntries() {
		EditPart parent = getHost().getParent();
		List<EditPart> entries = new ArrayList<EditPart>();
		// In a group, the list's children are the groups. Their entries are joined in group order,
		// so navigation crosses group borders.
		if (parent instanceof GroupPart && parent.getParent() != null) {
			for (Object group : parent.getParent().getChildren()) {
				entries.addAll(((EditPart) group).getChildren());
			}
		} else if (parent != null) {
			entries.addAll(parent.getChildren());
		}
		return entries;
	}

	@Override
	protected boolean navigateNextSibling(KeyEvent event, int direction) {
		List<EditPart> entries = getEntries();
		int index = entries.indexOf(getHost());
		// The host is not among the entries (for example, it has no parent), so the key is not
		// handled.
		if (index < 0) {
			return false;
		}
		// 1 up, 8 left: the previous entry; 4 down, 16 right: the next one
		int next = (direction == 1 || direction == 8) ? index - 1 : index + 1;
		// There is no wrap-around: up on the first entry or down on the last is not handled.
		if (next < 0 || next >= entries.size()) {
			return false;
		}
		return navigateTo(entries.get(next), event);
	}
}
