// Stand-in for the wizard page base class of the document-generation engine's data-extraction
// (ETL) user interface, which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.dataextraction.ui.wizards.internal;

import com.ibm.rational.etl.dataextraction.ui.wizards.ResourceWizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A page of a resource wizard. The page builds its widgets in {@link #composite}; the dialog calls
 * {@link #performPageFinish()} when the user leaves the page with Next or Finish.
 */
public abstract class BaseDataExtractionWizardPage extends WizardPage {

	/**
	 * What a page hands on to the wizard; pages that write straight to the model return null.
	 */
	public static class PageData {
	}

	/** Holds the page's widgets; made by {@link #createControl(Composite)}. */
	protected Composite composite;

	protected BaseDataExtractionWizardPage(String pageName) {
		super(pageName);
	}

	@Override
	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		initializePage();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			enterPage();
		}
	}

	@Override
	public IWizardPage getNextPage() {
		return findNextPage();
	}

	@Override
	public ResourceWizard getWizard() {
		return (ResourceWizard) super.getWizard();
	}

	protected abstract PageData collectPageData();

	/** Called each time the page is shown. */
	protected abstract void enterPage();

	/** The page that Next leads to, or null. */
	public abstract IWizardPage findNextPage();

	/** Sets the title and description; called once the page's composite exists. */
	protected abstract void initializePage();

	/** Writes the page's input to the wizard's helper and model. */
	public abstract void performPageFinish();
}
