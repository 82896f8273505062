/*
 * Workbench window action that opens the configured server address in an internal web browser.
 * When run, it first requires that the configuration has been updated, and otherwise reports an
 * error and stops. It then closes all editors, minimizes the intro view if present and shows the
 * editors again. Finally it reads the configured URL, makes sure its path ends in "secure", and
 * opens it in a browser with location, navigation and status bars.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.SysUtils;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class OpenServerURL implements IWorkbenchWindowActionDelegate {

	/**
	 * The workbench window; or <code>null</code> if this has not been initialized
	 */
	private IWorkbenchWindow window;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Guard against bad configuration values
		if (!SysUtils.isConfigurationUpdated()) {
			// Without updated configuration the message is posted and logged, and the method
			// returns before any editor or browser work.
			WorkbenchUtils.postMessage(Messages.RRCNoConfigAvailableForUserMgmt_Error, 1);
			RRCLogger.error(Messages.RRCNoConfigAvailableForUserMgmt_Error);
			return;
		}

		// Any failure while arranging editors and views is logged and posted, but the URL is still
		// opened afterwards.
		try {
            WorkbenchUtils.closeAllEditors(true);
            IWorkbenchWindow win = WorkbenchUtils.getActiveWindow();
            if (win != null) {
                IWorkbenchPage page = win.getActivePage();
                if (page != null) {
                    // The intro view is minimized only when a window, an active page and the view
                    // all exist; each null skips the step.
                    IViewPart introView = page.findView("org.eclipse.ui.internal.introview");	// $NON-NLS-1$
                    if (introView != null) {
                        page.setPartState(page.getReference(introView), IWorkbenchPage.STATE_MINIMIZED);
                    }
                }
            }
            WorkbenchUtils.showEditors();
		}
		catch(Exception e) {
		    RRCLogger.error(e.getMessage(),e);
            WorkbenchUtils.postMessage(e.getMessage(), 1);
		}
		
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
		try {
		    Map<String, String> configParams = SysUtils.getConfigurationValues();
		    SysUtils.logConfigurationValues(OpenServerURL.class.getCanonicalName(), configParams);
		    String urlStr = configParams.get(JRSSettingsWizardPage.JRSParams.JRS_URL.toString());
		    // Appends "secure" unless already present, adding a slash first if needed: ".../jts"
		    // becomes ".../jts/secure", while ".../secure/" is left unchanged.
		    if (!urlStr.endsWith("secure") && !urlStr.endsWith("secure/")) {			// $NON-NLS-1$ $NON-NLS-2$
		        if (!urlStr.endsWith("/")) {				// $NON-NLS-1$
		            urlStr += "/";							// $NON-NLS-1$
		        }
		        urlStr += "secure";						// $NON-NLS-1$
		    }
		    URL url = new URL(urlStr);
		    // The URL's external form is also passed as the browser id.
		    IWebBrowser browser = support.createBrowser(
		            IWorkbenchBrowserSupport.LOCATION_BAR
		            | IWorkbenchBrowserSupport.NAVIGATION_BAR
		            | IWorkbenchBrowserSupport.STATUS, 
		            url.toExternalForm(), null, null);
		    browser.openURL(url);
		} catch (MalformedURLException me) {
            // A malformed URL is only logged; no dialog is shown.
            RRCLogger.error(me.getMessage(),me);
		} catch (PartInitException e) {
            RRCLogger.error(e.getMessage(),e);
            // Browser creation failures are logged and also shown in an error dialog on the active
            // window's shell.
            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Editor", e.getLocalizedMessage());  //$NON-NLS-1$
		}
	
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		// Keeps the window the workbench supplies at initialization.
		this.window = window;
	}

}
