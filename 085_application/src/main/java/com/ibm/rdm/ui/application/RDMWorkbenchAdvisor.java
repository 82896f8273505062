/*
 * Steers the workbench's startup. It picks the first perspective and returns a new
 * ReqComposerWindowAdvisor whenever a window is created. It turns on saving and restoring of the
 * layout and passes that state to the UI plugin. After startup it opens an editor for a link given
 * with -uri; when no link was given and no repository is known, it opens the user dashboard
 * instead.
 */
package com.ibm.rdm.ui.application;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.RPCUtil;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The main application workbench advisor
 */
@SuppressWarnings("deprecation")
public class RDMWorkbenchAdvisor extends WorkbenchAdvisor {
	/**
	 * Id that ReqComposerActionBarAdvisor.createEditMenu gives the Edit menu.
	 */
	public static String EDIT_MENU_ID = "editMenu"; //$NON-NLS-1$
	/**
	 * Set by setURIArgument before the workbench runs; null means no link was given, which lets
	 * the dashboard branch run.
	 */
	private String rpcLink = null;
	
	
	/**
	 * @see WorkbenchAdvisor#getInitialWindowPerspectiveId()
	 */
	public String getInitialWindowPerspectiveId() {
		return "com.ibm.rdm.ui.perspective";
	}

	/**
	 * @see WorkbenchAdvisor#createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer)
	 */
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ReqComposerWindowAdvisor(configurer);
	}	
	
	@Override
	public IStatus restoreState(IMemento memento) {
		return RDMUIPlugin.getDefault().restoreState(memento);		
	}
	
	@Override
	public IStatus saveState(IMemento memento) {
		return RDMUIPlugin.getDefault().saveState(memento);
	}
	
	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// Without this the workbench neither saves its state on exit nor calls restoreState and
		// saveState.
		configurer.setSaveAndRestore(true);
	}
	
	public void postStartup() {
		super.postStartup();
		
		// A given link wins: the dashboard is not opened then, even with an empty repository list.
		if (rpcLink != null) {
			URL url = null;
			try {
				// An IOException is logged and leaves url null, so nothing is opened.
				url = RPCUtil.getRPCToHttp(rpcLink);
			} catch (IOException e) {
				RDMPlatform.log(RDMApplicationPlugin.getPluginId(), e);
			}
			
			if (url != null) {
				// 3) we have the full url
				org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(url.toString());
				EditorInputHelper.openEditor(uri);
			}
		} else if (RepositoryList.getInstance().getRepositories().size() == 0) {
			IEditorInput editorInput = new URIEditorInput(org.eclipse.emf.common.util.URI.createURI("http://getting-started"));
			IWorkbenchWindow window =  PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			try {
				// MATCH_INPUT makes the workbench activate an open dashboard with the same input
				// rather than open a second one.
				page.openEditor(editorInput, "com.ibm.rdm.ui.explorer.userdashboard.UserDashboard", true, IWorkbenchPage.MATCH_INPUT);
			} catch (PartInitException e) {
			}
		}
	}
	
	public void setURIArgument(String rpcLink) {
		this.rpcLink = rpcLink;
	}
}
