/*
 * Renames a repository artifact as a GEF command that cannot be undone. canExecute checks whether
 * the new name is unique in the artifact's folder and asks the user whether to go on if it
 * clashes. execute then performs the rename under a progress dialog. It also refreshes the
 * client-side extended entry with the new name, the repository user and the current time.
 */
package com.ibm.rdm.ui.header.commands;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ExtendedResourceQuery;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ExtendedResourceUtil;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.template.refactor.RefactorUtil;
import com.ibm.rdm.ui.header.HeaderUIMessages;
import com.ibm.rdm.ui.header.HeaderUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Calendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public class RenameArtifactCommand extends Command {

	private String newName;

	

	private Entry entry;
	
	public RenameArtifactCommand(Entry entry, String newName) {
		this.newName=newName;
		this.entry=entry;
	}

	/**
	 * Undo is disabled and redo does nothing, so a command stack holding this command cannot
	 * reverse the rename.
	 */
	public boolean canUndo(){
		return false;
	}
	public void redo(){		
	}
	
	@Override
	public boolean canExecute() {
		boolean renameAllowed = true;
		// Each call may open a modal question dialog when the name is already taken in the entry's
		// folder. Answering No makes the command non-executable, while answering Yes lets the
		// duplicate name through.
		if(!TagUtil.getInstance().isNameUnique(ProjectUtil.getInstance().getProject(entry), 
				TagUtil.getInstance().getFolderTag((URL) entry.getProperty(ResourceProperties.URL)), newName, false)){
			if(!MessageDialog.openQuestion(null, 
				HeaderUIMessages.RenameArtifactCommand_RenameConflictDialogTitle,
				NLS.bind(HeaderUIMessages.RenameArtifactCommand_RenameConflictDialogMessage,
						new String[] { entry.getShortName(), newName })))
				renameAllowed = false;
		}
		return renameAllowed;
	}
	
	@Override
	public void execute() {
		try {
			// The runnable is forked onto a separate thread and offered no Cancel button, so the
			// dialog only shows an indeterminate task until the rename finishes.
			new ProgressMonitorDialog(HeaderUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell())
				.run(true, false, new IRunnableWithProgress() {
	
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask(NLS.bind(HeaderUIMessages.RenameArtifactCommand_RenamingArtifactProgressMessage, entry.getShortName()),
								IProgressMonitor.UNKNOWN);			
						RefactorUtil.getInstance().renameArtifact(entry.getUrl(), newName);
						// update the client-side extended entry with the new name and modification details
						URL extEntryUrl = (URL)entry.getProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_URL);		
						// Entries without an extended-resource URL skip the client update, so only
						// the repository rename happens.
						if (extEntryUrl!= null)
							ExtendedResourceUtil.getInstance().updateEntryOnClient(extEntryUrl, 
									new QueryProperty[]{ResourceProperties.NAME, ResourceProperties.LAST_MODIFIED_BY,ResourceProperties.LAST_MODIFIED},
									new Object[]{newName,RepositoryList.getInstance().findRepositoryForResource((URL)entry.getProperty(ResourceProperties.URL)).getUserId(),Calendar.getInstance().getTime()}); 			
						
					}
				});
				
		} catch (InvocationTargetException e) {
			// log the error raised by the rename
			RDMPlatform.log(HeaderUIPlugin.getPluginId(), null, e.getTargetException(), IStatus.ERROR);
		} catch (InterruptedException e) {
			// TODO catch(log) error message
		}
		
	}
	
	
}
