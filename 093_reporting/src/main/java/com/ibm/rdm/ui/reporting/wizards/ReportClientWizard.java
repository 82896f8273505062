/*
 * Builds the abstract report wizard: its pages collect a template, artifacts, a save location and
 * extra values, and finishing runs a ReportRunner inside the wizard container. The runner loads
 * the chosen template and builds a document specification from it. It points the template's data
 * sources at the repository's publish service and fills in its variables. It then keeps one
 * output, publishes the document locally into a temporary folder and, if the project allows
 * saving, uploads it (zipped for archive formats) and tags it. The static outPath is shared by
 * every wizard instance and is read by the runner, so prepareOutputPath must run before the
 * runner; performFinish clears it afterwards.
 */
package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.dataset.ModelSchema;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.utils.ArtifactList;
import com.ibm.rdm.ui.reporting.utils.OutputFormat;
import com.ibm.rdm.ui.reporting.utils.ReportingException;
import com.ibm.rdm.ui.reporting.utils.TemplateLibraryResource;
import com.ibm.rdm.ui.upload.UploadHelper;
import com.ibm.rdm.ui.widget.UploadPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Abstract class for creating report wizard dialogs.
 */
@SuppressWarnings("restriction")
public abstract class ReportClientWizard extends ReportWizard {
	
	/**
	 * Cached on the first call to getSystemTempFolder and reused, shared by all instances.
	 */
	protected static File systemTempFolder;
	/**
	 * the wizard outPath.
	 */
	protected static File outPath;
	/**
	 * prepare the output path for the generated report.
	 * @throws ReportingException .
	 */	
	public void prepareOutputPath() throws ReportingException {
	// Cleared first so that, if folder creation fails, outPath is left null rather than pointing
	// at a folder from an earlier report.
	outPath = null;

	try {
		outPath = ReportClientWizard.makeTempFolder();
	} catch (IOException e) {
		// The IOException becomes a ReportingException whose message names the value of the
		// java.io.tmpdir system property.
		throw new ReportingException(Messages.ReportWizard_PublishingError, NLS.bind(Messages.ReportWizard_CouldNotCreate, System.getProperty("java.io.tmpdir"))); //$NON-NLS-1$
		}
	}
	/**
	 * @return the output path folder.
	 * @throws IOException .
	 */
    protected static File getOutPathFolder() throws IOException {
        // Returns the shared static folder, which is null until prepareOutputPath succeeds and
        // again after performFinish clears it.
        return outPath;
    }
	/**
	 * set the output path folder.
	 * @param file outpath  .
	 */	
	protected void setOutPathFolder(File file) {
		// Writes the static field, so the change is seen by every wizard instance and by its
		// runner.
		outPath = file;
	}
	/**
	 * Returns the system temporary directory.
	 * 
	 * @return a java.io.File object representing the system temporary directory.
	 * @throws IOException
	 *             if an exception occurs while finding the system temp folder.
	 */
	public static File getSystemTempFolder() throws IOException {
		if (systemTempFolder == null) {
			// A real temporary file is created only to learn which directory the JVM uses for
			// temporary files.
			File tempFile = File.createTempFile(
                "RDM", "TempFile"); //$NON-NLS-1$ //$NON-NLS-2$
	        // The probe file is removed at once; only its parent directory is kept.
	        tempFile.delete();
	        
	        systemTempFolder = tempFile.getParentFile();
		}
        
        return systemTempFolder;
	}
	/**
	 * method to create temp folder for the generated report.
	 * @return the made temp folder.
	 * @throws IOException .
	 */
	private static File makeTempFolder() throws IOException {
		// The folder name is RDM_ followed by the current millisecond clock value, which gives
		// each report its own folder under the system temp directory.
		File temFolder = new File(getSystemTempFolder(), "RDM_" + System.currentTimeMillis()); //$NON-NLS-1$
		temFolder.mkdir();
		// The JVM deletes files registered with deleteOnExit in reverse order of registration, and
		// a directory is only removed when it is empty. This folder is registered before any of
		// its contents (see deleteTempFolder), so it is deleted last.
		temFolder.deleteOnExit();
		return temFolder;
	}

	/**
	 * method to generate zip file in the output folder.
	 * @param folder the output path generated inside the temp folder .
	 * @param fileName the zip file name.
	 * @return the generated zip file.
	 * @throws IOException .
	 */
	private static File generateZipFile(File folder, String fileName) throws IOException {
		// The trailing slash makes the URI act as a directory, so deresolve in addFolderToZip
		// yields paths relative to the folder's contents instead of paths that repeat the folder
		// name.
		URI rootURI = URI.createFileURI(folder.getAbsolutePath() + "/"); //$NON-NLS-1$
		// The archive is written inside the folder being archived, which is why addFolderToZip
		// skips it by comparing files.
		File zipFile = new File(folder, fileName);
		// Marked for removal at JVM exit along with the rest of the temp output.
		zipFile.deleteOnExit();
		
		// Both streams are kept so the finally block can close whatever was opened before a
		// failure.
		ZipOutputStream outputStream = null;
		FileOutputStream fileStream = null;
		try {
			fileStream = new FileOutputStream(zipFile);
			outputStream = new ZipOutputStream(fileStream);
			addFolderToZip(zipFile, outputStream, rootURI, folder);
		} finally {
			if (outputStream != null) {
				// Closing the ZipOutputStream writes the zip's central directory and closes the
				// file stream beneath it, so it must come first.
				outputStream.close();
			}
			if (fileStream != null) {
				fileStream.close();
			}
		}
		
		return zipFile;
	}

	/**
	 * method to add report folder to the generated zip file.
	 * @param zipFile the generated zip file. 
	 * @param outputStream .
	 * @param rootFolderURI .
	 * @param folder .
	 * @throws IOException .
	 */
	private static void addFolderToZip(File zipFile, ZipOutputStream outputStream, URI rootFolderURI, File folder) throws IOException {
		// A path that is not a directory adds nothing to the archive.
		if (folder.isDirectory()) {
			File[] outFiles = folder.listFiles();

			// Empty subdirectories produce no entries, because entries are only written for
			// regular files.
			for (int i = 0; i < outFiles.length; i++) {
				// Don't put the zip file in the zip file.
				if (zipFile.equals(outFiles[i])) {
					continue;
				}
				
				URI fileURI = URI.createFileURI(outFiles[i].getAbsolutePath());
						
				if (outFiles[i].isDirectory()) {
					// The same root URI is passed down, so files in nested folders get paths
					// relative to the top folder, not to their own parent.
					addFolderToZip(zipFile, outputStream, rootFolderURI, outFiles[i]);
				} else {
					// Get the path of the file relative to the root folder.
					String filePath = fileURI.deresolve(rootFolderURI).toString();
					// For example, with root RDM_1/ and a file RDM_1/img/a.png, the entry name is
					// img/a.png.
					ZipEntry entry = new ZipEntry(filePath);
					outputStream.putNextEntry(entry);
					// Each file is copied in 4096-byte chunks into the current entry.
					byte[] buf = new byte[4096];
					InputStream inputStream = new FileInputStream(outFiles[i]);
					try {
						int n;
						// read returns -1 at end of stream, which ends the loop.
						while ((n = inputStream.read(buf)) > 0) {
							outputStream.write(buf, 0, n);
						}
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
					// Each entry must be closed before the next putNextEntry.
					outputStream.closeEntry();
				}
			}
		}
	}
	
	URI createdResourceURI = null;
	
	/**
	 * Names of template variables that setupVariables looks up and fills when the template defines
	 * them.
	 */
	private static final String VAR_USE_WORD_TEMPLATE = "_useWordDOT"; //$NON-NLS-1$
	private static final String VAR_COMPANY_LOGO = "_logoImage"; //$NON-NLS-1$
	private static final String VAR_NAME_CREATION_DATE = "Creation_Date"; //$NON-NLS-1$
	
	// Maps artifact mime types to their publishing seed names.
	private static final Map<String, String> KEY_SEED_MAP = new HashMap<String, String>();
	static {
		KEY_SEED_MAP.put(
				"application/x-com.ibm.rdm.requirement+xml", //$NON-NLS-1$
				"requirement"); //$NON-NLS-1$
		KEY_SEED_MAP.put(
				"application/x-com.ibm.rdm.ba.usecase+xml", //$NON-NLS-1$
				"useCase"); //$NON-NLS-1$
		KEY_SEED_MAP.put(
				"application/x-com.ibm.rdm.ba.usecase.diagram+xml", //$NON-NLS-1$
				"useCaseDiagram"); //$NON-NLS-1$
		KEY_SEED_MAP.put(
				"x-com.ibm.rdm.review/rdf+xml", //$NON-NLS-1$
				"review"); //$NON-NLS-1$
	}
	/**
	 * the report Wizard pages .
	 */
	private ReportWizardTypePage reportWizardTypePage;
	/**
	 * The page fields are all assigned in addPages; the type page is the subclass's main page.
	 */
	private ReportWizardArtifactPage reportWizardArtifactPage;
	private ReportWizardLocationPage reportWizardLocationPage;
	private ReportWizardAdditionalInformationPage reportWizardAdditionalInformationPage;
	private ReportWizardSummaryPage reportWizardSummaryPage;
	/**
	 * The reporting runner.
	 */
	private ReportRunner runner;
	/**
	 * the output format.
	 */
	private OutputFormat reportType;
	/**
	 * the output file name.
	 */
	private String outputFileName = ""; //$NON-NLS-1$
	/**
	 * the generated file path.
	 */
	private String filePath = ""; //$NON-NLS-1$
	/**
	 * report mime type.
	 */
	private String mimeType = ""; //$NON-NLS-1$
	/**
	 * value returned by performFinish when no error occurred.
	 */
	private boolean finishAccepted = true;
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		// Each init creates a new runner. The repository comes from the default project when there
		// is one; otherwise getRepository falls back to the default repository when it is first
		// needed.
		runner = new ReportRunner();
		if(defaultProject != null)
			runner.rrcRepository = defaultProject.getRepository();
	}
	/**
	 * @return the report runner .
	 */
	public ReportRunner getRunner() {
		return runner;
	}
	/**
	 * set the report type.
	 * @param reportType .
	 */
	public void setReportType(OutputFormat reportType) {
		this.reportType = reportType;
	}
	
	public OutputFormat getReportType() {
		return reportType;
	}
	/**
	 * set the generated file path.
	 * @param filePath .
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFilePath() {
		return filePath;
	}
	/**
	 * set the generated file mime type.
	 * @param mimeType .
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	/**
	 * @return the generated report mime type.
	 */
	public String getMimeType() {
		return mimeType;
	}
	/**
	 * set the generated report output file name.
	 * @param outPutFileName .
	 */
	public void setOutputFileName(String outPutFileName) {
		this.outputFileName = outPutFileName;
	}
	
	public String getOutputFileName() {
		return outputFileName;
	}
	
	public ReportWizardTypePage getTypePage() {
		return reportWizardTypePage;
	}
	public ReportWizardArtifactPage getArtifactPage() {
		return reportWizardArtifactPage;
	}
	public ReportWizardLocationPage getLocationPage() {
		return reportWizardLocationPage;
	}
	public ReportWizardAdditionalInformationPage getAdditionalInformationPage() {
		return reportWizardAdditionalInformationPage;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performCancel()
	 */
	public boolean performCancel() {
		// If a publish is running, the generator is paused, stopped and then dropped. Dropping it
		// means a later cancel or finish does not stop it again.
		if (runner.getLocalDocumentGenerator() != null) {
			runner.getLocalDocumentGenerator().pause();
			runner.getLocalDocumentGenerator().stop();
			runner.setLocalDocumentGenerator(null);
		}
		return super.performCancel();
	}
	/**
	 * Invoked to finish the Wizard and do the Actual Generation of the Document.
	 * The user may be prompted when an artifact with the same name already exists,
	 * and an error dialog is shown if the generation reports an error.
	 * @return - false if the user declined, the run failed or an error was reported,
	 * otherwise the finish-accepted value.
	 */
	public final boolean performFinish() {
		// Do not fire notifications while the report wizard is being processed
		// (including user prompts).
		ResourceChangeNotifier.getInstance().queueEvents();
		
		// Fetched before the run so that, afterwards, the same permission decides whether the temp
		// output is marked for deletion.
		UserOperationsUtil.Permission p = reportWizardLocationPage.getProject().getPermission("com.ibm.rrs.saveResource");	//$NON-NLS-1$
    	    	
		try {
			// The format and report name are copied from the location page before the uniqueness
			// check, because getUploadFilename builds its name from outputFileName.
			OutputFormat format = reportWizardLocationPage.getReportType();
			setReportType(format);
			setOutputFileName(reportWizardLocationPage.getReportName());
		    // Uniqueness is checked against the upload name, which may differ from the report name
		    // (for example when the format uploads as an archive).
		    if(!FolderUtil.isArtifactNameUnique(reportWizardLocationPage.getProject(), reportWizardLocationPage.getFolder(), format.getUploadFilename(outputFileName))){			    	
		    	// Answering no ends the finish with false; the finally block still releases the
		    	// queued notifications.
		    	boolean bool = MessageDialog.openQuestion(getShell(), RDMUIMessages.Warning, RDMUIMessages.NewDocumentWizard_Document_Already_Exists_Msg);
				if (!bool)
					return false;
			}
			// Save the settings on the pages.
			for (IWizardPage page : getPages()) {
				if (page instanceof ReportWizardPage) {
					((ReportWizardPage) page).savePageSettings();
				}
			}
			
			// Run the wizard
			getContainer().run(true, true, runner);

			// The generator is stopped and dropped after every run, whether it succeeded, failed
			// or was cancelled.
			if (runner.getLocalDocumentGenerator() != null) {
				runner.getLocalDocumentGenerator().pause();
				runner.getLocalDocumentGenerator().stop();
				runner.setLocalDocumentGenerator(null);
			}

			// With save permission, the temp output is marked for deletion at exit. deleteTemp
			// reads outPath, so it must run before outPath is cleared. In both branches outPath
			// ends up null, so prepareOutputPath must be called again before another run.
			if(p.getIsAllowed()){
				deleteTemp();
				setOutPathFolder(null);
			}
			else
				setOutPathFolder(null);
			
			// The runner resets its status to OK at the start of each run, so a non-OK status here
			// comes from this run's setError calls.
			IStatus status = runner.getErrorStatus();
			if (status != null && !status.isOK()) {
				RDMPlatform.log(status);
				// The title shown in the error dialog is the context stored with the error.
				MessageDialog.openError(getShell(), runner.getErrorContext(), status.getMessage());
				return false;
			}
		} catch (InvocationTargetException e) {
			// The container wraps exceptions thrown by the runnable; they are only logged, and the
			// finish is refused.
			RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
			return false;
		} catch (InterruptedException e) {
			RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
			return false;
		} finally {
			// Runs on every exit path, including the early return when the user declines, so
			// queued resource events are always delivered.
			ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
		}
		
		// Returns true unless a subclass changed it through setFinishAccepted.
		return finishAccepted;
	}
	/**
	 * marks the contents of the temp output folder for deletion on exit.
	 */
	public void deleteTemp(){
		// Acts on the current static outPath.
		deleteTempFolder(outPath);
	}
	/**
	 * recursive call to mark the folder's files for deletion on exit.
	 * @param tempFolder the temp folder to be deleted.
	 */
	private void deleteTempFolder(File tempFolder) {
		// A path that is not a directory registers nothing.
		if (tempFolder.isDirectory()) {
			File[] outFiles = tempFolder.listFiles();

			for (int i = 0; i < outFiles.length; i++) {
				// A parent is registered before its children. Since exit-time deletion runs in
				// reverse order of registration, files are deleted before the directories that
				// hold them, and each directory is empty by the time it is removed.
				outFiles[i].deleteOnExit();
				if (outFiles[i].isDirectory()) {
					deleteTempFolder(outFiles[i]);
				}
			}
		}
	}
	public void setFinishAccepted(boolean finishAccepted) {
		this.finishAccepted = finishAccepted;
	}

	public boolean isFinishAccepted() {
		return finishAccepted;
	}

	/* (non-Javadoc)
	 * method to add and initialize the wizard pages.
	 * @see com.ibm.rdm.ui.reporting.wizards.ReportWizard#addPages()
	 */
	public void addPages() {
		// The inherited pages are added first, then the subclass's main page, then the fixed
		// sequence: artifacts, location, additional information, summary.
		super.addPages();

		// The subclass's main page must be a ReportWizardTypePage, or this cast fails.
		reportWizardTypePage = (ReportWizardTypePage)getMainPage();
		addPage(reportWizardTypePage);
		
		reportWizardArtifactPage = new ReportWizardArtifactPage(Messages.ReportWizard_CreateReport);
		reportWizardArtifactPage.setDescription(Messages.ReportWizard_ArtifactsIncludedInReport);
		reportWizardArtifactPage.setTitle(Messages.ReportWizard_SelectArtifact);
		addPage(reportWizardArtifactPage);

		reportWizardLocationPage = new ReportWizardLocationPage(Messages.ReportWizard_CreateReport);
		addPage(reportWizardLocationPage);
		reportWizardLocationPage.setDescription(Messages.ReportWizard_SpecifySaveLocation);
		reportWizardLocationPage.setTitle(Messages.ReportWizard_SpecifyReportLocation);
		
		//set default folder as current active in Explorer view
		reportWizardLocationPage.init(this.selection, (IStructuredSelection)workbench
				.getActiveWorkbenchWindow().getSelectionService().getSelection());
		// The location page receives the folder, tags, project and resource name defaults held by
		// the superclass.
		reportWizardLocationPage.setDefaultFolder(defaultFolder);

		reportWizardLocationPage.setDefaultTags(defaultTags);
		
		reportWizardLocationPage.setDefaultProject(defaultProject);
		
		reportWizardLocationPage.setDefaultResourceName(defaultResourceName);
		
		// This page supplies the variable list and logo URI that setupVariables reads.
		reportWizardAdditionalInformationPage = new ReportWizardAdditionalInformationPage(Messages.ReportWizard_CreateReport);
		addPage(reportWizardAdditionalInformationPage);
		reportWizardAdditionalInformationPage.setDescription(Messages.ReportWizard_AdditionalInformationNeededMessage);
		reportWizardAdditionalInformationPage.setTitle(Messages.ReportWizard_AdditionalInformationSpecify);

		reportWizardSummaryPage = new ReportWizardSummaryPage(Messages.ReportWizard_CreateReport);
		addPage(reportWizardSummaryPage);
		reportWizardSummaryPage.setDescription(Messages.ReportWizard_GenerateThereport);
		reportWizardSummaryPage.setTitle(Messages.ReportWizard_GenerateThereport);
	}

	/**
	 * Returns the createdURI held by the superclass.
	 */
	protected URI getCreatedResourceURI() {
		return createdURI;
	}

	/**
	 * Subclasses supply the page that selects the template; addPages casts it to
	 * ReportWizardTypePage.
	 */
	protected abstract IWizardPage getMainPage();
	
	/**
	 * This class extends a runnable with progress. Inside this class we do the
	 * document generation.
	 */
	public class ReportRunner implements IRunnableWithProgress  {
		/**
		 * Set as a side effect of getTemplatesList, from TemplateLibraryResource.
		 */
		private URL templateLibraryURL; // --template library url
		/**
		 * An empty id means no collection is active. setupDatasources then queries by individual
		 * artifact ids instead of by collection.
		 */
		private String collectionId = ""; //$NON-NLS-1$  // -- need to have
											// an empty collection id
											// initially
		private IStatus status = new Status(IStatus.OK, "com.ibm.rdm.ui.reporting", null); //$NON-NLS-1$
		/**
		 * Title for the error dialog, set together with status in setError.
		 */
		private String errorContext;
		/**
		 * Assigned directly by the outer init; when still null, getRepository fills it lazily.
		 */
		private Repository rrcRepository;
		/**
		 * A single space is written as the document's missing-data text.
		 */
		private final String MISSING_DATA_PLACEHOLDER = " "; //$NON-NLS-1$
		/**
		 * Shared by both setupConfigurationPath variants, createDocumentSpecification and template
		 * loading.
		 */
		private String configPath;
		/**
		 * setUp replaces the builder with a new one.
		 */
		private DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();
		
		/**
		 * Fixed when the runner is created in init, so the Creation_Date variable shows that
		 * moment, not the moment of publishing.
		 */
		private final Date reportTime = new Date(System.currentTimeMillis());
		protected UploadPanel uploadPanel;
		
		/**
		 * Set during run and read from the UI thread by performCancel and performFinish, so that
		 * they can stop a publish in progress.
		 */
		LocalDocumentGenerator docGen ;
		
		public LocalDocumentGenerator getLocalDocumentGenerator() {
			return docGen;
		}

		private void setLocalDocumentGenerator(LocalDocumentGenerator docGen) {
			this.docGen = docGen;
		}

		public URL getTemplateLibraryURL() {
			return templateLibraryURL;
		}

		private void setTemplateLibraryURL(URL libraryURL) {
			this.templateLibraryURL = libraryURL;
		}

		
		/**
		 * Uploads the file whose path setupOutputs stored. Returns false on cancellation or
		 * failure; failures are also recorded through setError.
		 */
		public boolean uploadFile() throws InvocationTargetException,
				IOException {
			try {
				String filePath = getFilePath();

				if (getReportType().uploadsAsArchive()) {
					// For archive formats, the whole temp output folder is zipped and the zip is
					// uploaded in place of the single file.
					filePath = generateZipFile(outPath, getReportType().getUploadFilename(outputFileName)).getAbsolutePath();
				}

				// The file is stored in the folder chosen on the location page, under the format's
				// upload name and MIME type.
				URL newResourceURL = UploadHelper.getInstance().uploadFile(filePath,getReportType().getUploadFilename(outputFileName),
						reportWizardLocationPage.getProject(),
						reportWizardLocationPage.getFolder(),
						getReportType().getMimeType(),true);

				// create a list of tags to add
				List<Tag> tagsToAdd = new ArrayList<Tag>();
				for (Tag tag : reportWizardLocationPage.getSelectedTags()) {
					tagsToAdd.add(tag);
				}
				List<URL> urls = new ArrayList<URL>();
				urls.add(newResourceURL);
				// Tagging runs only when tags were selected; the project is taken from the URL of
				// the uploaded resource.
				if (!tagsToAdd.isEmpty()) {
					TagUtil.getInstance().addTagsToResources(
							ProjectUtil.getInstance().getProject(
									urls.get(0)), tagsToAdd, urls);
				}
				
				return true;
			} catch (OperationCanceledException e) {
				return false;
			} catch (Exception e) {
				setError(
						Messages.ReportWizard_PublishingError,
						Messages.RPE_DocumentGenerationFailed, e);
				return false;
			}
		}
		
		/**
		 * Joins the selected repository's OAuth cookies with semicolons and no trailing separator.
		 * For example, a=1 and b=2 give a=1;b=2, and an empty array gives an empty string.
		 */
		public String getCookies(){
			String cookies = ""; //$NON-NLS-1$
			String [] repositoryCookies = getLocationPage().getSelectedRepository().getOAuthCookies(); 
			for (int i = 0; i < repositoryCookies.length; i++){
				cookies +=  repositoryCookies[i];
				if(i != repositoryCookies.length - 1){
					cookies +=  ";"; //$NON-NLS-1$
				}
			}
			return cookies;
		}
		
		public Credential getCredential(){
			// User name and password are left empty; only the cookie string carries
			// authentication.
			return new Credential("", "",getCookies()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		public void setUp() {
			builder = new DocumentSpecificationBuilder();
		}
		
		public Property makeCookiesProp() {
			// Data sources, outputs and the logo variable each receive this property, which
			// carries the same cookie string as getCredential.
			return PropertyUtils.makeProperty("cookies","", getCredential().getCookies()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getCollectionId() {
			return collectionId;
		}

		public void setCollectionId(String CollectionId) {
			this.collectionId = CollectionId;
		}

		protected Repository getRepository() {
			// Falls back to the default repository only when init found no default project.
			if (rrcRepository == null) {
				rrcRepository = RepositoryList.getInstance().getDefaultRepository();
			}
			return rrcRepository;
		}
		private void setError(String ctx, String msg, Throwable ex) {
			errorContext = ctx;
			// Replaces the status; the last setError in a run decides what performFinish reports.
			status = new Status(IStatus.ERROR, "com.ibm.rdm.ui.reporting", msg, ex); //$NON-NLS-1$
		}

		public IStatus getErrorStatus() {
			return status;
		}
		public String getErrorContext() {
			return errorContext;
		}
		

		/**
		 * Uses the lazy configuration lookup. Returns null when loading fails, after logging the
		 * RPEException.
		 */
		public RPETemplate getSelectedRPETemplate() {
			Credential credential = getCredential();
			RPETemplate rpeTemplate = null;
			setupConfigurationPath();  
			try {
				rpeTemplate = builder
				.loadTemplate(
						configPath,
						getTypePage().getSelectedTemplate().getLocation(),
						credential);
			} catch (RPEException e) {
				RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
			}
			return rpeTemplate;
		}
		
		public void run(IProgressMonitor pMonitor)
				throws InvocationTargetException, InterruptedException {
			// Reset so that errors from an earlier run are not reported again.
			status = new Status(IStatus.OK, "com.ibm.rdm.ui.reporting", null); //$NON-NLS-1$
			// Fifteen work units are declared; the six setup steps below each take one child unit.
			SubMonitor mon = SubMonitor.convert(pMonitor, 15);
			mon.beginTask(Messages.ReportWizard_GenerateThereport, 15);
			try {
				File outputPath = null;
				// Each stage checks for cancellation first. After a cancel the remaining stages
				// are skipped, and no error status is set.
				if(!mon.isCanceled())
					outputPath = getOutPathFolder();

				TemplateLibraryResource.TemplateResource templateResource = null;
				if (!mon.isCanceled()) {
					templateResource = reportWizardTypePage.getSelectedTemplate();
					// A missing template stops the run with an error that has no context title.
					if (templateResource == null)
						throw new ReportingException(null, Messages.ReportWizard_NoTemplateAvailableForReportType);
				}

				if (!mon.isCanceled())
					setupConfigurationPath(mon.newChild(1));				

				RPETemplate rpeTemplate = null;
				if (!mon.isCanceled())
				{
					Credential credential = getCredential();
					try {
						// A load failure is only logged here and then reported as a null template
						// just below.
						rpeTemplate = builder.loadTemplate(configPath, getTypePage().getSelectedTemplate().getLocation(),credential);
					} catch (RPEException e) {
						RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
					}
					if (rpeTemplate == null)
						throw new ReportingException(null, NLS.bind(Messages.ReportWizard_CouldNotLoadTemplate, templateResource.getName())); 	
					// The template carries the cookie property so that resources it fetches can be
					// authenticated.
					rpeTemplate.addProperty(makeCookiesProp());
				}
				
				RPEDocumentSpecification docSpec = null;
				if (!mon.isCanceled()) {
					// Requires configPath to be set already, because the builder creates the
					// specification from it.
					docSpec = createDocumentSpecification(rpeTemplate, mon.newChild(1));
					if (docSpec == null)
						throw new ReportingException(null, Messages.ReportWizard_CouldNotCreateDocumentSpecification);
					int 	 size	= docSpec.getProperties().size();
				}
				
				if (!mon.isCanceled())
					setupDatasources( rpeTemplate, mon.newChild(1));
				
				if (!mon.isCanceled())
					setupVariables( rpeTemplate , mon.newChild(1));
				
				if (!mon.isCanceled())
					setupOutputs(docSpec, outputPath, mon.newChild(1));
				
				if (!mon.isCanceled())
					setMissingDataValue(docSpec, MISSING_DATA_PLACEHOLDER, mon.newChild(1));

				try {
					if (!mon.isCanceled()) {
						mon.subTask(Messages.ReportWizard_Publishing);
						// Kept in a field so that performCancel can pause and stop it while
						// publishSync is blocking.
						docGen = new LocalDocumentGenerator() ;
						RPEListener statusListener = null;
						// On each progress callback, a cancelled monitor makes the listener call
						// the wizard's performCancel to stop the generator. Otherwise the message
						// is shown as the task name.
						statusListener = new RPEListener() {
							public void progress(String message) {
								if (mon.isCanceled()) 
									performCancel();
								else
									mon.setTaskName(message);
							}
						};
						docGen.addStatusListener(statusListener);
						// Blocks until publishing completes or the generator is stopped.
						docGen.publishSync(docSpec);
						
						if (!mon.isCanceled()) {
							
							// Without save permission, nothing is uploaded and the generated file
							// stays in the temp folder.
							UserOperationsUtil.Permission p = reportWizardLocationPage.getProject().getPermission("com.ibm.rrs.saveResource"); //$NON-NLS-1$
					    	if(p.getIsAllowed()){
					    		uploadFile();
								}
					    	}
					}	
				} catch (RPEException e) {
					RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
					// Generator failures become a ReportingException, which the outer catch turns
					// into the error status.
					throw new ReportingException(Messages.ReportWizard_ErrorGeneratingTheDocument, NLS.bind(Messages.ReportWizard_CouldNotGenerateTheReport, e.getMessage()) , e);
				}	
			} catch (ReportingException e) {
				// The exception's context and message become the dialog title and text in
				// performFinish.
				setError(e.getContext(), e.getMessage(), e);
			} catch  (IOException e) {
					// IO failures are only logged; the status stays OK, so performFinish shows no
					// error.
					RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
			} finally {				
				// The monitor is completed on every path.
				mon.done();
			}
		}
		
		/**
		 * Same as the overload without a monitor, plus a subtask label. It builds a client
		 * repository from the stored name, URL and credentials and loads its templates. The
		 * no-repository error and any other failure are logged and wrapped in a publishing
		 * ReportingException.
		 */
		public List<TemplateLibraryResource.TemplateResource> getTemplatesList(SubMonitor monitor) throws ReportingException {
			monitor.subTask(Messages.ReportWizard_FetchingAvailableTemplates);
			com.ibm.rdm.client.api.Repository repo = null;
			List<TemplateLibraryResource.TemplateResource> templates = null;
			try {
				Repository repository = getRepository();
				if (repository == null)
					throw new ReportingException(Messages.ReportWizard_InvalidRepoConnection, Messages.ReportWizard_NoRepoConnection);
				
				repo = ClientFactory.INSTANCE.createRepository(
						repository.getName(),
						repository.getUrl().toString(),
						repository.getUserId(), repository.getPassword());
				templates = TemplateLibraryResource.getTemplates(repo);
				// Read after getTemplates, so it reflects the library that call just used.
				setTemplateLibraryURL(TemplateLibraryResource.getTemplateLibraryURL()); 
				return templates;
			} catch (Exception e) {
				RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
				throw new ReportingException(Messages.ReportWizard_PublishingError, NLS.bind(Messages.ReportWizard_CouldNotGetTemplates, e.getMessage()), e);
			}
		}
		
		/**
		 * Unmonitored variant of the template lookup above.
		 */
		public List<TemplateLibraryResource.TemplateResource> getTemplatesList() throws ReportingException {
			com.ibm.rdm.client.api.Repository repo = null;
			List<TemplateLibraryResource.TemplateResource> templates = null;
			try {
				Repository repository = getRepository();
				if (repository == null)
					throw new ReportingException(Messages.ReportWizard_InvalidRepoConnection, Messages.ReportWizard_NoRepoConnection);
				
				repo = ClientFactory.INSTANCE.createRepository(
						repository.getName(),
						repository.getUrl().toString(),
						repository.getUserId(), repository.getPassword());
				templates = TemplateLibraryResource.getTemplates(repo);
				setTemplateLibraryURL(TemplateLibraryResource.getTemplateLibraryURL()); 
				return templates;
			} catch (Exception e) {
				RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
				throw new ReportingException(Messages.ReportWizard_PublishingError, NLS.bind(Messages.ReportWizard_CouldNotGetTemplates, e.getMessage()), e);
			}
		}
		
		public List<ArtifactList.ArtifactDetail> getArtifactsList(String artifactType) throws ReportingException {
			List<ArtifactList.ArtifactDetail> artifacts = null;
			try {
				Repository repository = getRepository();
				if (repository == null)
					throw new ReportingException(Messages.ReportWizard_InvalidRepoConnection, Messages.ReportWizard_NoRepoConnection);
				
				// Artifacts come from the wizard's selection, filtered by the given artifact type.
				artifacts = ArtifactList.getArtifacts(selection, artifactType);
				IWorkbenchPart benchPart = workbench
					.getActiveWorkbenchWindow().getActivePage()
					.getActivePart();
				// If the active workbench part adapts to an ArtifactCollection, reports use that
				// collection instead of individual artifacts.
				ArtifactCollection collection = benchPart
					.getAdapter(ArtifactCollection.class);
				
				if (collection != null) {
					// The collection id is the last segment of the collection resource's URI; for
					// example, a URI ending in /c1 gives c1.
					String collectionId = collection.eResource().getURI().lastSegment();
					setCollectionId(collectionId); 
				}
				
				return artifacts;
			} catch (Exception e) {
				RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
				throw new ReportingException(Messages.ReportWizard_PublishingError, NLS.bind(Messages.ReportWizard_CouldNotGetTemplates, e.getMessage()), e);
			}
		}

		
		//resolves the RPE configuration path, falling back to the local generator's default.
		private String setupConfigurationPath(SubMonitor monitor) {
			monitor.subTask(Messages.ReportWizard_LoadingConfiguration);
			try {
				// A failure leaves configPath as it was, which may be null.
				configPath = AppUtils.getConfigFileURI().toString() ;
			} catch (RPEException e) {
				RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
			}

			// When the RPE configuration file URI is unavailable, the local generator's default
			// configuration path is used.
			if (configPath == null) {
				LocalDocumentGenerator docGen = new LocalDocumentGenerator() ;
				configPath = docGen.getConfigurationPath(null);
			}
			return configPath;
		}
		//resolves the RPE configuration path only if it has not been resolved yet.
        private String setupConfigurationPath() {
          // Only resolves when nothing has been resolved yet, so a path set by the monitored
          // variant is reused.
          if (configPath == null)
          {
                try {
                        configPath = AppUtils.getConfigFileURI().toString() ;
                } catch (RPEException e) {
                        RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
                }

                if (configPath == null) {
                        LocalDocumentGenerator docGen = new LocalDocumentGenerator() ;
                        configPath = docGen.getConfigurationPath(null);
                }
          }
          return configPath;
        }

		
		private RPEDocumentSpecification createDocumentSpecification(RPETemplate rpeTemplate, SubMonitor monitor) throws ReportingException {
			monitor.subTask(Messages.ReportWizard_GeneratingTheDocumentSpecification);

			RPEDocumentSpecification docSpec;
			try {
				// Creation failures become a ReportingException with their own context title.
				docSpec = builder.create(configPath);
			} catch (RPEException e) {
				RDMPlatform.log("com.ibm.rdm.ui.reporting", e); //$NON-NLS-1$
				throw new ReportingException(Messages.ReportWizard_ErrorCreatingTheDocumentSpecification, NLS.bind(Messages.ReportWizard_CouldNotCreateTheDocumentSpecification, e.getMessage()), e);
			}
			// The loaded template is attached to the specification's runtime, which is what ties
			// it to this document.
			if(docSpec != null)
				docSpec.getRuntime().addTemplate(rpeTemplate);
			return docSpec;
		}
		
		private void setupDatasources(RPETemplate rpeTemplate, SubMonitor monitor) throws ReportingException {
			monitor.subTask(Messages.ReportWizard_PreparingTheDatasources);

			Repository repository = getRepository();
			if (repository == null)
				throw new ReportingException(Messages.ReportWizard_InvalidRepoConnection, Messages.ReportWizard_NoRepoConnection);
				
			// No separator is added, so publish forms its own path segment only when the
			// repository URL ends with a slash.
			String datasourceUrl = repository.getUrl().toString() +  "publish"; //$NON-NLS-1$
			String search = ""; //$NON-NLS-1$
			String dataSource = getArtifactPage().getSelectedTemplate().getDataSource();

			// Without a collection, the query lists artifact ids. With a collection, it names the
			// collection. An empty or null data source name falls back to resources in both cases.
			if (runner.getCollectionId().equalsIgnoreCase("")) { //$NON-NLS-1$
				if (dataSource != null && !dataSource.equalsIgnoreCase(""))//$NON-NLS-1$
					search = getQueryCriteria(dataSource,getArtifactPage().getArtifacts());
				else
					search = getQueryCriteria("resources",getArtifactPage().getArtifacts());//$NON-NLS-1$
			} else {
				if (dataSource != null
						&& !dataSource.equalsIgnoreCase(""))//$NON-NLS-1$
					search = "/" + dataSource + "?collectionURI=" + runner.getCollectionId(); //$NON-NLS-1$ //$NON-NLS-2$
				else
					search = "/resources?collectionURI="+runner.getCollectionId();//$NON-NLS-1$
			}
			
			datasourceUrl = datasourceUrl + search;
			List<RPEDataSource> datasources = rpeTemplate.getDataSources();
			
			// Every data source gets the cookie property. Only generic and REST sources get their
			// URI property replaced, or added if missing; other types keep their own URI.
			for (RPEDataSource rpeDataSource : datasources) {
				rpeDataSource.addProperty(makeCookiesProp());
				String dsName = rpeDataSource.getProperty("name").getValue().getRawValue(); //$NON-NLS-1$
				System.out.println(dsName);
				Property dsTypeProperty = rpeDataSource.getProperty( "type"); //$NON-NLS-1$
				if (dsTypeProperty != null) {
					String dsType = dsTypeProperty.getValue().getRawValue();
					if (dsType != null && dsType.length() != 0)
						if (dsType.equalsIgnoreCase(ModelSchema.TYPE_GENERIC)) {
						Property dsUriProperty = rpeDataSource.getProperty("URI");//$NON-NLS-1$
						Value newUriValue = new Value(null, datasourceUrl);
						if (dsUriProperty != null) {
							dsUriProperty.setValue(newUriValue);
						} else {
							dsUriProperty = new Property("URI", newUriValue);//$NON-NLS-1$
							rpeDataSource.addProperty(dsUriProperty);
						}
					} else if (dsType != null && dsType.length() != 0 && dsType.equalsIgnoreCase(ModelSchema.TYPE_REST)) {
						Property dsUriProperty = rpeDataSource.getProperty("URI");//$NON-NLS-1$
						Value newUriValue = new Value(null, datasourceUrl);
						if (dsUriProperty != null) {
							dsUriProperty.setValue(newUriValue);
						} else {
							dsUriProperty = new Property("URI", newUriValue);//$NON-NLS-1$
							rpeDataSource.addProperty(dsUriProperty);
						}
					}
				}
			}
		}
		
		private String getQueryCriteria(String listTag,List<ArtifactList.ArtifactDetail> artifacts) {
			String queryCriteria = ""; //$NON-NLS-1$
			// With an empty artifact list the result ends at resourceURI= with no ids.
			queryCriteria = "/" + listTag + "?resourceURI="; //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 0; i < artifacts.size(); i++) 
				if (i == 0) 
					queryCriteria += artifacts.get(i).getId(); 
				else 
					queryCriteria += "," + artifacts.get(i).getId(); //$NON-NLS-1$
			return queryCriteria;
		}
		
		//sets required property values to variables.
		private void setupVariables(RPETemplate rpeTemplate, SubMonitor monitor)
				throws ReportingException {
			monitor.subTask(Messages.ReportWizard_SettingTheVariablesValues);

			Repository repository = getRepository();
			if (repository == null)
				throw new ReportingException(Messages.ReportWizard_InvalidRepoConnection, Messages.ReportWizard_NoRepoConnection);
				
			// Set any additional template settings in variables
			// This is where we will specify values for all variables in the template
			// that are standard integration with RPE
			
			// Get any additional information that the user might have provided
			List<String> refinedList = reportWizardAdditionalInformationPage.getVariableList();
			if( refinedList != null )
			{
				for( int i=0; i<refinedList.size(); i++)
				{
					String varNameValuePair = refinedList.get(i);
					int barLocation = varNameValuePair.indexOf("|");							 //$NON-NLS-1$
					String varName = varNameValuePair.substring(0, barLocation);
					String varValue = varNameValuePair.substring(barLocation+1);
					RPEVariable variable = null;
					try {
						// An entry whose variable lookup throws is skipped; the rest of the list
						// is still processed.
						variable = rpeTemplate.getVariable(varName);
					} catch (Exception e) {
						continue;
					}
					if( variable != null )
						variable.getProperty("value").setValue(new Value(null, varValue)); //$NON-NLS-1$
				}
			}
			
			// Set the creation date
			RPEVariable variableDate = null;
			try {
				// A missing Creation_Date variable, or a lookup that throws, leaves the date unset
				// without error.
				variableDate = rpeTemplate.getVariable(VAR_NAME_CREATION_DATE);
			}catch(Exception e) {
			}
			if( variableDate != null )
			{
				// The default constructor formats the date with the default locale's short date
				// and time pattern.
				SimpleDateFormat sdf =  new SimpleDateFormat();
				variableDate.getProperty("value").setValue(new Value(null, sdf.format(reportTime))); //$NON-NLS-1$
			}

			// Set the uri for the company logo
			RPEVariable variableLogo = null;
			try {
				variableLogo = rpeTemplate.getVariable(VAR_COMPANY_LOGO);
			}catch(Exception e) {
			}
			if( variableLogo != null )
			{
				String logoUrl = reportWizardAdditionalInformationPage.getImageURI();
				// The logo variable gets the cookie property and a value only when the page
				// supplies an image URI.
				if( logoUrl != null ) {
					variableLogo.addProperty(makeCookiesProp());
					variableLogo.getProperty("value").setValue(new Value(null, logoUrl)); //$NON-NLS-1$
				}
			}
			
			RPEVariable variableUseWordDot = null;
			try {
				variableUseWordDot = rpeTemplate.getVariable(VAR_USE_WORD_TEMPLATE);
			}catch(Exception e) {
			}
			
			// The flag is set to 1 only for the DOC format; otherwise the template's own value is
			// left as it is.
			if( variableUseWordDot != null && getReportType() == OutputFormat.DOC )
				variableUseWordDot.getProperty("value").setValue(new Value(null, "1")); //$NON-NLS-1$ //$NON-NLS-2$	
		}
		
		private void setupOutputs(RPEDocumentSpecification docSpec, File outputPath, SubMonitor monitor) throws ReportingException, InvocationTargetException, IOException {		
			monitor.subTask(Messages.ReportWizard_ConfiguringTheOutputs);

			
			OutputFormat format = getReportType();
			

			// outputPath must not be null here; the file path is the folder plus the format's file
			// name for the report.
			String outputDirPath = outputPath.getAbsolutePath() + File.separator;
		
			setFilePath(outputDirPath + format.getFilename(outputFileName));
			RPEOutput selectedOutput = null;
			for (RPEOutput output : docSpec.getRuntime().getOutputs()) {
				// Every output gets the cookie property, including outputs removed below.
				output.addProperty(makeCookiesProp());
				Property outputTypeProperty = output.getProperty( "type"); //$NON-NLS-1$
				if (outputTypeProperty != null) {
					String outputType = outputTypeProperty.getValue().getRawValue();
					// Matching is case-insensitive against the format's RPE name. If several
					// outputs match, all of them get the path and stylesheet, but only the last
					// one is kept.
					if (format.getRPEFormatName().equalsIgnoreCase(outputType)) {

						selectedOutput = output;
						Property outputPathProperty = output.getProperty("path");//$NON-NLS-1$
						Value newOutputValue = new Value(null, getFilePath());
						if (outputPathProperty != null) {
							outputPathProperty.setValue(newOutputValue);
						} else {
							outputPathProperty = new Property("path",newOutputValue);//$NON-NLS-1$
							output.addProperty(outputPathProperty);
						}
						// set the stylesheet if needed
						if( format.hasStylesheet() ) {
							Property stylesheetProperty = output
									.getProperty("stylesheet");//$NON-NLS-1$
							Value stylesheetPathValue = new Value(
									null,
									format.getStylesheetName(getTypePage().getSelectedTemplate().getLocation()));
							if (stylesheetProperty != null) {
								stylesheetProperty.setValue(stylesheetPathValue);
							} else {
								stylesheetProperty = new Property("stylesheet",stylesheetPathValue);//$NON-NLS-1$
								output.addProperty(stylesheetProperty);
							}
						}
					}
				}
			}
			// Only the matching output is left, so one document is produced. If none matches, all
			// outputs stay unchanged, without the report path.
			if (selectedOutput != null) {
				docSpec.getRuntime().getOutputs().clear();
				docSpec.getRuntime().getOutputs().add(selectedOutput);
			}
		}
		
		private void setMissingDataValue(RPEDocumentSpecification docSpec, String newValue, SubMonitor monitor) throws ReportingException {
			monitor.subTask(Messages.ReportWizard_GetReadyToPublish);

			// The specification's metadata property is updated, or created if it does not exist
			// yet.
			Property noDataProperty = docSpec.getRuntime().getMetadata().getProperty("missing data text");//$NON-NLS-1$
			Value noDataValue = new Value(null, newValue);
			if (noDataProperty != null) {
				noDataProperty.setValue(noDataValue);
			} else {
				noDataProperty = new Property("missing data text", noDataValue);//$NON-NLS-1$
				docSpec.getRuntime().getMetadata().addProperty( noDataProperty );
			}
		}
	}
}
