/*
 * Builds an SWT form for choosing a content type, project, folder, tags and name for a new
 * repository resource, then creates that resource through the new-document wizard registered for
 * the chosen type. createControl lays out the widgets from the given MIME type list and seeds the
 * project and repository from the workbench selection; addListeners then wires each control so
 * that edits clear resourceCreated and re-run checkCompletion, which reports isComplete to the
 * panel listeners. A resource is made either interactively through the Advanced button, which
 * opens the wizard dialog and copies the created resource's name, project and folder back into the
 * form, or silently through createNewResource, which runs the wizard's finish step without showing
 * it. The flags creatingResource and resourceCreated are shared by both paths, so the field
 * updates that follow a successful dialog do not erase the record that a resource already exists.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

public class NewResourcePanel extends Panel
{
	private Text resourceNameText;
	private Button advancedButton;
	private ProjectChooser projectChooser;
	private FolderChooser folderChooser;
	private TagChooser tagChooser;
	protected Combo type;
	/**
	 * Content types offered in the combo, in the same order as its items, so a combo selection
	 * index maps straight into this list.
	 */
	private List<MimeType> newTypes;
	/**
	 * Stays null until the user picks a type; while it is null, isComplete returns false and the
	 * Advanced button stays disabled.
	 */
	private MimeType selectedContentType = null;
	/**
	 * URI of the resource created by either wizard path, returned by getNewURI; null until one of
	 * them succeeds.
	 */
	private URI linkTargetURI = null;
	/**
	 * Set when the Advanced wizard has created the resource, so createNewResource returns true
	 * without creating it again; user edits to type, name, project or folder clear it, while tag
	 * edits do not.
	 */
	private boolean resourceCreated = false;
	/**
	 * True only while the Advanced action writes the created resource's details back into the
	 * controls, so the modify events those writes fire leave resourceCreated set.
	 */
	private boolean creatingResource = false;
	private String resourceName = ""; //$NON-NLS-1$
	/**
	 * Set once the Advanced wizard dialog closes with OK and never cleared.
	 */
	private boolean wizardCreationFinished = false;

	public NewResourcePanel(Composite parent, int style, List<MimeType> mimeTypes)
	{
		super(parent, style);
		// Assigned before createControl because the combo items are built from this list.
		newTypes = mimeTypes;
		createControl();
	}

	protected void addListeners()
	{
		type.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e)
			{
				// The combo is read-only and its items were built from newTypes in order, so the
				// selection index picks the matching MIME type.
				selectedContentType = newTypes.get(type.getSelectionIndex());
				if(creatingResource == false)
				{
					resourceCreated = false;
				}

				checkCompletion();
			}
		});

		advancedButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				// The button is enabled only after a type has been chosen, so the wizard always
				// opens for a non-null content type.
				IAction action = getActionOpenNewWizard(selectedContentType);
				action.run();
				checkCompletion();
			}
		});

		resourceNameText.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e)
			{
				if(creatingResource == false)
				{
					resourceCreated = false;
				}
				checkCompletion();
			}
		});
		
		projectChooser.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				// A new project moves the folder and tag choosers to that project's repository and
				// name, and the folder is revalidated against it.
				folderChooser.setRepository(projectChooser.getProject().getRepository());
				folderChooser.setProjectName(projectChooser.getProject().getName());
				folderChooser.validateFolder();
				tagChooser.setProject(projectChooser.getProject());
				if(creatingResource == false)
				{
					resourceCreated = false;
				}
				checkCompletion();
			}
		});
		
		folderChooser.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				if(creatingResource == false)
				{
					resourceCreated = false;
				}
				checkCompletion();
			}
		});
		
		// Tag edits re-check completion but leave resourceCreated as it is.
		tagChooser.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				checkCompletion();
			}
		});
	}

	/**
	 * Measures the widest of the five label texts in the dialog font; this width is passed to the
	 * label here and to each chooser so that the label column lines up across the whole form.
	 */
	int getColumnWidth() {
		int max = 0;
		GC gc = new GC(this);
		gc.setFont(JFaceResources.getDialogFont());
		max = Math.max(max, gc.textExtent(RDMUIMessages.NewResourcePanel_type).x);
		max = Math.max(max, gc.textExtent(RDMUIMessages.NewResourcePanel_projects).x);
		max = Math.max(max, gc.textExtent(RDMUIMessages.NewResourcePanel_location).x);
		max = Math.max(max, gc.textExtent(RDMUIMessages.TagChooser_tags).x);
		max = Math.max(max, gc.textExtent(RDMUIMessages.NewResourcePanel_name).x);
		gc.dispose();
		return max;
	}

	protected void createControl()
	{
		GridData gridData;
		int width = getColumnWidth();

		// Three columns: label, field, and a third that spanning widgets fill.
		setLayout(new GridLayout(3, false));
		setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		Label typeLabel = new Label(this, SWT.NONE);
		typeLabel.setText(RDMUIMessages.NewResourcePanel_type);
		gridData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		gridData.widthHint = width;
		typeLabel.setLayoutData(gridData);

		type = new Combo(this, SWT.DROP_DOWN|SWT.READ_ONLY);
		String[] items = new String[newTypes.size()];
		for(int i = 0; i < newTypes.size(); i++)
			items[i] = newTypes.get(i).getDisplayName();

		type.setItems(items);
		type.setVisibleItemCount(10);
		gridData = new GridData(GridData.BEGINNING, GridData.FILL, false, false);
		gridData.horizontalSpan = 2;
		type.setLayoutData(gridData);
		
		// If the workbench selection yields a project, it becomes the initial project and its
		// repository replaces the default repository for all choosers.
		ISelection currentSelection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		Project project = null;
		Repository currRepo = RepositoryList.getInstance().getDefaultRepository();
		
		if(currentSelection instanceof IStructuredSelection)
		{
			project = DocumentUtil.getActiveProject((IStructuredSelection)currentSelection);
			if(project != null)
			{
				currRepo = project.getRepository();
			}
		}
		
		projectChooser = new ProjectChooser(this, SWT.NONE, width, project);

		projectChooser.setRepository(currRepo);

		projectChooser.setLabelValue(RDMUIMessages.NewResourcePanel_projects);
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.horizontalSpan = 3;
		projectChooser.setLayoutData(gridData);

		folderChooser = new FolderChooser(this, SWT.NONE, width, "", false); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		folderChooser.setLayoutData(gridData);
		folderChooser.setRepository(currRepo);

		// The folder chooser gets a project name only when the project chooser resolved one from
		// the selection.
		if(projectChooser.getProject() != null)
			folderChooser.setProjectName(projectChooser.getProject().getName());
		folderChooser.setLabelValue(RDMUIMessages.NewResourcePanel_location);
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.horizontalSpan = 3;
		folderChooser.setLayoutData(gridData);
		
		tagChooser = new TagChooser(this, SWT.NONE, width, projectChooser.getProject());
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);

		tagChooser.setLayoutData(gridData);
		tagChooser.setRepository(currRepo);
		
		if(projectChooser.getProject() != null)
			tagChooser.setProject(projectChooser.getProject());
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.horizontalSpan = 3;
		tagChooser.setLayoutData(gridData);
		
		Label resourceNameLabel = new Label(this, SWT.NONE);
		resourceNameLabel.setText(RDMUIMessages.NewResourcePanel_name);
		
		resourceNameText = new Text(this, SWT.BORDER|SWT.SINGLE);		
		
		// Keeps resourceName equal to the raw, untrimmed text after every edit, for
		// getResourceName.
		resourceNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				resourceName = resourceNameText.getText();
			}
		});
		
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.widthHint = width;
		gridData.horizontalSpan = 2;
		resourceNameText.setLayoutData(gridData);
		
		advancedButton = new Button(this, SWT.PUSH);
		advancedButton.setText(RDMUIMessages.NewResourcePanel_advanced);
		// Disabled until a content type is chosen; see checkCompletion.
		advancedButton.setEnabled(false);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = GridData.END;
		advancedButton.setLayoutData(gridData);
		//create an empty label so we can take up the vertical space
		Label filler = new Label(this, SWT.NONE);
		gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.horizontalSpan = 3;
		filler.setLayoutData(gridData);

		// statusLine is Panel's field; isValidResourceName writes to it, so it must exist before
		// any listener calls checkCompletion.
		statusLine = new StatusLine(this);
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.horizontalSpan = 3;
		statusLine.setLayoutData(gridData);
		
		// Added only after every control exists, because the handlers touch all the choosers and
		// the status line.
		addListeners();
	}

	/**
	 * Enables the Advanced button once a type is selected and never disables it again, then lets
	 * Panel notify listeners with the result of isComplete.
	 */
	@Override
	protected void checkCompletion () {

		if(this.selectedContentType != null){			
				advancedButton.setEnabled(true);		
		}
		
		super.checkCompletion();
	}
	public void setFolder(FolderTag folder)
	{
		// A null folder means the repository root, shown by putting the root label text into the
		// folder field.
		if (folder != null)
			folderChooser.setFolder(folder);
		else
		{
			folderChooser.setResourceValue(RDMUIMessages.NewResourcePanel_Root);
		}
	}

	public void setRepository(Repository repo)
	{
		// A null repository is ignored; only the project and folder choosers are updated, not the
		// tag chooser.
		if(repo != null)
		{
			projectChooser.setRepository(repo);
			folderChooser.setRepository(repo);
		}
	}

	/**
	 * Builds an action whose id is the MIME type string, with the type's image and a tooltip of
	 * the add-link message followed by the display name. Running it opens the type's wizard in a
	 * dialog, prefilled with the current name, folder and project and set not to open an editor;
	 * on OK it records the created URI and copies the resource's repository, parent folder, name
	 * and project back into the form.
	 */
	protected IAction getActionOpenNewWizard(final MimeType contentType)
	{
		IAction action = new Action(contentType.getDisplayName()){
			public void run()
			{
				final NewDocumentWizard newWizard = getNewDocumentWizard(contentType);
				if(newWizard != null){
					newWizard.setOpenEditor(false);
					newWizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
					newWizard.setDefaultResourceName(resourceNameText.getText());
										
					newWizard.setDefaultFolder(folderChooser.getFolder());
					newWizard.setDefaultProject(projectChooser.getProject());
					WizardDialog wizardDialog = new WizardDialog(getShell(), newWizard);
					if(wizardDialog.open() == WizardDialog.OK){
						
						wizardCreationFinished = true;
						linkTargetURI = newWizard.getCreatedURI();
						// Raised before any control is updated, so the modify events from
						// setFolder, setText and setProject do not clear resourceCreated.
						creatingResource = true;
						resourceCreated = true;
						
						// The repository is resolved by name from the created URI through
						// getRepositoryName.
						projectChooser.setRepository(RepositoryList.getInstance().getRepository(getRepositoryName(linkTargetURI)));
						FolderTag aFolder = null;
						try {
							// If the URI cannot be turned into a URL, the failure is only logged
							// and the folder field keeps its previous value.
							aFolder = FolderUtil.getParentFolder(projectChooser.getProject(), new URL(linkTargetURI.toString()));
							folderChooser.setFolder(aFolder);
						} catch (MalformedURLException e1) {
							RDMPlatform.log("com.ibm.rdm.ui", e1); //$NON-NLS-1$
						}						
						try {							
							// fetch the created resource to read its name and project
							Resource newResource = Factory.createResource(new URL(linkTargetURI.toString()));
							newResource.fetchProperties2(null, new QueryProperty[0]);
							resourceNameText.setText(newResource.getName());
							Project project = Factory.createProject(newResource.getRepository(), newResource.getProjectName());
							projectChooser.setProject(project);
						} catch (MalformedURLException e) {
							RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
						}
					}
					// Reset whether or not the dialog returned OK, so later user edits clear
					// resourceCreated again.
					creatingResource = false;
				}
			}
		};
		action.setId(contentType.getMimeType());

		
		ImageDescriptor imageDescriptor = DocumentUtil.lookupImageDescriptor(contentType.getMimeType(), ""); //$NON-NLS-1$
		action.setImageDescriptor(imageDescriptor);

		
		
		action.setToolTipText(new StringBuilder(String.valueOf(RDMUIMessages.NewResourcePanel_add_link))
			.append(contentType.getDisplayName())
			.toString());

		return action;
	}

	/**
	 * Creates the resource and sets the new URI.
	 */
	public boolean createNewResource()
	{
		// An incomplete form returns false without creating anything; isComplete also refreshes
		// the status line on the way.
		if(isComplete())
		{
			// The Advanced wizard already created the resource, so linkTargetURI is kept as that
			// wizard set it.
			if(resourceCreated)
				return true;
			
			// The defaults are the same as on the Advanced path, with the chosen tags added.
			final NewDocumentWizard newWizard = getNewDocumentWizard(selectedContentType);
			if(newWizard != null){

				newWizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
				newWizard.setOpenEditor(false);

				newWizard.setDefaultResourceName(resourceNameText.getText());
				FolderTag defaultFolder = folderChooser.getFolder();
				newWizard.setDefaultFolder(defaultFolder);
				newWizard.setDefaultProject(projectChooser.getProject());
				newWizard.setDefaultTags(tagChooser.getTags());

				WizardDialog wizardDialog = new WizardDialog(getShell(), newWizard);
				// create() builds the dialog and its pages without opening it, so performFinish
				// runs on the prefilled values with no user interaction.
				wizardDialog.create();

				// The URI is stored only on success, and the method returns performFinish's
				// result; it returns false when no wizard instance is available.
				boolean didFinish = newWizard.performFinish();
				if(didFinish) {
					linkTargetURI = newWizard.getCreatedURI();
				}
				return didFinish;
			}
		}            
		return false;
	}

	/**
	 * Maps the content type to a wizard id in the workbench new-wizard registry and instantiates
	 * that wizard; a CoreException during creation yields null, which both callers treat as
	 * nothing to do.
	 */
	protected NewDocumentWizard getNewDocumentWizard(MimeType contentType)
	{
		IWizardRegistry wizardRegistry = PlatformUI.getWorkbench().getNewWizardRegistry();
		IWizardDescriptor wizDescriptor = null;
		// Matching uses ==, so the argument must be the very constant instance held by
		// MimeTypeRegistry.
		if(contentType == MimeTypeRegistry.USECASE_DIAGRAM){
			wizDescriptor = wizardRegistry.findWizard("com.ibm.rbp.ui.usecase_diagram.wizards.new"); //$NON-NLS-1$
		}
		else if(contentType == MimeTypeRegistry.ACTOR)
		{
			wizDescriptor = wizardRegistry.findWizard("com.ibm.rbp.ui.actor.wizards.new"); //$NON-NLS-1$
		}
		else if(contentType == MimeTypeRegistry.USECASE)
		{
			wizDescriptor = wizardRegistry.findWizard("com.ibm.rbp.ui.usecase.wizards.new"); //$NON-NLS-1$
		}
		else if(contentType == MimeTypeRegistry.PROCESS)
		{
			wizDescriptor = wizardRegistry.findWizard("com.ibm.rbp.ui.process.wizards.new"); //$NON-NLS-1$
		}
		else if(contentType == MimeTypeRegistry.GLOSSARY)
		{
			wizDescriptor = wizardRegistry.findWizard("com.ibm.rbp.ui.glossary.wizards.new"); //$NON-NLS-1$
		}
		else if (contentType == MimeTypeRegistry.SKETCH) {
			wizDescriptor = wizardRegistry.findWizard("com.ibm.sid.rdm.sketchWizard"); //$NON-NLS-1$
		}
		else if (contentType == MimeTypeRegistry.PART) {
			wizDescriptor = wizardRegistry.findWizard("com.ibm.sid.rdm.partWizard"); //$NON-NLS-1$
		}
		else if (contentType == MimeTypeRegistry.FLOW) {
			wizDescriptor = wizardRegistry.findWizard("com.ibm.sid.rdm.flowWizard"); //$NON-NLS-1$
		}
		
		else if (contentType == MimeTypeRegistry.RICHTEXT) {
			wizDescriptor = wizardRegistry.findWizard("com.ibm.sid.rdm.richText"); //$NON-NLS-1$
		}
		else if (contentType == MimeTypeRegistry.STORY) {
			wizDescriptor = wizardRegistry.findWizard("com.ibm.sid.rdm.storyWizard"); //$NON-NLS-1$
		}
		else if (contentType == MimeTypeRegistry.REQUIREMENT) {
                wizDescriptor = wizardRegistry.findWizard("com.ibm.rdm.requirement.wizards.new"); //$NON-NLS-1$
		}
		else if (contentType == MimeTypeRegistry.COLLECTION) {
			wizDescriptor = wizardRegistry.findWizard("com.ibm.rdm.collection.ui.wizards.new"); //$NON-NLS-1$
		}
		
		NewDocumentWizard newWizard = null;

		try
		{
			newWizard = (NewDocumentWizard)wizDescriptor.createWizard();
		}catch (CoreException e){}

		return newWizard;
	}

	public MimeType getContentType()
	{
		return selectedContentType;
	}

	/**
	 * Null until a resource has been created through either wizard path.
	 */
	public URI getNewURI()
	{
		return linkTargetURI;
	}
	/**
	 * Return the folder path
	 * @return String
	 */
	public String getFolderPath()
	{
		return folderChooser.getResourceValue();
	}
	
	public String getResourceName()
	{
		return resourceName;
	}
	public Repository getRepository()
	{
		// Repository of the currently chosen project.
		return this.projectChooser.getProject().getRepository();
	}

	/**
	 * Converts the EMF URI to a URL and asks RepositoryList which registered repository holds that
	 * resource; returns null when the URI is not a valid URL.
	 */
	protected String getRepositoryName(URI uri)
	{
		URL anURL;
		try
		{
			anURL = new URL(uri.toString());
		}
		catch (MalformedURLException e)
		{
			return null;
		}
		
		Repository arepo = RepositoryList.getInstance().findRepositoryForResource(anURL);
		return arepo.getName();
	}

	/**
	 * While a resource is being or has been created, any name passes. Otherwise a name that trims
	 * to empty fails with no message, and a non-empty name rejected by ResourceUtil fails with a
	 * warning. For example, three spaces trim to an empty string, so the result is false and the
	 * status line is cleared.
	 */
	protected boolean isValidResourceName()
	{
		boolean isValid = true;
		IStatus status = null;

		String name = resourceNameText.getText().trim();

		if(creatingResource || resourceCreated)
			isValid = true;
		else if(name.length() != 0){
			if(!ResourceUtil.isValidResourceName(name))
			{
				String msg = RDMUIMessages.NewResourcePanel_invalid;
				status = new Status(IStatus.WARNING, RDMUIPlugin.getPluginId() , msg);
				isValid = false;
			}
		}
		else
			isValid = false;

		// Always written, so a null status clears any earlier warning.
		statusLine.setStatus(status);

		return isValid;
	}

	/**
	 * Any non-empty folder text counts as a location, including the root label that setFolder puts
	 * in for a null folder.
	 */
	protected boolean isLocationValid()
	{
		String resourceValue = folderChooser.getResourceValue();
		return resourceValue != null && resourceValue.length() > 0;
	}

	public boolean isComplete()
	{
		// The name is checked first so the status line is refreshed on every call, even when the
		// location or type is also missing.
		if(!isValidResourceName())
		{
			return false;
		}

		if(!isLocationValid())
		{
			return false;
		}

		if(selectedContentType != null)
			return true;        	    		  		

		return false;
	}
	
	public boolean wizardCreationFinished()
	{
		return wizardCreationFinished;
	}
}
