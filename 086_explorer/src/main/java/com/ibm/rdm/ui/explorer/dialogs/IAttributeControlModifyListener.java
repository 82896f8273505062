/*
 * Callback that receives the attribute control whose value has just changed.
 */
package com.ibm.rdm.ui.explorer.dialogs;

public interface IAttributeControlModifyListener {

	public void notifyValueChange(IAttributeControl control);
}
