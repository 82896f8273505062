package com.ibm.rdm.integration.ui.widget;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A line of a wizard page that shows a status: the icon of its severity and its message. A null
 * status, or one of severity OK or CANCEL, shows nothing.
 */
public class StatusLine extends Composite {

	private Label imageLabel;
	private Label messageLabel;

	public StatusLine(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		imageLabel = new Label(this, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		// WRAP with a filled, grabbing width makes long messages wrap within the page instead of
		// widening it.
		messageLabel = new Label(this, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	public void setStatus(IStatus status) {
		Image image = null;
		String message = ""; //$NON-NLS-1$
		if (status != null) {
			// OK and CANCEL match no case and get no image.
			switch (status.getSeverity()) {
			case IStatus.ERROR:
				image = Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
				break;
			case IStatus.WARNING:
				image = Dialog.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
				break;
			case IStatus.INFO:
				image = Dialog.getImage(Dialog.DLG_IMG_MESSAGE_INFO);
				break;
			}
			// A message shows only beside an icon, so an OK status with text still clears the
			// line.
			if (image != null) {
				message = status.getMessage();
			}
		}
		imageLabel.setImage(image);
		messageLabel.setText(message);
		// Lays out again because a new message can change the wrapped height.
		layout(true);
	}
}
