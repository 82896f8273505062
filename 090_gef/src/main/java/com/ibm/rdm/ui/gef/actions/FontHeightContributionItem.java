/*
 * Drives the font height toolbar combo: it lists fixed sizes and, on selection, parses the combo
 * text and writes it as the font size style. Invalid or unchanged entries restore the displayed
 * value instead of writing.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.Messages;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.IPartService;

public class FontHeightContributionItem extends
		StyleComboContributionItem {
	
	/**
	 * Evaluated once at class load; reading these fields triggers Messages initialization first,
	 * so the array holds the loaded texts.
	 */
	private final static String[] INIT_SIZES = new String[] {
			Messages.FontHeightContributionItem_8,
			Messages.FontHeightContributionItem_9,
			Messages.FontHeightContributionItem_10,
			Messages.FontHeightContributionItem_11,
			Messages.FontHeightContributionItem_12,
			Messages.FontHeightContributionItem_14,
			Messages.FontHeightContributionItem_16,
			Messages.FontHeightContributionItem_18,
			Messages.FontHeightContributionItem_20,
			Messages.FontHeightContributionItem_22,
			Messages.FontHeightContributionItem_24,
			Messages.FontHeightContributionItem_26,
			Messages.FontHeightContributionItem_28,
			Messages.FontHeightContributionItem_36,
			Messages.FontHeightContributionItem_48,
			Messages.FontHeightContributionItem_72};


	public FontHeightContributionItem(IPartService service) {
		super(service);
	}

	protected String[] getItems() {
		return INIT_SIZES;
	}

	protected String getToolTip() {
		return Messages.FontHeightContributionItem_Font_Height;
	}

	protected String getStyleID() {
		return "ibm.rdm.style.fontSize"; //$NON-NLS-1$
	}

	protected void handleWidgetSelected(SelectionEvent e) {
		Integer fontSize = null;
		try {
			// Typed text such as abc throws NumberFormatException, which leaves fontSize null.
			fontSize = new Integer(combo.getText());
		} catch (NumberFormatException ex) {
		}
		// For example, selecting 12 while the style service already reports 12, or typing a
		// non-number, calls refresh to resync the combo instead of setting the style.
		if (fontSize == null
				|| fontSize.equals(	styleService.getStyle(getStyleID())))
			refresh();
		else
			styleService.setStyle(getStyleID(), fontSize);
	}

}
