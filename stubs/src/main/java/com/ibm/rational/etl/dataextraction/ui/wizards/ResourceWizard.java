// Stand-in for the resource wizard of the document-generation engine's data-extraction (ETL)
// user interface, which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.dataextraction.ui.wizards;

import com.ibm.rational.etl.data.model.ResourceGroup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard that adds resources to a resource group. Subclasses put their pages before the
 * resource page that {@link #addPages()} adds; Finish is offered only on pages registered with
 * {@link #addLastPage(IWizardPage)}.
 */
public class ResourceWizard extends Wizard {
	private final DataExtractionHelper helper = new DataExtractionHelper();
	private final List<IWizardPage> lastPages = new ArrayList<IWizardPage>();

	public ResourceWizard(ResourceGroup group) {
		helper.setDataSource(group);
		helper.setDataSourceUrl(group.getUrl());
	}

	@Override
	public void addPages() {
		ResourceSelectionPage page = new ResourceSelectionPage();
		addPage(page);
		addLastPage(page);
	}

	public void addLastPage(IWizardPage page) {
		lastPages.add(page);
	}

	public DataExtractionHelper getHelper() {
		return helper;
	}

	@Override
	public boolean canFinish() {
		IWizardPage current = getContainer().getCurrentPage();
		return lastPages.contains(current) && current.isPageComplete();
	}

	/**
	 * The pages have written their input when they were left, so nothing is left to do.
	 */
	@Override
	public boolean performFinish() {
		return true;
	}
}
