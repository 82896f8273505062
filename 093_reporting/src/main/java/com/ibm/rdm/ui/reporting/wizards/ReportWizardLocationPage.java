/*
 * Runs a report wizard page where the user names the report, picks an output format, can add a
 * timestamp to the name, and picks a project, folder and tags. Each chooser's modify listener
 * copies its selection into page fields and the owning ReportWizard through the setDefault
 * methods, then reruns validatePage, which checks name, repository, project and folder in turn and
 * sets page completion. Project, folder and tags stored before createControl seed the choosers it
 * builds. On first showing, restorePageSettings reads settings kept under the context project's
 * URL, and savePageSettings writes the same keys back. getReportName and getReportLocation build
 * the final strings, and the timestamp comes from the server's indexing response header when one
 * is returned.
 */
package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.utils.OutputFormat;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.FolderChooser;
import com.ibm.rdm.ui.widget.LabelField;
import com.ibm.rdm.ui.widget.ProjectChooser;
import com.ibm.rdm.ui.widget.TagChooser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Page behind the report wizard's name and location step; it also receives repository changes
 * through repositoryChanged.
 */
public class ReportWizardLocationPage extends ReportWizardPage implements RepositoryControlListener{
	
	/**
	 * Copy of the name field's text, refreshed on every edit; validatePage checks this copy, not
	 * the widget.
	 */
	private String fileName;
	private LabelField fileNameText;
	protected Repository repository;
	private Project project;
	private FolderTag folder;
	/**
	 * Tags last reported by the tag chooser's listener, or set through setDefaultTags; getTags
	 * reads the chooser itself instead.
	 */
	private List<Tag> tags;
	private ProjectChooser projectChooser;
	private FolderChooser folderChooser;
	private TagChooser tagChooser;
	
	/** Sub-section setting types */
	private enum ReportLocationSettings {
		/**
		 * Constant names are used through name() as keys in the per-project settings sub-section,
		 * so renaming one leaves previously saved values unread.
		 */
		ReportOutputType,
		AppendTime,
		LocationRepository, /*Repository URL */
		LocationProject, /*Selected Project URL */
		LocationFolder /* Selected Folder URL*/
	}
	
	/**
	 * -1 marks the indent as not yet measured; getGroupIndent stores the pixel width here on first
	 * use.
	 */
	private int groupIndent = -1;
	private Label typeLabel;
	private Combo typeCombo;
	private Button appendDateTimeButton;
	private ComboViewer cViewer;
	private Group locationGroup;

	public ReportWizardLocationPage(String name) {
		this(name, null);
	}

	public ReportWizardLocationPage(String name, String historyId) {
		super(name);
	}	
	
	/**
	 * Builds a five-column grid; the name field and the location group span all five columns, and
	 * the type label, type combo and checkbox share one row.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(5, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// get width of label
		int nameLabelWidth = getNameLabelWidth();

		// Passing the measured label width keeps the name label's column the same width as the
		// text it holds.
		fileNameText = new LabelField(composite, SWT.NONE, nameLabelWidth, 0);
		fileNameText.setLabelValue(Messages.ReportWizardLocationPage_LableName);		
		fileNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Keeps fileName in step with the widget before revalidating, since
				// validateFileName reads the field.
				fileName = fileNameText.getResourceValue();
				setPageComplete(validatePage());
			}
		});
		
		GridData gridDataNameText = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridDataNameText.horizontalSpan = 5;
		gridDataNameText.grabExcessHorizontalSpace = true;
		fileNameText.setLayoutData(gridDataNameText);
		
		typeLabel = new Label(composite, SWT.NONE);
		typeLabel.setText(Messages.ReportWizardLocationPage_LableType);
		GridData gridDataTypeLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		typeLabel.setLayoutData(gridDataTypeLabel);
		
		typeCombo = new Combo(composite, SWT.READ_ONLY);
		
		cViewer = new ComboViewer(typeCombo);
		// OutputFormat elements show their display name; anything else falls back to the default
		// label text.
		cViewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof OutputFormat)
					return ((OutputFormat) element).getDisplayName();
				return super.getText(element);
			}
		});
		
		// Formats are added in enum order and the first is selected, so combo index i matches
		// OutputFormat.values()[i]; restorePageSettings relies on this when it selects by index.
		cViewer.add(OutputFormat.values());
		typeCombo.select(0);
		GridData gridDataTypeCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		typeCombo.setLayoutData(gridDataTypeCombo);
		
		appendDateTimeButton = new Button(composite, SWT.CHECK | SWT.LEFT);
		appendDateTimeButton.setText(Messages.ReportWizardLocationPage_LableAppend);
		GridData gridDataAppendDateTimeButton = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		appendDateTimeButton.setLayoutData(gridDataAppendDateTimeButton);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.grabExcessHorizontalSpace = true;
		
		// When a subclass returns false here, projectChooser, folderChooser and tagChooser stay
		// null, and the validate methods that use them return true early.
		if (needsLocationGroup()) {
			locationGroup = new Group(composite, SWT.NONE);
			locationGroup.setLayout(new GridLayout(5, false));
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 5;
			// Indenting by the name label's width lines the group up with the name field's input.
			gridData.horizontalIndent = getGroupIndent();
			
			locationGroup.setLayoutData(gridData);
			locationGroup.setText(RDMUIMessages.NewDocumentWizardPage_Location);
			
			int firstColumnWidth = getColumnWidth();
			
			// The stored project, if any, becomes the chooser's initial project, and the folder
			// and tag choosers below read it back from the chooser.
			projectChooser = new ProjectChooser(locationGroup, SWT.NONE, firstColumnWidth, project);
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			gridData.horizontalSpan = 5;
			projectChooser.setLayoutData(gridData);

			if (this.fileName != null) {
				projectChooser.setRepository(repository);
			}

			// The folder's text form is only the constructor's starting value; the block after the
			// listener sets the real value.
			String defaultFolder = "";
			if (this.folder != null) {
				defaultFolder = this.folder.toString();
			}
			folderChooser = new FolderChooser(locationGroup, SWT.NONE, firstColumnWidth, defaultFolder, false);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 5;
			folderChooser.setLayoutData(gridData);

			folderChooser.setRepository(repository);
			
			if (projectChooser.getProject() != null) {
				folderChooser.setProjectName(projectChooser.getProject().getName());
			}

			folderChooser.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// Empty text is replaced with the no-folder label so validateFolder, which
					// only checks for non-empty text, still passes; the folder object is then
					// forwarded to the wizard.
					if (folderChooser.getResourceValue() == null || folderChooser.getResourceValue().length() <= 0)
						folderChooser.setResourceValue(RDMUIMessages.FolderChooser_no_folder_label);

					setDefaultFolder(folderChooser.getFolder());
					setPageComplete(validatePage());
				}
			});

			// With no stored folder the chooser shows the root label as text; otherwise the folder
			// object itself is set.
			if (this.folder == null) {
				defaultFolder = RDMUIMessages.NewDocumentWizardPage_root;
				folderChooser.setResourceValue(defaultFolder);
			} else {
				folderChooser.setFolder(this.folder);
			}

			if (needsTags()) {
				tagChooser = new TagChooser(locationGroup, SWT.NONE, firstColumnWidth, projectChooser.getProject());
				gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
				gridData.horizontalSpan = 5;
				tagChooser.setLayoutData(gridData);
				tagChooser.setRepository(this.repository);
				tagChooser.setTags(this.tags);

				if (projectChooser.getProject() != null) {
					tagChooser.setProject(projectChooser.getProject());
				}

				// Tag edits only update the tags field; they do not trigger validation.
				tagChooser.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						setDefaultTags(tagChooser.getTags());
					}
				});
			}
		}

		if (needsLocationGroup()) {
			// Attached after all choosers exist because it updates the folder and tag choosers.
			// setDefaultProject runs first so that repository and project are current before
			// updatePermission and validatePage read them.
			projectChooser.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					setDefaultProject(projectChooser.getProject());

					folderChooser.setRepository(projectChooser.getProject().getRepository());
					folderChooser.setProjectName(projectChooser.getProject().getName());
					folderChooser.validateFolder();

					if (needsTags()) {
						tagChooser.setProject(projectChooser.getProject());
					}
					updatePermission();
					setPageComplete(validatePage());
				}
			});
		}
					
		// Initial validation lets values given before the page was built enable the page at once.
		setPageComplete(validatePage());
		setControl(composite);
			
	}
	
	/**
	 * Return resource name.
	 */
	public String getReportName() {
		// Trims, optionally adds "_" and the timestamp, then strips every colon; for example
		// "Sales:Q " with the checkbox off becomes "SalesQ".
		if(appendDateTime()) {
			return (fileNameText.getResourceValue().trim()+"_"+getDateTime()).replaceAll("\\:", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return fileNameText.getResourceValue().trim().replaceAll("\\:", ""); //$NON-NLS-1$
	}

	/**
	 * return report location
	 */
	protected String getReportLocation() {
		// Joins repository name and project name with no separator, then "/" and the folder name;
		// repository "R", project "P", folder "F" give "RP/F".
		return getProjectLocation() + "/" + getFolderLocation(); //$NON-NLS-1$
	}
	
	/**
	 * return Project location
	 */
	protected String getProjectLocation() {
		// Needs a selected project; projectChooser is null when needsLocationGroup is false.
		return repository.getName()+projectChooser.getProject().getName();
	}	
	
	/**
	 * return Folder location
	 */
	protected String getFolderLocation() {
		// A null folder means the root, reported with the root folder label.
		if(folderChooser.getFolder() != null)
			return folderChooser.getFolder().getName();
		
		return Messages.FolderChooser_RootFolderLable;
	}
	
	/**
	 * return tags
	 */
	protected String getTags() {
		// Joins the chooser's tag names with ";", so tags a, b, c give "a;b;c"; no tags give "".
		String tags = ""; //$NON-NLS-1$
		if(tagChooser.getTags().size() > 0) {
			for(int i=0; i < tagChooser.getTags().size(); i++) {
				if(i==0)
					tags = tagChooser.getTags().get(i).getName();
				else
					tags = tags +";"+tagChooser.getTags().get(i).getName(); //$NON-NLS-1$
			}
			return tags;
		}
		
		return tags;
	}
	
	protected List<Tag> getSelectedTags() {
		return tags;
	}
	
	/**
	 * return report type
	 */
	public OutputFormat getReportType() {
		// The combo is read-only and starts with index 0 selected, so a format is selected
		// whenever the combo holds any.
		return (OutputFormat)((IStructuredSelection) cViewer.getSelection()).getFirstElement();
	}
	
	/**
	 * return append date time property
	 */
	protected boolean appendDateTime() {
		return appendDateTimeButton.getSelection();
	}
	
	/**
	 * return date time as string
	 */
	protected String getDateTime() {
		Date date = getServerDateTime();
		// Twelve digits down to the minute with no separators, so the result needs no colon
		// stripping.
		String DISPLAY_FORMAT = "yyyyMMddHHmm"; //$NON-NLS-1$
		SimpleDateFormat dateFormat = new SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault());
		return dateFormat.format(date);
	}

	/**
	 * Get the date from the Server, falling back to the local time.
	 * @return
	 */
	private Date getServerDateTime()
	{
		// Sends a GET to the repository URL plus "/indexing". Only a 200 response with a body is
		// used, and only for its X-Last-Modified-XSD header. Any other response, or an
		// IOException, falls back to the local clock.
		try {
			// Get a rest response from the server's indexing URL
			RestResponse response = RRCRestClient.INSTANCE.performGet(
                    repository.getJFSRepository().getJfsRepository(),
					repository.getJFSRepository().getJfsRepository().getUrlString() + "/indexing", null); //$NON-NLS-1$

			if (200 == response.getResponseCode() && response.getStream() != null) {
				// The body is closed unread because only the response header is needed.
				response.getStream().close();
				// Get the date from the response header
				String dateString = response.getResponseHeaders().get("X-Last-Modified-XSD");//$NON-NLS-1$
				return DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, dateString);
			}
		}catch (IOException e) {
			// fall back to the local time
		}
		
		return new Date();
	}
	
	/**
	 * Get indent for the label group to align it with the common type label width
	 * @return
	 */
	protected int getGroupIndent()
	{
		// Measured once on first call and cached, because measuring needs a GC on the shell.
		if (groupIndent == -1)
		{
			GC gc = new GC(getShell());
			gc.setFont(JFaceResources.getDialogFont());
			groupIndent = gc.textExtent(Messages.ReportWizardLocationPage_LableName).x;
			// GC holds a native resource, so it is disposed right after measuring.
			gc.dispose();
		}

		return groupIndent;
	}
	
	/**
	 * Get the column width for the left column that will contain the labels
	 * for the choosers
	 * 
	 * @return
	 */

	protected int getColumnWidth()
	{
		GC gc = new GC(getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int projectLabelWidth = gc.textExtent(Messages.ProjectChooser_Project).x;
		int folderLabelWidth = gc.textExtent(Messages.FolderChooser_Folder).x;
		int tagsLabelWidth = gc.textExtent(Messages.TagsChooser_Tags).x;
		gc.dispose();

		// The widest of the project, folder and tags labels sets the first column, so all three
		// choosers line up.
		int firstColumnWidth = Math.max(projectLabelWidth, folderLabelWidth);
		firstColumnWidth = Math.max(firstColumnWidth, tagsLabelWidth);
		return firstColumnWidth;
	}
	
	/**
	 * Set focus on the file name text box if no file name has been passed
	 * to the wizard.
	 */
	private void setFocus() {
		// Focus goes to the name field only when no name was given; otherwise focus is left where
		// it is.
		if(this.fileName == null || this.fileName.trim().length() == 0) {
			this.fileNameText.setFocus();
		} else {
			if(projectChooser != null) {
				projectChooser.getProject();
			}
			
		}
	}
	
	/**
	 * Return resource name.
	 */
	public String getResourceName() {
		return fileName;
	}
	
	public Repository getSelectedRepository() {
		return repository;
	}
	
	public String getSelectedProjectName() {
		return projectChooser.getProject().getName();
	}
	
	public Project getProject() {
		return projectChooser.getProject();
	}
	
	public FolderTag getFolder() {
		return folderChooser.getFolder();
	}

	/***
	 * Set default resource name.
	 * 
	 * @param resourceName
	 */
	public void setDefaultResourceName(String resourceName) {
		this.fileName = resourceName;
	}
	
	/***
	 * Set default project.
	 * 
	 * @param project
	 */
	public void setDefaultProject(Project project) {
		// Null is ignored. Otherwise the project is stored, passed to the wizard, and its
		// repository becomes the page's repository, which validateRepo then accepts.
		if (project != null) {
			this.project = project;
			((ReportWizard)getWizard()).setDefaultProject(project);
			this.repository = project.getRepository();
		}
		
	}
	
	/***
	 * Set default folder.
	 * 
	 * @param defaultFolder
	 */	
	public void setDefaultFolder(FolderTag defaultFolder) {
		// The folder is stored and passed to the wizard even when null.
		this.folder = defaultFolder;
		if(this.folder != null) {
			((ReportWizard)getWizard()).setDefaultFolder(folder);
		} else {
			((ReportWizard)getWizard()).setDefaultFolder(folder);
		}
	}
	
	/***
	 * Set default tags.
	 * 
	 * @param tagItems
	 */
	public void setDefaultTags(List<Tag> tagItems) {
		this.tags = tagItems;
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Settings are restored only until restorePageSettings marks the page restored, which it
		// does only once a context project exists; with none, the attempt repeats on each showing.
		// setFocus runs on hide as well as show.
		super.setVisible(visible);
		if (visible) {
			if (!isRestored()) {
				restorePageSettings();
			}
			updatePermission();
		}
		setFocus();
	}
	
	
	private void updatePermission() {
		// Saving rights in the selected project decide whether folders and tags can be edited.
		// Nothing changes while no project is chosen, and tags are skipped when not shown.
		if (project == null)
			return;
		// Reads the project field, which the project listener refreshes through setDefaultProject
		// just before calling this method.
		UserOperationsUtil.Permission p = project.getPermission("com.ibm.rrs.saveResource"); //$NON-NLS-1$
		boolean isAllowed = p.getIsAllowed();

		folderChooser.setButtonEnabled(isAllowed);
		folderChooser.setEnabled(isAllowed);
		
		if (tagChooser != null) {
			tagChooser.setButtonEnabled(isAllowed);
			tagChooser.setEnabled(isAllowed);
		}
	}
	
	/**
	 * Validate the resource name.
	 * 
	 * @param fileName
	 * @return true if valid, false otherwise.
	 */
	protected boolean validateFileName(String fileName) {		
		// Null or blank names fail without an error message, so the page stays incomplete quietly.
		if(fileName != null && fileName.trim().length() != 0) {			
			if(!ResourceUtil.isValidResourceName(fileName)) {
				setErrorMessage(Messages.ReportWizardLocationPage_InvalidName);
				return false;
			}
			// Names longer than 140 characters after trimming are rejected, so 141 characters
			// fail.
			if(fileName.trim().length() > 140) {
				setErrorMessage(Messages.ReportWizardLocationPage_InvalidName);
				return false;
			}
			int fileNameSizeBefore = fileName.length();
			// replaceFirst removes everything up to and including the first of / : * ? " < > |, so
			// any such character shortens the string; "a:b" (length 3) becomes "b" (length 1) and
			// is rejected.
			int fileNameSizeAfter = fileName.replaceFirst(".*?[\\/:\\*\\?\"<>\\|]", "").length(); //$NON-NLS-1$
			if(fileNameSizeBefore > fileNameSizeAfter) {
				setErrorMessage(Messages.ReportWizardLocationPage_InvalidName);
				return false;
			}
			if(fileNameSizeBefore > fileNameSizeAfter) {
				setErrorMessage(Messages.ReportWizardLocationPage_InvalidName);
				return false;
			}
			return true;
		}	
		
		return false;
	}
	
	/**
	 * Validate selected repository
	 * 
	 * @return true if valid, false otherwise.
	 */	
	protected boolean validateRepo(Repository repo) {
		// A missing repository shows a prompt as a plain message, not as an error.
		if (repo == null)
			setMessage(Messages.ReportWizardLocationPage_AddRepository); //$NON-NLS-1$	
		else
			setMessage(null);
			
		if (repo != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Validate project selection
	 * 
	 * @return true if valid, false otherwise.
	 */	
	protected boolean validateProject() {
		// Pages without the location group have no project to check.
		if (!needsLocationGroup()) {
			return true;
		}
		if (projectChooser != null && projectChooser.getProject() != null)
			return true;
		
		return false;		
	}
	
	/**
	 * Validate folder selection.
	 * 
	 * @return true if valid, false otherwise.
	 */
	protected boolean validateFolder() {
		if (!needsLocationGroup()) {
			return true;
		}
		// The message is set before the result is returned, so a failing folder check leaves the
		// prompt showing.
		if (folderChooser != null && folderChooser.getResourceValue() != null
				&& folderChooser.getResourceValue().length() > 0)
			setMessage(null);
		else
			setMessage(Messages.ReportWizardLocationPage_Choose); //$NON-NLS-1$
		
		if (folderChooser != null && folderChooser.getResourceValue() != null
				&& folderChooser.getResourceValue().length() > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Validate wizard page.
	 * 
	 * @return true if valid, false otherwise.
	 */
	protected boolean validatePage() {
		// The checks short-circuit in order, so the first failure's message stays on screen; only
		// when all four pass are both messages cleared.
		if (validateFileName(fileName) && 
				validateRepo(repository) &&
				validateProject() && 
				validateFolder()) {
			setErrorMessage(null);
			setMessage(null);
			return true;
		} 
		
		return false;
	}

	public void repositoryChanged(RepositoryControlEvent rcEvent) {
		Repository repository = rcEvent.getRepository();
		// A null repository in the event is ignored and the project chooser keeps its current one.
		if(repository != null) {
			projectChooser.setRepository(repository);
		}
	}

	public void init(IStructuredSelection selection, IStructuredSelection windowSelection) {
		if (selection != null && !selection.isEmpty()) {
			try {
				// A project from the selection and a folder from the window selection become
				// defaults, which seed the choosers if this runs before createControl; any
				// exception is logged and the page keeps the defaults already set.
				this.setDefaultProject(DocumentUtil.getActiveProject(selection));
				if (needsLocationGroup())
					this.setDefaultFolder(DocumentUtil.getActiveFolder(windowSelection));
			} catch (Exception e) {
				RDMPlatform.log(RDMPlatform.getPluginId(), e);
			}
		}
	}
		
	/**
	 * Subclasses can override this to drop the tag chooser; the default keeps it.
	 */
	protected boolean needsTags() {
		return true;
	}
	
	/**
	 * Subclasses can override this to drop the project, folder and tag choosers; the default keeps
	 * them.
	 */
	protected boolean needsLocationGroup() {
		return true;
	}
	
	/**
	 * Get the width needed for this page's name label
	 * @return
	 */
	protected int getNameLabelWidth()
	{
		GC gc = new GC(this.getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int nameLabelWidth = gc.textExtent(Messages.ReportWizardLocationPage_LableName).x;
		gc.dispose();
		return nameLabelWidth;
	}	
	
	

	@Override
	protected void restorePageSettings() {
		// Settings are kept per context project, in a sub-section named by that project's URL.
		Project ctxProject = getContextProject();
		if (ctxProject == null)
			return;
		
		setRestored(true);
		
		String subSection = ctxProject.getURL().toString();
		
		//Set the report output type
		String type = get(subSection, ReportLocationSettings.ReportOutputType.name());
		// Matches the saved RPE format name against OutputFormat values and selects the same index
		// in the combo; an unknown name leaves the current selection.
		if (type != null) {
			//Search for the corresponding format
			OutputFormat[] values = OutputFormat.values();
			for (int i=0; i<values.length; ++i) {
				if (values[i].getRPEFormatName().equals(type)) {
					typeCombo.select(i);
					break;
				}
			}
		}		

		//Set the append time setting			
		String append = get(subSection, ReportLocationSettings.AppendTime.name());
		if (append != null) {
			appendDateTimeButton.setSelection(Boolean.parseBoolean(append));
		}
		
		// Each missing or unresolved setting below ends the restore early, keeping the current
		// location; output type and append flag have already been applied by then.
		String repoURL = get(subSection, ReportLocationSettings.LocationRepository.name());
		if (repoURL == null) //No previous location found
			return;
		
		Repository repo = RepositoryList.getInstance().findRepository(repoURL);
		if (repo == null)//not found, return
			return;
		
		//First get the previously selected project and try to load it
		String projectURL = get(subSection, ReportLocationSettings.LocationProject.name());
		if (projectURL == null)
			return;

		// The saved project URL is resolved in two steps: first to a client API project in the
		// saved repository, then to the repository client Project that the choosers use.
		com.ibm.rdm.client.api.Project prj = ProjectUtil.getInstance().getProject(repo.getJFSRepository(), projectURL);
		if (prj == null)
			return;

		String folderURL = get(subSection, ReportLocationSettings.LocationFolder.name());

		Project savedProject = ProjectUtil.getInstance().getProject(prj);
		if (savedProject == null)
			return;
		
		FolderTag savedFolder;
		try {
			savedFolder = FolderUtil.getFolder(savedProject, new URL(folderURL));
			if (savedFolder == null)
				return;
			
			//We are done with all the validation, we can return project & folder to the report wizard.
			setDefaultProject(savedProject);
			projectChooser.setProject(savedProject);
			
			folderChooser.setRepository(savedProject.getRepository());
			folderChooser.setProjectName(savedProject.getName());
			folderChooser.setFolder(savedFolder);
			folderChooser.validateFolder();
			
			if (needsTags()) {
				tagChooser.setProject(savedProject);
			}
			
			updatePermission();
			setPageComplete(validatePage());

		} catch (MalformedURLException e) {
			return;
		}
	}

	@Override
	protected void savePageSettings() {
		// Writes the same keys restorePageSettings reads, under the same per-project sub-section.
		Project ctxProject = getContextProject();
		if (ctxProject == null)
			return;
		
		String subSection = ctxProject.getURL().toString();
		
		//Save the selected output type
		put(subSection, ReportLocationSettings.ReportOutputType.name(), getReportType().getRPEFormatName());
		
		//Save the append setting
		put(subSection, ReportLocationSettings.AppendTime.name(), Boolean.toString(appendDateTimeButton.getSelection()));

		//Save the selected location
		put(subSection, ReportLocationSettings.LocationRepository.name(), repository.getUrl().toString());
		// Needs a selected project, as getProjectLocation does.
		put(subSection, ReportLocationSettings.LocationProject.name(), projectChooser.getProject().getURL().toString());
		String folderStr = null;
		// With no folder selected the folder key is written as null.
		if (folderChooser.getFolder() != null)
			folderStr = folderChooser.getFolder().getURL().toString();
		put(subSection, ReportLocationSettings.LocationFolder.name(), folderStr);
	}
}
