/*
 * Uploads local files to a repository location, either synchronously on the caller's thread or as
 * a scheduled Eclipse job. The inner job walks parallel lists of URIs and content types. It skips
 * entries that are already on the target's server, as well as wrapper, comment-feed and public-tag
 * entries. Each remaining file goes one of three ways: an upload wizard for the user, an in-place
 * update of an existing same-named artifact once overwriting is confirmed, or a direct file or
 * archive upload. A folder uploaded earlier in a run becomes the target for later files whose
 * parent path matches it, so parents must come before their children in the list.
 */
package com.ibm.rdm.ui.server.upload;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.TagFactory;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dnd.ResourceUploader;
import com.ibm.rdm.ui.server.ServerMessages;
import com.ibm.rdm.ui.upload.UploadHelper;
import com.ibm.rdm.ui.utils.SearchUtil;
import com.ibm.rdm.ui.wizards.UploadPage;
import com.ibm.rdm.ui.wizards.UploadWizard;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressConstants;

public class RemoteResourceUploader implements ResourceUploader {

	
	/**
	 * Holds state for one run: the folder map, the URIs collected so far and the overwrite answer.
	 * The answer carries over between files, so Yes to All suppresses later prompts.
	 */
	private class UploadJob extends Job {
		
		/**
		 * These values are compared with the button index that the overwrite dialog returns, in
		 * the order of its three labels.
		 */
		public final static int YES = 0;
		public final static int YES_TO_ALL = 1;
		public final static int NO = 2;

		/**
		 * Maps a local folder path to the repository URI created for it. uploadFile fills it, and
		 * upload reads it to send children into the new folder.
		 */
		private HashMap<String,URI> parentPathToFolderUri = new HashMap<String,URI>();
		
		private List<URI> uris;
		private List<String> contentTypes;
		private URI targetURI;
		/**
		 * Stays null when run aborts because there is no target; syncUpload checks for this.
		 */
		List<URI> newURIS;
		URI baseURI;
		/**
		 * Starts at NO, so the first existing artifact always prompts.
		 */
		int overrideOption = NO;

		public UploadJob(List<URI> uris, List<String> contentTypes, URI targetURI, URI baseURI) {
			super(ServerMessages.getString("RemoteResourceUploader_0")); //$NON-NLS-1$
			// Keeps the finished job visible in the progress view.
			setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
			this.uris = uris;
			this.contentTypes = contentTypes;
			this.targetURI = targetURI;
			this.baseURI = baseURI;
		}
		
		protected void doRun() {
			run(null);
		}

		protected IStatus run(IProgressMonitor monitor) {
			// One work unit per input URI; entries that are skipped consume none.
			SubMonitor subMonitor = SubMonitor.convert(monitor, ServerMessages.getString("RemoteResourceUploader_1"), this.uris.size()); //$NON-NLS-1$

			//If there's no target uri, abort the upload
			if(targetURI == null) {
				return new Status(IStatus.ERROR, "com.ibm.rdm.ui.server", ServerMessages.getString("RemoteResourceUploader_3")); //$NON-NLS-1$
			}
			newURIS = new ArrayList<URI>();
			// uris and contentTypes are read at the same index, so both lists must be the same
			// length.
			for(int i = 0; i < uris.size(); i++) {
				//Resources already on the target's server are not uploaded
				List<URI> newURIs = Collections.emptyList();
				if(needsUpload(uris.get(i), targetURI)) {
					try {
						// Cancellation is checked only before entries that need uploading.
						if(subMonitor.isCanceled())
							return Status.CANCEL_STATUS;
						if(shouldUpload(uris.get(i), contentTypes.get(i)))
							newURIs = upload(uris.get(i), contentTypes.get(i), subMonitor.newChild(1));
					} catch (IOException e) {
						IStatus status = new Status(IStatus.ERROR, "com.ibm.rdm.ui.server", ServerMessages.getString("RemoteResourceUploader_4"), e); //$NON-NLS-1$
						return status;
					} catch (InvocationTargetException e) {
						IStatus status = new Status(IStatus.ERROR, "com.ibm.rdm.ui.server", ServerMessages.getString("RemoteResourceUploader_4"), e.getTargetException()); //$NON-NLS-1$
						return status;
					}  catch (OperationCanceledException e) {
						return Status.CANCEL_STATUS;
					}
					newURIS.addAll(newURIs);
				} 
			}
			subMonitor.done();

			return Status.OK_STATUS;
		}
		
		/**
		 * Returns false for wrapper content and for last segments ending in the comment-feed or
		 * public-tags markers; everything else is uploaded.
		 */
		private boolean shouldUpload(URI uri, String contentType) {
			if(MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType))
				return false;
			else {
				String lastSegment = uri.lastSegment();
				return (!lastSegment.endsWith("__COMMENTFEED__") &&
					!lastSegment.endsWith("__PUBLICTAGS__"));
			}
		}
		
		/**
		 * An archive of folder type first creates a folder, and its contents are expanded into
		 * that folder. Other archives are expanded into the given folder. Non-archives are
		 * uploaded one at a time. A null URL from the helper becomes an InvocationTargetException
		 * that carries the file path.
		 */
		public List<URI> uploadFile(String filePath, Project project, FolderTag folder, String mimeType, IProgressMonitor monitor) throws InvocationTargetException, IOException {
			List<URI> uploadedURIs = new ArrayList<URI>();
			java.net.URL newURL = null;
			URI fileURI = URI.createFileURI(filePath);
			if (UploadHelper.getInstance().isArchive(fileURI)) {
				if (mimeType.equals(MimeTypeRegistry.FOLDER.getMimeType())) {
				    newURL = UploadHelper.getInstance().uploadFile(filePath, project, folder, mimeType, true);
		            if(newURL == null)
		            	throw new InvocationTargetException(null, ServerMessages.getString("RemoteResourceUploader_4") + filePath); //$NON-NLS-1$
				    
				    folder = TagFactory.createFolderTag(newURL);
				}
                uploadedURIs.addAll(UploadHelper.getInstance().uploadArchive(monitor, project, folder, fileURI, new ArrayList<String>(),
                        true));
                // A cancel during expansion leaves as OperationCanceledException, which run turns
                // into a cancel status.
                if (monitor.isCanceled())
                    throw new OperationCanceledException();
			} else {
			    newURL = UploadHelper.getInstance().uploadFile(filePath, project, folder, mimeType, false);
				if(newURL == null)
	            	throw new InvocationTargetException(null, ServerMessages.getString("RemoteResourceUploader_4") + filePath); //$NON-NLS-1$
				uploadedURIs.add(URI.createURI(newURL.toString()));
			}
			 //Add the uploaded folder to the map containing parent paths -> folder URIs
			if (mimeType.equals(MimeTypeRegistry.FOLDER.getMimeType())) {
			    URI newFolderUri = URI.createURI(newURL.toString());
			    parentPathToFolderUri.put(filePath, newFolderUri);
			}
			return uploadedURIs;
          }
   
		private boolean isResource(URI uri) {
			return SearchUtil.isResource(uri);
		}

		/**
		 * Resolves the destination project and folder from the target, or from a previously
		 * uploaded parent folder. It then runs the wizard, the overwrite path or the plain upload,
		 * and returns the new URIs.
		 */
		private List<URI> upload(URI uri, String contentType, IProgressMonitor monitor)
				throws IOException, InvocationTargetException {

			final String filePath = uri.toFileString();
			
			if(monitor.isCanceled())
				return Collections.emptyList();
			
			monitor.setTaskName(filePath);

			FolderTag targetFolder = null;
			Project targetProject = null;
			
			// For example, /data/a/b.txt gives the parent /data/a, and a bare name without a
			// separator gives an empty string.
			int separatorIndex = filePath.lastIndexOf(File.separatorChar);
			String parentPath = separatorIndex < 0 ? "" : filePath.substring(0, separatorIndex);
			URI tempTargetUri = targetURI;
			URI parentURI = parentPathToFolderUri.get(parentPath);
			
			// A folder created earlier in this run overrides the job's target.
			if (parentURI != null) {
			    tempTargetUri = parentURI;
			}
			
			java.net.URL targetUrl = new java.net.URL(tempTargetUri.toString());
			String projectName = ProjectUtil.getInstance().getProjectName(targetUrl);
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(targetUrl);
			targetProject = repository.getProject(projectName);

			// When the target is the project root, no folder tag is used, so the file goes
			// directly into the project.
			if(targetProject.getURL().toString().equals(targetUrl.toString()))
				targetFolder = null;
			else
				targetFolder = TagFactory.createFolderTag(targetUrl);

			final FolderTag folder = targetFolder;
			final Project project = targetProject;

			// Non-archive files of the default MIME type go through the wizard so the user can
			// supply the details; all other files upload directly.
			if (contentType.equals(MimeTypeRegistry.DEFAULT_MIME_TYPE.getMimeType()) && !UploadHelper.getInstance().isArchive(uri)) {
				final File f = new File(filePath);
				final UploadWizard wizard = new UploadWizard(){
	                public void addPages() {
	                	updatepage = new UploadPage(filePath, folder);
	                	updatepage.init(selection);
	                	// With no folder, the page is preset to the target project and its
	                	// repository.
	                	if(folder == null){
	                		updatepage.setRepository(project.getRepository());
	                		updatepage.setProject(project);
	                	}
	                	updatepage.setTitle(ServerMessages.getString("RemoteResourceUploader_7")); //$NON-NLS-1$
	                	updatepage.setDescription(ServerMessages.getString("RemoteResourceUploader_8")); //$NON-NLS-1$
	                	addPage(updatepage);
	                }
				};
				wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
				wizard.setFile(f.getPath());
				Shell shell = null;
				final WizardDialog dialog = new WizardDialog(shell, wizard) {
					protected Button createButton(Composite parent, int id,
							String label, boolean defaultButton) {
						Button button = super.createButton(parent, id, label, defaultButton);
						// Relabels the Finish button as OK.
						if(id == IDialogConstants.FINISH_ID)
							button.setText(IDialogConstants.OK_LABEL);
						return button;

					}
				};
				// The dialog is opened on the UI thread, and syncExec blocks this job until the
				// user closes it.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						dialog.open();
					}
				});
				
				// A cancelled wizard contributes no URIs.
				if(dialog.getReturnCode() == Window.OK) {
					return Collections.singletonList(URI.createURI(wizard.getURL().toString()));
				}
				return Collections.emptyList();
			} else {
				String fileName = URI.decode(uri.lastSegment());
				// An artifact with the same name and type at the destination triggers the
				// overwrite prompt.
				String existingArtifact = UploadHelper.getExistingArtifact(targetProject, targetFolder, fileName, contentType);
				if (existingArtifact != null && overrideExistingResource(fileName))
				{
					// Overwritten artifacts are updated in place and are not reported as new URIs.
					UploadHelper.updateExistingArtifact(filePath, contentType, existingArtifact, targetProject);
					return new ArrayList<URI>();
				}
				else{
					return uploadFile(uri.toFileString(), targetProject, targetFolder, contentType,monitor);					
				}
			}
		}
		
		/**
		 * Prompts on the UI thread unless Yes to All was chosen earlier. The dialog's default
		 * button is index 1, and any result other than YES or YES_TO_ALL declines. After a NO, the
		 * next existing artifact prompts again.
		 */
		protected boolean overrideExistingResource(final String name)
		{

			if (overrideOption != YES_TO_ALL)
			{
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						String message = ServerMessages.getString("RemoteResourceUploader_9") + name + ServerMessages.getString("RemoteResourceUploader_10"); //$NON-NLS-1$ //$NON-NLS-2$
						String[] buttonLabels = new String[] {ServerMessages.getString("RemoteResourceUploader_11"),ServerMessages.getString("RemoteResourceUploader_12"),ServerMessages.getString("RemoteResourceUploader_13")}; //$NON-NLS-1$ //$NON-NLS-2$
						MessageDialog dialog = new MessageDialog(RemoteResourceUploader.this.getShell(),ServerMessages.getString("RemoteResourceUploader_14"),null,message,MessageDialog.QUESTION,buttonLabels,1); //$NON-NLS-1$
						overrideOption = dialog.open();
					}
				});
			}
			if ((overrideOption == YES) || (overrideOption == YES_TO_ALL))
				return true;
			else
				return false;
		}

		protected boolean needsUpload(URI uri, URI targetURI) {
			if(targetURI == null || uri == null)
				return false;
			
			boolean schemeEquals = targetURI.scheme().equals(uri.scheme());
			boolean hostEqual = targetURI.host() == null ? uri.host() == null : targetURI.host().equals(uri.host());
			boolean portEqual = targetURI.port() == null ? uri.port() == null : targetURI.port().equals(uri.port());

			if(portEqual && hostEqual && schemeEquals)
				return false;
			else
				return true;
		}

		public List<URI> getNewURIS() {
			return newURIS;
		}
		
	}
	

	/**
	 * Runs the job on the caller's thread with the given monitor. Resource-change events are
	 * queued meanwhile and delivered once afterwards, even if the run throws. New URIs are
	 * appended to uploadedURIs.
	 */
	public IStatus syncUpload(List<URI> uris, List<String> contentTypes, URI targetURI, URI baseURI, IProgressMonitor monitor, List<URI> uploadedURIs) {
		try {
			ResourceChangeNotifier.getInstance().queueEvents();
			UploadJob job = new UploadJob(uris, contentTypes, targetURI, baseURI);
			IStatus status = job.run(monitor);
			
			//Aggregate all the uploaded uris in the job to the list created by the upload invoker
			if (job.getNewURIS() != null)
				uploadedURIs.addAll(job.getNewURIS());
			
			return status;
		} finally {
			ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
		}
	}
	
	/**
	 * Parent for the overwrite prompt; it is called inside syncExec, on the UI thread.
	 */
	protected Shell getShell() {
		return RDMUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * Runs the same job in the background; the caller receives neither a status nor the uploaded
	 * URIs.
	 */
	public void asyncUPload(List<URI> uris, List<String> contentTypes, URI targetURI, URI baseURI) {
		UploadJob job = new UploadJob(uris, contentTypes, targetURI, baseURI);
		job.schedule();
	}

}
