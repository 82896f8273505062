/*
 * Contract for an editable string-valued attribute widget: read and set its value, expose its SWT
 * control, report edits to listeners, and revert a change.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import org.eclipse.swt.widgets.Control;

public interface IAttributeControl {

	public String getValue();
	
	public void updateValue(String newValue);
	
	public Control getControl();
	
	public void addModifyListener(IAttributeControlModifyListener modifylistener);
	
	public void undoValueChange();
}
