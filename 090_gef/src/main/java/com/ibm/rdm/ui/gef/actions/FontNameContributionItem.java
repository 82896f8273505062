/*
 * Drives the font name toolbar combo, offering the system font names and writing the chosen one as
 * the font name style.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.IPartService;

public class FontNameContributionItem extends StyleComboContributionItem {

	public FontNameContributionItem(IPartService service) {
		super(service);
	}

	protected String[] getItems() {
		return SystemFonts.FONT_NAMES;
	}

	protected String getStyleID() {
		return "ibm.rdm.style.fontName"; //$NON-NLS-1$
	}

	protected String getToolTip() {
		return Messages.FontNameContributionItem_Font_Name;
	}

	protected void handleWidgetSelected(SelectionEvent e) {
		int index = findIndexOf(combo.getText());
		// findIndexOf matches without regard to case, so typed text is stored with the list's own
		// spelling; text matching no item, or the current font, just refreshes the combo.
		if (index == SWT.DEFAULT || getItems()[index].equals(styleService.getStyle(getStyleID())))
			refresh();
		else
			styleService.setStyle(getStyleID(), getItems()[index]);
	}

}
