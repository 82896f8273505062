/*
 * A status dialog that passes its parent shell to StatusDialog and adds no behavior of its own.
 */
package com.ibm.rdm.baseline.ui.dialogs;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.widgets.Shell;

public class BaselineCreationDialog extends StatusDialog {

	public BaselineCreationDialog(Shell parentShell) {
		super(parentShell);
	}

}
