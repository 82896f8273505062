package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.search.composites.HighlightEntriesJob;
import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;
import com.ibm.rdm.ui.tag.editparts.TagViewer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.EditorPart;

public abstract class AbstractArtifactsPage implements
		ISelectionChangedListener, IArtifactListControlFigureListener, DisposeListener {

	protected class FilterDashboardFilterViewer extends DashboardFilterViewer {
		
		public FilterDashboardFilterViewer(
				com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite composite) {
			super(composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}
		
		/**
		 * Selection-changed events are muted while deselecting, so clearing a viewer
		 * programmatically does not trigger a new filter run. The same holds for updateSelection
		 * below.
		 */
		public void clearSelection() {
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}
		@Override
		public void updateSelection(ISelection selection) {
			fireSelectionChanged = false;
			super.setSelection(selection);
			fireSelectionChanged = true;
		}

		@Override
		protected void fireSelectionChanged() {
			// selection events are propagated only if update and clear is not called on super class
			if (fireSelectionChanged) {
				super.fireSelectionChanged();
			}
		}

	}

	protected class FilterSavedFilterViewer extends SavedFilterViewer {

		public FilterSavedFilterViewer(AbstractArtifactsPage page, com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite composite) {
			super(page, composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}
		
		/**
		 * Same event muting as in the dashboard filter viewer.
		 */
		public void clearSelection() {
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}
		@Override
		public void updateSelection(ISelection selection) {
			fireSelectionChanged = false;
			super.setSelection(selection);
			fireSelectionChanged = true;
		}
		@Override
		protected void fireSelectionChanged() {
			// selection events are propagated only if update and clear is not called on super class
			if (fireSelectionChanged) {
				super.fireSelectionChanged();
			}
		}
	}
	
	/**
	 * Mouse state used while resizing the filter pane. x is -1 before any press. drag holds the
	 * distance moved during a press.
	 */
	private static class FilterSectionMouseInfo {
		boolean mouseDown;
		int x;
		int drag;
		
		private FilterSectionMouseInfo(boolean mouseDown, int x, int drag) {
			this.mouseDown = mouseDown;
			this.x = x;
			this.drag = drag;
		}
		
		static FilterSectionMouseInfo mouseDown (MouseEvent e) {
			return new FilterSectionMouseInfo(true, e.x, 0);
		}
		
		static FilterSectionMouseInfo mouseUp (MouseEvent e) {
			return new FilterSectionMouseInfo(false, e.x, 0);
		}

		static FilterSectionMouseInfo mouseDragged (int x, int drag) {
			return new FilterSectionMouseInfo(true, x, drag);
		}
		
		static FilterSectionMouseInfo initial () {
			return new FilterSectionMouseInfo(false, -1, 0);
		}
	}
	
	protected class FilterTagViewer extends TagViewer {
		public FilterTagViewer(com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite composite) {
			super(composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}

		/**
		 * Same event muting as in the other filter viewers.
		 */
		public void clearSelection() {
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}
		public void updateSelection(ISelection selection) {
			fireSelectionChanged = false;
			super.setSelection(selection);
			fireSelectionChanged = true;
		}
		@Override
		protected void fireSelectionChanged() {
			// selection events are propagated only if update and clear is not called on super class
			if (fireSelectionChanged) {
				super.fireSelectionChanged();
			}
		}
	}
	
	/**
	 * Supplies, stores and creates the condition used to highlight entries.
	 */
	protected interface IHighlightEntryConditionManager {
		public HighlightEntriesJob.IHighlightEntryCondition getCondition();
		public void setCondition (HighlightEntriesJob.IHighlightEntryCondition condition);
		public HighlightEntriesJob.IHighlightEntryCondition createCondition();
	}

	/**
	 * Paints a vertical gradient from white to the header colour, then a white line and a grey
	 * line along the bottom two pixel rows, which give the bevelled edge.
	 */
	private static final class PaintGradientListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			Composite canvas = (Composite) e.widget;
			org.eclipse.swt.graphics.Point size = canvas.getSize();
			e.gc.setForeground(ColorConstants.white);
			e.gc.setBackground(HEADER_GRADIENT_BOTTOM);
			e.gc.fillGradientRectangle(0, 0, size.x, size.y, true);
			e.gc.setLineWidth(1);
			e.gc.setForeground(ColorConstants.white);
			e.gc.drawLine(0, size.y - 2, size.x, size.y - 2);
			e.gc.setForeground(HEADER_BOTTOM_LINE);
			e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
		}
	}

	public enum Section {ALL, TAG, FOLDER, ATTRIBUTE, ARTIFACTS}

	public static final int MAX_DISPLAYED_ARTIFACTS = 900;
	public static final int DEFAULT_FILTER_AREA_WIDTH = 235;
	public static final int MAX_FILTER_WIDTH = 252;
	private static final Color HEADER_GRADIENT_BOTTOM = new Color(null, 246, 245, 237);
	private static final Color HEADER_BOTTOM_LINE = new Color(null, 222, 222, 221);
	protected static final Color FOLDER_TREE_FOREGROUND = new Color(null, 48, 105, 199);
	public static Color CLR_BG = ColorConstants.white;
	public static final String ACTION_REGISTRY = "actionRegistry";
	private FormColors formColors;
	/**
	 * This is a call to an abstract method during field initialisation, so it runs before the
	 * subclass's own fields are assigned. Implementations must not depend on their instance state
	 * here.
	 */
	private String statusMessage = getStatusMessage();
	protected ActionRegistry folderActions = new ActionRegistry();
	private Composite createButtonComposite;
	private boolean refreshRunning = false;
	private List<Section> queuedSectionsToRefresh = new ArrayList<Section>();
	protected PaintListener paintGradientListener = new PaintGradientListener();
	private LoadArtifactsListJob loadArtifactsListJob;
	protected boolean loadingMetaData = false;
	private static final String MEM_ATTR_SELECTION = "attributeSelection";
	private static final String MEM_FOLDER_SELECTION = "folderSelection";
	private static final String MEM_TAG_SELECTION = "tagSelection";
	protected static final String MEM_FOLDER = "folder";
	protected static final String MEM_TAG = "tag";
	private static final String MEM_URL = "url";
	private static final String MEM_USER_SPECIFIED_FILTER_PANE_WIDTH = "filterPaneWidth";
	private static final String PREF_SORTBY = "artifactTabSortBy";
	private static final String PREF_GROUPBY = "artifactTabGroupBy";
	private static final String PREF_DISPLAY_MODE = "artifactTabDisplayMode";
	public static final Color FILTER_BACKGROUND;
	protected static final Color LINK_HOVER;
	private static final int DASHBOARD_FILTER_WIDTH = 200;
	private static final int SAVED_FILTER_WIDTH = 200;
	private static final int TAG_WIDTH = 200;
	private static final int FOLDER_WIDTH = 180;
	protected static final int FILTER_EXPAND_BUTTON_HEIGHT = 71;
	private List selectionActions = new ArrayList();
	protected Job job;
	List<FolderTag> selectFolders = new ArrayList<FolderTag>();
	protected List<Tag> selectTags = new ArrayList<Tag>();
	private Map<ArtifactControlListEvent.HighlightMode, IHighlightEntryConditionManager> highlightManagers;
	private HighlightEntriesJob highlightEntriesJob = new HighlightEntriesJob();
	private DashboardFilterSectionContainer cscDashboardFilter;
	private CustomSectionContainer cscSavedFilter;
	private CustomSectionContainer cscTag;
	private CustomSectionContainer cscFolder;
	private CustomSectionContainer cscAttribute;
	protected GraphicalViewer createViewer;
	protected GraphicalViewer artifactListControlsViewer;
	protected FilterTagViewer tagViewer;
	private Label savedFilterStatusLabel;
	private Label dashboardFilterStatusLabel;
	private Label tagsStatusLabel;
	private Label foldersStatusLabel;
	protected GraphicalViewer artifactsHeaderViewer;
	protected GraphicalViewer artifactsViewer;
	protected FolderTreeViewer folderViewer;
	protected FilterSavedFilterViewer savedFilterViewer;
	protected FilterDashboardFilterViewer dashboardFilterViewer;
	protected DashboardColumnList factoryDefaultDashboardListColumns = new DashboardColumnList();
	protected DashboardColumnList dashboardListColumns = new DashboardColumnList();
	protected DashboardColumnList factoryDefautDashboardThumnailsColumns = new DashboardColumnList();
	protected DashboardColumnList dashboardThumnailsColumns = new DashboardColumnList();
	protected Label collapseLabel;
	protected Image collapse;
	protected Image collapseBkgd;
	protected Image collapseHover;
	public Image collapseHoverBkgd;
	protected Image expand;
	protected Image expandHover;
	protected Image expandBkgd;
	protected Image expandHoverBkgd;
	protected ScrolledForm form;
	protected TreeItem[] cachedSelection = new TreeItem[0];
	protected ArtifactControlListEvent.SortBy sortBy = ArtifactControlListEvent.SortBy.name;
	protected ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;
	protected ArtifactControlListEvent.DisplayMode currentDisplayMode = ArtifactControlListEvent.DisplayMode.table;
	private KeyHandler artifactsHandler;
	protected Map<String, SavedFilter> savedFilterCache = new HashMap<String, SavedFilter>();
	protected Map<String, DashboardFilter> dashboardFilterMap = new HashMap<String, DashboardFilter>();
	Map<String, ExtendedTag> publicTagMap = new HashMap<String, ExtendedTag>();
	Map<String, Tag> privateTagMap = new HashMap<String, Tag>();
	Map<String, FolderTag> folderMap = new HashMap<String, FolderTag>();
	Map<String, List<FolderTag>> folderTreeMap = new HashMap<String, List<FolderTag>>();
	protected List<AttributeGroupStyle> attributeGroups;
	public Map<String, FolderTag> folderCache = new HashMap<String, FolderTag>();
	public Map<String, Tag> tagCache = new HashMap<String, Tag>();
	protected Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks = new HashMap<CalmLinkUtil.CalmFilter, List<ClientLink>>();
	private Composite composite;
	protected List<FilterByAttribute> attributeFilters;
	protected boolean initialized;
	private ActionRegistry actionRegistry;
	protected Composite artifactsMessageComposite;
	protected Composite snapshotInfoComposite;
	protected Composite artifactsHeaderComposite;
	protected Composite artifactsComposite;
	protected boolean needRefreshOnInitialize = true;
	private Label artifactsMessageIcon;
	private Link artifactsMessageText;
	private WarningMessage prevMessage;
	protected int minimumFilterSectionWidth;
	protected ResourceManager resourceManager;
	private int numArtifactsShown;
	FilterSectionMouseInfo filterSectionMouseInfo = FilterSectionMouseInfo.initial();
	int userSpecifiedFilterPaneWidth = -1;
	private Link dashboardClearBtn;
	private FilterByAttributeValue attributeValuesFilter;
	private ArtifactListTableEditPartFactory listFactory = new ArtifactListTableEditPartFactory();
	private boolean restoringMode = false;

	static {
		ArtifactControlListEvent.SortBy.MGT_REQ_COL_NAME = ExplorerMessages.ManagedRequirementLabel;
		FILTER_BACKGROUND = new Color(null, 248, 248, 248);
		LINK_HOVER = new Color(null, 243, 131, 7);
	}
	
	protected ArtifactListControlsFigure getArtifactListControlsFigure() {
		return (ArtifactListControlsFigure)((ArtifactListControlsPart)artifactListControlsViewer.getContents()).getFigure();
	}
	

	protected abstract String getStatusMessage();
	
	
	/**
	 * Base versions return null; pages that support the corresponding display mode override them.
	 */
	protected EditPart primCreateTableEditPart (Object model, ArtifactControlListEvent.GroupBy groupBy,
			String statusMessage) {
		return null;
	}
	
	protected EditPart primCreateThumbnailListEditPart (Object model, ArtifactControlListEvent.GroupBy groupBy,
			String statusMessage) {
		return null;
	}
	
	protected EditPart primCreateThumbnailsEditPart (Object model, ArtifactControlListEvent.GroupBy groupBy,
			String statusMessage, Control control) {
		return null;
	}
	

	
	protected static class WarningMessage{
		String text;
		SelectionListener[] selectionListeners;
		private WarningMessage(String text, SelectionListener ... listeners) {
			this.text = text;
			this.selectionListeners = listeners;
		}
		public static WarningMessage create (String text, SelectionListener ... listeners) {
			return new WarningMessage(text, listeners);
		}
	}
	
	/**
	 * Provides warning for the processed results<br/>
	 * 
	 * Default implementation shows warning when result set contains too many artifacts 
	 *
	 * @param result		
	 * @return		warning or null when warning should not be shown<br/>
	 */
	protected WarningMessage primGetWarningMessage(Results result) {
		// warning for too many results shown standard way for all pages
		if (result != null && MAX_DISPLAYED_ARTIFACTS<=result.getEntries().size()) {
			return WarningMessage.create(ExplorerMessages.ProjectEditor_47);
		}
		return null;
	}
	

	private void showWarning(WarningMessage message) {
		FormData fData;
		if (!artifactsMessageComposite.isVisible()) {
			// The message bar is put above whichever composite is currently topmost: the header
			// when visible, otherwise the artifact list. The attachment is switched only on the
			// first warning, so repeated warnings do not re-anchor the composite to itself.
			fData = (artifactsHeaderComposite.isVisible())? (FormData)artifactsHeaderComposite.getLayoutData(): (FormData)artifactsComposite.getLayoutData();
			artifactsMessageComposite.setVisible(true);
			fData.top = new FormAttachment(artifactsMessageComposite);
		}
		// Listeners from the previous warning are detached first; otherwise a link click would
		// also run the handlers of every warning shown earlier on the same Link.
		if(prevMessage != null){
			for (SelectionListener l : prevMessage.selectionListeners) {
				artifactsMessageText.removeSelectionListener(l);
			}
		}
		// The message is remembered so its listeners can be removed when the next warning replaces
		// it.
		prevMessage = message;
		artifactsMessageIcon.setImage(Display.getCurrent().getSystemImage(SWT.ICON_WARNING));
		artifactsMessageText.setText(message.text);	
		for (SelectionListener l : message.selectionListeners) {
			artifactsMessageText.addSelectionListener(l);
		}
		// Relayout is needed because the warning text may change the height of the message bar.
		messageCompositeChanged();
	}

	/**
	 * Sets the RRCID property of each entry to its artifact id parsed as an integer,
	 * or to null when the id is missing or not a number
	 * @param result
	 */
	protected void primProcessResults(Results result) {
        List<Entry> entries = result.getEntries();
		Integer rrcid;
		String artifactId;
		for (Entry entry : entries) {
            // This is reset on every pass so that an entry whose id does not parse gets null
            // instead of the previous entry's number.
            rrcid = null;
			artifactId = entry.getArtifactId();
			// Empty or null ids are skipped without trying to parse them. A non-numeric id such as
			// "A12" makes the parse fail, and the entry keeps null. A numeric id such as "42"
			// stores 42.
			if (null != artifactId && !"".equals(artifactId)) {
				try {
					rrcid = Integer.parseInt(artifactId);
				} catch (NumberFormatException ex) {
				}
			}
            entry.setProperty(ResourceProperties.RRCID, rrcid);
		}
    }

	/**
	 * Implement page specific results calculation here
	 * @param filter
	 * @return		Results structure
	 */
	protected abstract Results primCalculateResults (ArtifactsPageFilterCriteria filter);
	
	private void clearMessage() {
		// Nothing to undo when no warning is shown, so the layout data is left untouched.
		if (!artifactsMessageComposite.isVisible()) {
			return;
		}
		FormData fData2 = (FormData) artifactsMessageComposite.getLayoutData();
		FormData fData = (artifactsHeaderComposite.isVisible())? (FormData)artifactsHeaderComposite.getLayoutData(): (FormData)artifactsComposite.getLayoutData();
		artifactsMessageComposite.setVisible(false);
		// Restores the header (or list) composite's top attachment to the one the hidden message
		// composite held, so the list moves back up into the freed space.
		fData.top = fData2.top;
		artifactsMessageComposite.getParent().getParent().layout(true);
		messageCompositeChanged();
	}

	private void messageCompositeChanged() {
		artifactsMessageComposite.layout(true);
		// Redraw is suspended while the parent is packed and the grandparent is laid out, so the
		// intermediate sizes do not flicker on screen. It is re-enabled afterwards, and that order
		// must be kept.
		artifactsMessageComposite.getParent().setRedraw(false);
		artifactsMessageComposite.getParent().pack(false);
		artifactsMessageComposite.getParent().getParent().layout(true);
		artifactsMessageComposite.getParent().setRedraw(true);
	}
	
	protected boolean showTypeFilter() {
		return true;
	}
	
	public AbstractArtifactsPage(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
		// Every section starts queued as ALL, so the first refresh rebuilds the whole page.
		queuedSectionsToRefresh.add(Section.ALL);
	}
	
	/**
	 * Saved filters are loaded first, then folders, tags, and attribute groups.
	 */
	protected void doLoadMetaData() {
		doLoadCache();
		doLoadFolders();
		doLoadTags();
		doLoadAttributeGroups();
	}

	protected void doLoadCache() {
		savedFilterCache.clear();
		primInitializeSavedFilterMap(savedFilterCache);
	}

	protected void doLoadFolders() {
		// A fresh map is built instead of clearing the old one. Holders of the previous map
		// therefore keep a consistent snapshot while reloading.
		folderMap = new HashMap<String, FolderTag>();
		folderTreeMap = primInitializeFolderTreeMap(folderMap);	
	}

	protected void doLoadTags() {
		// The public tag map is replaced by whatever the initializer returns. The private map is
		// cleared and refilled in place.
		publicTagMap = primInitializePublicTagMap(new HashMap<String, ExtendedTag>());
		privateTagMap.clear();
		primInitializePrivateTagMap(privateTagMap);
	}

	protected void doLoadAttributeGroups() {
		attributeGroups=primGetAttributeGroups();
	}

	protected List<AttributeGroupStyle> primGetAttributeGroups() {
		return AttributeUtil.getInstance().getAttributeGroups(ProjectUtil.getInstance().getProject(getProject().getUrl()));
	}
	

	/**
	 * @return		helper holding the information about the attributes
	 */
	protected AttributeGroupsHelper primGetAttributeGroupsHelper () {
		return AttributeGroupsHelper.DEFAULT;
	}

	public AbstractArtifactsPage(EditorPart editorPart) {
		// This runs before any subclass constructor body. The base getResourceManager only returns
		// the field, which is still null at this point. A subclass override must derive the
		// manager from the editor without relying on its own fields.
		resourceManager = getResourceManager(editorPart);
		queuedSectionsToRefresh.add(Section.ALL);
	}
	
	/**
	 * The base version ignores the editor and returns the current field value.
	 */
	protected ResourceManager getResourceManager( EditorPart editorPart) {
		return resourceManager;
	}

	protected abstract void primInitializeSavedFilterMap(Map<String, SavedFilter> savedFilterMap);

	public Composite createComposite(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		// Highlight managers are created before the controls, since control creation may look them
		// up.
		initiliazeHighlightManagers();
		createControl(composite);
		// The page listens for disposal of its own composite so it can release resources tied to
		// the page.
		composite.addDisposeListener(this);
		addContextSensitiveHelp(composite); //abstract call
		return composite;
	}

	private void configureFilterPaneLayoutData (FormData fData) {
		
		// A width the user chose by dragging always wins, and -1 means no such width is set.
		// Otherwise, a create-button area no wider than the minimum filter width pins the right
		// edge at 252 pixels from the left. Any other case uses the larger of 235 and the minimum
		// width, so a minimum of 240 gives 240.
		if (userSpecifiedFilterPaneWidth!=-1) {
			fData.right = null;
			fData.width = userSpecifiedFilterPaneWidth;
		}
		else if (((FormData) createButtonComposite.getLayoutData()).width<=minimumFilterSectionWidth) 
			fData.right = new FormAttachment(0, MAX_FILTER_WIDTH);
		else {
			fData.right = null;
			fData.width = Math.max(DEFAULT_FILTER_AREA_WIDTH, minimumFilterSectionWidth);
		}		
	}

}
