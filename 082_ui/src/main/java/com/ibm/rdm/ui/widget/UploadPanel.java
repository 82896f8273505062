/*
 * An SWT panel that lets the user pick a local file, a destination project and folder, an artifact
 * name and a mime type, then uploads the file to a repository under a progress dialog. Each
 * field's modify listener ends in checkCompletion, which notifies the panel's listeners so they
 * can query isComplete, and every upload overload refuses to run until isComplete is true. The
 * path-based uploadFile overloads all funnel into the five-argument one, which looks for an
 * existing artifact, asks whether to overwrite it, and then either updates it or uploads a new
 * one. The stream overload instead delegates to doUpload. On success the resulting URL is kept in
 * createdURL and returned by getCreatedUrl.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.upload.UploadHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class UploadPanel extends Panel implements RepositoryControlListener{
	
	/**
	 * The set of Mime Types that WILL NOT show up as options			
	 */
	private static final Set<MimeType> FILTERED_MIME_TYPES = new HashSet<MimeType>(Arrays.asList(new MimeType[] { MimeTypeRegistry.ATTRIBUTEGROUPSTYLE, 
																												 MimeTypeRegistry.DOCTYPE, 
																												 MimeTypeRegistry.INDEXING_RULE,
																												 MimeTypeRegistry.REQDOCTYPE }));
	
	/**
	 * The set of Mime Types that WILL show up as options in the uploader field
	 */
	private static String[] DISPLAYED_MIME_TYPES;
	
	/**
	 * Builds the sorted display names offered in the mime type combo: every displayable type
	 * except the filtered ones. removeAll matches entries by MimeType equality.
	 */
	static
	{
		List<MimeType> displayable = new ArrayList<MimeType>(MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST);
		displayable.removeAll(FILTERED_MIME_TYPES);
		List<String> displayed = new ArrayList<String>(displayable.size());
		for(MimeType type : displayable)
		{
			displayed.add(type.getDisplayName());
		}
		Collections.sort(displayed);
		DISPLAYED_MIME_TYPES = new String[displayed.size()];
		// toArray fills the presized array, so the result holds exactly the kept names in
		// alphabetical order.
		DISPLAYED_MIME_TYPES = displayed.toArray(DISPLAYED_MIME_TYPES);
	}

	/** the shell the panel is created in */
	protected Shell shell;
	
	/** location widgets */
	protected ProjectChooser projectChooser;
	protected FolderChooser folderChooser;

	/** the repository the panel is showing*/
	protected Repository repository;
	/**
	 * project and folder only seed createDestinationArea; during construction both are still null,
	 * so the folder field starts with the no-folder label.
	 */
	protected Project project;
	protected FolderTag folder;

	/** the metadata for the file to be uploaded*/
	protected AbstractResourceChooser fileToUpload;
	protected LabelField mimetype;
	protected LabelField artifact;
	/**
	 * Assigned only by the upload runnables after a non-null URL comes back, so a failed upload
	 * leaves the previous value in place.
	 */
	protected URL createdURL;
	/**
	 * True only when an artifact with the same name already exists and the user answered yes to
	 * the overwrite prompt; it is read later inside the progress runnable.
	 */
	protected Boolean shouldOveride;
	protected String existingArtifact;
	/**
	 * Kept in step with the name field by its modify listener, so getResourceName can still return
	 * the last name after that widget is disposed.
	 */
	protected String resourceName = "";

	/**
	 * Constructor for UploadPanel.
	 * @param parent
	 *            the parent composite
	 */
	public UploadPanel(Composite parent) {
		super(parent, 0);
		this.shell = parent.getShell();
		// Widgets are built inside the constructor, so every chooser and field exists once
		// construction returns.
		createControl();
	}
	
	/**
	 * @param columnWidth 
	 */
	protected void createFileToUploadArea(int columnWidth) {
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		
		// An anonymous chooser whose browse button opens the file dialog instead of a repository
		// chooser.
		fileToUpload = new AbstractResourceChooser(this,0,columnWidth){
			protected SelectionListener getButtonSelectionListener(){
				SelectionListener buttonSelectionListener = new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						openFileDialog();
						
					}
				};
				return buttonSelectionListener;
			}		
		};
		// Every edit of the path revalidates it, which can replace the artifact name and the mime
		// type.
		fileToUpload.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateFile();
			}			
		});
		fileToUpload.setLabelValue(RDMUIMessages.UploadPanel_file);
		fileToUpload.setLayoutData(gridData);
		fileToUpload.setFieldEditable(true);
		fileToUpload.setFieldEnabled(true);		
	}
	
	/**
	 * Small convenience function for creating the main controls.
	 */
	public void createControl() {		
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,false));
		
		// Measured before any field is created so that all label columns share the same width.
		int columnWidth = getColumnWidth();
		
		// validateFile writes to artifact and mimetype, which createDestinationArea creates, so
		// the file field must not change before that step has finished.
		createFileToUploadArea(columnWidth);
		createDestinationArea(this, columnWidth);
		
		// The status line must exist before isComplete runs, because isValidArtifactName writes to
		// it.
		statusLine = new Panel.StatusLine(this);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true,false);
		gridData.horizontalSpan=2;
		statusLine.setLayoutData(gridData);
		
		populateData();
	}
	
	/**
	 * For an existing regular file, the name defaults to the file's name and the mime type is
	 * inferred from its file URI; for example "/tmp/report.txt" gives the name "report.txt". Any
	 * other path clears the name and selects the default mime type. Either way, a name the user
	 * typed is overwritten.
	 */
	private void validateFile(){
		File file = new File(fileToUpload.getResourceValue());
		if(file.exists() && file.isFile() ){
			artifact.setResourceValue(file.getName());
			String mimeType = UploadHelper.getInstance().determineMimeType(URI.createFileURI(fileToUpload.getResourceValue())).getDisplayName();
			mimetype.setResourceValue(mimeType);
		}else{
			artifact.setResourceValue("");
			String mimeType = MimeTypeRegistry.DEFAULT_MIME_TYPE.getDisplayName();
			mimetype.setResourceValue(mimeType);
		}
		
		
		checkCompletion();
	}
	

	/**
	 * Reads every value from the widgets and maps the mime type's display name back to its mime
	 * type string before delegating.
	 */
	public boolean uploadFile() throws InvocationTargetException, InterruptedException {			
		Project pr = getProject();
		FolderTag folder = getFolder();
		String path = getFilePath();
		String resourceName = getResourceName();
		String mimeType = MimeTypeRegistry.findMimeTypeForName(getMimeType()).getMimeType();		
			
		return uploadFile(pr, folder, path, resourceName, mimeType);

	}
	
	public boolean uploadFile(Project pr, FolderTag folder, String filePath, String mimeType) throws InvocationTargetException, InterruptedException {		

		// The artifact name is the last URI segment of the path, so "/home/u/a.txt" becomes
		// "a.txt".
		String fileName = URI.createFileURI(filePath).lastSegment();				
		return uploadFile(pr, folder, filePath, fileName, mimeType);

	}
	
	public boolean uploadFile(final Project pr, final FolderTag folder, final String filePath, final String  fileName, final String mimeType) throws InvocationTargetException, InterruptedException {
		
		// An incomplete panel returns false at once, with no dialog and no upload.
		if (!isComplete()){
			return false;
		}
		boolean ok = true;
		
		// Reset on each call so an answer given for an earlier upload cannot carry over to this
		// one.
		shouldOveride = false;
		existingArtifact = null;
		try {
			// An IOException is only printed, which leaves existingArtifact null, so the upload
			// goes ahead as a new artifact.
			existingArtifact = UploadHelper.getExistingArtifact(pr, folder, fileName, mimeType);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The user is asked only when a match exists; answering no makes the code upload a new
		// artifact rather than cancel.
		if (existingArtifact != null && shouldOverride(fileName)) {
			shouldOveride = true;
		}
		
		// run(true, false, ...) runs in a forked thread with no cancel button. Exceptions thrown
		// by the runnable come back out of run, so reaching the return means the upload succeeded.
		new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// Since the dialog cannot be cancelled, this check only applies if the monitor is
				// already cancelled on entry.
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				
				try {
				    // begin the progress tracking with an indeterminant total 
				    monitor.beginTask(RDMUIMessages.UploadPanel_uploading, -1);
				    
					// The destination project is read from the chooser, and the folder falls back
					// to the chooser's folder when the folder argument is null.
					Project project  = getProject();	
					FolderTag folderLoc = (folder == null) ? getFolder() : folder; 
										
					URL createdURL = null;
					if(shouldOveride)
					{		
						// Overwriting sends the file's contents to the existing artifact and
						// reuses that artifact's URL string as the result.
						UploadHelper.updateExistingArtifact(filePath, mimeType, existingArtifact,  project);
						createdURL = new URL(existingArtifact);
					}
					else
					{					
						createdURL =  UploadHelper.getInstance().uploadFile(filePath, fileName, project, folderLoc, mimeType, true);
					}
					
					if(createdURL!=null)
					{
						UploadPanel.this.createdURL = createdURL;							
					}
					else
					{
						// A null URL is turned into a failure carrying the file path; the catch
						// below then wraps it once more.
						throw new InvocationTargetException(null, RDMUIMessages.UploadPanel_unable + filePath);
					}
				} catch (Exception e) {					
					// Every failure, including the one thrown just above, leaves run as an
					// InvocationTargetException.
					throw new InvocationTargetException(e, e.getMessage());
				} finally {
					// Runs on both success and failure, so the task begun above is always closed.
					monitor.done();
				}
			}
		});
	
		// Always true at this point; failures propagate as exceptions instead.
		return ok;
	}
	

	/**
	 * The stream variant never checks for an existing artifact and never prompts. filePath only
	 * supplies the artifact name and the error text, and the stream is read on the dialog's worker
	 * thread through doUpload.
	 */
	public boolean uploadFile(final InputStream fileInputStream, final long contentLength, final Project pr, final FolderTag folder, final String filePath, final String mimeType) throws InvocationTargetException, InterruptedException {
		
		if (!isComplete()){
			return false;
		}
		boolean ok = true;
		final String fileName = URI.createFileURI(filePath).lastSegment();
				
		new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				
				try {
				    // begin the progress tracking with an indeterminant total 
				    monitor.beginTask(RDMUIMessages.UploadPanel_uploading, -1);
						

					// Routed through doUpload so that subclasses can change how the stream is
					// sent.
					URL createdURL =  doUpload(fileInputStream, contentLength, fileName, pr, folder, mimeType);
										
					if(createdURL!=null)
					{
						UploadPanel.this.createdURL = createdURL;							
					}
					else
					{
						throw new InvocationTargetException(null, RDMUIMessages.UploadPanel_unable + filePath);
					}
				} catch (Exception e) {					
					throw new InvocationTargetException(e, e.getMessage());
				} finally {
					monitor.done();
				}
			}
		});
	
		return ok;
	}
	
	/**
	 * Actually do the upload. Subclasses may override this method to change
	 * how the upload is performed. 
	 * @param inputStream - The stream containing the file you wish to upload 
	 * @param contentLength - the length of the content in the stream
	 * @param fileName - the base filename of the file being uploaded, i.e. "foo.txt"
	 * @param project - the project to upload to 
	 * @param folder - the folder to upload into  
	 * @param mimeType - a valid, supported mime type 
	 * @return the URL of the uploaded resource
	 * @throws IOException
	 */
	protected URL doUpload(InputStream inputStream, long contentLength, String fileName, Project project, FolderTag folder, String mimeType) throws IOException {
		return UploadHelper.getInstance().uploadFile(inputStream, contentLength, fileName, project, folder, mimeType);
	}
	
	/**
	 * Shares code between the button and other events that need to be able to
	 * select a new file/directory that need to open a file dialog.
	 */
	protected void openFileDialog() {
		// open returns null when the user cancels, in which case the path field is left untouched.
		FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
		String file = fileDialog.open();
		if (file != null) {
			fileToUpload.setResourceValue(file);
			validateFile();
		}
		
		// Listeners are notified even when the dialog was cancelled.
		checkCompletion();
	}

	/**
	 * @see Panel#checkCompletion()
	 */
	protected void checkCompletion() {
		notifyListeners();
	}

	/**
	 * @see Panel#isComplete()
	 */
	public boolean isComplete() {
		// Evaluated left to right with short-circuiting, so the status line is refreshed only when
		// a project is chosen and the name is non-empty.
		if(isLocationValid() && isArtifactValid() && isMimetypeValid())
			return true;
		return false;
	}

	
	
	protected boolean isLocationValid() {		
		// Only a chosen project counts; the folder is not checked here.
		return projectChooser.getProject() != null;
	}
	
	
	protected boolean isArtifactValid()
	{
		String filename = artifact.getResourceValue();
		// An empty name fails before isValidArtifactName runs, so any warning already on the
		// status line stays as it was.
		return filename != null && filename.length() > 0 && isValidArtifactName();
	}
	
	protected boolean isValidArtifactName() {
		boolean valid = true;
		IStatus status = null;
		
		String name = artifact.getResourceValue();
		if (!ResourceUtil.isValidResourceName(name)) {
			String message = RDMUIMessages.UploadPanel_invalid_chars;
			status = new Status(IStatus.WARNING, RDMUIPlugin.getPluginId(), message);
			valid = false;
		}
		// status stays null for a valid name, so an earlier invalid-characters warning is
		// replaced.
		statusLine.setStatus(status);
		
		return valid;
	}
	
	protected boolean isMimetypeValid(){
		String filename = mimetype.getResourceValue();
		return filename != null && filename.length() > 0;
	}
	
	
	/**
	 * Returns whether the user wants to overwrite a given file.
	 */
	protected boolean shouldOverride(String path) {
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messageBox.setMessage(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Overwrite_Message, path));
		messageBox.setText(RDMUIMessages.UploadHelper_Existing_Resource);
		int rc = messageBox.open();
		// Only YES counts as consent; NO or closing the box returns false.
		if (rc == SWT.YES) {
			return true;
		}
		return false;	
	}

	/**
	 * Copies the whole file into memory in 2048-byte chunks and returns a stream over that copy.
	 * The file is closed in the finally block even if a read fails, and memory use grows with the
	 * file's size.
	 */
	protected InputStream getInputStream(String filePath) throws IOException {
		
		FileInputStream is = new FileInputStream(filePath);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		byte [] byteArray = new byte [2048];
		int count = 0;
		
		try {
			while (count != -1) {
						
				count = is.read(byteArray);
				if (count != -1) {
					baos.write(byteArray, 0, count);
				}
			}
		} 
		finally {
			is.close();
		}
			
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * Create the 'Destination' section.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	protected void createDestinationArea(Composite composite, int columnWidth) {	
		/** create project location widgets */
		projectChooser = new ProjectChooser(composite,0,columnWidth, project);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 1;
		projectChooser.setLayoutData(gridData);
		projectChooser.setRepository(repository);
		projectChooser.setLabelValue(RDMUIMessages.UploadPanel_upload_to);
		
		if (project != null) {
			projectChooser.setProject(project);
		} 
		
		folderChooser = new FolderChooser(composite, SWT.NULL, 0, "", false);//$NON-NLS-1$
		folderChooser.setLabelValue("");
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 1;
		folderChooser.setLayoutData(gridData);
		folderChooser.setRepository(repository);
		
		// Shows the given folder if there is one, otherwise the root label when a project is
		// known, or the no-folder label when neither is set.
		if (folder != null) {
			folderChooser.setFolder(folder);
		} else if (project != null) {
			folderChooser.setResourceValue(RDMUIMessages.FolderChooser_root_folder_label);
		} else {
			folderChooser.setResourceValue(RDMUIMessages.FolderChooser_no_folder_label);
		}
				
		folderChooser.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {				
				// Clearing the folder text puts the root-folder label back, so the field is never
				// left empty.
				if(folderChooser.getResourceValue()==null ||  folderChooser.getResourceValue().length() <= 0){
					//TODO: get this label from FolderChooser				
					folderChooser.setResourceValue( RDMUIMessages.FolderChooser_root_folder_label );
				} 
				checkCompletion();
			}
		});
		
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		artifact = new LabelField(composite,SWT.NONE,columnWidth, 0);
		artifact.setLabelValue(RDMUIMessages.UploadPanel_name);
		
		artifact.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkCompletion();
				// Caches the name so getResourceName can still return it after the widget is
				// disposed; listeners are notified before the cache is updated.
				resourceName = artifact.getResourceValue();
			}			
		});
		artifact.setLayoutData(gridData);
	
		createMimeTypeField(composite, columnWidth);
				
		// Changing the project switches the panel to that project's repository, points the folder
		// chooser at it and revalidates the folder. This expects the chooser to hold a project
		// whenever it reports a change.
		projectChooser.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {		
				setRepository(projectChooser.getProject().getRepository());
				folderChooser.setProjectName(projectChooser.getProject().getName());
				folderChooser.validateFolder();
				checkCompletion();
			}			
		});
	}
	
	protected void createMimeTypeField(Composite composite, int columnWidth) {
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		mimetype = new LabelField(composite,SWT.NONE,columnWidth, 1);
		mimetype.setLabelValue(RDMUIMessages.UploadPanel_MimeType);
		
		mimetype.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {			
				checkCompletion();
			}			
		});
		
		// Read-only, so the mime type can only be one of DISPLAYED_MIME_TYPES or a value set by
		// validateFile.
		mimetype.setEditable(false);
		mimetype.setItems(DISPLAYED_MIME_TYPES);
		mimetype.setLayoutData(gridData);
	}

	private void populateData() {
		// for sub-classes
	}
	
	public void repositoryChanged(RepositoryControlEvent event) {
		// Only the folder chooser is retargeted; the repository field and the project chooser keep
		// their previous repository.
		folderChooser.setRepository(event.getRepository());
		checkCompletion();
	}
	
	public String getResourceName() {
		// Falls back to the cached name once the field is gone.
		if (artifact != null && !artifact.isDisposed())
			return artifact.getResourceValue();
		return resourceName;
	}
	
	public String getFilePath() {
		return fileToUpload.getResourceValue();
	}
	
	public String getMimeType() {
		return mimetype.getResourceValue();
	}
	
	public Repository getRepository() {
		return repository;
	}
	
	/**
	 * Set the repository that this chooser will use.
	 * 
	 * @param repository
	 *            The repository to use.
	 */
	public void setRepository(Repository repository) {
		// A null repository is ignored, but listeners are still notified.
		if (repository != null) {
			this.repository = repository;
			projectChooser.setRepository(repository);
			folderChooser.setRepository(repository);
		}
		checkCompletion();
	}
	
	public void setProject(Project project) {
		if (project != null) {
			this.project = project;
			projectChooser.setProject(project);
		}
	}
	
	public Project getProject() {
		return projectChooser.getProject();
	}
	
	public void dispose() {
	}
	
	/**
	 * Also builds a project from the folder's repository and project name and selects it, so the
	 * destination project follows the chosen folder.
	 */
	public void setFolder(FolderTag folder) {
		if (folder != null) {
			this.folder = folder;
			folderChooser.setFolder(folder);
			Project project = Factory.createProject(folder.getRepository(), folder.getProjectName());
			setProject(project);
		}	
	}
	
	public String getFolderPath(){
		return folderChooser.getResourceValue();
	}
	
	public FolderTag getFolder() {		
		return folderChooser.getFolder();
	}
	
	public void setFilePath(String path){
		if (path != null) {
			fileToUpload.setResourceValue(path);
		}
	}
	
	/**
	 * Returns the pixel width of the widest of the four field labels in the dialog font. The GC is
	 * disposed before returning.
	 */
	int getColumnWidth()
	{		
		int max = 0;
		
		//create a GC
		GC gc = new GC(this);
		
		//set the widths for the common strings
	    gc.setFont(JFaceResources.getDialogFont());
	    max = Math.max(max, gc.textExtent(RDMUIMessages.UploadPanel_file).x);
	    max = Math.max(max, gc.textExtent(RDMUIMessages.UploadPanel_upload_to).x);
	    max = Math.max(max, gc.textExtent(RDMUIMessages.UploadPanel_name).x);
	    max = Math.max(max, gc.textExtent(RDMUIMessages.UploadPanel_MimeType).x);
	    
	    //dispose the gc
		gc.dispose();	
		
		return max;

	}
	
	/**
	 * Null until an upload succeeds; afterwards it is the URL of the last uploaded or overwritten
	 * artifact.
	 */
	public URL getCreatedUrl(){
		return createdURL;
	}
	
}
