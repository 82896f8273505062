/*
 * Lets the user type a link to an external resource and checks it while they type. Each edit
 * refreshes the status line and re-checks completion. The text counts as valid only when both
 * java.net.URL and java.net.URI accept it, and completion and the warning use that same test.
 * getExternalURI turns the text into an EMF URI for callers.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Panel to enter a link to an external resource
 *
 */
public class ExternalResourcePanel extends Panel {
	private Text urlText;
	
	public ExternalResourcePanel(Composite parent, int style) {
		super(parent, style);
		// The controls must exist before updateStatus runs, since it reads urlText and writes to
		// statusLine.
		createControl();
		updateStatus();
	}
	
	/**
	 * Creates the list of controls within the panel
	 */
	protected void createControl() {
		// Two-column grid in which every row spans both columns, so each control takes a full
		// line.
		setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.setLayoutData(gridData);
		Label urlLabel = new Label(this, SWT.NONE);
		urlLabel.setText(RDMUIMessages.ExternalResourcePanel_link); 
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.horizontalSpan = 2;
		urlLabel.setLayoutData(gridData);
		
		urlText = new Text(this, SWT.BORDER | SWT.SINGLE);
		urlText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Runs on every keystroke, so the warning appears and disappears while typing.
				updateStatus();
				checkCompletion();
			}
		});
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		urlText.setLayoutData(gridData);
		
		Label infoLabel = new Label(this, SWT.NONE);
		infoLabel.setText(RDMUIMessages.ExternalResourcePanel_enter);
		infoLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalIndent = 5;
		gridData.horizontalSpan = 2;
		infoLabel.setLayoutData(gridData);
		
		// An empty label that takes the remaining vertical space, pushing the status line to the
		// bottom.
		Label filler = new Label(this, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		filler.setLayoutData(gridData);
		
		statusLine = new StatusLine(this);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		statusLine.setLayoutData(gridData);

	}
	
	/**
	 * Returns the URL text entered in the panel
	 */
	public String getURLText() {
		return urlText.getText();
	}
	
	/**
	 * Returns the URI entered in the panel
	 */
	public URI getExternalURI() {
		// Converts the current text with no validity check of its own, so invalid text is
		// converted too.
		return URI.createURI(urlText.getText(), true);
	}

	/**
	 * Set the value of the link target text field.
	 * @param linkTarget
	 */
	public void setLinkTarget(final String linkTarget) {
		// Null clears the field; in both cases the modify listener then refreshes the status.
		if (linkTarget == null)
			urlText.setText(""); //$NON-NLS-1$
		else
			urlText.setText(linkTarget);
	}
	
	/*
	 * @see Panel#isComplete()
	 */
	public boolean isComplete() {
		if (urlText.getText().length()>0 && isValidURL())
			return true;
		return false;
	}
	
	protected void updateStatus() {
		IStatus status;
		// Empty text and valid text both get a CANCEL status with an empty message, so only
		// invalid text carries a message: a WARNING with the syntax hint.
		if (urlText.getText().length() == 0) {
			String message = ""; //$NON-NLS-1$
			status = new Status(IStatus.CANCEL, RDMUIPlugin.getPluginId(), message);
		} else if (isValidURL()) {
			String message = ""; //$NON-NLS-1$
			status = new Status(IStatus.CANCEL, RDMUIPlugin.getPluginId(), message);
		} else {
			String message = RDMUIMessages.ExternalResourcePanel_syntax;
			status = new Status(IStatus.WARNING, RDMUIPlugin.getPluginId(), message);
		}
		statusLine.setStatus(status);
	}
	
	protected boolean isValidURL() {
		String text = urlText.getText();
		try {
			new URL(text);
		} catch (MalformedURLException e) {
			return false;
		}
		try {
			new java.net.URI(text);
		} catch (URISyntaxException e) {
			return false;
		}
		return true;
	}

}
