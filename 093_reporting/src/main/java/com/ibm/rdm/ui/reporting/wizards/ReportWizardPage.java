package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.reporting.ReportingActivator;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;

/**
 * Base page for report wizards. It persists settings under one REPORT_SECTION, with a subsection
 * per name the caller chooses.
 */
public abstract class ReportWizardPage extends WizardPage {

	/**
	 * Super constructor
	 * @param pageName
	 */
	public ReportWizardPage(String pageName) {
		super(pageName);
	}

	/**
	 * Super constructor
	 * @param pageName
	 * @param title
	 * @param titleImage
	 */
	public ReportWizardPage(String pageName, String title,
			ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}
	
	/**
	 * Save any setting specified by this page
	 */
	protected abstract void savePageSettings();
	
	/**
	 * Restore any saved settings specified for this page
	 */
	protected abstract void restorePageSettings();

	//Root report section, this contains the settings of the various projects.
	private static final String REPORT_SECTION = "REPORT_SECTION";

	// Stores the report type selected in the previous wizard page.
	private static String reportType = "";//$NON-NLS-1$

	/**
	 * Method to set the selected report type.
	 * @param reportType
	 */
	public static void setSelectedReportType(String reportType) {
		ReportWizardPage.reportType = reportType;
	}

	/**
	 * Method that returns the string identifying the report type
	 * @return String
	 */
	public static String getSelectedReportType() {
		return ReportWizardPage.reportType;
	}
	
	
	private IDialogSettings reportSection;
	
	/**
	 * Util function to get the Report's main section
	 * @return
	 */
	private IDialogSettings getReportRootSection() {
		// The section is looked up once and cached. The wizard's own settings are preferred, with
		// the plug-in's settings used as a fallback. A null result is not cached, so lookup is
		// retried on the next call.
		if (reportSection == null) {
			IDialogSettings dlgSettings = getWizard().getDialogSettings();
			if (dlgSettings == null) {
				dlgSettings = ReportingActivator.getDefault().getDialogSettings();
				if (dlgSettings == null)
					return null;
			}
			reportSection = dlgSettings.getSection(REPORT_SECTION);
			if (reportSection == null) {
				reportSection = dlgSettings.addNewSection(REPORT_SECTION);
			}
		}
		return reportSection;
	}
	
	
	/**
	 * Util function to save dialog settings.
	 * 
	 * @param key
	 *           setting key.
	 * @param value
	 *           setting value.
	 */
	protected void put(String key, String value) {
		IDialogSettings section = getReportRootSection();
		if (section != null) {
			section.put(key, value);
		}
	}


	/**
	 * Retrieve a report sub-section
	 * 
	 * @param sectionName
	 *        Sub-section's name
	 * @return
	 */
	private IDialogSettings getReportSubSection(String sectionName) {
		IDialogSettings section = getReportRootSection();
		if (section == null)
			return null;
		
		// A missing subsection is created, so even a read through get() adds an empty subsection
		// for that name.
		IDialogSettings subSection = section.getSection(sectionName);
		if (subSection == null) {
			subSection = section.addNewSection(sectionName);
		}
		
		return subSection;
	}
	
	/**
	 * Util function to save dialog settings.
	 * 
	 * @param key
	 *           setting key.
	 * @param value
	 *           setting value.
	 */
	protected void put(String subSectionName, String key, String value) {
		//Get report type sub section
		IDialogSettings typeSection = getReportSubSection(subSectionName);
		if (typeSection != null) {
			typeSection.put(key, value);
		}
	}

	/**
	 * Function to retrieve the stored settings for each report type.
	 * 
	 * @param key
	 *           setting key.
	 * @return
	 */
	protected String get(String key) {
		IDialogSettings section = getReportRootSection();
		if (section == null)
			return null;
		
		return section.get(key);
	}

	/**
	 * Function to retrieve the stored settings for each report type.
	 * 
	 * @param key
	 *           setting key.
	 * @return
	 */
	protected String get(String subSectionName, String key) {
		//Get report type sub section
		IDialogSettings typeSection = getReportSubSection(subSectionName);
		if (typeSection == null)
			return null;
		
		return typeSection.get(key);
	}

	private boolean restored = false;
	/**
	 * Are Page settings restored?
	 * @return
	 */
	protected boolean isRestored() {
		return restored;
	}
	
	/**
	 * Set Page settings restored state
	 * @param restored
	 */
	protected void setRestored(boolean restored) {
		this.restored = restored;
	}
	
	/**
	 * Get the project that is currently being affected by this report
	 * @return Null if not able to return a project.
	 */
	protected Project getContextProject()
	{
		IWizard wizard = getWizard();
		// Pages hosted by any wizard other than ReportWizard have no context project. In that case
		// saving and restoring settings does nothing.
		if (false == wizard instanceof ReportWizard)
			return null;
		
		ReportWizard reportWizard = (ReportWizard)getWizard();
		return reportWizard.getContextProject();
	}
}
