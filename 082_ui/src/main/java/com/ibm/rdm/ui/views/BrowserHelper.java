/*
 * Wraps an embedded SWT browser for a view. It builds the page URL from a server base and a stored
 * page name, and runs scripts in the browser under a busy cursor. It also makes the browser a drag
 * source for URLs and reports errors both to the log and in a dialog.
 */
package com.ibm.rdm.ui.views;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.ui.PlatformUI;

public class BrowserHelper {

	private String homePage;
	private Browser browser;

	public BrowserHelper(String pathlessHomePage, Browser browser) {
		this.homePage = pathlessHomePage;
		this.browser = browser;
	}
	
	
	/**
	 * The result is protocol, "://", authority, the fixed web path and then homePage. Any path or
	 * query on serverBase is dropped.
	 */
	public String getFullUrl(URL serverBase) {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverBase.getProtocol() );
		buffer.append("://");
		buffer.append(serverBase.getAuthority()); //host and port
		buffer.append("/composer/web/com.ibm.rdm.web/rcp/");	
		buffer.append(homePage);		
		return buffer.toString();
	}
	
	public void executeInBrowser(final String script) {			
		// showWhile runs the script on the calling thread and shows a busy cursor until it
		// returns.
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
						
			@Override
			public void run() {
				browser.execute(script);
			}
		});		
	}
	
	/**
	 * Adds drag support to the browser, taking the dragged URL from the
	 * given {@link IBrowserLinkProvider}.
	 * 
	 * @param linkProvider
	 */
	public void addDragSupport(IBrowserLinkProvider linkProvider) {
		
		// The source offers copy and link, so the link provider supplies the data to any drop
		// target that accepts either operation.
		int operations = DND.DROP_COPY | DND.DROP_LINK;
		Transfer[] transfers = new Transfer[]{URLTransfer.getInstance()};

		// The drag source is attached to the browser widget itself and offers only URL transfer
		// data.
		DragSource dragSource = new DragSource(browser, operations);
		dragSource.setTransfer(transfers);
		dragSource.addDragListener(new URLDragSourceListener(linkProvider));
	
	}
	

	public void openErrorDialog(String dialogTitle, final String errorMessage) {
		int severity = IStatus.ERROR;
		IStatus status = new Status(severity, RDMUIPlugin.getPluginId(), errorMessage);

		// The message is logged as a RuntimeException before the error dialog opens on the active
		// shell.
		RDMPlatform.log("com.ibm.rdm.ui", new RuntimeException(dialogTitle + ": " + errorMessage));
		ErrorDialog.openError(
				PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				dialogTitle, null, status);
	}



	
}
