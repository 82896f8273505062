package com.ibm.rdm.ui.views;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.gef.editor.EMFGraphicalEditor;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.editor.SimpleEMFGraphicalEditor;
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
import org.eclipse.ui.IEditorPart;

/**
 * Shows recent comments in an embedded browser
 *
 */
public class RecentComments extends Composite implements IJsEventListener, IDeferredProjectSidebarSectionContent {

    /**
     * The home page for the browser
     */
    public static final String HOME_PAGE = "SearchCommentsRCPControl.html";

    /**
     * This boolean is set true when the js execution engine has been loaded.
     */
    private boolean jsLoaded = false;

    /**
     * The prefix of status texts that carry events from the javascript page.
     */
    private static final String JSEVENT_PREFIX = "rdm.search.jsevent?";

    /**
     * Fired when the user selects a comment
     */
    private static final String COMMENT_SELECTED_TOPIC = "rdm.ui.search.COMMENT_SELECTED";

    /**
     * Fired when the js wants to report an error
     */
    private static final String REPORT_ERROR_TOPIC = "rdm.ui.search.REPORT_ERROR";

    private static final String JSEVENT_ERROR_MESSAGE = "errorMessage";
    private static final String JSEVENT_RESOURCE_LOCATION_ID = "resourceLocationId";
    private static final String JSEVENT_RESOURCE_ID = "resourcePath";

    private Browser browser;
    private RepositoryControl repoControl;
    private RepositoryControlListener repoControlListener;

    private Repository sidebarRepository;
    private String sidebarProjectName;
    private boolean initialized = false;
    private BrowserHelper browserHelper;

    private ControlType controlType;

    



    /**
     * This enum annotates what type of Recent Comments this instance represents 
     */
    public enum ControlType {
        VIEWPART_RECENT_COMMENTS,
        SIDEBAR_RECENT_COMMENTS
    }


    public RecentComments(Composite parent, int style, ControlType controlType) {
        super(parent, style);
        this.controlType = controlType;
    }

    /**
     * Sets the context for this composite to be within the given folder.
     * @param folder
     */
    public void setSidebarContext(FolderTag folder) {
        sidebarRepository = folder.getRepository();
        sidebarProjectName = folder.getProjectName();
    }

    /**
     * Sets the context for this composite to be within the given project.
     * @param project
     */
    public void setSidebarContext(Project project) {
        sidebarRepository = project.getRepository();
        sidebarProjectName = project.getName();
    }

    protected void updateServer(URL serverBase) {
        // A null base URL leaves the browser on its current page.
        if (serverBase != null) {
            // Cleared before navigating so the next completed event starts the script for the new
            // server.
            jsLoaded = false;
            browser.setUrl(browserHelper.getFullUrl(serverBase));
        }
    }

    /**
     * Initiate the creation of the Recent Comments content
     *
     */
    public void createControl() {
        GridLayout layout = new GridLayout(1, true);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        if (controlType == ControlType.VIEWPART_RECENT_COMMENTS) {
            repoControl = new RepositoryControl(this, SWT.NONE);
            repoControl.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
            repoControlListener = new RepositoryControlListener() {
                @Override
                public void repositoryChanged(RepositoryControlEvent rcEvent) {
                    // Fires on every repository switch, reloading the page against the newly
                    // active server.
                    updateServer(repoControl.getActiveRepository().getUrl());
                }
            };
            repoControl.addRepositoryControlListener(repoControlListener);
        }

        browser = new Browser(this, SWT.NONE);
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        browserHelper = new BrowserHelper(HOME_PAGE, browser);

        // Events from the page arrive as status text starting with JSEVENT_PREFIX and are routed
        // to handleJsEvent.
        browser.addStatusTextListener(new BrowserListener(JSEVENT_PREFIX, this));
        browser.addProgressListener(new ProgressListener() {
            @Override
            public synchronized void completed(ProgressEvent event) {
                // only the first completed event after a page load starts the script
                if (!jsLoaded) {                   
                    jsLoaded = true;
                    Repository repo;
                    switch (controlType) {
                        case VIEWPART_RECENT_COMMENTS:
                            repo = repoControl.getActiveRepository();
                            // The viewpart passes "*" as the scope, so comments from every project
                            // are requested.
                            browserHelper.executeInBrowser("rdm_start(\"" + escapeJsString(repo.getUserId()) + "\", " + "\"*\"" + ");");
                            break;
                        case SIDEBAR_RECENT_COMMENTS:
                            repo = sidebarRepository;
                            browserHelper.executeInBrowser("rdm_start(\"" + escapeJsString(repo.getUserId()) + "\", " + "\""
                                    + escapeJsString(sidebarProjectName) + "/*\"" + ");");
                            break;
                        default:
                            // do nothing
                    }

                }
            }

            @Override
            public void changed(ProgressEvent event) {
            }
        });
        loadHomePage();
        // Set last, so isInitialized reports true only after the browser and listeners exist and
        // the first load has been requested.
        initialized = true;
    }

    /*
     * Escapes a value for use inside a double-quoted javascript string literal.
     */
    private static String escapeJsString(String value) {
        // Backslashes are escaped before quotes; reversing the order would double the backslashes
        // added for quotes. Example: a\"b becomes a\\\"b. Null becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void loadHomePage() {
        Repository repoToUse = null;
        switch (controlType) {
            case VIEWPART_RECENT_COMMENTS:
                // The viewpart starts on the default repository; the RepositoryControl selection
                // takes over only once it changes.
                repoToUse = RepositoryList.getInstance().getDefaultRepository();
                break;
            case SIDEBAR_RECENT_COMMENTS:
                repoToUse = sidebarRepository;
                break;
            default:
                // do nothing
        }
        // With no repository the browser stays blank and the start script never runs.
        if (repoToUse != null) {
            updateServer(repoToUse.getUrl());
        }
    }

    @Override
    public boolean setFocus() {
        return browser.setFocus();
    }

    @Override
    public void dispose() {
        // The listener is removed before the control is disposed; repoControlListener is set only
        // when repoControl is, so repoControl is non-null here.
        if (repoControlListener != null) {
            repoControl.removeRepositoryControlListener(repoControlListener);
        }
        if (repoControl != null) {
            repoControl.dispose();
        }
        if (browser != null) {
            browser.dispose();
        }
        super.dispose();
    }

    /**
     * Called when an rdm.search.jsevent is received
     *
     * @param jsEvent the event sent by the javascript page
     */
    public void handleJsEvent(JsEvent jsEvent) {
        if (jsEvent.getEventType().equals(COMMENT_SELECTED_TOPIC)) {
            String locId = jsEvent.getValue(JSEVENT_RESOURCE_LOCATION_ID);
            String docId = jsEvent.getValue(JSEVENT_RESOURCE_ID);
            IEditorPart part = EditorInputHelper.openEditor(URI.createURI(docId));
            // Only these editor types are asked to reveal the comment location; other editors are
            // just opened.
            if (isKnownEditor(part)) {
                getIGotoFragment(part).selectAndReveal(locId);
            }
        } else if (jsEvent.getEventType().equals(REPORT_ERROR_TOPIC)) {
            browserHelper.openErrorDialog("Recent Comments", jsEvent.getValue(JSEVENT_ERROR_MESSAGE));
        }
    }

    /*
     * Returns whether the specified editor should be asked to reveal the location
     * of a selected comment.
     */
    private boolean isKnownEditor(IEditorPart part) {
        if (part instanceof EMFGraphicalEditor) {
            return true;
        }
        if (part instanceof SimpleEMFGraphicalEditor) {
            return true;
        }
        return false;
    }

    /*
     * Returns the navigation adapter for the specified editor.
     */
    private IGotoFragment getIGotoFragment(IEditorPart part) {
        if (part instanceof IGotoFragment) {
            return (IGotoFragment) part;
        } else {
            // Falls back to the adapter when the editor does not implement IGotoFragment directly.
            return part.getAdapter(IGotoFragment.class);
        }
    }

    public Control getControl() {
        return this;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
