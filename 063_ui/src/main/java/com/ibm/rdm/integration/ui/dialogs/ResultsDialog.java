/*
 * Shows a Results object in a resizable window with one OK button. The constructor only stores the
 * results; when the dialog opens, JFace calls configureShell for the title, createDialogArea to
 * build labels and lists from the results, and createButtonsForButtonBar.
 */
package com.ibm.rdm.integration.ui.dialogs;

import com.ibm.rdm.integration.common.Results;
import com.ibm.rdm.integration.ui.Messages;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the outcome of an operation: the items it made in the product, then the items it failed
 * on with the reason.
 */
public class ResultsDialog extends Dialog {

	private Results results;

	public ResultsDialog(Shell parentShell, Results results) {
		super(parentShell);
		// Adds SWT.RESIZE to the inherited style so the user can enlarge the window, and the lists
		// grow with it.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.results = results;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.ResultsDialog_title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		String[] successes = results.getSuccesses();
		Status[] errors = results.getErrors();
		// The singular type is used only for exactly one item, so 0 successes gives "0" with the
		// plural.
		String type = successes.length == 1 ? results.getType() : results.getTypePlural();
		new Label(composite, SWT.NONE).setText(MessageFormat.format(Messages.ResultsDialog_created,
				String.valueOf(successes.length), type, results.getProductName()));
		List created = new List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		created.setItems(successes);
		created.setLayoutData(listData());
		if (errors.length > 0) {
			type = errors.length == 1 ? results.getType() : results.getTypePlural();
			new Label(composite, SWT.NONE).setText(MessageFormat.format(Messages.ResultsDialog_failed,
					String.valueOf(errors.length), type));
			List failed = new List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			for (Status error : errors) {
				Throwable cause = error.getException();
				// A missing exception or message gives an empty reason, so the line ends in ": ".
				String reason = cause != null && cause.getMessage() != null ? cause.getMessage() : ""; //$NON-NLS-1$
				failed.add(error.getMessage() + ": " + reason); //$NON-NLS-1$
			}
			failed.setLayoutData(listData());
		}
		return composite;
	}

	/**
	 * Each list gets a new GridData, because SWT controls must not share one; lists start at 400
	 * by 100 and fill the extra space.
	 */
	private static GridData listData() {
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 400;
		data.heightHint = 100;
		return data;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
