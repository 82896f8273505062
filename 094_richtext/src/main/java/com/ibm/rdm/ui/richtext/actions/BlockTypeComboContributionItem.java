package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.actions.StyleComboContributionItem;
import com.ibm.rdm.ui.gef.actions.StyleValue;
import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.IPartService;

/**
 * Tool bar combo that shows the block type of the selection (normal text or a heading level) and
 * changes it. A selection over several blocks shows as mixed.
 */
public class BlockTypeComboContributionItem extends StyleComboContributionItem {

	/**
	 * This is in the same order as getItems, so a combo index picks the model class here.
	 */
	private static final EClass[] TYPES = { RichtextPackage.Literals.PARAGRAPH, RichtextPackage.Literals.HEADING1,
			RichtextPackage.Literals.HEADING2, RichtextPackage.Literals.HEADING3, RichtextPackage.Literals.HEADING4 };

	public BlockTypeComboContributionItem(IPartService service) {
		super(service);
	}

	protected String[] getItems() {
		return new String[] { Messages.BlockTypeComboContributionItem_Normal, Messages.RichTextPreferencePage_H1,
				Messages.RichTextPreferencePage_H2, Messages.RichTextPreferencePage_H3, Messages.RichTextPreferencePage_H4 };
	}

	protected String getStyleID() {
		return RichTextActionIds.STYLE_BLOCK;
	}

	protected String getToolTip() {
		return Messages.BlockTypeComboContributionItem_Block_Type;
	}

	protected void handleWidgetSelected(SelectionEvent e) {
		int index = findIndexOf(combo.getText());
		// If the text matches no item (SWT.DEFAULT is -1) or there is no style service, the combo
		// is reset to the current style instead.
		if (index == SWT.DEFAULT || styleService == null)
			refresh();
		else
			styleService.setStyle(getStyleID(), TYPES[index]);
	}

	/**
	 * Shows the block type by its name rather than by the model class.
	 */
	protected void refresh() {
		StyleValue value = styleService == null ? null : styleService.getStyle(getStyleID());
		if (value == null) {
			// When there is no style value, the combo is disabled.
			combo.setEnabled(false);
			return;
		}
		int index = -1;
		for (int i = 0; i < TYPES.length; i++) {
			// The EClass literals are compared by identity.
			if (TYPES[i] == value.getValue())
				index = i;
		}
		// Any value not in TYPES, such as that of a selection over several blocks, shows as mixed.
		if (index >= 0)
			combo.select(index);
		else
			combo.setText(Messages.BlockTypeComboContributionItem_Mixed);
		combo.setEnabled(!value.isReadOnly());
	}
}
