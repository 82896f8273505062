/*
 * Configures the main window and acts on command-line arguments once it is open. Before opening,
 * the window is sized to 800 by 600, its cool bar and status line are hidden and it is given the
 * localized title. After opening, the splash is closed and the application arguments are scanned.
 * They can turn on debug logging or run server initialization unattended from a parameters file.
 */
package com.ibm.rdm.app.config.ui.intro;

import com.ibm.rdm.app.config.ui.actions.InitializeServer;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor 
{
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) 
	{
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
	{
		return new ApplicationActionBarAdvisor(configurer);
	}
	
	public void preWindowOpen() 
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(800, 600));
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(false);
		configurer.setTitle(Messages.ApplicationTitle);
	}
	
	public void postWindowOpen()
	{
		Platform.endSplash();
		
		// Arguments are handled in order; a params-file argument naming a missing file returns at
		// once, skipping any later arguments.
		for (String argValue : Platform.getApplicationArgs())
		{
			if (argValue.startsWith("-enableDebug"))
			{
				RRCLogger.enabledDebug();
			}
			else if (argValue.startsWith ("-useParamsFile=") &&
					 argValue.length() > "-useParamsFile=".length())
		    {
				String filePath = argValue.substring("-useParamsFile=".length());
				if (! (new File(filePath)).exists())
					return;
				
				// For example, -useParamsFile=params.txt sets the property to params.txt before
				// the initialization runs.
				System.setProperty("PARAMS_FILE_PATH", filePath);
				
				InitializeServer initServer = new InitializeServer();
				initServer.run(null);
				
				// On success the workbench closes, ending an unattended run. On errors the window
				// stays open, and the message is posted and logged.
				if (initServer.hasErrors())
				{
					WorkbenchUtils.postMessage("Errors detected!", 1);
					RRCLogger.error("Errors detected!");
				}
				else
					PlatformUI.getWorkbench().close();
			}
		}
	}	
}
