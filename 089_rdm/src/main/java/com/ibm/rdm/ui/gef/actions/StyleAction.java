/*
 * Action that applies one fixed value to a style id through its StyleProvider, which must be set
 * before run is called.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.jface.action.Action;

public class StyleAction extends Action {
	
	StyleProvider styleProvider;
	String styleId;
	private Object value;

	public StyleAction(String id,Object value) {
		this.styleId = id;
		this.value = value;
	}

	@Override
	public void run() {
		styleProvider.setStyle(styleId,value);
	}
	
	public void setStyleProvider(StyleProvider styleProvider) {
		this.styleProvider = styleProvider;
	}
}
