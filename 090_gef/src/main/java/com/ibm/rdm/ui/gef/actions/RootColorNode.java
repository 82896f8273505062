/*
 * A RootNode that can hold one ColorShell and deactivate it on request. deactivateShell does
 * nothing until setColorShell has supplied a non-null shell.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.forms.RootNode;
import com.ibm.rdm.ui.gef.properties.forms.ColorShell;

import org.eclipse.core.runtime.IAdaptable;

public class RootColorNode extends RootNode {

	public RootColorNode(IAdaptable target, String property) {
		super(target, property);
	}

	private ColorShell colorShell;
	
	public void deactivateShell(){
		if(colorShell != null)
			colorShell.deactivate();
	}

	public void setColorShell(ColorShell colorShell) {
		this.colorShell = colorShell;
	}
}
