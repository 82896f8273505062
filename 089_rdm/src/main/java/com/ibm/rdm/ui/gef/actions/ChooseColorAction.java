/*
 * Action that asks the user for a color in a dialog over the active workbench window and sets the
 * picked color as its style value; cancelling the dialog changes nothing.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.gef.Messages;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;

public class ChooseColorAction extends StyleAction {

	public ChooseColorAction(String id) {
		super(id,null);
        setText(Messages.ChooseColorAction_Choose_Color);
	}
	
	public void runWithEvent(Event event) {
		ColorDialog dialog = new ColorDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell());
		RGB rgb = dialog.open();
		if (rgb == null)
			return;

		RGBColor value = new RGBColor(rgb.red, rgb.green, rgb.blue);
		styleProvider.setStyle(styleId,value);
	}
}
