/*
 * Wizard page that adds a snapshot group to the new-document page: a read-only text field shows
 * the chosen snapshot, and a button opens AssociateProjectSnapshotDialog to change it. snapshotURI
 * holds the choice: null for live artifacts, the FROM_REVIEW sentinel for a snapshot to be created
 * from a review, or otherwise a baseline URI. setStartDate and setCreatedFromLabel must come
 * before setDefaultSnapshot, because it reads both fields. setDefaultSnapshot must come before
 * createControl, because createControl copies its resulting title into the text field.
 */
package com.ibm.rdm.collection.ui.wizards;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;
import com.ibm.rdm.collection.ui.dialogs.AssociateProjectSnapshotDialog;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewCollectionWizardPage  extends NewDocumentWizardPage {

    /**
     * Label shown, and passed to the dialog as its selection, whenever no snapshot is chosen.
     */
    public final static String LIVE_ARTIFACTS = CollectionUIMessages.CollectionMessage_16 +" (" + CollectionUIMessages.CollectionMessage_17 + ")"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Owns the button image and is released in dispose.
	 */
	private LocalResourceManager resourceManager;
	
	private URI snapshotURI;
	private Text snapshotText;
	private String defaultSnapshot;
	private Date reviewStartDate;
	private Button snapshotButton;
	private String reviewTitle;
	/**
	 * Remembers the from-review pseudo-baseline, so chooseSnapshot can offer it in the dialog
	 * again.
	 */
	private URI specialTempURI;
	private String specialTempName;
	
	public NewCollectionWizardPage(String title) {
		super(title, null);
		setTitle(CollectionUIMessages.CollectionMessage_19);
		setDescription(CollectionUIMessages.CollectionMessage_20);
		setImageDescriptor(Icons.COLLECTION_WIZARD);
		resourceManager = new LocalResourceManager(JFaceResources.getResources());
	}
	
	public void createControl(Composite parent) {
		super.createControl(parent);
		
		Composite composite = (Composite) getControl();
		composite.setLayout(new GridLayout());
		
	    Group snapshotGroup = new Group(composite, SWT.NONE);
	    snapshotGroup.setLayout(new GridLayout(1, false));
	    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
	    gridData.horizontalIndent = getGroupIndent();
	    gridData.verticalAlignment = SWT.TOP;
		snapshotGroup.setLayoutData(gridData);
	    snapshotGroup.setText(CollectionUIMessages.CollectionMessage_14);		
	    
		Label snapshotLabel = new Label(snapshotGroup, SWT.LEFT);
		snapshotLabel.setText(CollectionUIMessages.CollectionMessage_15);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		snapshotLabel.setLayoutData(gridData);
		
		Composite textComposite = new Composite(snapshotGroup, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing=0;
		gridLayout.marginWidth=0;
		gridLayout.marginHeight=0;
		textComposite.setLayout(gridLayout);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textComposite.setLayoutData(gridData);

		snapshotText = new Text(textComposite, SWT.BORDER | SWT.SINGLE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		snapshotText.setLayoutData(gridData);
		// The field is disabled but kept white so it reads as a value; only this class changes its
		// text.
		snapshotText.setEnabled(false);
		snapshotText.setBackground(ColorConstants.white);
		// SWT rejects a null string here, so setDefaultSnapshot must have set defaultSnapshot
		// before the control is created.
		snapshotText.setText(defaultSnapshot);
		
		snapshotButton = new Button(textComposite, SWT.NONE);
		snapshotButton.setImage(resourceManager.createImage(com.ibm.rdm.baseline.ui.Icons.BASELINE));		
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		snapshotButton.setLayoutData(gridData);
		snapshotButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				chooseSnapshot();
			}
		});

		// Without a project the dialog has no project to list snapshots from, so the button stays
		// disabled.
		if (getProject() == null) {
			snapshotButton.setEnabled(false);
		} 
		
	}
	
	
	protected String getContentType() {
		return MimeTypeRegistry.COLLECTION.getMimeType();
	}
	
	public String getSelectedProjectName() {
		return getProject().getName();
	}
	
	public URI getSnapshotURI() {
		return snapshotURI ;
	}
	
	protected boolean needsTags() {
		return true;
	}
	
	/**
	 * A given URI is kept only if the page's project has that baseline. If none is left and a
	 * review date is set, a baseline created at that date is taken, or else, with create
	 * permission, the FROM_REVIEW sentinel labelled "from review" plus the title. Anything still
	 * unset falls back to live. Lookups use getProject(); the project argument is used only for
	 * the permission check.
	 */
	protected String setDefaultSnapshot(URI snapshotURI, Project project) {
		this.snapshotURI = snapshotURI;
		if (snapshotURI != null) {			
			BaselineEntry entry = BaselineUtil.getBaselineEntry(getProject().getJFSProject(),snapshotURI.toString());
			if (entry != null) {
				defaultSnapshot = BaselineUtil.getBaselineNameAndCreationDateString(entry);
			} else {
				this.snapshotURI = null;
			}
		} 
		if (this.snapshotURI == null && reviewStartDate != null) {
			List<BaselineEntry> baselines = BaselineUtil.loadBaselines(getProject().getJFSProject(), BaselineUtil.CreationDateComparator.INSTANCE);
			for(BaselineEntry baseline : baselines) {
				// Dates are compared by their toString text, which stops at seconds, so two dates
				// that differ only in milliseconds still match.
				if (baseline.getCreatedDate().toString().equals(reviewStartDate.toString())) {
					defaultSnapshot = BaselineUtil.getBaselineNameAndCreationDateString(baseline);
					this.snapshotURI = URI.createURI(baseline.getURI());
					break;
				} 
			}
			if (this.snapshotURI == null) {
				if (ProjectUtil.getInstance().hasPermission("com.ibm.rrs.createProjectSnapshot", project.getJFSProject())) { //$NON-NLS-1$
					defaultSnapshot = BaselineUtil.getBaselineNameAndCreationDateString(CollectionUIMessages.Wizard_FromReview + RDMConstants.SPACE + reviewTitle, reviewStartDate);
					this.snapshotURI = AssociateProjectSnapshotDialog.FROM_REVIEW;
					specialTempURI = AssociateProjectSnapshotDialog.FROM_REVIEW;
					specialTempName = defaultSnapshot;
				}
			}
		} 
		if (this.snapshotURI == null) {
			defaultSnapshot = LIVE_ARTIFACTS;
		}
		return defaultSnapshot;
	}
	
	/**
	 * Measures both strings in the dialog font and returns the wider one; the GC is disposed
	 * because it holds a native resource.
	 */
	protected int getNameLabelWidth() {
		GC gc = new GC(getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int nameLabelWidth = gc.textExtent("").x; //$NON-NLS-1$
		int descrLabelWidth = gc.textExtent(CollectionUIMessages.NewCollectionWizardPage_Description).x;
		gc.dispose();
		return Math.max( nameLabelWidth, descrLabelWidth);
	}

	
	/**
	 * Opens the dialog preselected with the current text and allows creation only with the
	 * create-snapshot permission. On OK, a null result means live artifacts and any other result
	 * is stored and named; on cancel nothing changes.
	 */
	private void chooseSnapshot() {
		String selection;
		if (snapshotText!= null) {
			selection = snapshotText.getText();
		} else {
			selection = LIVE_ARTIFACTS;
		}
		boolean allowCreation = ProjectUtil.getInstance().hasPermission("com.ibm.rrs.createProjectSnapshot", getProject().getJFSProject()); //$NON-NLS-1$
		AssociateProjectSnapshotDialog snapshotDialog = new AssociateProjectSnapshotDialog(getShell(), getProject().getJFSProject(), selection, allowCreation);
		if (specialTempURI == AssociateProjectSnapshotDialog.FROM_REVIEW) {
			// Re-adds the from-review entry, so reopening the dialog still lists the pending
			// snapshot.
			snapshotDialog.addBaseline(specialTempName, specialTempURI);
		}
		if (snapshotDialog.open() == Window.OK) {			
			URI snapshot = snapshotDialog.getSnapshot();
			// This check is false for null, which the next branch handles.
			if (snapshot instanceof URI) {
				snapshotURI = snapshot;
			} 
			if (snapshot == null) {
				snapshotText.setText(LIVE_ARTIFACTS);
				snapshotURI = null;
			} else {
				snapshotText.setText(snapshotDialog.getSnapshotName());
			}
		} 
	}

	
	public void dispose() {
		super.dispose();
		resourceManager.dispose();
	}

	public void setStartDate(Date reviewStart) {
		this.reviewStartDate = reviewStart;		
	}

	public void setNeedsLocationGroup(boolean needsLocationGroup) {
		this.needsLocationGroup = needsLocationGroup;
	}

	/**
	 * Needs createControl to have run. A disabled chooser with a template shows "from template"
	 * plus the template name; every other case shows the live label, and snapshotURI is left
	 * untouched.
	 */
	protected void enableSnapshotChooser(boolean enable, String templateName) {
		snapshotButton.setEnabled(enable);
		if (templateName != null && !enable) {
			snapshotText.setText(CollectionUIMessages.Wizard_FromTemplate + RDMConstants.SPACE + templateName);
		} else {
			snapshotText.setText(LIVE_ARTIFACTS);
		}
	}

	/**
	 * Stored as the review title that setDefaultSnapshot uses when naming a from-review snapshot.
	 */
	public void setCreatedFromLabel(String createdFromLabel) {
		this.reviewTitle = createdFromLabel;
	}
}
