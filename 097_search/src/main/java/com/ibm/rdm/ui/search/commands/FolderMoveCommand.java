/*
 * Moves one folder under the target folder by saving a copy of it with a new parent. The source
 * folder is either set through setSourceFolder or resolved from the first source URL when the
 * runnable starts. The runnable asks for confirmation on a name clash and refuses a move into the
 * folder's own subtree. It skips the update when source and target are the same folder.
 */
package com.ibm.rdm.ui.search.commands;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public class FolderMoveCommand extends MoveCommand
{
	protected FolderTag srcFolder;

	public FolderMoveCommand(Project project, List<URL> urls)
    {
    	super(project, urls);
		addSourceUrls(urls);
    }
	
	public void setSourceFolder(FolderTag folder)
	{
		srcFolder = folder;
	}
	
	/**
	 * On top of the base check, a source must exist: either a folder set through setSourceFolder
	 * or at least one URL.
	 */
	protected boolean validate()
	{
		if( !super.validate())
			return false;
		if( srcFolder == null && srcUrls.isEmpty())
			return false;
		return true;
	}
	
	protected IRunnableWithProgress getMoveRunnable()
	{
		return new FolderMove();
	}
	
	/**
	 * Walks upward from the target's parent to the root and returns true if the source folder is
	 * any ancestor of the target. srcFolder must be set whenever targetFolder is set. A target
	 * equal to the source itself returns false here; run handles that case.
	 */
	protected boolean isTargetASubFolder()
	{
		if( targetFolder != null)
		{
			FolderTag parentFolder = targetFolder.getParent();
			while(parentFolder != null)
			{
				if( srcFolder.equals(parentFolder))
					return true;
				parentFolder = parentFolder.getParent();
			}
		}

		return false;
	}
	
	private class FolderMove implements IRunnableWithProgress
	{
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			if (monitor.isCanceled())
				return;

			monitor.beginTask(RDMUISearchMessages.MoveCommand_2, 2); 
			try {
				monitor.subTask(RDMUISearchMessages.MoveCommand_5);
				// Resolved from the first URL, which validate guarantees exists when no folder was
				// set.
				if( srcFolder == null)
					srcFolder = FolderUtil.getFolder(targetProject, srcUrls.get(0));

				// The name check comes before the subtree check, so a user can accept a clash and
				// still get the subtree error afterwards.
				if( !FolderUtil.isFolderNameUnique(targetProject, targetFolder, srcFolder.getName())) {
					if (!openConfirmDialog(RDMUISearchMessages.FileMoveCommand_3, NLS.bind(
							RDMUISearchMessages.FileMoveCommand_4, srcFolder.getName())))
					{
						return;
					}
				}
				
				if( isTargetASubFolder()) {
					openErrorDialog(RDMUISearchMessages.MoveCommand_7);
					return;
				}

				monitor.worked(1);
				monitor.subTask(NLS.bind(RDMUISearchMessages.MoveCommand_4, srcFolder.getName())); 
				// Moving a folder onto itself is a no-op, so no update is written.
				if( !srcFolder.equals(targetFolder))
				{
					// The parent is set on a clone, and that clone is what gets saved through
					// FolderUtil.
					FolderTag newTag = srcFolder.clone();
					newTag.setParent(targetFolder);
					FolderUtil.updateFolder(targetProject, newTag);
				}
				monitor.worked(2);

			} catch (Exception e) {
				openErrorDialog(NLS.bind(RDMUISearchMessages.MoveCommand_3, srcFolder.getName())); 
				RDMPlatform.log(RDMSearchUIPlugin.getDefault().getBundle().getSymbolicName(), RDMUISearchMessages.MoveCommand_8, e, 1 );			
			}
			finally
			{
				monitor.done();
			}
		}		
	}

}
