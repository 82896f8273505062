package com.ibm.rdm.ba.ui.dialogs;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.Dialog;

/**
 *  This interface defines a contract for all dialogs that are used to return an
 * object (EObject) to some calling context
 * 
 * 
 */
public interface 
EObjectSelectionDialog
{
	/**
	 * @return the selected object (if any)
	 */
	public EObject getSelected();
	
	/**
	 * @return the SWT dialog window associated with this dialog
	 */
	public Dialog getDialog();
}
