/*
 * Document dialog in open mode, passing its title, the caller's history id and SWT.OPEN to
 * DocumentDialog.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.ui.RDMUIMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class OpenDocumentDialog extends DocumentDialog {
	public OpenDocumentDialog(Shell parentShell, String historyId) {
		super(parentShell, RDMUIMessages.OpenDocumentDialog_title, historyId, SWT.OPEN);
	}
}
