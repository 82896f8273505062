/*
 * Existing-resource panel with an extra checkbox that asks whether requirement text should be
 * appended to the chosen requirement. In fixed-append mode the checkbox is removed and appending
 * is always reported.
 */
package com.ibm.rdm.linking.requirements.ui;

import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.ui.widget.ExistingResourcePanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ExistingRequirementPanel extends ExistingResourcePanel {

	private Button appendButton;
	private boolean append;

	public ExistingRequirementPanel(Composite parent, int style) {
		this(parent, style, false);
	}

	public ExistingRequirementPanel(Composite parent, int style, boolean append) {
		super(parent, style);
		// The superclass constructor has already run createControl while append was still false,
		// so the checkbox exists at this point and is disposed here.
		if (append) {
			this.append = append;
			appendButton.dispose();
		}
	}

	@Override
	protected void createControl() {
		super.createControl();
		if (!append) {
			appendButton = new Button(this, SWT.CHECK);
			appendButton.setText(Messages.ExistingRequirementPanel_AppendReq);
		}
	}

	public boolean shouldAppend() {
		// Reports true in fixed-append mode; otherwise it reports the checkbox state, guarded
		// against a disposed button.
		return append || (!appendButton.isDisposed() && appendButton.getSelection());
	}
}
