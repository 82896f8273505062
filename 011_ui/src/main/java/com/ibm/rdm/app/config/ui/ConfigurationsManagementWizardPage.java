/*
 * A wizard page whose control is a composite holding one label with fixed text, and whose
 * areAllValid always returns false, so performBasicValidation marks the page invalid.
 */
package com.ibm.rdm.app.config.ui;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard page for managing configurations; currently only shows a placeholder label.
 */
public class ConfigurationsManagementWizardPage extends ConfigWizardPage
		implements IWizardPage {

	protected ConfigurationsManagementWizardPage(String pageName) {
		super(pageName);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent,0);
		GridLayout gl = new GridLayout();
		Label l = new Label(composite,256);
		l.setText("NOT IMPLEMENTED"); //$NON-NLS-1$
		composite.setLayout(gl);
		// Registers the composite as the page's control, which the wizard dialog displays for this
		// page.
		setControl(composite);
	}

	protected boolean areAllValid(boolean refreshUi) {
		return false;
	}
}
