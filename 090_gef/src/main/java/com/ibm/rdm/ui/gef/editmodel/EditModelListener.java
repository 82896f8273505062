/*
 * Callback that EditModel.fireEvent invokes for each dirty, edit and merge event.
 */
package com.ibm.rdm.ui.gef.editmodel;

public interface EditModelListener 
{	
	public void documentChanged(EditModelEvent event);

}
