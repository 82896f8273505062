package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.properties.forms.ColorGroup;

import org.eclipse.ui.IPartService;

/**
 * Action which pops up a ColorShell for the background color
 */
public class PopupBackgroundAction extends PopupColorAction {

	/**
	 * @param partService
	 */
	public PopupBackgroundAction(IPartService partService) {
		// The ColorGroup style id and the action id must match, since refresh looks up the style
		// by getId().
		super(partService, new ColorGroup("ibm.rdm.style.background")); //$NON-NLS-1$
		setImageDescriptor(StyleActionIds.ICON_BACKGROUND);
		setText(Messages.PopupBackgroundAction_Fill);
		setId("ibm.rdm.style.background"); //$NON-NLS-1$
	}
}
