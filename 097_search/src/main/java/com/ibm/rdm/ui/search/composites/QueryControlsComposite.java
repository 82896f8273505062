/*
 * Hosts a full-text tab and an advanced-query tab in one tab folder, keeping their
 * QueryControlsTab controls in tabControls in the same order as the tabs, and passes repository,
 * project, text and clear changes on to every tab. A search runs through doSearch: all tabs are
 * told it started, the selected tab adjusts sort and grouping, and a SearchJob computes results on
 * a background thread. When the job finishes, the tabs are told on the UI thread and the search
 * status listener gets the results. Static initialization builds CONTENT_TYPES, a map from display
 * name to media type, with image and video types each folded into one entry.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerCTabFolder;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerCTabItem;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerSimpleCTabFolder;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerSimpleCTabItem;
import com.ibm.rdm.ui.search.ISearchStatusListener;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.views.SearchJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The composite which holds the textual query controls.
 */
public class QueryControlsComposite extends Composite {

    /**
     * Listens for when a tab is selected
     */
    public interface IQueryControlsCompositeListener {
        /**
         * Called when tab index 0 is selected, either by the user through the folder's selection
         * listener or by showAdvanced(false).
         */
        void textTabSelected();

        /**
         * Called when tab index 1 is selected, either by the user or by showAdvanced(true).
         */
        void advancedTabSelected();
    }

    /*
     * static initialization
     */
    
    // list of mime types that will NOT be shown
    private static final Set<MimeType> FILTERED_MIME_TYPES = new HashSet<MimeType>(Arrays.asList(new MimeType[] {
            MimeTypeRegistry.ATTRIBUTEGROUPSTYLE,
            MimeTypeRegistry.DOCTYPE,
            MimeTypeRegistry.INDEXING_RULE,
            MimeTypeRegistry.REQDOCTYPE,
            MimeTypeRegistry.REVIEW,
            MimeTypeRegistry.BASELINE
          }));

    /**
     * Maps a localized label to a media-type prefix; every displayable type whose media type
     * starts with that prefix is grouped under the label instead of being listed by its own
     * display name.
     */
    private static final Map<String, String> COMMON_MIME_TYPES = new HashMap<String,String>();
    static {
        COMMON_MIME_TYPES.put(RDMUISearchMessages.Image, "image/"); //$NON-NLS-1$
        COMMON_MIME_TYPES.put(RDMUISearchMessages.Video, "video/"); //$NON-NLS-1$
    }
    
    /**
     * For each common label, the full media types that matched its prefix, in registry list order;
     * a label that matched nothing has no entry, so get returns null for it.
     */
    static final Map<String, List<String>> COMMON_MIME_TYPES_TO_MATCHES;
    
    /**
     * Display name to media type (or prefix, for common labels); the empty display name maps to
     * "*".
     */
    static final Map<String, String> CONTENT_TYPES;

    static {
        // This block reads COMMON_MIME_TYPES, so it must stay after the block that fills it,
        // because static initializers run in textual order.
        COMMON_MIME_TYPES_TO_MATCHES = new HashMap<String, List<String>>();

        // create a map of display names to media types
        CONTENT_TYPES = new HashMap<String, String>();
        CONTENT_TYPES.put(
                "",                                  //$NON-NLS-1$
                "*"                                  //$NON-NLS-1$
        );

        // Add commonly used types to the list
        Set<String> processedTypes = new HashSet<String>();
        // A type is skipped if it is filtered out or its media-type string was already seen, so
        // the first occurrence of a duplicate media type wins.
        for (MimeType mimetype : MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST) {
            if (FILTERED_MIME_TYPES.contains(mimetype) ||
                processedTypes.contains(mimetype.getMimeType()))
                continue;
            processedTypes.add(mimetype.getMimeType());
            boolean isCommon = false;
            for (String  key : COMMON_MIME_TYPES.keySet()) {
                String commonMime = COMMON_MIME_TYPES.get(key);
                // For example "image/png" starts with "image/", so it is recorded under the Image
                // label and never added by its own display name; the break stops at the first
                // matching prefix.
                if (mimetype.getMimeType().startsWith(commonMime)) {
                    List<String> matches = COMMON_MIME_TYPES_TO_MATCHES.get(key);
                    if (matches == null) {
                        matches = new ArrayList<String>();
                        COMMON_MIME_TYPES_TO_MATCHES.put(key, matches);
                    }
                    matches.add(mimetype.getMimeType());
                    isCommon = true;
                    break;
                }
            }
            // Types that are not common are keyed by display name, so a later type with the same
            // display name overwrites an earlier one.
            if (!isCommon) {
                addMimeType(mimetype);
            }
        }
        
        // Common labels are put last, so they replace any earlier entry that has the same display
        // name.
        for (String key : COMMON_MIME_TYPES.keySet()) {
            CONTENT_TYPES.put(key, COMMON_MIME_TYPES.get(key));
        }
    }

    static void addMimeType(MimeType mt) {
        CONTENT_TYPES.put(mt.getDisplayName(), mt.getMimeType());
    }

    /*
     * member initialization
     */
    private static final Color DASHBOARD_TAB_GRADIENT_TOP = new Color(null, 226, 226, 226);
    private static final Color DASHBOARD_TAB_GRADIENT_BOTTOM = new Color(null, 204, 204, 204);
    
    /**
     * Also used as the end color of the selected-tab gradient in createTabFolder.
     */
    protected static Color CLR_BG = ColorConstants.white;

    private Repository repository;
    private String projectName;
    private ISearchStatusListener searchStatusListener;
    /**
     * sortBy and groupBy come from the setters and are replaced by the current tab's adjusted
     * values on each doSearch, so an adjustment lasts into later searches and getters.
     */
    private ArtifactControlListEvent.SortBy sortBy;
    private ArtifactControlListEvent.GroupBy groupBy;

    private ReqComposerCTabFolder tabFolder;
    private ReqComposerCTabItem fullTextSearchTabItem;
    private ReqComposerCTabItem advancedQueryTabItem;
    /**
     * Index 0 is the full-text tab and index 1 the advanced tab, matching tab positions;
     * getCurrentTab depends on this order.
     */
    private List<QueryControlsTab> tabControls = new ArrayList<QueryControlsTab>();
    private ResourceManager resourceManager;
    private ScrolledComposite advancedQueryScrolledComposite;
    private AdvancedQueryComposite advancedQueryComposite;
    private IQueryControlsCompositeListener queryControlsCompositeListener;
    /**
     * The most recently scheduled job; it stays null until doSearch runs, and cancelSearch acts on
     * it.
     */
    private SearchJob searchJob;

    /**
     * The main constructor for this composite.
     * 
     * @param parent
     *            The parent for this composite, not null
     * @param style
     *            see {@link Composite}
     * @param searchStatusListener
     *            a listener for changes to search status, not null
     * @param queryControlsCompositeListener
     *            a listener for when a tab is selected
     * @param repository
     *            The repository to search, not null
     * @param resourceManager
     *            An SWT resource manager where this composite will track
     *            resources that need to be allocated to perform its display
     */
    public QueryControlsComposite(Composite parent, int style, ISearchStatusListener searchStatusListener, IQueryControlsCompositeListener queryControlsCompositeListener, Repository repository,
            ResourceManager resourceManager) {
        super(parent, style);

        this.searchStatusListener = searchStatusListener;
        this.queryControlsCompositeListener = queryControlsCompositeListener;
        this.resourceManager = resourceManager;
        this.repository = repository;
        
        initDocumentTypeAttributeCompositeFactories();

        setLayout(new FillLayout());

        tabFolder = createTabFolder();

        fullTextSearchTabItem = new ReqComposerSimpleCTabItem(tabFolder, SWT.NONE);
        fullTextSearchTabItem.setText(RDMUISearchMessages.QueryControlsComposite_Text_Search);
        // The tab receives this composite so it can reach the shared repository, project and
        // search calls.
        FullTextSearchComposite fullTextSearchComposite = new FullTextSearchComposite(tabFolder, SWT.NONE, this);
        fullTextSearchTabItem.setControl(fullTextSearchComposite);
        tabControls.add(fullTextSearchComposite);
        
        // The advanced tab item's control is the scrolled composite, while advancedQueryComposite,
        // its content, is what goes into tabControls.
        advancedQueryScrolledComposite = new ScrolledComposite(tabFolder, SWT.V_SCROLL);
        advancedQueryTabItem = new ReqComposerSimpleCTabItem(tabFolder, SWT.NONE);
        advancedQueryTabItem.setText(RDMUISearchMessages.QueryControlsComposite_Advanced_Search);
        advancedQueryComposite = new AdvancedQueryComposite(advancedQueryScrolledComposite, SWT.NONE, this);
        advancedQueryScrolledComposite.setContent(advancedQueryComposite);
        advancedQueryScrolledComposite.setBackground(ColorConstants.white);
        advancedQueryTabItem.setControl(advancedQueryScrolledComposite);
        tabControls.add(advancedQueryComposite);
        
        // ScrolledComposite shows its content at the content's own size, so the content needs an
        // initial preferred size before anything is shown.
        advancedQueryComposite.setSize(advancedQueryComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        
        tabFolder.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                // Only the advanced branch resizes, so its content is fitted to the current width
                // each time it is shown.
                if (tabFolder.getSelectionIndex() == 0)
                    QueryControlsComposite.this.queryControlsCompositeListener.textTabSelected();
                else if (1 == tabFolder.getSelectionIndex()) {
                    QueryControlsComposite.this.queryControlsCompositeListener.advancedTabSelected();
                    resizeAdvancedQueryComposite();
                }
            }
        });
        
        addControlListener(new ControlListener() {
            public void controlMoved(ControlEvent e) { }
            // The content width must follow this composite's width; relayout then arranges
            // children at the new size.
            public void controlResized(ControlEvent e) {
                resizeAdvancedQueryComposite();
                advancedQueryComposite.layout();
            }
        });

        tabFolder.setSelection(0);
    }

    /**
     * Fits the content to this composite's width, minus the vertical bar's width when the bar
     * shows, and lets the height grow freely. Setting the size can flip the bar's visibility
     * because the content is now taller or shorter than the view, so the size is computed once
     * more for the flipped state. For example, width 400 with a 17-pixel bar gives 383; if the bar
     * then hides, it is recomputed at 400.
     */
    void resizeAdvancedQueryComposite() {
        if (advancedQueryComposite != null) {
            boolean scrollbarVisible = advancedQueryScrolledComposite.getVerticalBar().isVisible();
            Point computeSize = advancedQueryComposite.computeSize(getSize().x - (scrollbarVisible ? advancedQueryScrolledComposite.getVerticalBar().getSize().x : 0 ), SWT.DEFAULT);
            advancedQueryComposite.setSize(computeSize);
            if (scrollbarVisible != advancedQueryScrolledComposite.getVerticalBar().isVisible()) {
                scrollbarVisible = !scrollbarVisible;
                computeSize = advancedQueryComposite.computeSize(getSize().x - (scrollbarVisible ? advancedQueryScrolledComposite.getVerticalBar().getSize().x : 0 ), SWT.DEFAULT);
                advancedQueryComposite.setSize(computeSize);
            }
        }
    }

    private ReqComposerCTabFolder createTabFolder() {
        ReqComposerCTabFolder tabFolder = new ReqComposerSimpleCTabFolder(this, SWT.NONE);
        tabFolder.setTabHeight(22);
        tabFolder.setForeground(ColorConstants.darkGray);
        // Three colors need two percentages: the top gray holds to 82%, blends to the top gray
        // again by 95%, then to the bottom gray; true makes the gradient vertical.
        Color[] colors = new Color[] { DASHBOARD_TAB_GRADIENT_TOP, DASHBOARD_TAB_GRADIENT_TOP,
                DASHBOARD_TAB_GRADIENT_BOTTOM };
        int[] percentages = new int[] { 82, 95 };
        tabFolder.setBackground(colors, percentages, true);
        tabFolder.setSelectionForeground(ColorConstants.darkGray);
        // The same arrays are reused for the selected tab: top gray to white over the first 15%,
        // then white to 100%.
        colors[0] = DASHBOARD_TAB_GRADIENT_TOP;
        colors[1] = QueryControlsComposite.CLR_BG;
        colors[2] = QueryControlsComposite.CLR_BG;
        percentages[0] = 15;
        percentages[1] = 100;
        tabFolder.setSelectionBackground(colors, percentages, true);
        // An empty label fills the folder's top-left slot beside the tabs.
        Label spacer = new Label(tabFolder, SWT.NONE);
        tabFolder.setTopLeft(spacer, SWT.LEFT);
        return tabFolder;
    }

    private void initDocumentTypeAttributeCompositeFactories() {
    }

    /**
     * Set the repository being queried
     * 
     * @param repository
     *            The repository to set, null to clear out this controls
     */
    public void setRepository(Repository repository) {
        // On null, tabs are told first, then the field is cleared; projectName is left as it was.
        if (repository == null) {
            for (QueryControlsTab tabControl : tabControls) {
                tabControl.repositoryUnset();
            }
            this.repository = repository;
            return;
        }
        // A change is judged by URL, not identity: a different object with the same URL is ignored
        // and does not replace the field. A real change clears projectName without calling
        // projectChanged, since tabs get repositoryChanged instead.
        if (this.repository == null || !this.repository.getUrl().equals(repository.getUrl())) {
            this.repository = repository;
            this.projectName = null;
            for (QueryControlsTab tabControl : tabControls) {
                tabControl.repositoryChanged();
            }
            return;
        }
        return;
    }

    /**
     * Set the project being searched, can be null
     * 
     * @param projectName
     *            The name of the project to search, or null
     */
    public void setProject(String projectName) {
        // Tabs are notified only on a real change: null to null or an equal name notifies nothing,
        // while null to "A" or "A" to null does.
        boolean projectNameChanged = false;
        if (projectName == null) {
            if (this.projectName != null)
                projectNameChanged = true;
            this.projectName = null;
        } else if (this.projectName == null || !this.projectName.equals(projectName)) {
            this.projectName = projectName;
            projectNameChanged = true;
        }
        if (projectNameChanged) {
            for (QueryControlsTab tabControl : tabControls) {
                tabControl.projectChanged();
            }
            return;
        }
        return;
    }

    public String getProject() {
        return this.projectName;
    }

    /**
     * Set the text in the top text controls
     * 
     * @param text
     *            The text to set
     */
    public void setText(String text) {
        // Every tab receives the text, not only the visible one.
        for (QueryControlsTab tabControl : tabControls) {
            tabControl.setMainText(text);
        }
    }

    /**
     * Delegates to the selected tab.
     */
    public void performSearch() {
        getCurrentTab().performSearch();
    }

    void doSearch() {
        // Every tab is told the search started before the current tab's adjustments are read.
        for (QueryControlsTab tabControl : tabControls) {
            tabControl.searchStarted();
        }

        sortBy = getCurrentTab().adjustSortBy(sortBy);
        groupBy = getCurrentTab().adjustGroupBy(groupBy);

        getCurrentTab().getMimeType();

        searchStatusListener.searchStarted();
        // The tab is captured at scheduling time, so switching tabs during the search does not
        // change which tab computes the results.
        final QueryControlsTab currentTab = getCurrentTab();
        searchJob = new SearchJob(currentTab.isFullText(), sortBy, groupBy) {
            protected IStatus run(IProgressMonitor monitor) {
                // perform long running search
                Query[] queryOut = new Query[1];
                // queryOut is a one-element out parameter that computeResults may fill; its value
                // is then stored in the job's query field.
                final Results results = currentTab.computeResults(sortBy, groupBy, queryOut);

                // A canceled job returns OK without notifying tabs or the listener; cancelSearch
                // has already told both.
                if (wasCanceled()) {
                    return new Status(IStatus.OK, "com.ibm.rdm.ui.search", null); //$NON-NLS-1$
                }

                query = queryOut[0];

                // Tab updates are posted to the UI thread and run asynchronously, so they may
                // happen after the listener's searchFinished below.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        for (QueryControlsTab tabControl : tabControls)
                            tabControl.searchFinished();
                    }
                });

                // pre-fetch any attributegroup styles found in any properties of
                // any entry
                AttributeGroupStyleQueryManager.getInstance().primeStyleCache(results.getEntries());

                // Runs on the job's thread, not the UI thread.
                searchStatusListener.searchFinished(this, results);
                
                return new Status(IStatus.OK, "com.ibm.rdm.ui.search", null); //$NON-NLS-1$
            }
        };
        searchJob.schedule();
    }

    /**
     * Must follow at least one doSearch, since searchJob is set only there. The job is canceled
     * first, then the listener and every tab are told.
     */
    void cancelSearch() {
        searchJob.cancel();

        searchStatusListener.searchCancelled(searchJob);

        for (QueryControlsTab tabControl : tabControls)
            tabControl.searchCancelled();
    }

    private QueryControlsTab getCurrentTab() {
        // The selection index doubles as the list index; with no selection the index is -1 and get
        // throws.
        return tabControls.get(tabFolder.getSelectionIndex());
    }

    /**
     * Returns a boolean indicating if the string matches the pattern, ignoring case. Returns true only if a match
     * starts at the beginning of the string (not necessarily matching the entire string).
     * 
     * @param s
     *            the string to test
     * @param regex
     *            the pattern, converted with {@link #getRegex(String)}
     * @return true if the pattern matches at the start of the string
     */
    protected boolean matches(String s, String regex) {

        Pattern searchPattern = Pattern.compile(getRegex(regex), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher m = searchPattern.matcher(s);
        if (m.find() && m.start() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a Java regex string based upon the specified string. This basically involves escaping the '.', '/' and '+' characters,
     * appending a '*' if the string doesn't end with one, and replacing every '*' with '.*'.
     * 
     * @param s
     *            the pattern to convert
     * @return the Java regex
     */
    String getRegex(String s) {
        // Each step wraps a literal character in a one-character class so it matches only itself.
        String result = s.replace(".", "[.]"); //$NON-NLS-1$ //$NON-NLS-2$
        result = result.replace("/", "[/]"); //$NON-NLS-1$ //$NON-NLS-2$
        result = result.replace("+", "[+]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The star is appended before the replacement so it also becomes ".*". For example
        // "text.p" becomes "text[.]p*", then "text[.]p.*"; "a*" gets nothing appended and becomes
        // "a.*".
        if (!result.endsWith("*")) result += "*"; //$NON-NLS-1$ //$NON-NLS-2$
        result = result.replace("*", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
        return result;
    }

    /**
     * Calls the listener directly after selecting; unlike a user selection of the advanced tab,
     * this path does not resize the advanced content.
     */
    public void showAdvanced(boolean advanced) {
        if (advanced) {
            tabFolder.setSelection(1);
            queryControlsCompositeListener.advancedTabSelected();
        } else {
            tabFolder.setSelection(0);
            queryControlsCompositeListener.textTabSelected();
        }
    }

    public void clearControls() {
        // Every tab is cleared, not only the selected one.
        for (QueryControlsTab tabControl : tabControls)
            tabControl.clearControls();
    }

    /**
     * The stored value is what the current tab adjusts on the next doSearch.
     */
    public void setSortBy(ArtifactControlListEvent.SortBy sortBy) {
        this.sortBy = sortBy;
    }

    public void setGroupBy(ArtifactControlListEvent.GroupBy groupBy) {
        this.groupBy = groupBy;
    }

    public ArtifactControlListEvent.SortBy getSortBy() {
        return this.sortBy;
    }

    public ArtifactControlListEvent.GroupBy getGroupBy() {
        return this.groupBy;
    }

    public Repository getRepository() {
        return repository;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

}
