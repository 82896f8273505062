/*
 * Carries out command strings sent by a second launch. For "-uri <link>" it turns the link into an
 * HTTP URL; when a known repository holds that URL, it opens the URL in an editor on the UI thread
 * and brings the window to the front. The single instance is made on first use.
 */
package com.ibm.rdm.ui.application;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.RPCUtil;

import java.io.IOException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * ReqComposerCommandManager provides a set of commands and a way for executing them.
 */
public class ReqComposerCommandManager {

	private static ReqComposerCommandManager INSTANCE = null;
	
	private ReqComposerCommandManager() {
		
	}
	
	public static ReqComposerCommandManager getCommandManager() {
		if (INSTANCE == null) {
			INSTANCE = new ReqComposerCommandManager();
		}
		return INSTANCE;
	}
	
	/**
	 * Command parser for command strings of the format:
	 * '-uri <uri to open>'
	 * 
	 * @param command
	 */
	public void execute(String command) {
		command = command.trim();
		if (command.startsWith(ReqComposerApplication.URI_ARG)) {
			
			// 1) get the args
			command = command.substring(ReqComposerApplication.URI_ARG.length());
			command = command.trim();
			
			// "null" is what ReqComposerApplication sends when started without -uri.
			if (command == null || command.equalsIgnoreCase("null")) { //$NON-NLS-1$
				return;
			}
			
			final Display display = PlatformUI.getWorkbench().getDisplay();
			URL url = null;
			try {
				url = RPCUtil.getRPCToHttp(command);
			} catch (IOException e) {
				RDMPlatform.log(RDMApplicationPlugin.getPluginId(), e);
			}
			
			if (url == null) {
				return;
			}
			final org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(url.toString(), true);
			// Unlike RDMWorkbenchAdvisor.postStartup, links outside every repository in
			// RepositoryList are dropped.
			if(display != null && RepositoryList.getInstance().findRepositoryForResource(url) != null) {
				// asyncExec queues the work on the UI thread, so execute may be called from any
				// thread.
				display.asyncExec(new Runnable() {			
					public void run() {
						IWorkbenchWindow window = PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow();
						// 3) we have the full url
						EditorInputHelper.openEditor(window, uri);
						window.getShell().setMinimized(false);
						window.getShell().forceActive();
					}
				});
			}				
		}		
	}
}
