/*
 * Workbench action that loads the bundled index definitions onto the server at the configured JRS
 * URL. run first requires a configuration, either a file named by the PARAMS_FILE_PATH system
 * property or settings already saved. It then hides editors and consoles, routes output to a "Log"
 * console stream, and runs a cancellable worker inside a ProgressMonitorDialog. The worker reads
 * the URL and admin credentials, unpacks the normal and text index resources into two fresh
 * temporary folders, calls CreateIndexes once for each type, and deletes the folders. Failure
 * paths set the synchronized hasErrors flag, which run resets first, so callers can read it after
 * run returns.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.jrs.index.CreateIndexes;
import com.ibm.rdm.app.config.ui.jrs.index.IndexManager;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.SysUtils;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * This class does all the work that uploads the resources to the server
 */
public class UploadResources implements IWorkbenchWindowActionDelegate {
	
	private IWorkbenchWindow window;

	/**
	 * Written from both the UI thread and the forked worker thread, so every access goes through
	 * the synchronized getter and setter.
	 */
	private boolean hasErrors = false;

	public void run(final IAction action) {
	    setHasErrors(false);
	    
	    // If the parameter file location is given as a system property, then take the configuration from that file
	    final String paramsFileLocation = System.getProperty("PARAMS_FILE_PATH");
	    // Without a params file, the saved configuration must already have been updated; otherwise
	    // the action stops before touching the workbench UI.
	    if(paramsFileLocation == null && !SysUtils.isConfigurationUpdated()) {
	    	WorkbenchUtils.postMessage(Messages.RRCNoConfigAvailableForResourceUpload_Error, 1);
    		RRCLogger.error(Messages.RRCNoConfigAvailableForResourceUpload_Error);
    		return;
	    }
	    
	    // Closing and hiding editors and consoles is best effort: a failure is logged as a warning
	    // and the upload still goes ahead.
	    try {
	        WorkbenchUtils.closeAllEditors(true);
            WorkbenchUtils.hideEditors();
            WorkbenchUtils.hideConsoles();
        } catch (Exception e) {
            RRCLogger.warn(Messages.RRCCouldNotHideEditorsViews_Warning, e);
        }
	    
        // The Log console is cleared only when the call comes through the UploadResources action
        // id; a null action or another id keeps earlier console output.
        if(action != null && action.getId().equals("com.ibm.rdm.app.config.ui.actions.UploadResources"))
	        WorkbenchUtils.clearConsole("Log");
	    
	    // The stream is created before the worker is built so the anonymous runnable can capture
	    // it as a final variable.
	    final MessageConsoleStream stream = WorkbenchUtils.getNewStream("Log");
        WorkbenchUtils.redirectStreamToSysOut(stream, false);
	    
		IRunnableWithProgress op = new IRunnableWithProgress() {
			
			public void run(IProgressMonitor pm) {
				Map<String, String> storeValues;
				// A params file that cannot be read ends the worker with the error recorded,
				// before any task is begun on the monitor.
				if(paramsFileLocation != null) {
					try {
						storeValues = SysUtils.getConfigurationValues(paramsFileLocation);
						SysUtils.logConfigurationValues(UploadResources.class.getCanonicalName(), storeValues);
					} catch(Exception e) {
						setHasErrors(true);
						RRCLogger.error(e.getMessage(), e);
						stream.println(e.getMessage());
						pm.done();
						return;
					}
				} else {
					storeValues = SysUtils.getConfigurationValues();
					SysUtils.logConfigurationValues(UploadResources.class.getCanonicalName(), storeValues);
				}
				
				pm.beginTask(Messages.UploadingResources_Msg, 3);
				
				pm.subTask(Messages.PreparingResourceFiles_Msg);
				stream.println(Messages.PreparingResourceFiles_Msg);
				// A one-element array serves as an out parameter through which unpackResources
				// returns its error text; the same array is reused for the second unpack.
				String errorString[] = new String[1];
				File tempFolder = SysUtils.getUniqueTemporaryFolder();
				if(!SysUtils.unpackResources("setup/indices/", tempFolder.getPath(), errorString)) {
					setHasErrors(true);
					RRCLogger.error(errorString);
					pm.done();
					return;
				}
				
				// Ensures the folder handed to CreateIndexes ends with a separator, e.g. /tmp/abc
				// becomes /tmp/abc/.
				String indicesFolder = tempFolder.getAbsolutePath();
				if(!indicesFolder.endsWith(File.separator))
					indicesFolder = indicesFolder + File.separator;
				
				File textTempFolder = SysUtils.getUniqueTemporaryFolder();
				if(!SysUtils.unpackResources("setup/textindices/", textTempFolder.getPath(), errorString)) {
					setHasErrors(true);
					RRCLogger.error(errorString);
					pm.done();
					return;
				}
				
				String textIndicesFolder = textTempFolder.getAbsolutePath();
				if(!textIndicesFolder.endsWith(File.separator))
					textIndicesFolder = textIndicesFolder + File.separator;
				
				pm.worked(1);
				
				// Create the necessary values
				String jazzUrl = storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_URL.toString());
				// Normalizes the URL to end in a slash, e.g. a URL ending in /jts becomes one
				// ending in /jts/.
				if(!jazzUrl.endsWith("/"))
					jazzUrl = jazzUrl + "/";
		    
				String jazzUser = storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_ADMIN_USER.toString());
				String jazzPassword = storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_ADMIN_PSWD.toString());
				
				// Both the jrs UploadResources helper and CreateIndexes are pointed at the Log
				// console stream; CreateIndexes takes it wrapped in a PrintStream.
				com.ibm.rdm.app.config.ui.jrs.UploadResources.changeStream(stream);
		    
				pm.subTask(Messages.UploadingIndexes_Msg);
				CreateIndexes.changeStream(new PrintStream(stream));
		    
				// Arguments are positional: URL, user, password, index type, folder and an
				// overwrite=false option. The normal set runs first, and if it fails the text set
				// is never attempted.
				try {
					CreateIndexes.run(new String[] { jazzUrl, jazzUser, jazzPassword,
							IndexManager.IndexTypes.NORMAL.toString(), indicesFolder,
							"overwrite=false"});
					pm.worked(1);
				} catch (Exception e) {
					setHasErrors(true);
					RRCLogger.error(Messages.RRCCouldNotCreateIndexes_Error, e);
					stream.println();
			        // The console line joins the exception's simple class name and message, e.g.
			        // IOException ! Connection refused.
			        stream.println(e.getClass().getSimpleName().concat(" ! ").concat(e.getMessage()));
					pm.done();
					return;
				}
				
		    
				try {
					CreateIndexes.run(new String[] { jazzUrl, jazzUser, jazzPassword,
							IndexManager.IndexTypes.TEXT.toString(), textIndicesFolder,
							"overwrite=false"});
					pm.worked(1);
				} catch (Exception e) {
					setHasErrors(true);
					RRCLogger.error(Messages.RRCCouldNotCreateIndexes_Error, e);
					stream.println();
			        stream.println(e.getClass().getSimpleName().concat(" ! ").concat(e.getMessage()));
					pm.done();
					return;
				}
		    
				pm.subTask(Messages.CleaningUp_Msg);
				// Do the clean up
				stream.println(Messages.CleaningUp_Msg);
				// Reached only when both index calls succeed; every earlier return skips this
				// cleanup.
				SysUtils.deleteDirectory(tempFolder);
				SysUtils.deleteDirectory(textTempFolder);
				pm.worked(1);
			}
		};
		
		try {
			// fork=true runs the worker off the UI thread and cancelable=true lets the user
			// cancel. The call blocks until the worker ends, and a runtime exception escaping the
			// worker arrives here wrapped in InvocationTargetException.
			new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true, op);
		} catch (InvocationTargetException e) {
		    setHasErrors(true);
			RRCLogger.error(Messages.RRCServerUploadResourcesFailed_Error, e);
			stream.println(e.getClass().getSimpleName().concat(" ! ").concat(e.getMessage()));
		} catch (InterruptedException e) {
		    setHasErrors(true);
		    RRCLogger.error(Messages.RRCServerUploadResourcesInterrupted_Error, e);
		    stream.println(e.getClass().getSimpleName().concat(" ! ").concat(e.getMessage()));
		}
	}

	
	public void selectionChanged(IAction action, ISelection selection) {
	}

	
	public void dispose() {
	}

	
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
	
	/**
	 * Checks if there are errors in the actions
	 * 
	 * @return true if there are errors, false otherwise
	 */
	public synchronized boolean hasErrors() {
	    return hasErrors;
	}
	
	/**
	 * Sets the error status to true or false
	 * 
	 * @param value the value for the error status
	 */
	public synchronized void setHasErrors(boolean value) {
	    hasErrors = value;
	}
}
