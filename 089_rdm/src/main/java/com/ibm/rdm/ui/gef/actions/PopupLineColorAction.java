/*
 * Popup action for the line color style, built on a ColorGroup with its own icons and label; the
 * action id matches the style id given to the group.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.properties.forms.ColorGroup;

import org.eclipse.ui.IPartService;

public class PopupLineColorAction extends PopupColorAction {

	public PopupLineColorAction(IPartService partService) {
		super(partService, new ColorGroup("ibm.rdm.style.lineColor"));
		setImageDescriptor(StyleActionIds.ICON_LINE_COLOR);
		setDisabledImageDescriptor(StyleActionIds.ICON_LINE_COLOR_DISABLED);
		setText(Messages.PopupLineColorAction_Line_Color);
		setId("ibm.rdm.style.lineColor");
	}
}
