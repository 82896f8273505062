/*
 * Base GEF command for moving repository items into a target folder or project. Callers add
 * sources, set the target and then call execute. execute checks validate and runs the subclass's
 * runnable in a progress dialog on a worker thread. Subclasses share the fields below and use the
 * two dialog helpers, which hand the dialog work to the UI thread.
 */
package com.ibm.rdm.ui.search.commands;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public abstract class MoveCommand extends Command
{
	protected Project targetProject;
	protected FolderTag targetFolder;
	/**
	 * Source URLs collected from the constructor and addSourceUrls; the list is never null but may
	 * be empty.
	 */
	protected List<URL> srcUrls = new ArrayList<URL>();
	
    public MoveCommand()
    {
    	super();
    }

    public MoveCommand(Project project, List<URL> srcUrls)
    {
	   super();
	   targetProject = project;
	   addSourceUrls(srcUrls);
    }
    
    public void addSourceUrls(List<URL> urls)
    {
		// A null list is ignored, and duplicates are not filtered out.
		if( urls != null)
			this.srcUrls.addAll(urls);
    }
    
    public void setTarget(FolderTag folder)
    {
    	targetFolder = folder;
    }
    
    /**
     * If there is a folder but no project, the project is built from the folder's repository and
     * project name. If there is neither, validation fails and execute does nothing.
     */
    protected boolean validate()
    {
    	if( targetFolder != null)
    	{
    		if( targetProject == null)
    			targetProject = Factory.createProject(targetFolder.getRepository(), targetFolder.getProjectName());
    	}
    	else if( targetProject == null)
    		return false;
    	
    	return true;
    }
    
    protected boolean isSrcEqualToDest(FolderTag parentFolder)
    {
		// True only when the given folder is non-null and equal to the target folder.
		if( parentFolder != null && parentFolder.equals(targetFolder))
			return true;
    	return false;
    }

    public boolean canUndo() {
		// Moves cannot be undone from the command stack.
		return false;
	}

    public void execute() 
    {
    	if( !validate())
    		return;
        try
        {
            ProgressMonitorDialog provider = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());           
            IRunnableWithProgress runnable = getMoveRunnable();
			// fork is true, so the runnable runs off the UI thread, which openConfirmDialog relies
			// on. cancelable is false, so the dialog offers no cancel button.
			provider.run(true, false, runnable);
        }
        catch(InvocationTargetException e)
        {
            RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), e);
        }
        catch(InterruptedException e)
        {
            RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), e);
        }

        // Reached whenever validation passed, whether the run succeeded or its exception was
        // logged, so queued resource change events are sent after every attempted move.
        ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();

    }
    
    protected abstract IRunnableWithProgress getMoveRunnable();
    
    protected void openErrorDialog(final String message)
    {
    	final Runnable errorNotify = new Runnable(){
			public void run() {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), RDMUISearchMessages.MoveCommand_1, message);
			}
    	};
    	
    	// asyncExec lets a worker thread post the error without waiting. Inside the runnable,
    	// Display.getCurrent is the UI display.
    	Display.getDefault().asyncExec(errorNotify);
    }
    
    protected boolean openConfirmDialog(final String title, final String message)
    {
 
		// This executor hands the task to the UI thread.
		Executor e = new Executor() {

			public void execute(Runnable command) {
				Display.getDefault().asyncExec(command);
			}

		};
		try {
			FutureTask<Boolean> confirm = new FutureTask<Boolean>(new Callable<Boolean>() {
				public Boolean call()  {
					return MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), title, message);
				}
			});
			e.execute(confirm);
			// get blocks the caller until the user answers. The method must not be called on the
			// UI thread, because the task can only run once that thread is free.
			return confirm.get().booleanValue();
		} catch (Exception ex) {
			RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), ex);
		}

		// Any failure while showing or waiting is logged and treated as the user declining.
		return false;
	}
}
