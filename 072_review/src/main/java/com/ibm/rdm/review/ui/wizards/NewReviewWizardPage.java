package com.ibm.rdm.review.ui.wizards;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.widget.LabelField;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class NewReviewWizardPage extends WizardPage {

	/**
	 * Exposed only through getContentType; the page itself does not use it.
	 */
	private static final String contentTypeID = HttpContentTypes.RRCParticipantResult.getMimeType();

	private String artifactDescription = ""; //$NON-NLS-1$
	private String fileName;
	private Project project;
	private LabelField fileNameText;
	private Button informal;
	private Button formal;
	/**
	 * Starts true to match the formal radio button, which is selected by default. It changes only
	 * through the radio listeners.
	 */
	private boolean isFormal = true;

	public NewReviewWizardPage() { 
		super(Messages.NewReviewWizard_Review); 
		setTitle(Messages.NewReviewWizardPage_Review);
		setDescription(Messages.NewReviewWizardPage_Create_A_Review);
		setImageDescriptor(Icons.REVIEW_WIZBAN);
	}
	
	public String getResourceName() {
		return fileName;
	}

	public void setProject(final Project project) {
		this.project = project;
	}

	public void createControl(Composite parent) { 
		
		//Create the root composite
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// File Name Field
		int labelWidth = getNameLabelWidth();
		// Both fields share the width of the wider of their two labels, so their input columns
		// line up.
		fileNameText = new LabelField(composite, SWT.NONE, labelWidth, 0);
		fileNameText.setLabelValue(RDMUIMessages.NewDocumentWizardPage_name);
		fileNameText.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				fileName = fileNameText.getResourceValue();
				setPageComplete(validatePage());
			}});
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		fileNameText.setLayoutData(gd);
		// Validate once before any typing, so the page starts incomplete until a non-blank name is
		// entered.
		setPageComplete(validatePage()); // Callback to initialize page state 
		
		final LabelField descriptionField = new LabelField(composite, SWT.NONE, labelWidth, 0);
		descriptionField.setLabelValue(Messages.NewReviewWizardPage_Description);
		descriptionField.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				artifactDescription = descriptionField.getResourceValue();
				// The description never affects completeness. Validation here only refreshes the
				// page state.
				setPageComplete(validatePage());
			}});
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		descriptionField.setLayoutData(gd);
		
		// This is where formal and informal will be set .
		createReviewTypeContent(composite);
		setControl(composite);
	}
	
	
	/**
	 * Subclasses extend this and attach listeners through getFormalButton and getInformalButton.
	 * Both buttons exist only after this method has run.
	 */
	protected Composite createReviewTypeContent(final Composite parent) {
		// This is where formal and informal will be set .
		final Composite composite = new Composite(parent,SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		composite.setLayout(gridLayout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		composite.setLayoutData(gd);
		
		final Label type =new Label (composite, SWT.NONE);
		type.setText(Messages.NewReviewWizardPage_Review_Type);
		formal = new Button(composite, SWT.RADIO);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		formal.setLayoutData(gd);
		formal.setText(Messages.NewReviewWizardPage_Formal);
		// Selected by default, to match isFormal's initial value.
		formal.setSelection(true);
		formal.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				isFormal = formal.getSelection();
			}});

		Label formalDescription =new Label (composite, SWT.WRAP );
		final GridData formalGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		formalDescription.setText(Messages.NewReviewWizardPage_Formal_Description);
		// The number of characters can vary depending on the language, but by default
		// we start with the textwidth being set to a fraction of the shells space.
		formalGridData.widthHint = getShell().getClientArea().width/4;
		// We want left justification of all description texts.
		formalGridData.horizontalIndent=15;
		formalDescription.setLayoutData(formalGridData);

		informal =new Button (composite, SWT.RADIO);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		informal.setLayoutData(gd);
		informal.setText(Messages.NewReviewWizardPage_Informal);
		informal.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				isFormal = !informal.getSelection();
			}});

		final Label informalDescription = new Label (composite, SWT.WRAP);
		final GridData informalGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		informalDescription.setText(Messages.NewReviewWizardPage_Informal_Description);
		// The number of characters can vary depending on the language, but by default
		// we start with the textwidth being set to a fraction of the shells space.
		informalGridData.widthHint = getShell().getClientArea().width/4;
		// We want left justification of all description texts.
		informalGridData.horizontalIndent=15;
		informalGridData.minimumWidth=10;
		informalDescription.setLayoutData(informalGridData);

		// Relayout on shell focus loss, so the wrapped descriptions are re-measured.
		getShell().addListener(SWT.FocusOut, new Listener(){
			public void handleEvent(Event event) {
				parent.layout();
			}});

		return composite;
	}
	
	/**
	 * Calculates the width of the widest of the project, folder and tags labels.
	 * @return the width of the first column
	 */
	protected int getColumnWidth() {
		// A GC holds a native resource, so it is disposed right after measuring. The dialog font
		// is set first so widths match the rendered labels.
		GC gc = new GC(this.getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int projectLabelWidth = gc.textExtent(RDMUIMessages.ProjectChooser_project).x;
		int folderLabelWidth = gc.textExtent(RDMUIMessages.FolderChooser_folder).x;
		int tagsLabelWidth = gc.textExtent(RDMUIMessages.TagChooser_tags).x;
		gc.dispose();
		int firstColumnWidth = Math.max(projectLabelWidth, folderLabelWidth);
		firstColumnWidth = Math.max(firstColumnWidth, tagsLabelWidth);
		return firstColumnWidth ;
	}

	/**
	 * returns the content type associated with the RRCParticipantResult.
	 * @return
	 */
	protected String getContentType() {
		return contentTypeID;
	}

	public String getArtifactDescription() {
		return artifactDescription ;
	}
	

	public String getSelectedProjectName() {
		return project.getName();
	}
	
	protected boolean needsTags() {
		return false;
	}
	
	/**
	 * Calculates the width of the widest of the name and description labels,
	 * so that both fields are aligned.
	 */
	protected int getNameLabelWidth() {
		GC gc = new GC(this.getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int w1 = gc.textExtent(RDMUIMessages.NewDocumentWizardPage_name).x;
		int w2 = gc.textExtent(Messages.NewReviewWizardPage_Description).x;
		gc.dispose();
		
		return Math.max(w1, w2);
	}

	protected boolean validateFileName(String name) { 
		// Names that are null, empty or only whitespace are rejected.
		if( name == null || name.trim().length() == 0 ) 
			return false;
		return true;
	} 	
	
	protected boolean validateRepo(Repository repo) { 
		if(repo == null) { 
			this.setMessage(RDMUIMessages.NewDocumentWizardPage_add);
		} else { 
			this.setMessage(null); 
		} 
		
		if (repo == null) { 
			return false;
		} 
		return true;
	}
	
	public boolean isFormal() { 
		return isFormal;
	}
	
	protected boolean validatePage() { 
		
		// Only the name decides completeness. The repository is not checked here.
		if(!validateFileName(fileName))
			return false;
		this.setErrorMessage(null);
		this.setMessage(null);
		return true;
	} 

	protected Button getFormalButton() {
		return formal;
	}
	
	protected Button getInformalButton() {
		return informal;
	}
	

}
