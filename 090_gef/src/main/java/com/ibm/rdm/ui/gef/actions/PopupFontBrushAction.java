package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.properties.forms.ColorGroup;

import org.eclipse.ui.IPartService;

/**
 * Action which pops up a ColorShell for the Font BrushColor
 */
public class PopupFontBrushAction extends PopupColorAction {

	/**
	 * @param partService
	 */
	public PopupFontBrushAction(IPartService partService) {
		// Style id and action id must be the same string, because enablement looks up getId().
		super(partService, new ColorGroup("ibm.rdm.style.fontBrush")); //$NON-NLS-1$
		setImageDescriptor(StyleActionIds.ICON_FONT_BRUSH);
		setText(Messages.PopupFontBrushAction_Font_Colors);
		setId("ibm.rdm.style.fontBrush"); //$NON-NLS-1$
	}

}
