package com.ibm.rdm.ui.header.actions;

import com.ibm.rdm.ui.tag.Icons;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 
 * This class represents the tag Icon (Link to Tag List Action)
 *
 */
@SuppressWarnings("restriction")
public class HeaderMenuAction extends Action {

	/**
	 * Running this action has no effect, because showMenu returns at once.
	 */
	@Override
	public void run() {
		showMenu();
	}

	private void showMenu(){
		return;
	}
	
	/**
	 * The disabled image is the same as the enabled one, so the icon does not change when the
	 * action is disabled.
	 */
	@Override
	public ImageDescriptor getDisabledImageDescriptor() {		
		return Icons.ADD_TAG_ICON;
	}
	
	@Override
	public ImageDescriptor getImageDescriptor() {
		return Icons.ADD_TAG_ICON;
	}
}
