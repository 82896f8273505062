/*
 * Hosts an embedded browser that loads a recent-activity HTML page from a repository server and,
 * once the page finishes loading, starts a script chosen by the control type, passing the
 * repository URL, user id and a path scope. createControl must be called after construction, and
 * for sidebar types setSidebarContext must come first, because loadHomePage and the progress
 * listener read the sidebar repository. Status-text changes are routed through BrowserListener to
 * handleJsEvent, which opens editors, tracks the hovered link for dragging, or shows errors.
 * jsLoaded is reset on every page load so the start script runs once per load.
 */
package com.ibm.rdm.ui.views;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;

import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The RecentActivity Control is an HTML browser that shows recent changes based on user selection. 
 */
public class RecentActivity extends Composite implements IJsEventListener, IBrowserLinkProvider, IDeferredProjectSidebarSectionContent {

	/**
	 * Control types for selecting which script to load into the browser.
	 *
	 */
	public enum ControlType {
		VIEWPART_RECENT_ARTIFACTS,
		VIEWPART_RECENT_REQUIREMENTS,
		SIDEBAR_RECENT_ARTIFACTS,
		SIDEBAR_RECENT_REQUIREMENTS,
		WELCOME_PAGE_RECENT_ARTIFACTS
	}
	
	/**
	 * Handed to BrowserHelper, which combines it with a server base URL in getFullUrl to form the
	 * page address.
	 */
	private final static String HOME_PAGE = "RecentActivityRCPControl.html?debug=true"; //$NON-NLS-1$
	/**
	 * Set false by updateServer before each setUrl and true after the completed handler issues the
	 * start call, so repeated completed events for one load do not restart the script.
	 */
	private boolean jsLoaded = false;	// State flag to detect if the scripts are loaded
	/**
	 * BrowserListener uses this prefix to pick event messages out of the browser's status text.
	 */
	private static final String JSEVENT_PREFIX = "rdm.search.jsevent?";
	/**
	 * Event types compared in handleJsEvent; any other type is ignored.
	 */
	private static final String RESOURCE_SELECTED_TOPIC =  "rdm.ui.search.RESOURCE_SELECTED";
	private static final String RESOURCE_MOUSE_OVER_TOPIC =  "rdm.ui.search.RESOURCE_MOUSE_OVER";
	private static final String RESOURCE_MOUSE_OUT_TOPIC =  "rdm.ui.search.RESOURCE_MOUSE_OUT";
	private static final String REPORT_ERROR_TOPIC =  "rdm.ui.search.REPORT_ERROR";
	/**
	 * Keys passed to JsEvent.getValue to read the resource path and the error text.
	 */
	private static final String JSEVENT_RESOURCE_ID = "resourcePath";
	private static final String JSEVENT_ERROR_MESSAGE =  "errorMessage";
	private Browser browser;
	private RepositoryControl repoControl;
	private RepositoryControlListener repoControlListener;
	/**
	 * Stays null until setSidebarContext runs; the sidebar cases dereference it without a check.
	 */
	private Repository sidebarRepository;	// The repository to use if in sidebar mode
	private String sidebarProjectName;	// The name of the current project
	/**
	 * Resource path under the mouse, set on mouse-over and cleared on mouse-out; the drag listener
	 * reads it through getSelectedLink.
	 */
	private String lastSelectedLink = null;
	/**
	 * Becomes true only at the end of createControl and is reported through isInitialized.
	 */
	private boolean initialized = false;
	private BrowserHelper browserHelper;
	private ControlType controlType;
	
	
	// =========================================================================
	// PUBLIC
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param style
	 * @param controlType Control type determines which script will load in the browser.
	 */
	
	public RecentActivity(Composite parent, int style, ControlType controlType) {
		super(parent, style);
		this.controlType = controlType;
	}
	
	
	/**
	 * Sets the sidebar context.
	 * 
	 * @param folder Folder ref, extracts the repository.
	 */
	public void setSidebarContext(FolderTag folder) {
		// Only stores the context: a later call does not reload the page, because loadHomePage
		// reads sidebarRepository only during createControl.
		sidebarRepository = folder.getRepository();
		sidebarProjectName = folder.getProjectName();
	}

	/**
	 * Sets the sidebar context.
	 * 
	 * @param project Project ref, extracts the repository.
	 */
	public void setSidebarContext(Project project) {
		sidebarRepository = project.getRepository();
		sidebarProjectName = project.getName();
	}
	
	/**
	 * Create the user interface and load the browser.
	 */
	public void createControl() {		
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		
		// Only the view-part types get a repository selector; for the other types repoControl
		// stays null, and only the view-part cases below read it.
		if(controlType == ControlType.VIEWPART_RECENT_ARTIFACTS || controlType == ControlType.VIEWPART_RECENT_REQUIREMENTS) {
			repoControl = new RepositoryControl(this, SWT.NONE);
			repoControl.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
			repoControlListener = new RepositoryControlListener() {
				public void repositoryChanged(RepositoryControlEvent rcEvent) {
					// Choosing another repository reloads the page from its server; updateServer
					// clears jsLoaded, so the next completed event starts the script against the
					// newly active repository.
					updateServer(repoControl.getActiveRepository().getUrl());
				}
			};
			repoControl.addRepositoryControlListener(repoControlListener);
		}
		
		browser = new Browser(this, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Set up the browser helper
		browserHelper = new BrowserHelper(HOME_PAGE, browser);
		
		// Add browser link listener
		browser.addStatusTextListener(new BrowserListener(JSEVENT_PREFIX, this));

		// Start the scripts once the page has finished loading
		browser.addProgressListener(new ProgressListener() {
			public void changed(ProgressEvent event) {}
			// Synchronized and guarded by jsLoaded so that only the first completed event after a
			// load runs the start script.
			public synchronized void completed(ProgressEvent event)  {
				if(!jsLoaded) {
					switch (controlType) {
					case VIEWPART_RECENT_ARTIFACTS:
						{
							Repository repo = repoControl.getActiveRepository();
							// Builds a call such as rdm_recent_artifacts_start(new
							// com.ibm.rdm.web.common.RepoAuth({repoUri: "<url>", userId: "<id>"}),
							// "*"); the view-part and welcome cases pass "*" as the scope.
							browserHelper.executeInBrowser("rdm_recent_artifacts_start("
									+ "new com.ibm.rdm.web.common.RepoAuth("
									+ "{repoUri: \"" + repo.getUrl() + "\", userId: \"" + repo.getUserId() + "\"})"
									+ ", " + "\"" + "*" + "\"" + ");");
						}
						break;
					case VIEWPART_RECENT_REQUIREMENTS:
						{
							Repository repo = repoControl.getActiveRepository();
							browserHelper.executeInBrowser("rdm_recent_requirements_start("
									+ "new com.ibm.rdm.web.common.RepoAuth("
									+ "{repoUri: \"" + repo.getUrl() + "\", userId: \"" + repo.getUserId() + "\"})"
									+ ", " + "\"" + "*" + "\"" + ");");
						}
						break;
					case SIDEBAR_RECENT_ARTIFACTS:
						{
							// Needs setSidebarContext to have run; otherwise repo is null here and
							// the call throws.
							Repository repo = sidebarRepository;
							browserHelper.executeInBrowser("rdm_recent_artifacts_start("
									+ "new com.ibm.rdm.web.common.RepoAuth("
									+ "{repoUri: \"" + repo.getUrl() + "\", userId: \"" + repo.getUserId() + "\"})"
									+ ", " + "\"" + sidebarProjectName + "/*" + "\"" + ");");
						}
						break;
					case SIDEBAR_RECENT_REQUIREMENTS:
						{
							Repository repo = sidebarRepository;
							browserHelper.executeInBrowser("rdm_recent_requirements_start("
									+ "new com.ibm.rdm.web.common.RepoAuth("
									+ "{repoUri: \"" + repo.getUrl() + "\", userId: \"" + repo.getUserId() + "\"})"
									+ ", " + "\"" + sidebarProjectName + "/*" + "\"" + ");");
						}
						break;
					case WELCOME_PAGE_RECENT_ARTIFACTS:
						{
							// Looks up the default repository again at completion time rather than
							// reusing the one loadHomePage served the page from.
							Repository repo = RepositoryList.getInstance().getDefaultRepository();
							browserHelper.executeInBrowser("rdm_recent_artifacts_start("
									+ "new com.ibm.rdm.web.common.RepoAuth("
									+ "{repoUri: \"" + repo.getUrl() + "\", userId: \"" + repo.getUserId() + "\"})"
									+ ", " + "\"" + "*" + "\"" + ");");
						}
						break;
					}
					
					jsLoaded = true;
				}
			}
		});
		
		// Load the home page
		loadHomePage();
		
		// Add drag support
		browserHelper.addDragSupport(this);

		initialized = true;
	}
	
	/**
	 * Loads the base HTML page.
	 */
	private void loadHomePage() {
		// View-part types load the page from the default repository, while their start script
		// later uses the selector's active repository.
		Repository repoToUse = null;
		switch(controlType) {
		case SIDEBAR_RECENT_ARTIFACTS:
		case SIDEBAR_RECENT_REQUIREMENTS:
			repoToUse = sidebarRepository;
			break;
		case VIEWPART_RECENT_ARTIFACTS:
		case VIEWPART_RECENT_REQUIREMENTS:
		case WELCOME_PAGE_RECENT_ARTIFACTS:
			repoToUse = RepositoryList.getInstance().getDefaultRepository();
			break;
		}
		// With no repository, nothing loads, so completed never fires and no script starts.
		if (repoToUse != null) {
			updateServer(repoToUse.getUrl());
		}
	}
	
	private void updateServer(URL serverBase) {
		
		// A null URL leaves both the current page and jsLoaded unchanged.
		if (serverBase != null) {
			jsLoaded = false;
			browser.setUrl(browserHelper.getFullUrl(serverBase));
		}
	}

	public boolean setFocus() {
		return browser.setFocus();
	}

	public void dispose() {
		// The listener is removed before repoControl is disposed, so no repository change reaches
		// a disposed browser.
		if(repoControlListener != null) {
			repoControl.removeRepositoryControlListener(repoControlListener);
		}
		// The repository control only exists for the view part control types
		if(repoControl != null) {
			repoControl.dispose();
		}
		// Child widgets are disposed before super.dispose releases this composite.
		browser.dispose();
		super.dispose();
	}

	// === IJsEventListener interface ==========================================================
	
	public void handleJsEvent(JsEvent jsEvent) {
		// A selected resource path is turned into an EMF URI and opened in an editor.
		if(jsEvent.getEventType().equals(RESOURCE_SELECTED_TOPIC)) {
			String docId = jsEvent.getValue(JSEVENT_RESOURCE_ID);
			EditorInputHelper.openEditor(URI.createURI(docId));
		} else if (jsEvent.getEventType().equals(RESOURCE_MOUSE_OVER_TOPIC)) {
			lastSelectedLink = jsEvent.getValue(JSEVENT_RESOURCE_ID);
		} else if (jsEvent.getEventType().equals(RESOURCE_MOUSE_OUT_TOPIC)) {
			lastSelectedLink = null;
		} else if (jsEvent.getEventType().equals(REPORT_ERROR_TOPIC)) {
			String errorMessage = jsEvent.getValue(JSEVENT_ERROR_MESSAGE);
			openErrorDialog(errorMessage);
		}
	}
	
	// === IBrowserLinkProvider Interface ===========================================

	public String getSelectedLink() {
		return lastSelectedLink;
	}

	public Control getControl() {
		return this;
	}
	
	// === IDeferredProjectSidebarSectionContent interface =====================================
	
	public boolean isInitialized() {
		return initialized;
	}

	
	// =========================================================================
	// PRIVATE
	
	/**
	 * Opens an error dialog that displays the error text reported by the browser script.
	 * @param serverResultMsg
	 */
	private void openErrorDialog(String serverResultMsg) {
		String dialogTitle = "";	// $NON-NLS-1$
		switch(controlType) {
		case VIEWPART_RECENT_ARTIFACTS:
		case SIDEBAR_RECENT_ARTIFACTS:
			dialogTitle = RDMUIMessages.RecentActivity_artifacts;
			break;
		case VIEWPART_RECENT_REQUIREMENTS:
		case SIDEBAR_RECENT_REQUIREMENTS:
			dialogTitle = RDMUIMessages.RecentActivity_requirements;
			break;
		case WELCOME_PAGE_RECENT_ARTIFACTS:
			dialogTitle = RDMUIMessages.RecentActivity_changes;
			break;
		}
		
		// The title depends on the control type: artifacts, requirements or changes.
		browserHelper.openErrorDialog(dialogTitle, serverResultMsg);
	}

}
