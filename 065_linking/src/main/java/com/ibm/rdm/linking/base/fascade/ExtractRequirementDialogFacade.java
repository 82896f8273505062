/*
 * Supplies the default extract-requirement facade: getDefault ignores its dialog argument and
 * returns a fresh anonymous subclass whose createExistingPanel returns null.
 */
package com.ibm.rdm.linking.base.fascade;

import com.ibm.rdm.linking.requirements.ui.ExtractRequirementDialog;

import org.eclipse.swt.widgets.Composite;

public class ExtractRequirementDialogFacade {
	public static ExtractRequirementDialogFacade getDefault(ExtractRequirementDialog extractRequirementDialog) {
		return new ExtractRequirementDialogFacade() {};
	}
	public Composite createExistingPanel(Composite parent) { return null; }
}
