/*
 * Lists the active report templates from the wizard's runner in a single-selection table and
 * pushes the chosen template to this page and the wizard's artifact page. When the table is built,
 * its first row is preselected. Choosing a different row also tells the additional-information
 * page to rebuild. A link closes the wizard shell and passes the runner's template library URL and
 * cookies to the external launcher's publish flow. The remaining helpers measure label texts in
 * the dialog font to size columns, and subclasses supply the content type.
 */
package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rational.rpe.common.auth.AuthSessionInfo;
import com.ibm.rational.rpe.launcher.api.docspec.LauncherControler;
import com.ibm.rational.rpe.launcher.api.utils.LibraryAccessor;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.ext.PublishWizardConfigurator;
import com.ibm.rdm.ui.reporting.utils.ReportingException;
import com.ibm.rdm.ui.reporting.utils.TemplateLibraryResource;
import com.ibm.rdm.ui.reporting.utils.TemplateLibraryResource.TemplateResource;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Client report wizard page for choosing the report template.
 */
public abstract class ReportWizardTypePage extends ReportWizardPage 
{
	/**
	 * -1 means not yet measured; getGroupIndent fills and then reuses it.
	 */
	private int groupIndent = -1;
	private Table resultsTable = null;
	private Link otherRepotingOptionLink;
	/**
	 * Holds every template returned by the runner, inactive ones included, while the table shows
	 * only active ones, so rows are matched back to templates by name rather than by index.
	 */
	private List<TemplateResource> templates;
	private TemplateResource selectedTemplateResource;
	/**
	 * Last row chosen by the user, compared on each selection to ignore a repeated click.
	 */
	private TableItem selectedTypeItem;

	public ReportWizardTypePage(String name) {
		this(name, (String)null);
	}

	public ReportWizardTypePage(String name, String historyId) {
		super(name);
	}

	protected TemplateLibraryResource.TemplateResource getSelectedTemplate(){
		return selectedTemplateResource;
	}
	/**
	 * templateResource must not be null, because its location is read immediately to set the
	 * report type.
	 */
	protected void setSelectedTemplate(TemplateLibraryResource.TemplateResource templateResource){
		selectedTemplateResource = templateResource;
		setSelectedReportType(selectedTemplateResource.getLocation());
	}
	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		createResultsArea(composite);
		otherRepotingOptionLink = new Link(composite, SWT.SHADOW_NONE);
		otherRepotingOptionLink.setText("<A>"+ Messages.ReportTypeWizardPage_OtherReportingOption+"</A>");//$NON-NLS-1$ //$NON-NLS-2$
		otherRepotingOptionLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));		

		// The shell is disposed first, then the launcher's library list is replaced and saved, and
		// cookies are passed both globally and to the configurator before publishing starts.
		otherRepotingOptionLink.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				composite.getShell().dispose();
				// Clearing before adding leaves the runner's template library as the only stored
				// location.
				LibraryAccessor.getInstance().getLibraryLocations().clear();
				LibraryAccessor.getInstance().addLibraryLocations(new String [] { ((ReportClientWizard)getWizard()).getRunner().getTemplateLibraryURL().toString()});
				LibraryAccessor.getInstance().saveToStore();
				AuthSessionInfo.setCookies(((ReportClientWizard)getWizard()).getRunner().getCookies());
				LauncherControler.newDocumentSpecification(false);
				PublishWizardConfigurator publishWizardConfigurator = new PublishWizardConfigurator();
				publishWizardConfigurator.setCookies(((ReportClientWizard)getWizard()).getRunner().getCookies());
				LauncherControler.publish(publishWizardConfigurator);
			}
		});
		
		setControl(composite);
	}

	protected void createResultsArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(2,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(composite, SWT.WRAP | SWT.BEGINNING);
		GridData gd = new GridData(SWT.FILL);
		label.setLayoutData(gd);
		label.setText(Messages.ReportTypeWizardPage_AvailableReportTypes);

		resultsTable = new Table(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL| SWT.SINGLE | SWT.FULL_SELECTION );
		resultsTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Re-selecting the current row returns early, so the additional-information page
				// is not reset for no change.
				if (e.item.equals(selectedTypeItem))
					return;
				selectedTypeItem = (TableItem)e.item;

				final String templateName = resultsTable.getItem(resultsTable.indexOf(selectedTypeItem)).getText();

				// This page's template must be set first, because the artifact page is then given
				// getSelectedTemplate(); the additional-information page is flagged to refresh and
				// marked not restored so it rebuilds for the new template.
				setSelectedTemplate(getTemplate(templateName));
				((ReportClientWizard)getWizard()).getArtifactPage().setSelectedTemplate(getSelectedTemplate());

				((ReportClientWizard)getWizard()).getAdditionalInformationPage().setRefresh(true);
				((ReportClientWizard)getWizard()).getAdditionalInformationPage().setRestored(false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		resultsTable.setLayoutData(gd);
		// The table is filled while the control is created, so the wizard and its runner must
		// already be reachable.
		refreshTable();
	}

	protected void refreshTable()
	{
		// Emptying first keeps repeated refreshes from adding duplicate rows.
		resultsTable.removeAll();
		TableItem item;

		try {
			// If the runner throws, the error is only logged, the table stays empty and no
			// template is preselected.
			templates = ((ReportClientWizard)getWizard()).getRunner().getTemplatesList();
			for(int intCount=0;intCount<templates.size();intCount++)
			{
				if(templates.get(intCount).active())
				{
					item = new TableItem(resultsTable, SWT.NONE);
					item.setText(templates.get(intCount).getName());					
				}
			}
		} catch (ReportingException e) {

			RDMPlatform.log(RDMPlatform.getPluginId(), e);
		}
		// The first visible row is preselected: if the list is [A inactive, B active], row 0 shows
		// B, and B is found by name.
		if(resultsTable.getItemCount()> 0) {
			resultsTable.setSelection(0);
			setSelectedTemplate(getTemplate(resultsTable.getItem(0).getText()));
			((ReportClientWizard)getWizard()).getArtifactPage().setSelectedTemplate(getTemplate(resultsTable.getItem(0).getText()));
		}
	}

	/**
	 * Indexes the full list, inactive templates included, so it matches a table row index only
	 * when every template is active.
	 */
	protected TemplateResource getTemplate(int index)
	{
		return templates.get(index);
	}
	protected int getReportTypeSelectionIndex()
	{
		return resultsTable.getSelectionIndex();
	}
	/**
	 * Matches names ignoring case and returns the first hit, or null when nothing matches.
	 */
	protected TemplateResource getTemplate(String templateName){
		TemplateResource templateResource = null;
		for(int i=0; i<templates.size() ; i++){			
			if(templates.get(i).getName().equalsIgnoreCase(templateName)){
				templateResource = templates.get(i);
				break;				
			}
		}
		return templateResource;
	}
	
	protected int getGroupIndent() {
		// Measured once per page: the width of the name label text in the dialog font; the GC is
		// disposed right after use.
		if (groupIndent == -1) {
			GC gc = new GC(getShell());
			gc.setFont(JFaceResources.getDialogFont());
			groupIndent = gc.textExtent(RDMUIMessages.NewDocumentWizardPage_name).x;
			gc.dispose();
		}
		return groupIndent;
	}

	/*
	 * @return integer number to set the width for filling the labels text in the attributes composite
	 */	
	protected int getColumnWidth()
	{
		GC gc = new GC(getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int projectLabelWidth = gc.textExtent(RDMUIMessages.ProjectChooser_project).x;
		int folderLabelWidth = gc.textExtent(RDMUIMessages.FolderChooser_folder).x;
		int tagsLabelWidth =  gc.textExtent(RDMUIMessages.TagChooser_tags).x;
		gc.dispose();
		// Widest of the three labels: widths 40, 52 and 35 give 52.
		int firstColumnWidth = Math.max(projectLabelWidth, folderLabelWidth);
		firstColumnWidth = Math.max(firstColumnWidth, tagsLabelWidth);
		return firstColumnWidth;
	}	

	private void setFocus() {
	}

	/**
	 * Each concrete page supplies its own content type.
	 */
	abstract protected String getContentType();	

	// Override the wizard setVisible to call setFocus when shown
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			setFocus();
		}
	}

	public boolean canFlipToNextPage() {
		return super.canFlipToNextPage();		
	}

	/**
	 * Measures the same text as getGroupIndent but is recomputed on every call instead of cached.
	 */
	protected int getNameLabelWidth() {
		GC gc = new GC(getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int nameLabelWidth = gc.textExtent(RDMUIMessages.NewDocumentWizardPage_name).x;

		gc.dispose();
		return nameLabelWidth;
	}

	@Override
	protected void restorePageSettings() {
	}

	@Override
	protected void savePageSettings() {
	}

}
