/*
 * Moves a set of resources into the base command's target folder while a progress dialog is shown.
 * The command only supplies FileMove as the runnable that MoveCommand.execute runs, and that
 * runnable reads srcUrls and targetFolder from the base class. It leaves out resources that are
 * already in the target folder. When names clash there, it asks the user to confirm, then adds the
 * remaining resources in one call. Progress runs in three one-unit steps: gather, check
 * duplicates, move.
 */
package com.ibm.rdm.ui.search.commands;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public class FileMoveCommand extends MoveCommand {

	public FileMoveCommand(Project project, List<URL> fileUrls) {
		super(project, fileUrls);
	}
	
	protected IRunnableWithProgress getMoveRunnable() {
		return new FileMove();
	}
	
	private class FileMove implements IRunnableWithProgress
	{
		
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
		{
			if (monitor.isCanceled())
				return;

			try {
				// The project comes from the first source URL, not from targetProject, and every
				// later folder lookup uses it. An empty srcUrls list throws here and ends in the
				// error dialog.
				Project project = ProjectUtil.getInstance().getProject(srcUrls.get(0));
				
				monitor.beginTask(RDMUISearchMessages.MoveCommand_0, 3);

				monitor.subTask(RDMUISearchMessages.MoveCommand_5);			
				List<String> names = new ArrayList<String>();
				List<URL> urlsToMove = new ArrayList<URL>();
				for (int i = 0; i < srcUrls.size(); i++) {
					URL temp = srcUrls.get(i);
					ResourceImpl resource = new ResourceImpl(temp);
					// Only the MIME type property is fetched. The returned entry supplies the
					// short name that is passed to the duplicate-name check.
					Entry entry = resource.fetchProperties2(null, new QueryProperty[] {ResourceProperties.MIME_TYPE});
					if (targetFolder != null) {
						FolderTag parent = FolderUtil.getParentFolder(project, temp);
						// Folders are compared by the string form of their URLs. A resource whose
						// parent is already the target is left out of both lists, so it is neither
						// moved nor counted as a clash.
						if (!targetFolder.getURL().toString().equals(parent.getURL().toString())) {
							urlsToMove.add(temp);
							if (entry.getShortName() != null)
								names.add(entry.getShortName());
						}
					}
				}
				monitor.worked(1);

				monitor.subTask(RDMUISearchMessages.FileMoveCommand_Checking_Dup_Names);
				List<String> dupNames = FolderUtil.getDuplicateNamesInFolder(project, names, targetFolder, false);
				
				if (dupNames.size() > 0){
					// Each clashing name goes on its own indented line: names a and b build "\n
					// a\n b\n", which is then bound into the confirm message.
					String nameList = "\n"; //$NON-NLS-1$
					for (String s : dupNames){
						nameList += " " + s + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					// If the user declines, the run ends with nothing moved, and the finally block
					// still closes the monitor.
					if (!openConfirmDialog(RDMUISearchMessages.FileMoveCommand_3, NLS.bind(RDMUISearchMessages.FileMoveCommand_4, nameList))){
						return;
					}
				}
				monitor.worked(1);
				
				monitor.subTask(RDMUISearchMessages.FileMoveCommand_Moving_Files);
				FolderUtil.addResourcesToFolder(project, targetFolder, urlsToMove.toArray(new URL[urlsToMove.size()]));
				monitor.worked(1);
			}
			catch(Exception e)
			{
				// Any exception from the lookup, the check or the move is shown in an asynchronous
				// error dialog and logged with the exception.
				openErrorDialog(RDMUISearchMessages.MoveCommand_8);
				RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), RDMUISearchMessages.MoveCommand_8, e, 1 );
			}
			finally 
			{
				monitor.done();
			}
		}

	}
}
