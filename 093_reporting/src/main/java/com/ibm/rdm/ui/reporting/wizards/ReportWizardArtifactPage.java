/*
 * Shows the artifacts a report will cover in a multi-select table beside Add and Remove buttons.
 * The artifacts list and the table rows must stay index-aligned, because Remove deletes from both
 * by the table's selection indices. Each time the page is shown, refreshTable reloads the list
 * from the wizard's runner when the template set through setSelectedTemplate differs by name from
 * the one last loaded, or when none has been loaded yet. Add opens a dialog seeded from the
 * wizard's type and location pages and appends the result unless its id is already listed. The
 * page counts as complete only while the list is non-empty.
 */
package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.ui.CreateAddArtifactDialog;
import com.ibm.rdm.ui.reporting.ui.CreateAddArtifactDialog.ArtifactCreateType;
import com.ibm.rdm.ui.reporting.utils.ArtifactList.ArtifactDetail;
import com.ibm.rdm.ui.reporting.utils.ReportingException;
import com.ibm.rdm.ui.reporting.utils.TemplateLibraryResource.TemplateResource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ReportWizardArtifactPage extends ReportWizardPage {

	/**
	 * Row i always shows artifacts.get(i); Remove depends on this alignment.
	 */
	private Table resultsTable = null;
	private TemplateResource templateResource;
	private Label reportTypesLabel;
	/**
	 * Stays null until refreshTable first loads it, unless setArtifacts supplies one.
	 */
	private List<ArtifactDetail> artifacts;
	private Button buttonAdd;
	private Button buttonRemove;
	private Composite composite;
	
	/**
	 * The template to display, compared by name with lastSelectedTemplateResource to decide
	 * whether the list must be fetched again.
	 */
	private TemplateResource selectedTemplateResource;
	/**
	 * The template the current list was loaded for; null forces a fetch on the next refresh.
	 */
	private TemplateResource lastSelectedTemplateResource;
	/**
	 * Set by addArtifact so the next refreshTable rebuilds the rows from the current list without
	 * fetching; cleared after the rebuild.
	 */
	private boolean artifactAdded=false; 
	
	protected TemplateResource getSelectedTemplate() {
		return selectedTemplateResource;
	}

	protected void setSelectedTemplate(TemplateResource templateResource) {
		this.selectedTemplateResource = templateResource;
	}

	public ReportWizardArtifactPage(String pageName, String title,
			ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	public ReportWizardArtifactPage(String pageName) {
		super(pageName);
	}

	public TemplateResource getTemplateResource() {
		return templateResource;
	}
	
	public List<ArtifactDetail> getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(List<ArtifactDetail> artifacts) {
		this.artifacts = artifacts;
	}
	
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.None);
		GridLayout gridLayoutComposite = new GridLayout();
		gridLayoutComposite.makeColumnsEqualWidth = false;
		composite.setLayout(gridLayoutComposite);
        
        reportTypesLabel = new Label(composite, SWT.WRAP | SWT.SHADOW_NONE);
		reportTypesLabel.setText(Messages.ReportArtifactWizardPage_ArtifactsIncludedInReport);
		reportTypesLabel.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,true,false));
		
		// The results area holds the artifact table and the Add and Remove buttons.
		createResultsArea(composite);
		
		this.setControl(composite);
	}
	
	protected void createResultsArea(Composite parent) {
		composite = new Composite(parent, SWT.None);
		GridLayout gridLayoutComposite = new GridLayout();
		gridLayoutComposite.makeColumnsEqualWidth = false;
		gridLayoutComposite.numColumns = 2;
		composite.setLayout(gridLayoutComposite);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		// Replaces the layout data and the text set in createControl; refreshTable later
		// overwrites the text again with the row count.
		reportTypesLabel.setLayoutData(new GridData(GridData.FILL));
		reportTypesLabel.setText(Messages.ReportArtifactWizardPage_ArtifactsIncludedInReport + ":"); //$NON-NLS-1$
		
		resultsTable = new Table(composite, SWT.MULTI | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		resultsTable.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
			@Override
			public void widgetSelected(SelectionEvent event) {
			}
		});
		// The table fills the first of the two columns and takes the extra space, leaving the
		// button column at its natural width.
		GridData gridDataResultTable = new GridData(GridData.FILL_BOTH);
		gridDataResultTable.horizontalSpan = 1;
		gridDataResultTable.grabExcessHorizontalSpace = true;
		gridDataResultTable.grabExcessVerticalSpace = true;
		resultsTable.setLayoutData(gridDataResultTable);
		
		Composite buttonComposite = new Composite(composite, SWT.None);
		GridLayout gridLayoutbuttonComposite = new GridLayout();
		gridLayoutbuttonComposite.numColumns = 1;
		GridData gridDataButtonComposite = new GridData(GridData.FILL, GridData.FILL,
				false, true);
		buttonComposite.setLayout(gridLayoutbuttonComposite);
		buttonComposite.setLayoutData(gridDataButtonComposite);
		
		buttonAdd = new Button(buttonComposite, SWT.NONE);
		GridData gridDataButtonAdd = new GridData(SWT.LEFT, SWT.TOP,
				false, false);
		buttonAdd.setText(Messages.ReportArtifactWizardPage_Add);
		buttonAdd.setLayoutData(gridDataButtonAdd);
		buttonAdd.addSelectionListener(buttonAddListener);

		buttonRemove = new Button(buttonComposite, SWT.NONE);
		GridData gridDataButtonRemove = new GridData(SWT.LEFT, SWT.TOP,
				false, false);
		buttonRemove.setText(Messages.ReportArtifactWizardPage_Remove);
		buttonRemove.setLayoutData(gridDataButtonRemove);
		buttonRemove.addSelectionListener(buttonRemoveListener);

		adjustButtonSizes();
	}

	/**
	 * Copies the whole size of the wider button onto the other, for example Remove (80,25) and Add
	 * (60,25) makes Add (80,25); on equal widths Remove takes Add's size.
	 */
	protected void adjustButtonSizes() {
		// adjust button sizes to be the same
		Point ptRemoveSize = buttonRemove.getSize();
		Point ptAddSize = buttonAdd.getSize();
		if (ptRemoveSize.x > ptAddSize.x) {
			buttonAdd.setSize(ptRemoveSize);
		} else {
			buttonRemove.setSize(ptAddSize);
		}
	}

	protected SelectionListener buttonAddListener = new SelectionListener() {
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}

		public void widgetSelected(SelectionEvent e) {
			if (e.getSource().equals(buttonAdd)) {
				// The dialog is limited to the seed content type of the template chosen on the
				// wizard's type page.
				CreateAddArtifactDialog dialog = new CreateAddArtifactDialog(
						composite.getShell(),((ReportClientWizard)getWizard()).getTypePage().getSelectedTemplate().getSeedContentType());

				FolderTag folder = null;
				// get default repo.
				Repository defaultRepo = ((ReportClientWizard)getWizard()).getLocationPage().getSelectedRepository();
				URL sourceURL = defaultRepo.getUrl();
				if (sourceURL != null) {
					defaultRepo = RepositoryList.getInstance()
							.findRepositoryForResource(sourceURL);
					folder = ((ReportClientWizard)getWizard()).getLocationPage().getFolder();
				}
				dialog.setDefaultFolder(folder);
				dialog.setDefaultRepository(defaultRepo);
				dialog.setDefaultCreateType(ArtifactCreateType.EXISTING);

				// Only OK adds anything; the page is marked complete even when the chosen artifact
				// was a duplicate and was skipped.
				if (dialog.open() == IDialogConstants.OK_ID) {
					addArtifact(dialog.getArtifactDetail());
					//set page to complete if OK was clicked.
					setPageComplete(true);
				}
			}
		}
	};
	
	/**
	 * Ids are compared ignoring case over the whole list, so "ABC" and "abc" count as the same
	 * artifact; a duplicate is dropped without refreshing the table.
	 */
	protected void addArtifact(ArtifactDetail detail) {
		boolean itemExists = false;
		
		for (int i = 0; i < artifacts.size(); i++) {
			if(artifacts.get(i).getId().equalsIgnoreCase(detail.getId())) { 
				itemExists = true;
			}
		}
		
		if (!itemExists) {
			artifacts.add(detail);
			// Makes refreshTable redraw the rows from the list as it is, instead of fetching a new
			// list.
			artifactAdded=true;
			refreshTable();
		}
	}

	protected SelectionListener buttonRemoveListener = new SelectionListener() {
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}

		public void widgetSelected(SelectionEvent e) {
			if (e.getSource().equals(buttonRemove)) {
				int[] selectedIndices = resultsTable.getSelectionIndices();
				if (selectedIndices.length == 0) return;
			
				// Each selected slot is nulled first and the survivors copied afterwards; removing
				// one at a time would shift later indices, so with rows 1 and 3 selected, deleting
				// row 1 would move the old row 3 to index 2.
				if (selectedIndices.length > 1) {
					for (int i = 0; i < selectedIndices.length; i++) {
						int selectedIndex = selectedIndices[i];
						// set the selected items in the service list to null
						artifacts.set(selectedIndex, null);
					}
					// Now remove those selected items from the list
					List<ArtifactDetail> remainingArtifacts = new ArrayList<ArtifactDetail>(
							resultsTable.getItemCount() - selectedIndices.length);
					for (ArtifactDetail artifact : artifacts) {
						if (artifact == null)
							continue;
						remainingArtifacts.add(artifact);
					}
		
					artifacts = remainingArtifacts;
				} else {
					// A single selection is removed by index directly.
					artifacts.remove(selectedIndices[0]);
				}
			
				// The table drops the same indices, which keeps rows aligned with the list.
				resultsTable.remove(selectedIndices);
			
				// ensure one item is still selected
				int count = resultsTable.getItemCount();
				if (selectedIndices.length == 1) {
					if (selectedIndices[0] >= count) {
						resultsTable.select(count - 1);
					} else {
						resultsTable.select(selectedIndices[0]);
					}
				} else {
					if (count > 0) {
						resultsTable.select(count - 1);
					}
				}
				// The label shows the number of rows left.
				reportTypesLabel.setText(NLS.bind(Messages.ReportArtifactWizardPage_ArtifactsIncludedInReport, Integer.toString(count)));
				
				// Removal only ever clears completeness; Add and setVisible set it again.
				if (count == 0){
					setPageComplete(false);
				}
			}
		}
	};


	protected void refreshTable() {
		// Check for a change in template
		if (lastSelectedTemplateResource!= null&&!(selectedTemplateResource.getName().equalsIgnoreCase(lastSelectedTemplateResource.getName()))){
			artifacts=null;
		}
		
		// Rebuild the table when there are no artifacts, no template was loaded
		// before, or an artifact was just added
		if (artifacts == null || lastSelectedTemplateResource == null || artifactAdded) {
			resultsTable.removeAll();

			try {
				// The list is fetched only when there is none or no template was loaded before;
				// after an Add the existing list is just redrawn.
				if (artifacts== null || lastSelectedTemplateResource == null)
					artifacts = ((ReportClientWizard) getWizard()).getRunner()
							.getArtifactsList(selectedTemplateResource.getSeedContentType());

				if (artifacts != null) {
					// Each row shows the artifact name, followed by the shortened id in brackets
					// when getArtifactIdForDisplay returns one.
					for (int intCount = 0; intCount < artifacts.size(); intCount++) {
						TableItem item = new TableItem(resultsTable, SWT.NONE);

						ArtifactDetail artifactDetail = artifacts.get(intCount);
						String artifactIdForDisplay = getArtifactIdForDisplay(artifactDetail.getId());
						if (artifactIdForDisplay == null) {
							item.setText(artifactDetail.getName());
						} else {
							item.setText(artifactDetail.getName() + " " + artifactIdForDisplay); //$NON-NLS-1$
						}
						item.setImage(artifacts.get(intCount).getImage());
					}
					// The first row is selected whenever the table is rebuilt from a list.
					resultsTable.select(0);
				}
				// Update the last selected template to the template just selected
				lastSelectedTemplateResource=selectedTemplateResource;
			} catch (ReportingException e) {
				// If fetching fails the error is logged, and the list and the table stay empty.
				RDMPlatform.log(RDMPlatform.getPluginId(), e);
				artifacts = new ArrayList<ArtifactDetail>();
			}
			
			// Reset the content changed flag
			if (artifactAdded)
				artifactAdded=false;
		}
		
		// The count comes from the table rows, so it also holds when the block above was skipped.
		reportTypesLabel.setText(NLS.bind(Messages.ReportArtifactWizardPage_ArtifactsIncludedInReport, Integer.toString(resultsTable.getItemCount())));
		reportTypesLabel.pack();
		
		// Collection logic
		if (((ReportClientWizard) getWizard()).getRunner().getCollectionId().compareTo("") != 0) {
			// a collection is set, so artifacts cannot be added or removed
			buttonAdd.setEnabled(false);
			buttonRemove.setEnabled(false);
		
		} else{ // the Reviews template only allows removing artifacts
			
			// The template name is matched ignoring case.
			if (selectedTemplateResource.getName().equalsIgnoreCase("Reviews")){ //$NON-NLS-1$
				buttonAdd.setEnabled(false);
				buttonRemove.setEnabled(true);
			}
			else{
				buttonAdd.setEnabled(true);
				buttonRemove.setEnabled(true);
			}
		}
		
	}

	/**
	 * Returns the part of the id after the first "rrc", cut at the first '?', in brackets; for
	 * example "a/rrc/b7?x=1" gives "(/b7)". Ids that are null or lack "rrc" give null, and the
	 * caller then shows only the name.
	 */
	protected String getArtifactIdForDisplay(String fullId) {
		if (fullId == null || !fullId.contains("rrc")) {  //$NON-NLS-1$
			return null;
		}

		int indexOf = fullId.indexOf("rrc"); //$NON-NLS-1$
		if (indexOf != -1) {
			fullId = fullId.substring(indexOf + "rrc".length(), fullId.length()); //$NON-NLS-1$
		}

		indexOf = fullId.indexOf('?');
		fullId = (indexOf == -1) ? fullId : fullId.substring(0, indexOf);

		StringBuffer sb = new StringBuffer();
		sb.append('(');
		sb.append(fullId);
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Refreshing on every show picks up a template changed on an earlier page; a null list after
	 * refresh leaves the completeness state unchanged.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			refreshTable();
			adjustButtonSizes();
			
			
			if (artifacts != null) {
				setPageComplete(artifacts.size() > 0);
			}
		}
	}
	
	/**
	 * Moving on also needs at least one artifact in the list.
	 */
	@Override
	public boolean canFlipToNextPage() {
		if (super.canFlipToNextPage()) {
			if (artifacts.size() > 0) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void restorePageSettings() {
		setRestored(true);
	}

	@Override
	protected void savePageSettings() {
	}

}
