/*
 * Renames one repository artifact to a new name and checks beforehand whether that rename should
 * go ahead. isValidRename compares the new name with the current one, checks its characters and
 * asks the user before reusing a name already taken in the same folder. run then does the rename
 * through RefactorUtil. If init supplied an EMF resource, the rename uses that resource on the UI
 * thread. Otherwise it uses the entry's URL and MIME type.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.template.refactor.RefactorUtil;
import com.ibm.rdm.ui.RDMUIMessages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class RenameArtifactCommand implements IRunnableWithProgress {

	/**
	 * Follows the IInputValidator contract: it returns null for an acceptable name and otherwise a
	 * message. Null, empty and whitespace-only text is rejected first, then anything ResourceUtil
	 * does not accept as a resource name.
	 */
	private final IInputValidator validator = new IInputValidator() {

		public String isValid(String newText) {
			if (newText == null || newText.trim().length() == 0) {
				return RDMUIMessages.RenameArtifactCommand_Empty_Title;
			}

			if (!ResourceUtil.isValidResourceName(newText)) {
				return RDMUIMessages.RenameArtifactCommand_InvalidTitle;
			}
			return null;
		};
	};

	private String newName;

	private Entry entry;

	private Resource resource;
	private Project project;

	/**
	 * The project is looked up once here and then reused by both the uniqueness check and the
	 * rename.
	 */
	public RenameArtifactCommand(Entry entry, String newName) {
		this.newName = newName;
		this.entry = entry;
		this.project = ProjectUtil.getInstance().getProject(entry);
	}
	
	/**
	 * Optional; once a resource is set, run renames through it instead of through the entry's URL.
	 */
	public void init(Resource resource) {
		this.resource = resource;
	}

	/**
	 * Opens dialogs, so call it on the UI thread. With a null entry it returns true without any
	 * checks. For example, renaming "Spec" to "Spec" returns false and shows no dialog.
	 */
	public boolean isValidRename() {
		boolean renameAllowed = true;
		
		if (entry != null) {
			String origName = entry.getShortName();
			URL url = entry.getUrl();
			// test here if the name is equal to the current name
			if (newName.equals(origName)) {
				renameAllowed = false;
			} else if (validator.isValid(newName) != null) {
				renameAllowed = false;

				// check if it is an error
				MessageDialog
						.openError(
								null,
								RDMUIMessages.RenameArtifactAction_Invalid_Characters,
								NLS
										.bind(
												RDMUIMessages.RenameArtifactCommand_InvalidTitle,
												newName));

			} else if (!FolderUtil.isArtifactNameUnique(
					project,
					FolderUtil.getParentFolder(project, url),
					newName))
			{
				// The name is already used in the same parent folder, so the rename stays allowed
				// only if the user answers yes.
				if (MessageDialog.openQuestion(
					null,
					RDMUIMessages.Warning,
					MessageFormat.format(
									RDMUIMessages.RenameArtifactAction_Document_Already_Exists_Msg,
						origName, newName)) == false)
				{
					renameAllowed = false;
				}
			}
		}
		return renameAllowed;
	}

	/**
	 * The total of -1 starts an indeterminate progress task. Any IOException is wrapped in
	 * InvocationTargetException, as IRunnableWithProgress requires.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		monitor
				.beginTask(
						NLS
								.bind(
										RDMUIMessages.RenameArtifactCommand_RenamingArtifactProgressMessage,
										entry.getShortName()), -1);

		try {
			if(resource != null) {
				// With a resource, the rename runs on the UI thread and blocks until it finishes.
				// IOExceptions are passed back and rethrown once the runnable has finished.
				final IOException[] failure = new IOException[1];
				// The one-element array lets the anonymous Runnable pass the exception out,
				// because it can only capture final locals.
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						try {
							RefactorUtil.getInstance().renameArtifact(project.getJFSProject(), resource, newName);
						} catch (IOException e) {
							failure[0] = e;
						}						
					}
					
				});
				if (failure[0] != null) {
					throw failure[0];
				}
			} else {
				// Without a resource, the rename runs on the calling thread, using the artifact's
				// URL and MIME type.
				RefactorUtil.getInstance().renameArtifact(project.getJFSProject(), entry.getUrl(), newName, entry.getMimeType());	
			}
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		}
	}	
}
