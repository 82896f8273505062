/*
 * Steps the selection's block style through a fixed order (paragraph, then headings 1 to 4),
 * forward or backward with wraparound, reading and writing it through a StyleProvider under the
 * block style id.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.actions.StyleProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class CycleBlockStyleAction extends Action {

	private static final List STYLE_VALUES = new ArrayList(5);
	static {
		STYLE_VALUES.add(RichtextPackage.Literals.PARAGRAPH);
		STYLE_VALUES.add(RichtextPackage.Literals.HEADING1);
		STYLE_VALUES.add(RichtextPackage.Literals.HEADING2);
		STYLE_VALUES.add(RichtextPackage.Literals.HEADING3);
		STYLE_VALUES.add(RichtextPackage.Literals.HEADING4);
	}

	private StyleProvider provider;
	private boolean cycleForward;

	public CycleBlockStyleAction(StyleProvider provider, boolean cycleForward) {
		this.provider = provider;
		this.cycleForward = cycleForward;
		setId("com.ibm.rdm.richtext.cycleBlocks"); //$NON-NLS-1$
	}

	public void run() {
		// A current value that is not in the list, such as a mixed container, gives index -1, and
		// the action then changes nothing.
		int index = STYLE_VALUES.indexOf(provider.getStyle("com.ibm.rdm.richtext.block.style").getValue()); //$NON-NLS-1$
		if (index >= 0) {
			if (cycleForward) {
				// Forward from HEADING4 (index 4) gives 5 % 5 = 0, which is PARAGRAPH; backward
				// from PARAGRAPH gives -1, which wraps to 4, HEADING4.
				++index;
				index %= STYLE_VALUES.size();
			} else {
				if (--index < 0) {
					index = STYLE_VALUES.size() - 1;
				}
			}
			provider.setStyle("com.ibm.rdm.richtext.block.style", STYLE_VALUES.get(index)); //$NON-NLS-1$
		}
	}
}
