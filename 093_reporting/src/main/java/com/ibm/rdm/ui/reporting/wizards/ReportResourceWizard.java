package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.ReportingActivator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

public class ReportResourceWizard extends ReportClientWizard {
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		// The banner image is set after super.init so it is in place before any page is created.
		setDefaultPageImageDescriptor(ReportingActivator.imageDescriptorFromPlugin("com.ibm.rdm.ui.reporting", "icons/full/wizban/reporting-wizban.png")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected IWizardPage getMainPage()  {
		
		// This page is built for the type choice alone and asks for no content type, so
		// getContentType returns an empty string.
		IWizardPage page = new ReportWizardTypePage(Messages.ReportWizard_CreateReport) {
			// The wizard main page is where the user picks the type of report
			// to be created; no specific content type is required.
			protected String getContentType()
			{
				return "";//$NON-NLS-1$
			}
		};
		
		page.setTitle(Messages.ReportWizard_SelectReportType);
		page.setDescription(Messages.ReportWizard_SelectReportTypeToGenerate);
		
		return page;
	}
		
	public String getWindowTitle(){
		return Messages.ReportWizard_CreateReport;
	}

	
}
