/*
 * Builds and runs an artifacts dashboard page. A left sidebar holds filter sections for dashboard
 * filters, saved filters, tags, attributes and folders, and sits beside a list header and a GEF
 * viewer that shows query results as a table, a thumbnail list or thumbnails. A selection in a
 * filter viewer ends in reloadArtifactsList, which turns the selection into an
 * ArtifactsPageFilterCriteria and schedules LoadArtifactsListJob. That job calls the subclass's
 * primCalculateResults off the UI thread, applies link filters, and hands the results back on the
 * UI thread to be sorted, grouped and shown. Saved filters, folders, tags and attribute groups are
 * loaded by GetSavedFiltersFolderTreeAndTagsJob through refresh, which queues sections asked for
 * while a run is active and replays them when it ends. createComposite must run before the other
 * methods, because it builds every control they reach, and view settings round-trip through an
 * IMemento or a SavedFilter.
 */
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
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.projectdashboard.ColumnsHeaderContextMenuProvider;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import java.util.LinkedList;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dialogs.SaveFiltersDialog;
import com.ibm.rdm.ui.explorer.editparts.DashboardFilterListContainerPart;
import com.ibm.rdm.ui.explorer.projectdashboard.ProjectEditorContextMenuProvider;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.URLArrayDragSourceListener;
import com.ibm.rdm.ui.search.URLDragSourceListener;
import java.util.Collections;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.ui.dnd.TagResourceDropTargetListener;
import com.ibm.rdm.ui.explorer.actions.EditAttributesAction;
import com.ibm.rdm.ui.explorer.actions.ToggleColumnVisibilityAction;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterListContainerPart;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.search.TagResourceArrayDropTargetListener;
import com.ibm.rdm.ui.search.actions.ArtifactListActionUtil;
import com.ibm.rdm.ui.search.editparts.ResultsChildProvider;
import java.util.Arrays;
import java.util.Iterator;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import com.ibm.rdm.repository.client.query.model.ResultsComparator;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.ui.IMemento;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.dialogs.ArtifactsListAttributesEditDialog;
import com.ibm.rdm.ui.explorer.dialogs.ArtifactsThumbnailsAttributesEditDialog;
import com.ibm.rdm.ui.explorer.model.DashboardFilter.DashboardFilterTypes;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.editparts.EntryThumbnailPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.HighlightMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.Type;
import com.ibm.rdm.ui.utils.EditorUtil;
import java.lang.reflect.InvocationTargetException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.PlatformUI;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.ui.explorer.actions.ActionableDashboardFilterContextMenuProvider;
import com.ibm.rdm.ui.explorer.actions.ClearDashboardFilterAction;
import com.ibm.rdm.ui.explorer.actions.CustomizeColumnPropertiesAction;
import com.ibm.rdm.ui.explorer.editparts.DashboardFilterPart;
import com.ibm.rdm.ui.search.editparts.ArtifactDetailsEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactListEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactThumbnailsEditPart;
import com.ibm.rdm.ui.search.editparts.ChildProvider;
import com.ibm.rdm.ui.search.editparts.EntryGroupDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupThumbnailsPart;
import com.ibm.rdm.ui.utils.MessageEditPart;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IEditorPart;
import com.ibm.rdm.ui.dnd.DragAndDropUtility;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.actions.ActionableSavedFilterContextMenuProvider;
import com.ibm.rdm.ui.explorer.actions.DeleteSavedFilterAction;
import com.ibm.rdm.ui.explorer.actions.LoadSavedFilterAction;
import com.ibm.rdm.ui.explorer.actions.RenameSavedFilterAction;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterPart;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.swt.events.KeyEvent;

/**
 * Acts as the selection listener for its folder, tag, saved filter, dashboard filter and artifacts
 * viewers, as the listener for the list controls figure through handleEvent, and as the dispose
 * listener of its top composite, where it cancels its jobs.
 */
public abstract class AbstractArtifactsPage implements
		ISelectionChangedListener, IArtifactListControlFigureListener, DisposeListener {

	/**
	 * Dashboard filter viewer whose clearSelection and updateSelection change the selection
	 * without notifying listeners. Code can then reset it without a selection event reaching
	 * listeners.
	 */
	protected class FilterDashboardFilterViewer extends DashboardFilterViewer {
		
		public FilterDashboardFilterViewer(
				com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite composite) {
			// The page's shared action registry is passed in, so actions that the base viewer
			// registers end up beside the page's own actions.
			super(composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}
		
		public void clearSelection() {
			// The flag is lowered only around deselectAll; the fireSelectionChanged override below
			// drops the event while it is false, and raising it again lets later user clicks
			// notify as usual.
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}
		@Override
		public void updateSelection(ISelection selection) {
			// Same muting as clearSelection, but for a selection set from code, so restoring a
			// selection does not start another reload.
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
	 * Saved filter viewer with the same muted clear and update as the dashboard variant; the host
	 * page is passed on so the viewer's actions can reach it.
	 */
	protected class FilterSavedFilterViewer extends SavedFilterViewer {

		public FilterSavedFilterViewer(AbstractArtifactsPage page, com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite composite) {
			super(page, composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}
		
		public void clearSelection() {
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}
		@Override
		public void updateSelection(ISelection selection) {
			// Unlike the base SavedFilterViewer.updateSelection, this override suppresses the
			// change notification while the selection is replaced.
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
	 * Mouse state of the sidebar's collapse label, replaced as a whole by the factory methods
	 * below. x is where the press happened in label coordinates, and drag is the last horizontal
	 * offset from that point.
	 */
	private static class FilterSectionMouseInfo {
		boolean mouseDown;
		int x;
		/**
		 * Non-zero drag tells mouseUp that the press turned into a resize, so the release does not
		 * toggle the sidebar.
		 */
		int drag;
		
		private FilterSectionMouseInfo(boolean mouseDown, int x, int drag) {
			this.mouseDown = mouseDown;
			this.x = x;
			this.drag = drag;
		}
		
		/**
		 * Starts a press at the pointer's x with no drag yet; mouseMove acts only while mouseDown
		 * is true.
		 */
		static FilterSectionMouseInfo mouseDown (MouseEvent e) {
			return new FilterSectionMouseInfo(true, e.x, 0);
		}
		
		static FilterSectionMouseInfo mouseUp (MouseEvent e) {
			return new FilterSectionMouseInfo(false, e.x, 0);
		}

		/**
		 * Keeps the original press x, so each move measures its offset from the press point rather
		 * than from the previous move.
		 */
		static FilterSectionMouseInfo mouseDragged (int x, int drag) {
			return new FilterSectionMouseInfo(true, x, drag);
		}
		
		/**
		 * The state used when the pointer leaves the label: no press and an x of -1, so stray
		 * moves are ignored until the next press.
		 */
		static FilterSectionMouseInfo initial () {
			return new FilterSectionMouseInfo(false, -1, 0);
		}
	}
	
	/**
	 * Tag viewer with the same muted clearSelection and updateSelection. Clearing tags from code
	 * does not reach selectionChanged, which would otherwise reset saved filters and reload for
	 * each change.
	 */
	protected class FilterTagViewer extends TagViewer {
		public FilterTagViewer(com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite composite) {
			super(composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}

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
		/**
		 * Returns the condition now registered with the highlight job, or null when this mode is
		 * off; handleEvent uses it to remove the old condition before adding a new one.
		 */
		public HighlightEntriesJob.IHighlightEntryCondition getCondition();
		public void setCondition (HighlightEntriesJob.IHighlightEntryCondition condition);
		public HighlightEntriesJob.IHighlightEntryCondition createCondition();
	}

	/**
	 * Paints the header strips: a vertical gradient from white at the top to
	 * HEADER_GRADIENT_BOTTOM at the bottom, then a white line on the second-last row and a grey
	 * line on the last row as a bottom edge.
	 */
	private static final class PaintGradientListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			Composite canvas = (Composite) e.widget;
			org.eclipse.swt.graphics.Point size = canvas.getSize();
			e.gc.setForeground(ColorConstants.white);
			e.gc.setBackground(HEADER_GRADIENT_BOTTOM);
			// With the vertical flag true, fillGradientRectangle goes from the foreground colour
			// at the top to the background colour at the bottom.
			e.gc.fillGradientRectangle(0, 0, size.x, size.y, true);
			e.gc.setLineWidth(1);
			e.gc.setForeground(ColorConstants.white);
			e.gc.drawLine(0, size.y - 2, size.x, size.y - 2);
			e.gc.setForeground(HEADER_BOTTOM_LINE);
			e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
		}
	}

	/**
	 * Units a metadata refresh can be limited to; ALL makes
	 * GetSavedFiltersFolderTreeAndTagsJob.isRefreshing answer true for every section.
	 */
	public enum Section {ALL, TAG, FOLDER, ATTRIBUTE, ARTIFACTS}

	/**
	 * Used twice: LoadArtifactsListJob caps the query at this many results, and
	 * primGetWarningMessage warns once a result set reaches it.
	 */
	public static final int MAX_DISPLAYED_ARTIFACTS = 900;
	/**
	 * Sidebar width when neither the user nor the section minimums decide it; see
	 * configureFilterPaneLayoutData.
	 */
	public static final int DEFAULT_FILTER_AREA_WIDTH = 235;
	/**
	 * Fixed right edge, in pixels from the left, given to the sidebar when the create area is no
	 * wider than the widest section minimum.
	 */
	public static final int MAX_FILTER_WIDTH = 252;
	/**
	 * Static colours are created with a null device, which SWT takes as the default display, and
	 * are shared by every page instance.
	 */
	private static final Color HEADER_GRADIENT_BOTTOM = new Color(null, 246, 245, 237);
	private static final Color HEADER_BOTTOM_LINE = new Color(null, 222, 222, 221);
	protected static final Color FOLDER_TREE_FOREGROUND = new Color(null, 48, 105, 199);
	public static Color CLR_BG = ColorConstants.white;
	public static final String ACTION_REGISTRY = "actionRegistry";
	private FormColors formColors;
	/**
	 * This initializer calls the abstract getStatusMessage before the subclass constructor body
	 * runs, so an override cannot rely on fields the subclass sets in its constructor.
	 */
	private String statusMessage = getStatusMessage();
	/**
	 * Actions refreshed by updateActions after the folder tree reloads with a folder selected.
	 */
	protected ActionRegistry folderActions = new ActionRegistry();
	private Composite createButtonComposite;
	/**
	 * True while a metadata job is scheduled or running; refresh queues sections instead of
	 * starting a second job.
	 */
	private boolean refreshRunning = false;
	/**
	 * Sections asked for while a job was running or while reloading was deferred; both
	 * constructors seed it with ALL, so the first refresh() loads everything.
	 */
	private List<Section> queuedSectionsToRefresh = new ArrayList<Section>();
	protected PaintListener paintGradientListener = new PaintGradientListener();
	private LoadArtifactsListJob loadArtifactsListJob;
	/**
	 * Raised by the metadata job for the time it loads data off the UI thread;
	 * runCustomizationDialog waits for it to drop before opening a dialog.
	 */
	protected boolean loadingMetaData = false;
	/**
	 * Memento child names; the getFolderSelectionMemento, getTagSelectionMemento and
	 * getAttributeFilterMemento getters return the same literals and can be overridden per page.
	 */
	private static final String MEM_ATTR_SELECTION = "attributeSelection";
	private static final String MEM_FOLDER_SELECTION = "folderSelection";
	private static final String MEM_TAG_SELECTION = "tagSelection";
	protected static final String MEM_FOLDER = "folder";
	protected static final String MEM_TAG = "tag";
	private static final String MEM_URL = "url";
	private static final String MEM_USER_SPECIFIED_FILTER_PANE_WIDTH = "filterPaneWidth";
	/**
	 * Memento keys for sort, group and display mode, returned by getSortByKey, getGroupByKey and
	 * getDisplayModeKey.
	 */
	private static final String PREF_SORTBY = "artifactTabSortBy";
	private static final String PREF_GROUPBY = "artifactTabGroupBy";
	private static final String PREF_DISPLAY_MODE = "artifactTabDisplayMode";
	public static final Color FILTER_BACKGROUND;
	protected static final Color LINK_HOVER;
	/**
	 * Width hints for the filter viewers, applied as GridData widthHint values when each section
	 * is built.
	 */
	private static final int DASHBOARD_FILTER_WIDTH = 200;
	private static final int SAVED_FILTER_WIDTH = 200;
	private static final int TAG_WIDTH = 200;
	private static final int FOLDER_WIDTH = 180;
	protected static final int FILTER_EXPAND_BUTTON_HEIGHT = 71;
	/**
	 * Ids of actions that must update when the artifacts selection changes;
	 * primCreateArtifactsViewerActions fills it.
	 */
	private List selectionActions = new ArrayList();
	/**
	 * The current metadata job; kept so widgetDisposed can cancel it.
	 */
	protected Job job;
	/**
	 * Folders waiting to be selected in the folder part, filled by restoreState;
	 * seedFilterByFolderPart applies them and then swaps in an empty list so they are applied
	 * once.
	 */
	List<FolderTag> selectFolders = new ArrayList<FolderTag>();
	/**
	 * Tags waiting to be selected, handled the same way by seedFilterByTagPart.
	 */
	protected List<Tag> selectTags = new ArrayList<Tag>();
	/**
	 * Highlight condition managers keyed by highlight mode, filled by
	 * primInitializeHighlightManagers when the composite is created.
	 */
	private Map<ArtifactControlListEvent.HighlightMode, IHighlightEntryConditionManager> highlightManagers;
	/**
	 * One highlight job for the page; conditions are added or removed on it and it is rescheduled
	 * on the artifacts root edit part.
	 */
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
	/**
	 * The factoryDefault lists hold the column layout used when the user resets columns; the other
	 * two hold the current table and thumbnail column choices.
	 */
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
	/**
	 * Last SWT selection of the folder tree, kept by the tree's selection listener and read by its
	 * collapse listener.
	 */
	protected TreeItem[] cachedSelection = new TreeItem[0];
	/**
	 * Sort by name, no grouping and table mode are the defaults until restoreState or a saved
	 * filter changes them.
	 */
	protected ArtifactControlListEvent.SortBy sortBy = ArtifactControlListEvent.SortBy.name;
	protected ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;
	protected ArtifactControlListEvent.DisplayMode currentDisplayMode = ArtifactControlListEvent.DisplayMode.table;
	private KeyHandler artifactsHandler;
	/**
	 * Saved filters by name, reloaded by doLoadCache; uiSaveSavedFilter passes the names to the
	 * dialog and savedFilterAlreadyDefined checks them.
	 */
	protected Map<String, SavedFilter> savedFilterCache = new HashMap<String, SavedFilter>();
	/**
	 * Active filters shown in the dashboard filter section, keyed by each DashboardFilter's
	 * toString so a filter appears once.
	 */
	protected Map<String, DashboardFilter> dashboardFilterMap = new HashMap<String, DashboardFilter>();
	/**
	 * Folder and tag maps loaded by the metadata job; LoadArtifactsListJob copies them into
	 * folderCache and tagCache for the entry parts.
	 */
	Map<String, ExtendedTag> publicTagMap = new HashMap<String, ExtendedTag>();
	Map<String, Tag> privateTagMap = new HashMap<String, Tag>();
	Map<String, FolderTag> folderMap = new HashMap<String, FolderTag>();
	/**
	 * Folder tree data returned by primInitializeFolderTreeMap and handed to the folder part and
	 * the drag-and-drop caches.
	 */
	Map<String, List<FolderTag>> folderTreeMap = new HashMap<String, List<FolderTag>>();
	protected List<AttributeGroupStyle> attributeGroups;
	/**
	 * Caches passed to every entry part the factories create; LoadArtifactsListJob clears and
	 * refills them before each result set is shown.
	 */
	public Map<String, FolderTag> folderCache = new HashMap<String, FolderTag>();
	public Map<String, Tag> tagCache = new HashMap<String, Tag>();
	/**
	 * Links found for each remote link filter by processCalmFilters, handed to entry parts so they
	 * can show the links.
	 */
	protected Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks = new HashMap<CalmLinkUtil.CalmFilter, List<ClientLink>>();
	private Composite composite;
	protected List<FilterByAttribute> attributeFilters;
	protected boolean initialized;
	private ActionRegistry actionRegistry;
	protected Composite artifactsMessageComposite;
	protected Composite snapshotInfoComposite;
	protected Composite artifactsHeaderComposite;
	protected Composite artifactsComposite;
	/**
	 * When true, the first initialize after a refresh with reloading off triggers refresh().
	 */
	protected boolean needRefreshOnInitialize = true;
	private Label artifactsMessageIcon;
	private Link artifactsMessageText;
	private WarningMessage prevMessage;
	/**
	 * Largest minimum width reported by the filter sections, raised as each section is created.
	 */
	protected int minimumFilterSectionWidth;
	protected ResourceManager resourceManager;
	/**
	 * Last count reported through artifactCountChanged; setFocus reports it again.
	 */
	private int numArtifactsShown;
	FilterSectionMouseInfo filterSectionMouseInfo = FilterSectionMouseInfo.initial();
	/**
	 * Sidebar width chosen by dragging the collapse label; -1 means none, and then
	 * configureFilterPaneLayoutData computes a width.
	 */
	int userSpecifiedFilterPaneWidth = -1;
	private Link dashboardClearBtn;
	private FilterByAttributeValue attributeValuesFilter;
	/**
	 * The table factory is kept in a field so its column order and widths survive switches to the
	 * thumbnail modes and back.
	 */
	private ArtifactListTableEditPartFactory listFactory = new ArtifactListTableEditPartFactory();
	/**
	 * Set while a saved filter is being restored so resetSavedFiltersSelection leaves the saved
	 * filter selection alone.
	 */
	private boolean restoringMode = false;

	static {
		// Sets the label of the managed requirement sort column once for the whole process, before
		// any page builds its controls.
		ArtifactControlListEvent.SortBy.MGT_REQ_COL_NAME = ExplorerMessages.ManagedRequirementLabel;
		FILTER_BACKGROUND = new Color(null, 248, 248, 248);
		LINK_HOVER = new Color(null, 243, 131, 7);
	}
	
	protected ArtifactListControlsFigure getArtifactListControlsFigure() {
		// Valid only after initializeArtifactListControlsViewer has set an
		// ArtifactListControlsPart as contents; the cast fails otherwise.
		return (ArtifactListControlsFigure)((ArtifactListControlsPart)artifactListControlsViewer.getContents()).getFigure();
	}
	

	protected abstract String getStatusMessage();
	
	
	/**
	 * Fallback factories for models that are not Results, EntryGroup, Entry or String; the
	 * defaults create no part.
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
	

	
	/**
	 * A warning text plus the selection listeners to attach to the message link while the warning
	 * is shown.
	 */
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
			// The test uses <=, so exactly 900 entries, the cap the load job asks for, already
			// gives the warning, while 899 entries give none and a null result gives none.
			return WarningMessage.create(ExplorerMessages.ProjectEditor_47);
		}
		return null;
	}
	

	/**
	 * Shows a warning above the list; the first time, the message composite becomes visible and
	 * the top of the visible header or list composite is attached below it.
	 */
	private void showWarning(WarningMessage message) {
		FormData fData;
		if (!artifactsMessageComposite.isVisible()) {
			// In thumbnail modes the header is hidden, so the list composite is the one to move
			// down.
			fData = (artifactsHeaderComposite.isVisible())? (FormData)artifactsHeaderComposite.getLayoutData(): (FormData)artifactsComposite.getLayoutData();
			artifactsMessageComposite.setVisible(true);
			fData.top = new FormAttachment(artifactsMessageComposite);
		}
		// The previous message's listeners are removed first, so a link click reaches only the
		// current message's listeners.
		if(prevMessage != null){
			for (SelectionListener l : prevMessage.selectionListeners) {
				artifactsMessageText.removeSelectionListener(l);
			}
		}
		prevMessage = message;
		// Display.getCurrent is non-null only on the UI thread; the jobs call this method from
		// syncExec or asyncExec runnables.
		artifactsMessageIcon.setImage(Display.getCurrent().getSystemImage(SWT.ICON_WARNING));
		artifactsMessageText.setText(message.text);	
		for (SelectionListener l : message.selectionListeners) {
			artifactsMessageText.addSelectionListener(l);
		}
		messageCompositeChanged();
	}

	/**
	 * Sets the RRCID property of each entry to its artifact id parsed as an integer,
	 * or to null when the id is missing or not a number
	 * @param result
	 */
	protected void primProcessResults(Results result) {
        // Example: an artifact id of "42" gives 42, "A-7" gives null, and "99999999999" gives null
        // because parseInt overflows and throws NumberFormatException, which is swallowed.
        List<Entry> entries = result.getEntries();
		Integer rrcid;
		String artifactId;
		for (Entry entry : entries) {
            // Reset for each entry, so a failed parse leaves null instead of the previous entry's
            // number.
            rrcid = null;
			artifactId = entry.getArtifactId();
			if (null != artifactId && !"".equals(artifactId)) {
				try {
					rrcid = Integer.parseInt(artifactId);
				} catch (NumberFormatException ex) {
				}
			}
            // Every entry gets the property, so later readers find null rather than an absent
            // value for entries without a numeric id.
            entry.setProperty(ResourceProperties.RRCID, rrcid);
		}
    }

	/**
	 * Implement page specific results calculation here
	 * @param filter
	 * @return		Results structure
	 */
	protected abstract Results primCalculateResults (ArtifactsPageFilterCriteria filter);
	
	/**
	 * Hides the warning and gives the header or list back the message composite's own top
	 * attachment, which createControl sets to the bottom of the create area.
	 */
	private void clearMessage() {
		// Returning when hidden keeps the top attachments from being overwritten a second time.
		if (!artifactsMessageComposite.isVisible()) {
			return;
		}
		FormData fData2 = (FormData) artifactsMessageComposite.getLayoutData();
		FormData fData = (artifactsHeaderComposite.isVisible())? (FormData)artifactsHeaderComposite.getLayoutData(): (FormData)artifactsComposite.getLayoutData();
		artifactsMessageComposite.setVisible(false);
		fData.top = fData2.top;
		// The grandparent is laid out because the attachments changed between siblings of the
		// message composite.
		artifactsMessageComposite.getParent().getParent().layout(true);
		messageCompositeChanged();
	}

	/**
	 * Painting of the parent is suspended while it is packed and its parent laid out, then turned
	 * back on.
	 */
	private void messageCompositeChanged() {
		artifactsMessageComposite.layout(true);
		artifactsMessageComposite.getParent().setRedraw(false);
		artifactsMessageComposite.getParent().pack(false);
		artifactsMessageComposite.getParent().getParent().layout(true);
		artifactsMessageComposite.getParent().setRedraw(true);
	}
	
	/**
	 * Subclasses return false to drop the artifact type filter from the attribute section.
	 */
	protected boolean showTypeFilter() {
		return true;
	}
	
	/**
	 * Seeds the refresh queue with ALL so the first refresh() reloads every section.
	 */
	public AbstractArtifactsPage(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
		queuedSectionsToRefresh.add(Section.ALL);
	}
	
	/**
	 * Loads saved filters, folders, tags and attribute groups in that order; the metadata job runs
	 * the same loaders one by one when only some sections are refreshed.
	 */
	protected void doLoadMetaData() {
		doLoadCache();
		doLoadFolders();
		doLoadTags();
		doLoadAttributeGroups();
	}

	protected void doLoadCache() {
		savedFilterCache.clear();
		// Cleared and refilled in place, so code holding the map sees the new saved filters.
		primInitializeSavedFilterMap(savedFilterCache);
	}

	protected void doLoadFolders() {
		folderMap = new HashMap<String, FolderTag>();
		// A new folder map is made and filled by the subclass, which also returns the tree map
		// used to rebuild the folder part.
		folderTreeMap = primInitializeFolderTreeMap(folderMap);	
	}

	protected void doLoadTags() {
		// The public tag map is replaced by the returned map, while the private tag map is cleared
		// and refilled in place.
		publicTagMap = primInitializePublicTagMap(new HashMap<String, ExtendedTag>());
		privateTagMap.clear();
		primInitializePrivateTagMap(privateTagMap);
	}

	protected void doLoadAttributeGroups() {
		attributeGroups=primGetAttributeGroups();
	}

	protected List<AttributeGroupStyle> primGetAttributeGroups() {
		// Looks up attribute groups for the project found by this page's project URL.
		return AttributeUtil.getInstance().getAttributeGroups(ProjectUtil.getInstance().getProject(getProject().getUrl()));
	}
	

	/**
	 * @return		helper holding the information about the attributes
	 */
	protected AttributeGroupsHelper primGetAttributeGroupsHelper () {
		// Default helper given to entry parts; pages override it to supply their own attribute
		// information.
		return AttributeGroupsHelper.DEFAULT;
	}

	public AbstractArtifactsPage(EditorPart editorPart) {
		// getResourceManager is overridable and is called from this constructor; the default
		// returns the resourceManager field as it stands at that point.
		resourceManager = getResourceManager(editorPart);
		queuedSectionsToRefresh.add(Section.ALL);
	}
	
	protected ResourceManager getResourceManager( EditorPart editorPart) {
		return resourceManager;
	}

	protected abstract void primInitializeSavedFilterMap(Map<String, SavedFilter> savedFilterMap);

	/**
	 * Builds the page's whole control tree under a new composite; highlight managers come first so
	 * handleEvent finds them, and the dispose listener lets widgetDisposed cancel jobs.
	 */
	public Composite createComposite(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		initiliazeHighlightManagers();
		createControl(composite);
		composite.addDisposeListener(this);
		// Help is attached by the subclass to the new top composite.
		addContextSensitiveHelp(composite); //abstract call
		return composite;
	}

	/**
	 * Sets the sidebar's width or right edge. A user width wins, e.g. 300 gives width 300 with no
	 * right edge. Otherwise, with the default create area width of 252 and a section minimum of
	 * 260, 252 <= 260 pins the right edge at 252 px; with a minimum of 200 the width becomes
	 * max(235, 200) = 235.
	 */
	private void configureFilterPaneLayoutData (FormData fData) {
		
		if (userSpecifiedFilterPaneWidth!=-1) {
			fData.right = null;
			fData.width = userSpecifiedFilterPaneWidth;
		}
		else if (((FormData) createButtonComposite.getLayoutData()).width<=minimumFilterSectionWidth) 
			fData.right = new FormAttachment(0, MAX_FILTER_WIDTH);
		else {
			// Clearing the right attachment lets the width field decide the size; with both set,
			// the right attachment would take over.
			fData.right = null;
			fData.width = Math.max(DEFAULT_FILTER_AREA_WIDTH, minimumFilterSectionWidth);
		}		
	}
	
	/**
	 * Lays out the page with FormLayout: create area top left, list controls top right, sidebar
	 * below the create area, collapse label right of the sidebar, and message, header and list
	 * stacked to the right of the label.
	 */
	protected void createControl(Composite parent) {
		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);
		parent.setBackground(FILTER_BACKGROUND);
		
		// Created here and disposed in widgetDisposed.
		formColors = new FormColors(Display.getDefault());
		
		FormToolkit toolkit = new FormToolkit(formColors);

		// The create area is built first because most other controls attach to its right or bottom
		// edge.
		createButtonComposite = setCreateContents(parent);
		
		artifactListControlsViewer = new ScrollingGraphicalViewer();
		Composite artifactListControlsComposite = new Composite(parent, SWT.NONE);
		artifactListControlsComposite.addPaintListener(paintGradientListener);
		artifactListControlsComposite.setLayout(new GridLayout(1, true));
		// The list controls canvas sits in a one-column grid aligned left, so it keeps its
		// preferred width at the right of the page.
		Control figureCanvas = artifactListControlsViewer.createControl(artifactListControlsComposite);
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, true);
		figureCanvas.setLayoutData(gd);
		
		// Filler fills the gap between the create area and the list controls strip with the same
		// gradient.
		Composite filler = new Composite(parent, SWT.NONE);
		filler.addPaintListener(paintGradientListener);
		
		form = toolkit.createScrolledForm(parent);
		GridLayout grid = new GridLayout(1, true);
		grid.horizontalSpacing = 0;
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		// 13 px of vertical space between filter sections, with no margins around them.
		grid.verticalSpacing = 13;
		form.setExpandHorizontal(true);
		form.setExpandVertical(true);
		form.getBody().setLayout(grid);
		form.getBody().setBackground(FILTER_BACKGROUND);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Each resize of the scrolled form reflows the sections so they fit the new size.
		form.addControlListener(new ControlAdapter() {
			
			public void controlResized(ControlEvent e) {
				refreshFilterSections();
			}
			
		});

		// Sections are created top to bottom in this order, and each raises
		// minimumFilterSectionWidth, which configureFilterPaneLayoutData reads further down.
		createFilterByDashboardFilterArea(form.getBody());
		createFilterBySavedFilterArea(form.getBody());
		createFilterByTagArea(form.getBody());
		createFilterByAttributeArea(form.getBody());
		createFilterByFolderArea(form.getBody(), toolkit);
		
		// Images come from the resource manager, which manages them.
		collapse = resourceManager.createImage(Icons.FILTER_SIDEBAR_COLLAPSE);
		collapseBkgd = resourceManager.createImage(Icons.FILTER_SIDEBAR_COLLAPSE_BKGD);
		collapseHover = resourceManager.createImage(Icons.FILTER_SIDEBAR_COLLAPSE_HOVER);
		expandBkgd = resourceManager.createImage(Icons.FILTER_SIDEBAR_EXPAND_BKGD);
		expandHoverBkgd = resourceManager.createImage(Icons.FILTER_SIDEBAR_EXPAND_HOVER_BKGD);
		expand = resourceManager.createImage(Icons.FILTER_SIDEBAR_EXPAND);
		expandHover = resourceManager.createImage(Icons.FILTER_SIDEBAR_EXPAND_HOVER);

		// The label is both the collapse toggle and the drag handle for resizing the sidebar.
		collapseLabel = new Label(parent, SWT.RIGHT);
		collapseLabel.setImage(collapse);
		collapseLabel.setBackgroundImage(collapseBkgd);
		collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_37);
		// The resize cursor hints that the label can be dragged while the sidebar is open.
		collapseLabel.setCursor(Cursors.SIZEW);
		
		collapseLabel.addMouseListener(new MouseAdapter() {
			
			
			public void mouseDown(MouseEvent e) {
				filterSectionMouseInfo = FilterSectionMouseInfo.mouseDown(e);
			}
			
			public void mouseUp(MouseEvent e) {
				// The form's own layout data is changed and set back, so the other attachments
				// stay as they are.
				FormData fData = (FormData)form.getLayoutData();
				if (form.isVisible()) {
					// a click that ended a drag does not toggle the sidebar
					if (filterSectionMouseInfo.drag != 0) {
						// A press that turned into a drag only records the release and keeps the
						// sidebar open.
						filterSectionMouseInfo = FilterSectionMouseInfo.mouseUp(e);
						return;
					}
					collapseLabel.setImage(expandHover);
					collapseLabel.setBackgroundImage(expandHoverBkgd);
					// Attaching the right edge at the left side leaves the sidebar no width while
					// it is collapsed.
					fData.right = new FormAttachment(0);
					collapseLabel.setCursor(Cursors.HAND);
				} else {
					collapseLabel.setImage(collapseHover);
					collapseLabel.setBackgroundImage(collapseBkgd);
					// Reopening recomputes the width, so a user-dragged width comes back after a
					// collapse.
					configureFilterPaneLayoutData(fData);
					collapseLabel.setCursor(Cursors.SIZEW);
				}
				form.setLayoutData(fData);
				
				// The form's parent and the artifacts area's grandparent are laid out again so the
				// list widens or narrows with the sidebar.
				try {
					form.getParent().layout(true);
					artifactsHeaderComposite.getParent().pack(false);
					artifactsHeaderComposite.getParent().getParent().layout(true);
				} finally {
					form.getParent().setRedraw(true);
				}
				// Visibility flips after the layout, so the branch above tested the state before
				// the click.
				form.setVisible(!form.isVisible());
				collapseLabel.setBackgroundImage(collapseHoverBkgd);
				// The release is recorded, which also clears drag for the next click.
				filterSectionMouseInfo = FilterSectionMouseInfo.mouseUp(e);
			}
		});
		
		collapseLabel.addMouseTrackListener(new MouseTrackListener() {

			// Hover images show the action a click would take: collapse while open, expand while
			// collapsed.
			public void mouseEnter(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setImage(collapseHover);
					collapseLabel.setBackgroundImage(collapseBkgd);
				} else {
					collapseLabel.setImage(expandHover);
					collapseLabel.setBackgroundImage(expandHoverBkgd);
				}
			}

			public void mouseExit(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setImage(collapse);
					collapseLabel.setBackgroundImage(collapseBkgd);
				} else {
					collapseLabel.setImage(expand);
					collapseLabel.setBackgroundImage(expandBkgd);
				}
				// Leaving the label ends any press, so moving back over it without a button down
				// does not resize.
				filterSectionMouseInfo = FilterSectionMouseInfo.initial();
			}

			// The tooltip tracks the sidebar state when the pointer rests on the label.
			public void mouseHover(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_37);
				} else {
					collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_38);
				}
			}
			
		});
		
		collapseLabel.addMouseMoveListener(new MouseMoveListener() {

			public void mouseMove(MouseEvent e) {
				// Resizes only during a press on an open sidebar.
				if (form.isVisible() && filterSectionMouseInfo.mouseDown) {
					FormData fData = (FormData)form.getLayoutData();
					int formWidth = fData.width;
					// Example: width 252 and a press at x 3; a move to x 27 gives 252 + 24 = 276.
					int newWidth = formWidth + (e.x - filterSectionMouseInfo.x);
					// Rounds down to a multiple of 5, so 276 becomes 275 and the width changes in
					// 5 px steps.
					newWidth -= newWidth % 5;
					// The result is raised to at least 252; a move far to the left, giving 189 and
					// then 185, becomes 252 and, at a current width of 252, changes nothing.
					newWidth = Math.max(newWidth, 252);
					// only update the form if its size has changed
					boolean canExpand = newWidth != formWidth;
					// only expand if it grows or stays at or above the lower bound (252)
					canExpand = canExpand && (newWidth > formWidth || newWidth >= 252);
					// only grow if the artifacts view is wider than 20
					canExpand = canExpand && (newWidth < formWidth || artifactsViewer.getControl().getBounds().width > 20);
					// Growing also needs the artifacts viewer to be more than 20 px wide, so the
					// sidebar cannot crowd out the list.
					if (canExpand) {
						fData.right = null;
						fData.width = newWidth;
						form.setLayoutData(fData);
						
						// disable redraw on the top form while it resizes
						form.getParent().getParent().setRedraw(false);
						// The vertical scroll position is kept across the layout and put back
						// afterwards.
						int scrollPosition = form.getVerticalBar().getSelection();
						try {
							form.getParent().layout(true);
							artifactsHeaderComposite.getParent().pack(false);
							artifactsHeaderComposite.getParent().getParent().layout(true);
							form.getVerticalBar().setSelection(scrollPosition);
						} finally {
							form.getParent().getParent().setRedraw(true);
						}
						// Remembered so collapse and expand, and saveState, keep the dragged
						// width.
						userSpecifiedFilterPaneWidth = newWidth;
					}
			
					// Records the offset from the press; mouseUp sees it as non-zero and skips the
					// toggle, unless the pointer came back to the exact press x.
					filterSectionMouseInfo = FilterSectionMouseInfo.mouseDragged(filterSectionMouseInfo.x, (e.x - filterSectionMouseInfo.x));
				}
			}
		});
		
		
		// Must come before updateHeaderContents, because the header figure reads the list controls
		// figure.
		initializeArtifactListControlsViewer();
		
		// Subclasses may return null; the attachments below then place the header directly under
		// the create area.
		snapshotInfoComposite = createSnapshotInfoComposite(parent);
	
		// Hidden until showWarning inserts it above the header or list.
		artifactsMessageComposite = createArtifactsMessageComposite(parent, SWT.NONE);		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 10;
		artifactsMessageComposite.setLayout(gridLayout);
		artifactsMessageComposite.setVisible(false);

		// Holds the column header viewer, which has no scroll bars of its own; its horizontal
		// position is driven by the artifacts canvas.
		artifactsHeaderComposite = new Composite(parent, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 10;
		artifactsHeaderComposite.setBackground(CLR_BG);
		artifactsHeaderComposite.setLayout(gridLayout);
		artifactsHeaderViewer = new ScrollingGraphicalViewer();
		final FigureCanvas headerCanvas = (FigureCanvas)artifactsHeaderViewer.createControl(artifactsHeaderComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		headerCanvas.setLayoutData(gd);
		// Contents follow the viewport in both directions, so the header figure is sized to the
		// visible header area.
		headerCanvas.getViewport().setContentsTracksHeight(true);
		headerCanvas.getViewport().setContentsTracksWidth(true);
		headerCanvas.setVerticalScrollBarVisibility(FigureCanvas.NEVER);
		headerCanvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
		// No relayout yet, since the composites have no layout data at this point.
		updateHeaderContents(false);
		// The header's context menu lets the user change column properties.
		artifactsHeaderViewer.setContextMenu(new ColumnsHeaderContextMenuProvider(artifactsHeaderViewer, this));

		
		artifactsComposite = new Composite(parent, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		grid.marginHeight = 10;
		grid.marginWidth = 0;
		artifactsComposite.setBackground(CLR_BG);
		artifactsComposite.setLayout(gridLayout);
		// The list viewer's horizontal bar appears when needed; its vertical bar showing or hiding
		// changes the width the header must match.
		artifactsViewer = new ScrollingGraphicalViewer();
		final FigureCanvas artifactsCanvas = (FigureCanvas)artifactsViewer.createControl(artifactsComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		artifactsCanvas.setLayoutData(gd);
		artifactsCanvas.getViewport().setContentsTracksHeight(true);
		artifactsCanvas.getViewport().setContentsTracksWidth(true);
		
		// relayout the header when the artifacts' vertical scroll bar appears or disappears
		Listener layoutHeaderListener = new Listener() {

			// Re-runs the header figure's layout, so getHeaderAvailableWidthAdjustment is applied
			// with the bar's new state.
			public void handleEvent(Event event) {
				IFigure figure = ((GraphicalEditPart)artifactsHeaderViewer.getContents()).getFigure();
				LayoutManager layoutManager = figure.getLayoutManager();
				layoutManager.invalidate();
				layoutManager.layout(figure);
			}
			
		};
		// Listens to the bar showing and hiding, the two events that change the usable width.
		artifactsCanvas.getVerticalBar().addListener(SWT.Show, layoutHeaderListener);
		artifactsCanvas.getVerticalBar().addListener(SWT.Hide, layoutHeaderListener);
		
		// keep header and artifacts scrolled to the same x
		artifactsCanvas.setHorizontalScrollBarVisibility(FigureCanvas.AUTOMATIC);
		// Scrolling the list horizontally scrolls the header to the same x, and the listener below
		// does the reverse, so the columns stay aligned.
		artifactsCanvas.getHorizontalBar().addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				Point location = artifactsCanvas.getViewport().getViewLocation();
				headerCanvas.scrollToX(location.x);
			}
			
		});
		
		headerCanvas.getHorizontalBar().addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				Point location = headerCanvas.getViewport().getViewLocation();
				artifactsCanvas.scrollToX(location.x);
			}
			
		});
		
		
		// Each filter viewer is wired only if its area created one.
		initializeCreateViewer(toolkit.getColors());
		if (dashboardFilterViewer != null) {
			initializeDashboardFilterViewer();
		}
		if (savedFilterViewer != null) {
			initializeSavedFilterViewer();
		}
		if (tagViewer != null) {
			initializeTagViewer();
		}
		if (folderViewer != null) {
			initializeFolderViewer();
		}
		// The filler spans from the create area's right edge to the list controls' left edge, down
		// to the create area's bottom.
		FormData fData = new FormData();
		fData.left = new FormAttachment(createButtonComposite, 0, SWT.RIGHT);
		fData.right = new FormAttachment(artifactListControlsComposite, 0, SWT.LEFT);
		fData.top = new FormAttachment(0);
		fData.bottom = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		filler.setLayoutData(fData);
		fData = new FormData();
		// Width comes from the overridable setCreateButtonCompositeWidth; the height of 36 px
		// fixes the top strip.
		setCreateButtonCompositeWidth(fData);
		fData.height = 36;
		fData.left = new FormAttachment(0);
		fData.top = new FormAttachment(0);
		// Set before the sidebar's layout data, because configureFilterPaneLayoutData reads this
		// width.
		createButtonComposite.setLayoutData(fData);
		fData = new FormData();
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(0);
		artifactListControlsComposite.setLayoutData(fData);

		
		// The sidebar runs from below the create area to the bottom of the page.
		fData = new FormData();
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		fData.bottom = new FormAttachment(100);
		fData.left = new FormAttachment(0);
		configureFilterPaneLayoutData(fData);
		form.setLayoutData(fData);
		
		
		// Attaching the label to the sidebar's right edge makes it follow the sidebar when it is
		// resized or collapsed.
		fData = new FormData();
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		fData.bottom = new FormAttachment(100);
		fData.left = new FormAttachment(form, 0, SWT.RIGHT);
		collapseLabel.setLayoutData(fData);
		
		// The snapshot info composite sits 10 px below the create area, 5 px in from the label and
		// from the right edge.
		if(snapshotInfoComposite != null) {
			fData = new FormData();
			fData.left = new FormAttachment(collapseLabel, 5, SWT.RIGHT);
			fData.right = new FormAttachment(100, -5);
			fData.top = new FormAttachment(createButtonComposite, 10, SWT.BOTTOM);
			snapshotInfoComposite.setLayoutData(fData);
		}
		
		// The message composite's top stays at the create area's bottom; clearMessage copies this
		// attachment back to the header or list.
		fData = new FormData();
		fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		artifactsMessageComposite.setLayoutData(fData);
		
		fData = new FormData();
		fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
		fData.right = new FormAttachment(100);
		// With snapshot info, the header goes below it and the parent turns white to match.
		if(snapshotInfoComposite != null) {
			fData.top = new FormAttachment(snapshotInfoComposite, 0, SWT.BOTTOM);
			snapshotInfoComposite.getParent().setBackground(ColorConstants.white);
		} else {
			fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		}
		artifactsHeaderComposite.setLayoutData(fData);

		// The list fills the rest, from below the header to the bottom;
		// updateArtifactsViewerEditPartFactory may move its top.
		fData = new FormData();
		fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(artifactsHeaderComposite, 0, SWT.BOTTOM);
		fData.bottom = new FormAttachment(100);
		artifactsComposite.setLayoutData(fData);
		
		// Comes last because it reads the header and list layout data set just above.
		initializeArtifactsViewer();

	}

	/**
	 * Default pages show no snapshot information.
	 */
	protected Composite createSnapshotInfoComposite(Composite parent) {
		return null;
	}

	protected void setCreateButtonCompositeWidth(FormData data) {
		// 252 is also the width configureFilterPaneLayoutData compares against the section
		// minimum.
		data.width = 252;
	}

	protected Composite setCreateContents(Composite parent) {
		createViewer = new ScrollingGraphicalViewer();
		// A transparent canvas lets the gradient painted by paintGradientListener show behind the
		// create viewer.
		Composite createButtonComposite = new Canvas(parent, SWT.TRANSPARENT);
		GridLayout gridLayout = new GridLayout(1, true);
		
		// no side margins, so the gradient painted by the paint listener covers the whole area
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		createButtonComposite.setLayout(gridLayout);		
		createButtonComposite.addPaintListener(paintGradientListener);		
		// The create viewer's canvas fills the width and is centred vertically in the strip.
		Control createCanvas = createViewer.createControl(createButtonComposite);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		createCanvas.setLayoutData(gd);
		return createButtonComposite;
	}

	/**
	 * Creates the composite that shows an icon and a message link in the artifacts area.
	 */
	protected Composite createArtifactsMessageComposite(Composite parent, int style) {
	    // Sets the field as well as returning it; createControl assigns the same composite again.
	    artifactsMessageComposite = new Composite(parent, style);
	    artifactsMessageComposite.setBackground(CLR_BG);
	    GridLayout layout = new GridLayout();
	    artifactsMessageComposite.setLayout(layout);
	    
	    // create contents with grid layout having the image to the left, 
	    // and text on the right and vertically centered
	    Composite contentsComp = new Composite(artifactsMessageComposite, SWT.BORDER);
	    // Contents have a border and two columns, with 10 px between the icon and the text.
	    contentsComp.setBackground(CLR_BG);
	    contentsComp.setLayoutData(new GridData(GridData.FILL_BOTH));
	    layout = new GridLayout(2, false);
	    layout.horizontalSpacing = 10;
	    contentsComp.setLayout(layout);
	    
	    // image on the left of the composite
	    artifactsMessageIcon = new Label(contentsComp, SWT.NONE);
	    artifactsMessageIcon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));
	    artifactsMessageIcon.setBackground(CLR_BG);

        // populate links text next to the icon
	    artifactsMessageText = new Link(contentsComp, SWT.WRAP);
	    // The message is a wrapping Link, so it can carry clickable parts whose listeners
	    // showWarning attaches.
	    artifactsMessageText.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true));
        artifactsMessageText.setBackground(CLR_BG);        

        // Returned hidden-state-free; createControl sets its layout and hides it.
        return artifactsMessageComposite;
	    
	}
	
	private void updateHeaderContents() {
		// Guards against a disposed header, since callers include list refreshes after results
		// arrive.
		if (!artifactsHeaderComposite.isDisposed()) {
			updateHeaderContents(true);	
		}
	}
	
	protected void updateHeaderContents(boolean layout) {
        // Each call installs a new header edit part, whose figure is built from the current
        // groupBy and column lists.
        artifactsHeaderViewer.setContents(new AbstractGraphicalEditPart() {

            protected IFigure createFigure() {
    			EntryHeaderFigure entryHeaderFigure = createEntryHeaderFigure(groupBy, getArtifactListControlsFigure(), 
    					                                                      resourceManager, 
    					                                                      dashboardListColumns.getAttributeColumnIdentifiers(true), 
    					                                                      dashboardListColumns.getCalmColumnIdentifiers(true), 
    					                                                      dashboardListColumns.getBaseColumnIdentifiers(true));
                // Header labels use the bold font from getBoldFont.
                entryHeaderFigure.setFont(getBoldFont());
                
                // In table mode the order and widths come from the table factory, so the header
                // matches the rows that factory builds.
                if (artifactsViewer != null && artifactsViewer.getEditPartFactory() instanceof ArtifactListTableEditPartFactory) {
                	ArtifactListTableEditPartFactory factory = (ArtifactListTableEditPartFactory) artifactsViewer.getEditPartFactory();
	                entryHeaderFigure.reorderColumns(factory.getColumnsOrder());
	                entryHeaderFigure.setCustomOffsets(factory.getCustomOffsets());
                }
                else {
                	// no table edit part factory yet, so take the column order
                	// and widths from the column model
	                ColumnIdentifier skipColumnIdentifier = getSkipColumnIdentifier(groupBy);
	                // Before the list viewer exists, or in thumbnail modes, order and widths come
	                // from the column model without the grouped column.
	                entryHeaderFigure.reorderColumns(dashboardListColumns.getColumnsOrder(skipColumnIdentifier, true));
	                entryHeaderFigure.setCustomOffsets(dashboardListColumns.getWidths(skipColumnIdentifier, true, true));
                }
                
                return entryHeaderFigure;
            }

            protected void createEditPolicies() {
                // Nothing to do
            }

        });
        
        // Painting is suspended while the parent is packed and the grandparent laid out for the
        // new header.
        if (layout) {
            artifactsHeaderComposite.getParent().setRedraw(false);        
            artifactsHeaderComposite.getParent().pack(false);                    
            artifactsHeaderComposite.getParent().getParent().layout(true);
            artifactsHeaderComposite.getParent().setRedraw(true);        
        }		
	}

	protected EntryHeaderFigure createEntryHeaderFigure(final ArtifactControlListEvent.GroupBy groupBy,
			final ArtifactListControlsFigure controlsFig, final ResourceManager resourceManager,
			final Map<ColumnIdentifier, String> attributeDescriptors, 
			final Map<ColumnIdentifier, DashboardColumn> calmDescriptors,
			final Map<ColumnIdentifier, String> baseColumnDescriptors) {

		// The anonymous subclass lets the header shrink its width by the list's vertical scroll
		// bar, through getHeaderAvailableWidthAdjustment.
		EntryHeaderFigure ehf = new EntryHeaderFigure(groupBy, controlsFig, resourceManager, 
                attributeDescriptors, 
                calmDescriptors,
                baseColumnDescriptors) {
		
		    protected int doGetAvailableWidthAdjustment() {
		    	return AbstractArtifactsPage.this.getHeaderAvailableWidthAdjustment();
		    }
        };               

		// The header's tooltip is set on the whole figure.
		ehf.setToolTip(new org.eclipse.draw2d.Label(ExplorerMessages.AbstractArtifactsPage_8));
        return ehf;
    }
	
	
	protected int getHeaderAvailableWidthAdjustment() {
    	ScrollBar verticalBar = ((Scrollable)artifactsViewer.getControl()).getVerticalBar();
    	// Example: a visible vertical bar 17 px wide gives -17, so the header loses the same width
    	// as the rows; with no bar the result is 0.
    	return verticalBar.isVisible() ? (-1 * verticalBar.getSize().x) : 0;
	}
	
	protected void createFilterByTagArea(Composite parent) {
        
        // A tag section whose clear link empties the tag selection, resets the saved filter
        // highlight and reloads.
        cscTag = new CustomSectionContainer(parent, 
        							null,
        							null,
        		                    null, 
        		                    ExplorerMessages.ProjectEditor_9, 
        		                    form, true);
        
        // The section's minimum width for this shell raises the sidebar minimum used by
        // configureFilterPaneLayoutData.
        minimumFilterSectionWidth = 
        	Math.max(minimumFilterSectionWidth, cscTag.getMinimumWidth(primGetShell()));
        
        // Hook for pages that add extra buttons to the tag section header.
        primAddFilterByTagButtons(cscTag.buttonComposite);
        
        tagViewer = primCreateFilterTagViewer(cscTag.content);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalSpan = 2;
        gd.widthHint = TAG_WIDTH;
        tagViewer.setCanvasLayout(gd);
        // The viewer's own vertical scroll bar is hidden, and each resize of it reflows the
        // scrolled form that holds all sections.
        tagViewer.getCanvas().setVerticalScrollBarVisibility(FigureCanvas.NEVER);
        tagViewer.getControl().addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                refreshFilterSections();
            }
        });
        
        tagsStatusLabel = new Label(cscTag.footer, SWT.LEFT); 
        gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        tagsStatusLabel.setLayoutData(gd);
        tagsStatusLabel.setBackground(ColorConstants.white);
        
        createClearFiltersButton(cscTag, ExplorerMessages.ProjectEditor_10).addMouseListener(
            new MouseAdapter() {
                // clearSelection mutes the change event, so the saved filter reset and the reload
                // are done here directly.
                public void mouseUp(MouseEvent e) {
                    tagViewer.clearSelection();
                    resetSavedFiltersSelection();
                    reloadArtifactsList();
                }
			}
        );
	}

	/**
	 * Saved filter section; unlike the others it gets no clear link and no extra buttons hook.
	 */
	protected void createFilterBySavedFilterArea(Composite parent) {
        cscSavedFilter = new CustomSectionContainer(parent, 
													null,
													null,
		                					        null, 
		                					        ExplorerMessages.AbstractArtifactsPage_1,
		                					        form, true);
        
        minimumFilterSectionWidth = 
        	Math.max(minimumFilterSectionWidth, cscSavedFilter.getMinimumWidth(primGetShell()));
        
        savedFilterViewer = primCreateSavedFilterViewer(cscSavedFilter.content);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalSpan = 2;
        gd.widthHint = SAVED_FILTER_WIDTH;
        savedFilterViewer.setCanvasLayout(gd);
        // The vertical bar is hidden, as in the tag section.
        savedFilterViewer.getCanvas().setVerticalScrollBarVisibility(FigureCanvas.NEVER);
        savedFilterViewer.getControl().addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                refreshFilterSections();
            }
        });
        
        savedFilterStatusLabel = new Label(cscSavedFilter.footer, SWT.LEFT); 
        gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        savedFilterStatusLabel.setLayoutData(gd);
        savedFilterStatusLabel.setBackground(ColorConstants.white);
	}
    
    protected void createFilterByDashboardFilterArea(Composite parent) {
        // The dashboard section uses the filter background instead of white and passes false where
        // the other sections pass true.
        cscDashboardFilter = new DashboardFilterSectionContainer(parent, 
        	null,
        	null,
            FILTER_BACKGROUND, 
            ExplorerMessages.AbstractArtifactsPage_4,
            form, false);
        
        minimumFilterSectionWidth = 
        	Math.max(minimumFilterSectionWidth, cscDashboardFilter.getMinimumWidth(primGetShell()));

        // Hook for pages that add buttons to the dashboard section header.
        primAddFilterByDashboardFilterButtons(cscDashboardFilter.buttonComposite);
        
        dashboardFilterViewer = primCreateDashboardFilterViewer(cscDashboardFilter.content);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalSpan = 2;
        gd.widthHint = DASHBOARD_FILTER_WIDTH;
        dashboardFilterViewer.setCanvasLayout(gd);
        // Resizes reflow the sidebar form, as with the other section viewers.
        dashboardFilterViewer.getControl().addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                refreshFilterSections();
            }
        });
        
        dashboardFilterStatusLabel = new Label(cscDashboardFilter.footer, SWT.LEFT); 
        gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        dashboardFilterStatusLabel.setLayoutData(gd);
        dashboardFilterStatusLabel.setBackground(FILTER_BACKGROUND);
        
        dashboardClearBtn = createClearFiltersButton(cscDashboardFilter, ExplorerMessages.AbstractArtifactsPage_5);
        // Starts disabled; refreshAppliedFilters and the metadata job enable it when at least one
        // filter is active.
        dashboardClearBtn.setEnabled(false);
        dashboardClearBtn.setBackground(FILTER_BACKGROUND);
        dashboardClearBtn.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
            	// Clears every filter kind at once: attribute filters through removeFilter(false),
            	// then folders and tags through the muted clears, then a single reload.
            	for (FilterByAttribute attributeFilter : attributeFilters) {
					attributeFilter.removeFilter(false);
				}
            	// The folder viewer is null-checked here, while the tag viewer is used directly.
            	if (folderViewer!=null)
            		folderViewer.clearSelection();
                tagViewer.clearSelection();
                resetSavedFiltersSelection();
                reloadArtifactsList();
                // The dashboard canvas is laid out again after the filters are cleared.
                dashboardFilterViewer.canvas.layout(true);
            }
        });
    }
	
	
	/**
	 * Add filter by tag buttons to the composite.  Overridden by subclasses if we desire 
	 * to add more than just the one standard button.
	 * @param buttonComposite
	 */
	protected void primAddFilterByTagButtons(Composite buttonComposite) {
		// do nothing
	}
	
	
	/**
	 * Add filter by dashboard filter buttons to the composite.  Overridden by subclasses if we desire
	 * to add more than just the one standard button.
	 * @param buttonComposite
	 */
	protected void primAddFilterByDashboardFilterButtons(Composite buttonComposite) {
		// do nothing
	}

	/**
	 * Subclasses supply the shell and create the three filter viewers built by the section methods
	 * above.
	 */
	protected abstract Shell primGetShell();
	protected abstract FilterTagViewer primCreateFilterTagViewer(Composite parent);
	protected abstract FilterSavedFilterViewer primCreateSavedFilterViewer(Composite parent);
    protected abstract FilterDashboardFilterViewer primCreateDashboardFilterViewer(Composite parent);

	public List<AttributeGroupStyle> getAttributeGroups() {
		return attributeGroups;
	}
	
	/***********************************************************************************************
	*	Construct the filter by attribute section
	***********************************************************************************************/

	protected void createFilterByAttributeArea(Composite parent) {

        // Images and names line up by index: 0 file name, 1 user, 2 date, 3 artifact type, 4
        // implementation state, 5 attribute value.
        Image[] filterAttributeImages = { 
                resourceManager.createImage(Icons.FILTER_STRING),
                resourceManager.createImage(Icons.FILTER_USER),
                resourceManager.createImage(Icons.FILTER_DATE),
                resourceManager.createImage(Icons.FILTER_ARTIFACT_TYPE),
                resourceManager.createImage(Icons.FILTER_IMPLEMENTATION_STATE),
        		resourceManager.createImage(Icons.FILTER_ATTRIBUTE_VALUE)
        };
        
        String[] filterAttributeNames = {
                ExplorerMessages.ProjectEditor_21,
                ExplorerMessages.ProjectEditor_22,
                ExplorerMessages.ProjectEditor_23,
                ExplorerMessages.ProjectEditor_24,
                ExplorerMessages.AbstractArtifactsPage_FilterByImplementationState,
                NLS.bind(ExplorerMessages.ProjectEditor_20, ExplorerMessages.ProjectEditor_31) 
        };
        cscAttribute = new CustomSectionContainer(parent, null, null, null, 
                            ExplorerMessages.ProjectEditor_19,
                            form,
                            true);
        
        minimumFilterSectionWidth = 
        	Math.max(minimumFilterSectionWidth, cscAttribute.getMinimumWidth(primGetShell()));
        
		int arrayLength = filterAttributeNames.length;
		if (!showTypeFilter()) {
			arrayLength--;
		}
		
		attributeFilters = new LinkedList<FilterByAttribute>();
		// File name, user and date filters are added for every page, in that order.
		attributeFilters.add(new FilterFilename(cscAttribute, filterAttributeImages[0], filterAttributeNames[0], this));		
		attributeFilters.add(new FilterUser(cscAttribute, filterAttributeImages[1], filterAttributeNames[1], this));		
		attributeFilters.add(new FilterDate(cscAttribute, filterAttributeImages[2], filterAttributeNames[2], this));

		// The type filter is added only when showTypeFilter allows it.
		if (showTypeFilter()) {
			attributeFilters.add(new FilterArtifactType(cscAttribute, filterAttributeImages[3], filterAttributeNames[3],this));
		}
		
		// only add the implementation state filter if the project has links of some link type
		boolean shouldAddImplementation = false;
        // The implementation state filter appears only if the project has links of some
        // OSLCLinkType; the loop stops at the first type that has links.
        for (OSLCLinkType linkType : OSLCLinkType.values()) {
			if (CalmUtil.getInstance().hasLinksForType(getProject(), linkType))	{
				shouldAddImplementation = true;
				break;
			}
		}
		if (shouldAddImplementation)
			attributeFilters.add(new FilterImplementationState(cscAttribute,filterAttributeImages[4], filterAttributeNames[4], this));

		// add filter for attribute values
		FilterByAttribute filterArea = createFilterByValueArea(cscAttribute, filterAttributeImages[5], filterAttributeNames[5]);
		
		// The value filter can be null. A FilterByAttributeValue is also kept in
		// attributeValuesFilter, so the metadata job can hand it the loaded attribute groups.
		if (filterArea != null) {
        	attributeFilters.add(filterArea);
        	if (filterArea instanceof FilterByAttributeValue) {
        		attributeValuesFilter = (FilterByAttributeValue) filterArea;
        	}
		}

        // The attribute section's status label is not kept in a field, unlike the other sections'
        // labels.
        Label attributesStatusLabel = new Label(cscAttribute.footer, SWT.LEFT); 
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        attributesStatusLabel.setLayoutData(gd);
        attributesStatusLabel.setBackground(ColorConstants.white);
        
        
        createClearFiltersButton(cscAttribute, ExplorerMessages.ProjectEditor_10).addMouseListener(
            new MouseAdapter() {
                public void mouseUp(MouseEvent e) {
                	for (FilterByAttribute attributeFilter: attributeFilters) {
                		// Here the no-argument removeFilter is used, whereas the dashboard clear
                		// and the restore methods call removeFilter(false).
                		attributeFilter.removeFilter();
                	}                	
                    resetSavedFiltersSelection();
                    reloadArtifactsList();
                }
            }
        );
    }
	
	protected abstract FilterByAttribute createFilterByValueArea(CustomSectionContainer cscValueFilter, Image icon, String title);
	
	/**
	 * The folder section creates its tree viewer directly rather than through a prim factory
	 * method.
	 */
	protected void createFilterByFolderArea(Composite parent, FormToolkit toolkit) {
		cscFolder = new CustomSectionContainer(parent,
				null, null, null, ExplorerMessages.ProjectEditor_11, form,true);
		minimumFilterSectionWidth = Math.max(minimumFilterSectionWidth, cscFolder.getMinimumWidth(primGetShell()));

		
		folderViewer = new FolderTreeViewer();
		// The toolkit is passed on, although FolderTreeViewer.createControl builds the tree
		// through the superclass.
		folderViewer.createControl(cscFolder.content, toolkit);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.horizontalSpan = 2;
		// The width hint FOLDER_WIDTH sets the preferred width of the folder tree, and the span of 2
		// covers both columns of the section content.
		gd.widthHint = FOLDER_WIDTH;
		
		folderViewer.getControl().setLayoutData(gd);
		
		// reflow the filter sections when the folder tree is resized
		folderViewer.getControl().addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Folder tree resizes reflow the sidebar form as well.
				refreshFilterSections();
			}
		});
		
		
		foldersStatusLabel = new Label(cscFolder.footer, SWT.LEFT);
		gd = new GridData(SWT.LEFT, GridData.CENTER, true, true);
		foldersStatusLabel.setLayoutData(gd);
		foldersStatusLabel.setBackground(ColorConstants.white);
		
		Link lnkFolderClear = createClearFiltersButton(cscFolder, ExplorerMessages.ProjectEditor_10);
		lnkFolderClear.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				// The folder clear also goes through a muted clear, so saved filters are reset and
				// the list reloaded here.
				folderViewer.clearSelection();
				resetSavedFiltersSelection();
				reloadArtifactsList();
			}
			
		});		
	}

	/**
	 * Builds a right-aligned link in a section footer, with the tree foreground colour and a hover
	 * listener.
	 */
	private Link createClearFiltersButton(CustomSectionContainer csc, String buttonText) {
		Link clearFilters = new Link(csc.footer, SWT.NO_FOCUS|SWT.RIGHT); 	
		clearFilters.setText(buttonText);
		clearFilters.setBackground(ColorConstants.white);
		clearFilters.setForeground(FOLDER_TREE_FOREGROUND);
		GridData gd = new GridData(SWT.RIGHT, GridData.CENTER, true, true);
		clearFilters.setLayoutData(gd);
		clearFilters.addMouseTrackListener(new ReqComposerLinkHoverListener(clearFilters));
		return clearFilters;
	}
	
	/**
	 * open the dialog to save filters on server
	 */
	protected void uiSaveSavedFilter() {
		// The dialog receives the existing saved filter names.
		SaveFiltersDialog saveFiltersDlg = new SaveFiltersDialog(Display.getDefault().getActiveShell(), ExplorerMessages.ArtifactsPage_SavedSettingsEnterAName
			, ExplorerMessages.ArtifactsPage_SavedSettingsEnterANameMessage, savedFilterCache.keySet().toArray(new String[0]));
			
		if (saveFiltersDlg.open() == Window.OK){
			SavedFilter savedFilter = new SavedFilter(saveFiltersDlg.getValue(), getSavedFiltersType());
			try {
				boolean replace = false;
				// A saved filter with the same name and type already on the server yields its URL.
				String existingFilterUrl = getSavedFilterURL(savedFilter.getName(), savedFilter.getType().name());
				// ask before overwriting an existing saved filter
				if (existingFilterUrl != null) {
					// When a match is found the user is asked before overwriting; a No returns
					// without saving.
					boolean answer = MessageDialog.openQuestion(primGetShell(),
							ExplorerMessages.AbstractArtifactsPage_Overwrite_Title,
							NLS.bind(ExplorerMessages.AbstractArtifactsPage_Overwrite_Question, savedFilter.getName()));
					if (!answer) {
						return;
					}
					replace = true;
					// Replacing reuses the existing URL, so the new content overwrites the old
					// filter rather than creating another.
					savedFilter.setUrl(existingFilterUrl);
				}
				saveSavedFilter(savedFilter, replace);
	
			} catch (Exception ex) {
				// Any failure while checking or saving is logged, not shown to the user.
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), ex);
			}
		}
		
	}
	
	/**
	 * forces a refresh of the main FilterSections container to adjust the size of the
	 * controls
	 */
	protected void refreshFilterSections() { 
		// Called from resize listeners and from the jobs' UI runnables, so a disposed form is
		// skipped.
		if (!form.isDisposed())
			form.reflow(true);
	}
	
	/**
	 * update the dashboard viewer with the new filters
	 */
	protected void refreshAppliedFilters() {
		
		// The map is rebuilt from the current folder, tag and attribute selections each time, so
		// deselected filters drop out.
		dashboardFilterMap.clear();
		
		// UI for selected folders and root
		FolderTreeViewer folderViewer = getFolderViewer();
		if (folderViewer != null) {
			List<EditPart> selectedParts = folderViewer.getSelectedEditParts();
			if (selectedParts != null) {
				for (EditPart part : selectedParts) {
					if (part instanceof FilterByFolderRootPart) {
						// A selected root part shows as a folder filter with id "root";
						// clearFilter looks for that value to deselect the root.
						DashboardFilter rootFilter = new DashboardFilter(DashboardFilter.DashboardFilterTypes.Folder, "root", "root"); //$NON-NLS-1$ //$NON-NLS-2$
						dashboardFilterMap.put(rootFilter.toString(), rootFilter);
					} else if (part instanceof FilterFolderPart) {
						// Folder filters use the folder URL as id, which clearFilter later
						// compares with folder URLs.
						DashboardFilter folderFilter = new DashboardFilter(DashboardFilter.DashboardFilterTypes.Folder, ((FilterFolderPart) part).getModel().getURL().toString(), ((FilterFolderPart) part).getModel().getName());
						dashboardFilterMap.put(folderFilter.toString(), folderFilter);
					}
				}
			}
		}
		
		//UI for selected tags
		List<FilterTagPart> selectedTags = getSelectedTags();
		if (selectedTags != null) {
			for (FilterTagPart tagPart : selectedTags) {
				DashboardFilter tagFilter = new DashboardFilter(DashboardFilter.DashboardFilterTypes.Tag, tagPart.getModel().getURL().toString(), tagPart.getModel().getName());
				dashboardFilterMap.put(tagFilter.toString(), tagFilter);
			}
		}
				
		//UI for attributes filter
		for (FilterByAttribute attrFilter : attributeFilters) {
			// Each attribute filter reports its own active dashboard filters.
			List<DashboardFilter> dashFilters = attrFilter.getDashboardFilters();
			for (DashboardFilter filter : dashFilters) {
				dashboardFilterMap.put(filter.toString(), filter);
			}
		}
		
		// Sends the new map to the dashboard list part, if the viewer and its contents exist.
		DashboardFilterViewer dashViewer = getDashboardFilterViewer();
		if (dashViewer != null) {
			DashboardFilterListContainerPart dashList = ((DashboardFilterListContainerPart)dashViewer.getContents());
			if (dashList != null) {
				dashList.refresh(dashboardFilterMap);
			}
		}
		
		// The clear-all link is enabled only while at least one filter is active.
		if (dashboardClearBtn != null) {
			dashboardClearBtn.setEnabled(dashboardFilterMap.size()>0);
			dashboardClearBtn.redraw();
		}
		
	}

	protected MenuManager getContextMenu() {
		return new ProjectEditorContextMenuProvider(artifactsViewer, getActionRegistry());
	}
	
	/**
	 * Prepares the list viewer: properties read by actions, context menu, drag sources, the
	 * selection listener, actions, root part, factory, contents and keys.
	 */
	protected void initializeArtifactsViewer() {
		artifactsViewer.getControl().setBackground(CLR_BG);
		artifactsViewer.setProperty("actionRegistry", getActionRegistry()); //$NON-NLS-1$
		artifactsViewer.setProperty(IWorkbenchPart.class.toString(), this);
		artifactsViewer.setContextMenu(getContextMenu());
		// One drag source for single URLs and two for URL arrays, created with the flag false and
		// true.
		artifactsViewer.addDragSourceListener(new URLDragSourceListener(artifactsViewer));
		artifactsViewer.addDragSourceListener(new URLArrayDragSourceListener(artifactsViewer,false));
		artifactsViewer.addDragSourceListener(new URLArrayDragSourceListener(artifactsViewer,true));
		artifactsViewer.addSelectionChangedListener(this);
		createArtifactsViewerActions();
		// The root part returns no drag tracker, and its viewport makes the contents follow the
		// viewport's width and height.
		artifactsViewer.setRootEditPart(new ScalableRootEditPart() {
			public DragTracker getDragTracker(Request req) {
				return null;
			}

			protected Viewport createViewport() {
				Viewport viewport = super.createViewport();
				viewport.setContentsTracksHeight(true);
				viewport.setContentsTracksWidth(true);
				return viewport;
			}
		});

		// The factory must be in place before primInitializeArtifactsViewerContents sets contents,
		// because the factory builds the parts.
		updateArtifactsViewerEditPartFactory();
		primInitializeArtifactsViewerContents();

		// keyboard support in the artifacts viewer
		EditDomain domain = primCreateEditDomain();
		// Each viewer gets its own edit domain from the subclass.
		artifactsViewer.setEditDomain(domain);
		KeyHandler handler = getArtifactsKeyHandler();
		artifactsViewer.setKeyHandler(handler);
		artifactsViewer.setContextMenu(new ProjectEditorContextMenuProvider(artifactsViewer, getActionRegistry()));
		// DEL runs the registry's delete action and Enter runs the action with id
		// "rdm.explorer.open"; both must be registered by createArtifactsViewerActions or the
		// subclass.
		handler.put(KeyStroke.getPressed(SWT.DEL, '\u007f', 0), getActionRegistry().getAction(ActionFactory.DELETE.getId()));
		handler.put(KeyStroke.getPressed(SWT.CR, SWT.CR, 0), getActionRegistry().getAction("rdm.explorer.open")); //$NON-NLS-1$
	}
	
	/**
	 * With a list, it adopts it as the current table columns and pushes them to the factory. With
	 * null, which means the factory default was chosen, it resets the store, header and factory to
	 * the defaults.
	 */
	public void applyColumnPropertiesChangesToDashboardList(DashboardColumnList columnsList) {
		// apply to the dashboard store
		if (columnsList != null) {
			// if not null, will be passed by reference
			dashboardListColumns = columnsList;
			// addCalmColumns can call this method again when it removes a link column; that inner
			// call no longer finds the column, so it does not recurse again.
			if (dashboardListColumns.size() > 0) {
				addCalmColumns();
			}
			updateFactoryColumnProperties();
		} else {
			// factory default pressed
			// clear all columns from the store and sync with real list
			dashboardListColumns.clear();
			
			// The header figure is reset at once to the default order with no custom widths.
			EditPart ep = artifactsHeaderViewer.getContents();
			if (ep instanceof GraphicalEditPart) {
				IFigure fig = ((GraphicalEditPart)ep).getFigure();
				if (fig instanceof EntryHeaderFigure) {
					// fix the viewer
					ColumnIdentifier skipColumnIdentifier = getSkipColumnIdentifier(groupBy);
					((EntryHeaderFigure)fig).reorderColumns(factoryDefaultDashboardListColumns.getColumnsOrder(skipColumnIdentifier, true));
					((EntryHeaderFigure)fig).setCustomOffsets(null);
				}
			}

			// The table factory forgets link columns, descriptors and widths, and takes the
			// default order.
			ArtifactListTableEditPartFactory factory = (ArtifactListTableEditPartFactory) artifactsViewer.getEditPartFactory();
			ColumnIdentifier skipColumnIdentifier = getSkipColumnIdentifier(groupBy);
			factory.setCalmDescriptors(Collections.EMPTY_MAP);
			factory.setColumnsOrder(factoryDefaultDashboardListColumns.getColumnsOrder(skipColumnIdentifier, true));
			factory.setCustomOffsets(null);
			factory.setBaseColumnDescriptors(null);
			factory.setAttributeDescriptors(null);
			refreshArtifactsListVisual();
		}
	}

	/**
	 * Pushes the current table columns to the factory, leaving out the grouped column; in
	 * thumbnail modes the factory is not the table one and nothing changes.
	 */
	protected void updateFactoryColumnProperties() {
		ColumnIdentifier skipColumnIdentifier = getSkipColumnIdentifier(groupBy);
		int [] customOffsets = dashboardListColumns.getWidths(skipColumnIdentifier, true, true);
		Map<ColumnIdentifier, Integer> columnsOrder = dashboardListColumns.getColumnsOrder(skipColumnIdentifier, true); 
		if (artifactsViewer.getEditPartFactory() instanceof ArtifactListTableEditPartFactory) {
			ArtifactListTableEditPartFactory factory = (ArtifactListTableEditPartFactory)artifactsViewer.getEditPartFactory();
			factory.setBaseColumnDescriptors(dashboardListColumns.getBaseColumnIdentifiers(true));
			factory.setAttributeDescriptors(dashboardListColumns.getAttributeColumnIdentifiers(true));
			factory.setCalmDescriptors(dashboardListColumns.getCalmColumnIdentifiers(true));
			factory.setCustomOffsets(customOffsets);
			factory.setColumnsOrder(columnsOrder);
		}
	}

	
	/**
	 * With a list it is adopted as-is. With null the thumbnail columns are reset to the project's
	 * attribute columns and the list redrawn.
	 */
	public void applyColumnPropertiesChangesToDashboardThumbnails(DashboardColumnList columnsList) {
		// apply to the dashboard store
		if (columnsList != null) {
			// if not null, will be passed by reference
			dashboardThumnailsColumns = columnsList;
		} else {
			// factory default pressed
			// clear all columns from the store
			dashboardThumnailsColumns.clear();
			// Refilled from the project's attribute columns after the clear.
			dashboardThumnailsColumns.synchronizeAttributesList(getProjectAttributeColumns());
			
			refreshArtifactsListVisual();
		}
	}

	public DashboardColumnList getDashboardThumbnailsColumns() {
		// Synced with the project's attribute columns on every read, so attributes added on the
		// server show up in the dialog.
		dashboardThumnailsColumns.synchronizeAttributesList(getProjectAttributeColumns());
		return dashboardThumnailsColumns;
	}
	
	/**
	 * A non-empty column list is refreshed and returned. An empty one is first built from the
	 * cells of the header figure.
	 */
	public DashboardColumnList getDashboardListColumns() {
		if (dashboardListColumns.size() > 0) {
			addCalmColumns();
			// Attribute count before syncing, compared below with the server's count.
			int existingAttributesNo = dashboardListColumns.getAttributeColumnIdentifiers(false).keySet().size(); 
			// do synch with attributes from server
			DashboardColumnList updatedAttributes = getProjectAttributeColumns(); 
			if (updatedAttributes != null) {
				dashboardListColumns.synchronizeAttributesList(updatedAttributes);
				// Example: 3 attribute columns locally and 4 from the server means the order
				// numbers are compacted and the list redrawn.
				if (existingAttributesNo != updatedAttributes.size()) {
					dashboardListColumns.correctGapsInOrder();
					refreshArtifactsListVisual();
				}
			}
			return dashboardListColumns;
		}
		
		// build the column list from the header figure
		EditPart ep = artifactsHeaderViewer.getContents();
		// Builds the column list from the header, one column per cell that holds text, in the
		// header's display order.
		if (ep instanceof GraphicalEditPart) {
			IFigure f = ((GraphicalEditPart)ep).getFigure();
			if (f instanceof EntryHeaderFigure) {
				EntryHeaderFigure eh = (EntryHeaderFigure)f;
				List<IFigure> children = eh.getOrderedChildren();
				
				for(int i=0;i<children.size();i++ ) {
					Object o1 = children.get(i);
					if (o1 instanceof FlowPage) {
						FlowPage fp = (FlowPage) o1;
						// Header cells without text are skipped.
						if (fp.getChildren().size()==0) {
							// skip header cells without text
							continue;
						}
						Object o2 = fp.getChildren().get(0);
						if (o2 instanceof TextFlow) {
							TextFlow textFlow = (TextFlow)o2;
							DashboardColumn dc = new DashboardColumn(((EntryHeaderFigure) f).getSortableFigure(i).getIdentifier(), textFlow.getText());
							// The Name column is kept read-only and visible; other columns copy
							// the visibility of the cell and its text.
							if (RDMUISearchMessages.Name.equals(textFlow.getText())) {
								dc.setReadOnly(true);
								dc.setVisible(true);
							} else {
								dc.setVisible(textFlow.isVisible() && fp.isVisible());
							}
							// Widths come from the header's custom offsets when it has any;
							// otherwise the cell's current painted width is used.
							if (eh.getCustomOffsets() != null && eh.getCustomOffsets().length > 0) {
								dc.setWidth(((EntryHeaderFigure) f).getCustomOffsets()[i]);
							} else {
								dc.setWidth(fp.getBounds().width);
							}
							dashboardListColumns.addColumn(dc, false);
						}
					}
				}
			}
		}
		
		addCalmColumns();

		// add the column of the current grouping
        switch (groupBy) {
			// The grouped column is absent from a grouped header, so it is added here with width
			// 100; noGroup adds nothing.
			case type :
				dashboardListColumns.addColumn(new DashboardColumn(getSkipColumnIdentifier(groupBy), RDMUISearchMessages.Type, false), false).setWidth(100);
				break;
			case lastModifiedBy :
				dashboardListColumns.addColumn(new DashboardColumn(getSkipColumnIdentifier(groupBy), RDMUISearchMessages.LastModifiedBy, false), false).setWidth(100);
				break;
			default:
				break;
        }
        // do synch with attributes from server
        dashboardListColumns.synchronizeAttributesList(getProjectAttributeColumns());
		return dashboardListColumns;
	}

	/**
	 * Adds or removes the Implemented By and Validated By columns according to whether the project
	 * has links of each type.
	 */
	protected void addCalmColumns() {
		/* Add the implemented by and validated by columns */
		ColumnIdentifier implementedByColumnId = new ColumnIdentifier(
				CalmMessages.Implemented_By, AttributeType.STRING);
		ColumnIdentifier validatedByColumnId = new ColumnIdentifier(
				CalmMessages.Validated_By, AttributeType.STRING);
		// Target order number: Implemented By goes to 1, and Validated By goes right after it, or
		// to 1 when there is no Implemented By column.
		int insertIndex = 1;
		DashboardColumn implementedColumn = dashboardListColumns
				.getColumn(implementedByColumnId);
		// Example: with both link types, Implemented By ends at order 1 and Validated By at 2;
		// with only validation links, Validated By takes order 1.
		if (CalmUtil.getInstance().hasLinksForType(getProject(),
				OSLCLinkType.ImplementedBy)) {
			if (implementedColumn == null) {
				implementedColumn = new DashboardColumn(implementedByColumnId,
						CalmMessages.Implemented_By);
				implementedColumn
						.setCalmType(OSLCLinkType.ImplementedBy.toString());
				implementedColumn.setWidth(250);
				implementedColumn.setOrderNo(insertIndex);
				// A new column is added at width 250 and then moved, toward the beginning while
				// its order is above the target and toward the end while below, until its order
				// equals the target.
				dashboardListColumns.addColumn(implementedColumn, false);
				// move the new column until it sits at the insert index
				while (implementedColumn.getOrderNo() != insertIndex) {
					if (implementedColumn.getOrderNo() > insertIndex)
						dashboardListColumns
								.moveToBeginning(implementedColumn
										.getOrderNo());
					else
						dashboardListColumns.moveToEnd(implementedColumn
								.getOrderNo());
				}
			}
			// An existing column keeps its place, and the next column goes just after it.
			insertIndex = implementedColumn.getOrderNo() + 1;
		} else if (implementedColumn != null) {
			// When the project no longer has links of this type, the column is removed and the
			// list is reapplied and redrawn.
			dashboardListColumns.getColumns().remove(implementedColumn);
			applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
			refreshArtifactsListVisual();
		}

		DashboardColumn validatedColumn = dashboardListColumns
				.getColumn(validatedByColumnId);
		if (CalmUtil.getInstance().hasLinksForType(getProject(),
				OSLCLinkType.ValidatedBy)) {
			if (validatedColumn == null) {
				validatedColumn = new DashboardColumn(validatedByColumnId,
						CalmMessages.Validated_By);
				validatedColumn
						.setCalmType(OSLCLinkType.ValidatedBy.toString());
				validatedColumn.setWidth(250);
				dashboardListColumns.addColumn(validatedColumn, false);
				// Same placement loop as for Implemented By, aimed at the index computed above.
				while (validatedColumn.getOrderNo() != insertIndex) {
					if (validatedColumn.getOrderNo() > insertIndex)
						dashboardListColumns.moveToBeginning(validatedColumn
								.getOrderNo());
					else
						dashboardListColumns.moveToEnd(validatedColumn
								.getOrderNo());
				}
			}
		} else if (validatedColumn != null) {
			dashboardListColumns.getColumns().remove(validatedColumn);
			applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
			refreshArtifactsListVisual();
		}
	}

	protected abstract DashboardColumnList getProjectAttributeColumns();

	/**
	 * Return an array containing the names of the project attribute groups
	 * for this dashboard page/dialog
	 * @return an array of the group names
	 */
	public abstract String[] getProjectAttributeGroupNames();

	protected abstract void primInitializeArtifactsViewerContents();

	/**
	 * Tags accept dropped resources through the two drop target listeners, one for a single
	 * resource and one for arrays.
	 */
	protected void initializeTagViewer() {
		tagViewer.getControl().setBackground(CLR_BG);
		tagViewer.setProperty(IWorkbenchPart.class.toString(), this);
		tagViewer.addSelectionChangedListener(this);
		FilterByTagContainerPart part = new FilterByTagContainerPart();
		tagViewer.setContents(part);
		tagViewer.addDropTargetListener(new TagResourceDropTargetListener(tagViewer));
		tagViewer.addDropTargetListener(new TagResourceArrayDropTargetListener(tagViewer));
	}

	/**
	 * The saved filter viewer reports selections to this page, which takes no action for it in
	 * selectionChanged.
	 */
	protected void initializeSavedFilterViewer() {
		savedFilterViewer.getControl().setBackground(CLR_BG);
		savedFilterViewer.setProperty(IWorkbenchPart.class.toString(), this);
		savedFilterViewer.addSelectionChangedListener(this);
		SavedFilterListContainerPart part = new SavedFilterListContainerPart();
		savedFilterViewer.setContents(part);

	}

	/**
	 * Uses the filter background to match its section.
	 */
	protected void initializeDashboardFilterViewer() {
		dashboardFilterViewer.getControl().setBackground(FILTER_BACKGROUND);
		dashboardFilterViewer.setProperty(IWorkbenchPart.class.toString(), this);
		dashboardFilterViewer.addSelectionChangedListener(this);
		DashboardFilterListContainerPart part = new DashboardFilterListContainerPart();
		dashboardFilterViewer.setContents(part);
	}

	protected abstract EditDomain primCreateEditDomain();

	/**
	 * The root part is given the viewer explicitly before the subclass's create part is set as
	 * contents.
	 */
	protected void initializeCreateViewer(FormColors formColors) {
		SimpleRootEditPart rootPart = new SimpleRootEditPart();
		createViewer.setRootEditPart(rootPart);
		rootPart.setViewer(createViewer);
		createViewer.setContents(createCreatePart(rootPart, resourceManager, formColors));

		EditDomain domain = primCreateEditDomain();
		createViewer.setEditDomain(domain);
	}

	protected abstract EditPart createCreatePart(SimpleRootEditPart rootPart, ResourceManager resourceManager, FormColors formColors);

	/**
	 * The controls part receives the current sort, grouping and display mode, so restored values
	 * show in the controls.
	 */
	protected void initializeArtifactListControlsViewer() {
		SimpleRootEditPart rootPart = new SimpleRootEditPart();
		artifactListControlsViewer.setRootEditPart(rootPart);
		rootPart.setViewer(artifactListControlsViewer);
		artifactListControlsViewer.setContents(createArtifactListControlsPart(rootPart, this, sortBy, groupBy, currentDisplayMode, resourceManager));

		EditDomain domain = primCreateEditDomain();
		artifactListControlsViewer.setEditDomain(domain);
	}

	protected abstract EditPart createArtifactListControlsPart(SimpleRootEditPart rootPart, AbstractArtifactsPage page, ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode currentDisplayMode, ResourceManager resourceManager);

	/**
	 * The folder viewer gets a plain EditDomain with itself added, unlike the other viewers, which
	 * get theirs from primCreateEditDomain.
	 */
	protected void initializeFolderViewer() {
		primInitializeFolderViewer();

		FilterByFolderPart part = primCreateFilterByFolderPart();
		folderViewer.setContents(part);
		folderViewer.addSelectionChangedListener(this);
		EditDomain editDomain = new EditDomain();
		editDomain.addViewer(folderViewer);
	}

	protected abstract FilterByFolderPart primCreateFilterByFolderPart();

	protected void primInitializeFolderViewer() {
	}

	protected abstract IWorkbenchPart primGetWorkbenchPart();

	/**
	 * Turns the current filters into criteria and starts a load, or shows the filter-required
	 * status message instead.
	 */
	public void reloadArtifactsList() {
		ArrayList<FilterFolderPart> selectedFolders = getSelectedFolders();
		ArrayList<FilterTagPart> selectedTags = getSelectedTags();

		// A running load is cancelled; its isCancelled flag keeps it from showing stale results.
		if (loadArtifactsListJob != null) {
			loadArtifactsListJob.cancel();
		}

		ArtifactsPageFilterCriteria filterCriteria = null;
		boolean filterApplied = false;
		// Neither folders nor tags selected: empty criteria that the page's hook may fill, and
		// this case alone does not count as a filter.
		if (selectedFolders == null && selectedTags == null) {
			filterCriteria = new ArtifactsPageFilterCriteria();
			primHandleNoSelectedFoldersOrTags(filterCriteria);
		}
		else if (selectedFolders == null) {
			// Only tags selected: criteria with tag URLs and an empty folder list.
			filterApplied = true;
			// need to show all artifacts tagged with the selected tags
			filterCriteria = getAllTaggedArtifactsFor(selectedTags);
		}
		else if (selectedTags == null) {
			filterApplied = true;
			// need to show all artifacts in the selected folders
			filterCriteria = getAllFolderArtifactsFor(selectedFolders);
		}
		else {
			filterApplied = true;
			filterCriteria = getAllTaggedFolderArtifactsFor(selectedFolders, selectedTags);
		}

		// Handle default filter
		filterApplied = applyDefaultFilter(filterCriteria) || filterApplied;
		// Handle attribute filter
		for (FilterByAttribute filter : attributeFilters) {
			// applyFilter stands left of ||, so every attribute filter writes into the criteria
			// even after an earlier one already set filterApplied.
			filterApplied = filter.applyFilter(filterCriteria) || filterApplied;
		}

		// A selected project root lets the subclass add its own criteria and report whether that
		// counts as a filter.
		if (rootProjectSelected()) {
			filterApplied = primHandleRootProjectIsSelected(filterCriteria) || filterApplied;
		}

		//
		// If the page was configured with a default project, then only allow artifacts
		// from that project to show up in the list
		//
		Project extProps = getProject();
		// Limits the query to this page's project when one is set.
		if (extProps != null) {
			filterCriteria.projects = Arrays.asList(new com.ibm.rdm.repository.client.Project[] {ProjectUtil.getInstance().getProject(extProps)});
		}

		// when a filter is required but none is applied, show a message instead of loading the list
		clearMessage();
		// Pages that require a filter show a status message and a count of 0 while nothing is
		// filtered, and no job runs.
		if (filterRequired() && !filterApplied) {
			statusMessage = ExplorerMessages.ProjectEditor_25;
			artifactCountChanged(0);
		}
		else {
			statusMessage = getStatusMessage();
			loadArtifactsListJob = new LoadArtifactsListJob(filterCriteria);
			loadArtifactsListJob.schedule();
		}

		// Contents are re-initialized right away, before the job delivers results, and the sidebar
		// and applied filter list are refreshed.
		primInitializeArtifactsViewerContents();
		refreshFilterSections();
		refreshAppliedFilters();
	}

	public void refreshArtifactsListVisual() {
		// Re-sorts and regroups the results already shown after column or sort changes; when the
		// contents are not results, only the header is rebuilt.
		Results results = getResults(artifactsViewer.getContents().getModel());
		if (results != null) {
			updateArtifactsViewerContents(groupAndSortResults(results));
		}
		else {
			updateHeaderContents();
		}
	}

	protected void primHandleNoSelectedFoldersOrTags(ArtifactsPageFilterCriteria filterCriteria) {
		// Nothing to do
	}

	protected boolean primHandleRootProjectIsSelected(ArtifactsPageFilterCriteria filterCriteria) {
		return false;
	}

	protected abstract boolean filterRequired();
    // count of artifacts shown in the artifact list

	private void artifactCountChanged(int numArtifactsShown) {
		// Stores the count so setFocus can report it again, then tells the subclass.
		this.numArtifactsShown = numArtifactsShown;
		primArtifactCountChanged(numArtifactsShown);
	}
	
	protected abstract void primArtifactCountChanged(int count);

	/**
	 * Folder changes refocus the folder contents and reload; artifact changes update the selection
	 * actions; tag changes reset the saved filter highlight and reload. Events from other viewers
	 * are ignored here.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		if (event.getSource() == folderViewer) {
			folderViewer.setFocus(folderViewer.getContents());
			reloadArtifactsList();
		}
		else if (event.getSource() == artifactsViewer) {
			updateActions(selectionActions);
		}
		// see if the saved filter should be highlighted again
		else if (event.getSource() == tagViewer) {
			resetSavedFiltersSelection();
			reloadArtifactsList();
		}
	}

	/**
	 * Created lazily because the inner viewer constructors call it through the outer page.
	 */
	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}
	protected void createArtifactsViewerActions() {
		primCreateArtifactsViewerActions(artifactsViewer, getActionRegistry());
	}
	
	protected void primCreateArtifactsViewerActions(GraphicalViewer artifactsViewer, ActionRegistry registry) {
		IWorkbenchPart part = primGetWorkbenchPart();
		ArtifactListActionUtil.createActions(part, artifactsViewer, registry, getSelectionActions());
		
		// add the Edit Attributes Action
		IAction editAttributesAction = new EditAttributesAction(part, artifactsViewer, this);
		getActionRegistry().registerAction(editAttributesAction);
		// Registering the edit attributes id lets updateActions refresh it on selection changes.
		getSelectionActions().add("rdm.ui.attribute.editAttributes");
	}
	/**
	 * Null until the artifacts viewer exists; once made, the same handler is returned.
	 */
	protected KeyHandler getArtifactsKeyHandler() {
		if (artifactsHandler == null && artifactsViewer != null) {
			artifactsHandler = new CustomGraphicalKeyHandler(artifactsViewer);
		}
		return artifactsHandler;
	}

	public List<IAction> getColumnVisibilityActions() {
		ArrayList<IAction> columnActionRegistry = new ArrayList<IAction>();
		// Called for its side effect of building or syncing dashboardListColumns before the loop.
		getDashboardListColumns();
		for(DashboardColumn column : dashboardListColumns.getColumns()) {

			// One toggle action per column, labelled with the column name.
			IAction action = new ToggleColumnVisibilityAction(primGetWorkbenchPart(), column, this);
			action.setText(column.getName());
			columnActionRegistry.add(action);
		}
		return columnActionRegistry;
	}
 
	protected void updateArtifactsViewerContents(Object contents) {
		updateArtifactsViewerContents(contents, null);
	}
	
	protected void updateArtifactsViewerContents(Object contents, ArtifactsPageFilterCriteria criteria) {
		// A child provider is unwrapped to its results so the count and empty check see the
		// entries.
		if (contents instanceof ResultsChildProvider) {
			contents =((ResultsChildProvider)contents).getResults();
		}
		if (contents instanceof Results) {
			Results result = (Results) contents;
			artifactCountChanged(result.getEntries().size());
			// An empty result set is replaced by the no-results text, which every factory turns
			// into a MessageEditPart.
			if (result.getEntries().isEmpty()) {
				contents = RDMUISearchMessages.NoResults;
			}
		}
		// Remote link filters make their link column visible, so the filtered links are shown.
		if (criteria != null && criteria.calmFilters != null){
			boolean updateColumns = false;
			DashboardColumnList columns = getDashboardListColumns();
			for (Iterator iterator = criteria.calmFilters.iterator(); iterator.hasNext();) {
				CalmLinkUtil.CalmFilter calmFilter = (CalmLinkUtil.CalmFilter) iterator.next();
				String columnName = null;
				// Only ImplementedBy and ValidatedBy map to a column name; for other types the
				// name stays null in the lookup.
				switch(calmFilter.getOSLCLinkType()) {
				case ImplementedBy:
					columnName = CalmMessages.Implemented_By;
					break;
				case ValidatedBy:
					columnName = CalmMessages.Validated_By;
					break;
				default:
					break;
				}
				
				ColumnIdentifier columnId = new ColumnIdentifier(
						columnName, AttributeType.STRING);
				DashboardColumn calmColumn = columns.getColumn(columnId);
				
				// show the column of a remote CALM filter
				if (!calmFilter.isLocal() && calmColumn != null){
					// Example: a remote ImplementedBy filter with a hidden Implemented By column
					// makes it visible and reapplies the columns once after the loop.
					if (calmColumn.isVisible() == false){
						calmColumn.setVisible(true);
						updateColumns = true;
					}
				}
			}
			if(updateColumns)
				applyColumnPropertiesChangesToDashboardList(columns);
		}
		// The header is rebuilt after the contents change so its columns match the new parts.
		artifactsViewer.setContents(contents);
		updateHeaderContents();
	}

	/**
	 * Update the edit part factory being used by the artifacts viewer according
	 * to the current display mode 
	 */
	private void updateArtifactsViewerEditPartFactory() {
		FormData headerLData = (FormData) this.artifactsHeaderComposite.getLayoutData();
		FormData artifactListLData = (FormData) this.artifactsComposite.getLayoutData();

		// display artifacts as a table. The column headers
		// should appear when in this mode.
		if (ArtifactControlListEvent.DisplayMode.table == currentDisplayMode) {
			// Table mode shows the header and places the list below it, reusing listFactory so
			// column settings persist.
			artifactsHeaderComposite.setVisible(true);
			artifactListLData.top = new FormAttachment(this.artifactsHeaderComposite);
			artifactsViewer.setEditPartFactory(listFactory);
		}
		// display artifacts as a thumbnail list.
		// The column headers should NOT show in this mode.
		else if (ArtifactControlListEvent.DisplayMode.thumbnailList == currentDisplayMode) {
			// Thumbnail list mode hides the header and gives the list the header's top attachment;
			// a new factory is made on each switch.
			artifactsHeaderComposite.setVisible(false);
			artifactListLData.top = headerLData.top;
			artifactsViewer.setEditPartFactory(new ArtifactListThumbnailListTableEditPartFactory());
		}
		// display artifacts as thumbnails.
		// The column headers should NOT show in this mode.
		else if (ArtifactControlListEvent.DisplayMode.thumnails == currentDisplayMode) {
			// Thumbnail mode does the same with its own factory; any other mode leaves factory and
			// attachments unchanged.
			artifactsHeaderComposite.setVisible(false);
			artifactListLData.top = headerLData.top;
			artifactsViewer.setEditPartFactory(new ArtifactListThumbnailsPartFactory());
		}

		// The grandparent is laid out so the changed attachments take effect.
		this.artifactsHeaderComposite.getParent().getParent().layout(true /* changed */);
	}

	public GraphicalViewer getArtifactsViewer() {
		return artifactsViewer;
	}

	/**
	 * Returns null when there is no folder viewer, no selection, only the container part selected,
	 * or no folder parts left after filtering.
	 */
	public ArrayList<FilterFolderPart> getSelectedFolders() {
		if (folderViewer==null) return null;
		StructuredSelection sel = (StructuredSelection)folderViewer.getSelection();
		if (sel.size()==0) {
			return null;
		}
		else if (sel.size()==1) {
			AbstractEditPart part = (AbstractEditPart)sel.getFirstElement();
			if (part instanceof FilterByFolderPart) {
				return null;
			}
		}
		// Folders whose parent is also selected are dropped; e.g. selecting A and its child B
		// returns only A.
		List selectedItems = sel.toList();

		// keep only folders whose parent is not selected as well
		List result = new ArrayList();
		for (Iterator selIter = selectedItems.iterator(); selIter.hasNext();) {
			Object next = selIter.next();
			if (next instanceof FilterFolderPart) {
				FilterFolderPart folderPart = (FilterFolderPart) next;
				if (!folderPart.isParentSelected(selectedItems)) {
					result.add(next);
				}
			}				
		}
		// A selection made only of non-folder parts also yields null.
		if (result.isEmpty()) {
			return null;
		}
		ArrayList<FilterFolderPart> ret = new ArrayList<FilterFolderPart>(result.size());
		ret.addAll(result);
		return ret;
	}

	/**
	 * True when the project root part is among the folder selections, whatever else is selected.
	 */
	protected boolean rootProjectSelected() {
		if (folderViewer==null) {
			return false;
		}
		StructuredSelection sel = (StructuredSelection)folderViewer.getSelection();
		if (sel.size()==0) {
			return false;
		}
		List selectedItems = sel.toList();

		for (Iterator selIter = selectedItems.iterator(); selIter.hasNext();) {
			Object next = selIter.next();
			if (next instanceof FilterByFolderRootPart) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for no viewer, no selection or only the container selected; a multi-selection
	 * without tag parts gives an empty list, not null.
	 */
	protected ArrayList<FilterTagPart> getSelectedTags() {
		if (tagViewer==null) return null;
		StructuredSelection sel = (StructuredSelection)tagViewer.getSelection();
		if (sel.size()==0) {
			return null;
		}
		else if (sel.size()==1) {
			AbstractEditPart part = (AbstractEditPart)sel.getFirstElement();
			if (part instanceof FilterByTagContainerPart) {
				return null;
			}
		}
		List selectedItems = sel.toList();
		ArrayList<FilterTagPart> ret = new ArrayList<FilterTagPart>(selectedItems.size());
		for (Object part : selectedItems) {
			if (part instanceof FilterTagPart) {
				FilterTagPart tagPart = (FilterTagPart) part;
				ret.add(tagPart);
			}
		}
		return ret;		
	}
	/**
	 * Status setters skip disposed labels, because the metadata job sets them from UI runnables
	 * that may run after disposal.
	 */
	public void setTagStatus(String message) {
		if(!tagsStatusLabel.isDisposed())
			tagsStatusLabel.setText(message);
	}
	public void setSavedFilterStatus(String message) {
		if(!savedFilterStatusLabel.isDisposed())
			savedFilterStatusLabel.setText(message);
	}


	/**
	 * A Results whose entry list can be replaced wholesale, used to wrap a sorted entry list.
	 */
	protected static class MultiResultSet extends Results
	{
		public MultiResultSet(Class<? extends Entry> entry)
		{
			super(entry);
		}
		
		/**
		 * Clears then adds, so the list passed in must not be this set's own entry list.
		 */
		public void setResults(List<Entry> results)
		{
			this.getEntries().clear();
			this.getEntries().addAll(results);
		}
	}

	public void setDashboardFilterStatus(String status)
	{
		if (!dashboardFilterStatusLabel.isDisposed())
			dashboardFilterStatusLabel.setText(status);
	}

	public void setFolderStatus(String status)
	{
		if (!foldersStatusLabel.isDisposed())
			foldersStatusLabel.setText(status);
	}
	
	/**
	 * Folder-only and tag-only criteria pass an empty list for the other kind.
	 */
	protected ArtifactsPageFilterCriteria getAllFolderArtifactsFor(List<FilterFolderPart> parts) 
	{
		return getAllTaggedFolderArtifactsFor(parts, new ArrayList<FilterTagPart>());
	}

	
	protected ArtifactsPageFilterCriteria getAllTaggedArtifactsFor(List<FilterTagPart> parts) 
	{
		return getAllTaggedFolderArtifactsFor(new ArrayList<FilterFolderPart>(), parts);
	}

	
	/**
	 * Builds criteria holding the selected tag URLs and folder URLs.
	 */
	protected ArtifactsPageFilterCriteria getAllTaggedFolderArtifactsFor(List<FilterFolderPart> folderParts, List<FilterTagPart> tagParts) 
	{
		List<String> tags = new ArrayList<String>();

		for (FilterTagPart part : tagParts)
		{
			tags.add(part.getModel().getURL().toString());
		}
		
		List<String> folders = new ArrayList<String>();
		
		for (FilterFolderPart part : folderParts)
		{
			// Folder URLs are read from the part stored on the part's tree item; parts with no
			// tree item are skipped.
			TreeItem item = (TreeItem)part.getWidget();
			if (item == null)
				continue;
			
			FilterFolderPart itemPart = (FilterFolderPart)item.getData();
			folders.add(itemPart.getModel().getURL().toString());
		}

		ArtifactsPageFilterCriteria criteria = new ArtifactsPageFilterCriteria();
		criteria.folderUrls = folders;
		criteria.tagUrls = tags;
		return criteria;
	}

	/**
	 * Refreshes the enabled state of the listed actions; ids missing from the registry give null,
	 * which the instanceof test skips.
	 */
	protected void updateActions(List actionIds) {
		ActionRegistry registry = getActionRegistry();

		Iterator iter = actionIds.iterator();
		while (iter.hasNext()) {
			IAction action = registry.getAction(iter.next());
			if (action instanceof UpdateAction)
				((UpdateAction) action).update();
		}
	}

	/**
	 * Refreshes every UpdateAction in the given registry.
	 */
	protected static void updateActions(ActionRegistry registry) {
		Iterator iter = registry.getActions();
		while (iter.hasNext()) {
			IAction action = (Action) iter.next();
			if (action instanceof UpdateAction)
				((UpdateAction) action).update();
		}
	}
	protected List getSelectionActions() {
		return selectionActions;
	}

	/**
	 * sort the results by the current sort column, then group them when grouping is on
	 */
	private Results groupAndSortResults(Results results)
	{
		// Sorts by the sort key and, when grouping, sorts again by the group key; Collections.sort
		// is stable, so sort-key order survives inside each group. Example, name ascending,
		// grouped by type: [b Doc, a Img, c Doc] becomes a, b, c and then b Doc, c Doc, a Img.
		Collections.sort(results.getEntries(), new ResultsComparator(new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(sortBy) }, sortBy.isAscending()));
		if (ArtifactControlListEvent.GroupBy.noGroup == groupBy)
		{
			// Ungrouped results drop groups left from an earlier grouping.
			results.setGroups(null);
		}
		else
		{
			// group builds the groups, each sorted by the sort key, in the sort direction.
			QueryProperty queryProperty = ArtifactControlListEvent.toQueryProperty(groupBy);
			Collections.sort(results.getEntries(), new ResultsComparator(new QueryProperty[] { queryProperty }, sortBy.isAscending()));
			queryProperty.group(results, sortBy.isAscending(), new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(sortBy) });
		}
		return results;
	}

	/**
	 * Same two-pass sort for a bare list, wrapped in a MultiResultSet with a null entry class
	 * before grouping.
	 */
	protected Results groupAndSortResults(List<Entry> entries)
	{
		Collections.sort(entries, new ResultsComparator(new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(sortBy) }, sortBy.isAscending()));
		if (ArtifactControlListEvent.GroupBy.noGroup != groupBy)
		{
			Collections.sort(entries, new ResultsComparator(new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(groupBy) }, sortBy.isAscending()));
		}
		MultiResultSet allResults = new MultiResultSet(null);
		allResults.setResults(entries);
		if (ArtifactControlListEvent.GroupBy.noGroup != groupBy)
		{
			ArtifactControlListEvent.toQueryProperty(groupBy).group(allResults, sortBy.isAscending(), new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(sortBy) });
		}
		return allResults;
	}


	/**
	 * signal the page is completely initialized
	 */
	public boolean isComplete()
	{
		// The base page never reports itself complete.
		return false;
	}
	
	/**
	 * With nothing queued this refreshes ALL after 100 ms; otherwise it refreshes just the queued
	 * sections.
	 */
	public void refresh() {
		if (queuedSectionsToRefresh.isEmpty())
			refresh(true, 100);
		else
			refresh(true, 100, queuedSectionsToRefresh.toArray(new Section[queuedSectionsToRefresh.size()]));
	}
    
	/**
	 * refresh the data in this folder, if reloadContents is true (the default) after a delay
	 * @param reloadContents
	 */
	public void refresh(boolean reloadContents, long delay) {
		refresh(reloadContents, delay, Section.ALL); // refresh everything
	}

	/**
	 * Marks the page uninitialized. Reloading starts a job only when none is running; otherwise,
	 * or when reloading is off, the sections are queued.
	 */
	public void refresh(boolean reloadContents, long delay, Section... sections) {
		initialized = false;
		// A refresh without reloading leaves needRefreshOnInitialize true, so the next initialize
		// performs it.
		needRefreshOnInitialize = !reloadContents;
		
		if (reloadContents && !refreshRunning) {
			refreshRunning = true;
			job = new GetSavedFiltersFolderTreeAndTagsJob(sections);
			// When the job ends the flag drops, and any sections queued meanwhile are replayed
			// through refresh(). Example: refresh(TAG) during a run queues TAG, and the replay
			// refreshes TAG alone.
			job.addJobChangeListener(new JobChangeAdapter() {
				
				@Override
				public void done(IJobChangeEvent event) {
					super.done(event);
					refreshRunning = false;
					if (!queuedSectionsToRefresh.isEmpty())
						refresh();
				}
			});
			
			// The queue is cleared before scheduling, since this job covers those sections.
			queuedSectionsToRefresh.clear();
			job.schedule(delay);
		}
		else
		{
			storeRefresh (sections);
		}
	}

	/**
	 * add the sections to refresh for later
	 * @param toQueue - section(s) to queue up
	 */
	private void storeRefresh(Section... toQueue)
	{
		// Adds each section once, so repeated requests do not repeat work.
		for (Section s : toQueue)
		{
			if (!queuedSectionsToRefresh.contains(s))
			{
				queuedSectionsToRefresh.add(s);
			}
		}
	}
  
     /**
      * Selects the pending folders in the folder part and expands their ancestors, then empties
      * the pending list.
      */
     public void seedFilterByFolderPart(){
		if(folderViewer != null){
	    	FilterByFolderPart filterByFolderPart = (FilterByFolderPart)folderViewer.getContents();
	    	filterByFolderPart.setSelectedFolders(selectFolders);
	    	//find all the ancestors of these folders and make sure they are expanded
	    	ArrayList<FolderTag> expandFolders = new ArrayList<FolderTag>();
	    	for(FolderTag folderTag:selectFolders){
	    		if(folderTag != null){
	    			// Null entries stand for the project root restored from a memento, and are
	    			// skipped when collecting ancestors.
	    			expandFolders.addAll(folderTag.getAncestors());
	    		}
	    	}
	    	filterByFolderPart.setExpandedFolders(expandFolders);
			selectFolders = new ArrayList<FolderTag>();
		}
		
	}
    
	/**
	 * Selects the pending tags in the tag part, then empties the pending list.
	 */
	protected void seedFilterByTagPart(){
		if(tagViewer != null){
			FilterByTagContainerPart filterByTagPart = (FilterByTagContainerPart)tagViewer.getContents();
			filterByTagPart.setSelectedTags(selectTags);
			selectTags = new ArrayList<Tag>();
		}
	}


	private void initiliazeHighlightManagers()
	{
		// A new map for each composite; subclasses fill it in the hook below.
		highlightManagers = new HashMap<ArtifactControlListEvent.HighlightMode, AbstractArtifactsPage.IHighlightEntryConditionManager>();
		primInitializeHighlightManagers(highlightManagers);
	}
	
	protected void primInitializeHighlightManagers(Map<ArtifactControlListEvent.HighlightMode, IHighlightEntryConditionManager> highlightManagers) 
	{
	
	}


	/**
	 * Cancels the load, metadata and highlight jobs, then disposes the FormColors made in
	 * createControl.
	 */
	public void widgetDisposed(DisposeEvent e) {
		
		if (loadArtifactsListJob != null)
		{
			loadArtifactsListJob.cancel();
		}
		if (job != null)
		{
			job.cancel();
		}
		if(highlightEntriesJob != null){
			highlightEntriesJob.cancel();
		}
		if (formColors != null) {
			formColors.dispose();
		}

	}
	
	/**
	 * Writes sort, grouping and display mode, folder and tag selections, attribute filter state
	 * and the dragged sidebar width into child mementos.
	 */
	public void saveState(IMemento memento) {
		StructuredSelection selection = null;
		boolean saveSelection = false;

		// Sort is stored as field name, namespace, field type and direction, which restoreState
		// reads back into a SortBy.
		IMemento sorting = memento.createChild(getSortByKey());
		sorting.putString("fieldName", sortBy.getFieldName()); //$NON-NLS-1$
		sorting.putString("fieldNamespace", sortBy.getNamespace()); //$NON-NLS-1$
		sorting.putString("fieldType", sortBy.getFieldType().name()); //$NON-NLS-1$
		sorting.putString("sortAscending", new Boolean(sortBy.isAscending()).toString()); //$NON-NLS-1$

		IMemento grouping = memento.createChild(getGroupByKey());
		grouping.putString(ArtifactControlListEvent.GroupBy.class.getSimpleName(), groupBy.name());

		IMemento display = memento.createChild(getDisplayModeKey());
		display.putString(ArtifactControlListEvent.DisplayMode.class.getSimpleName(), currentDisplayMode.name());

		if (folderViewer != null) {
			selection = (StructuredSelection) folderViewer.getSelection();
			// A selection holding only the container part is not saved; an empty selection still
			// writes an empty selection child.
			saveSelection = !(selection.size() == 1 && selection.getFirstElement() instanceof FilterByFolderPart);
			if (saveSelection) {
				Iterator iter = selection.iterator();
				IMemento selectionMem = memento.createChild(getFolderSelectionMemento());
				while (iter.hasNext()) {
					Object next = iter.next();
					if (next instanceof FilterFolderPart) {
						FilterFolderPart part = (FilterFolderPart) next;
						String url = part.getModel().getURL().toString();
						IMemento folderMem = selectionMem.createChild("folder"); //$NON-NLS-1$
						folderMem.putString("url", url); //$NON-NLS-1$
					} else if (next instanceof FilterByFolderRootPart) {
						// The project root is written as a folder child without a url, which
						// restoreState reads back as a null folder.
						selectionMem.createChild("folder"); //$NON-NLS-1$
					}
				}
			}
		}

		if (tagViewer != null) {
			selection = (StructuredSelection) tagViewer.getSelection();
			// Tags are written as children named "tag" with a url each.
			saveSelection = !(selection.size() == 1 && selection.getFirstElement() instanceof FilterByTagPart);
			if (saveSelection) {
				Iterator iter = selection.iterator();
				IMemento selectionMem = memento.createChild(getTagSelectionMemento());
				while (iter.hasNext()) {
					Object next = iter.next();
					if (next instanceof FilterTagPart) {
						FilterTagPart part = (FilterTagPart) next;
						String url = part.getModel().getURL().toString();
						IMemento folderMem = selectionMem.createChild("tag"); //$NON-NLS-1$
						folderMem.putString("url", url); //$NON-NLS-1$
					}
				}
			}
		}

		// The attribute child is written even when no filters exist.
		IMemento selectionMem = memento.createChild(getAttributeFilterMemento());

		if (attributeFilters != null) {
			for (FilterByAttribute attr : attributeFilters) {
				attr.saveState(selectionMem);
			}
		}
		
		IMemento viewCustomizationsMemento = memento.createChild(primGetViewCustomizationsMemento());
		// The width is written only after the user dragged the sidebar.
		if (userSpecifiedFilterPaneWidth != -1) {
			viewCustomizationsMemento.putInteger("filterPaneWidth", userSpecifiedFilterPaneWidth);
		}
	}
	
	protected abstract String primGetViewCustomizationsMemento();


	public abstract void saveColumnProperties(IMemento memento);
	
	/**
	 * Column properties are worth saving only once the table factory has custom widths.
	 */
	protected boolean shouldPersistColumnProperties() {
		if (listFactory.getCustomOffsets() != null) {
			return true;
		}
		return false;
	}

	public abstract void restoreColumnProperties(IMemento memento);

	public abstract void saveSavedFilter(SavedFilter savedFilter, boolean replace) throws Exception;

	protected abstract URI getRandomResourceURI();

	protected abstract String getSavedFilterURL(String name, String description) throws IOException;

	/**
	 * Each attribute filter writes its own state into the saved filter model.
	 */
	public void saveAttributesState(SavedFilter filterModel) {
		if (attributeFilters != null) {
			for (FilterByAttribute attr : attributeFilters) {
				attr.saveState(filterModel);
			}
		}
	}
	
	protected String getAttributeFilterMemento() {
		return "attributeSelection";
	}
	
	protected String getFolderSelectionMemento() {
		return "folderSelection";
	}
	
	protected String getTagSelectionMemento() {
		return "tagSelection";
	}
	
	public abstract void loadSavedFilter(String url);

	public abstract void deleteSavedFilter(String url);
	
	public abstract void renameSavedFilter(String oldName, String newName);

	
	/**
	 * Reads back what saveState wrote: folder and tag selections go to the pending lists, while
	 * sort, grouping, display mode and sidebar width are applied at once.
	 */
	public void restoreState(IMemento memento) {
		IMemento selectionMem = null;
		// Folders are read only when no folders are pending already.
		if (primGetSelectedFolders().isEmpty())
		{
			selectionMem = memento.getChild(getFolderSelectionMemento());
			if (selectionMem != null) {
				IMemento[] folderMems = selectionMem.getChildren("folder"); //$NON-NLS-1$
				for (int i = 0; i < folderMems.length; i++) {
					String url = folderMems[i].getString("url"); //$NON-NLS-1$
					// A folder entry with no url, written for the project root, becomes null;
					// malformed URLs are skipped.
					if (url == null) {
						selectFolders.add(null);
					} else {
						try {
							FolderTag folder = primCreateFolderForRestore(url);
							selectFolders.add(folder);
						} catch (MalformedURLException e) {
							// ignore
						}
					}
				}
			}
		}

		// Restored tags are added to whatever tags are already pending.
		selectionMem = memento.getChild(getTagSelectionMemento());
		if (selectionMem != null) {
			IMemento[] tagMems = selectionMem.getChildren("tag"); //$NON-NLS-1$
			for (int i = 0; i < tagMems.length; i++) {
				String url = tagMems[i].getString("url"); //$NON-NLS-1$
				try {
					Tag tag = new Tag(new URL(url));
					selectTags.add(tag);
				} catch (MalformedURLException e) {
					// ignore
				}
			}
		}

		selectionMem = memento.getChild(getAttributeFilterMemento());

		if (selectionMem != null && attributeFilters != null) {
			for (FilterByAttribute attr : attributeFilters) {
				// Each filter is cleared before restoring, so values from the memento replace the
				// old ones instead of merging.
				attr.removeFilter(false);
				attr.restoreState(selectionMem);
			}
		}

		// Any failure while reading the sort falls back to sorting by name and is logged.
		try {
			selectionMem = memento.getChild(getSortByKey());
			if (selectionMem != null) {
				String sortName = selectionMem.getString("fieldName"); //$NON-NLS-1$
				String sortNamespace = selectionMem.getString("fieldNamespace"); //$NON-NLS-1$
				// A missing namespace is read as the empty string.
				if (sortNamespace == null)
					sortNamespace = ""; //$NON-NLS-1$

				String sortType = selectionMem.getString("fieldType"); //$NON-NLS-1$
				String sortAscending = selectionMem.getString("sortAscending"); //$NON-NLS-1$

				if (sortType != null) {
					AttributeType type = AttributeType.valueOf(sortType);

					if (sortName != null && type != null) {
						sortBy = new ArtifactControlListEvent.SortBy(sortName, sortNamespace, type);
						// Ascending only when the stored text equals "true"; a missing value gives
						// descending.
						sortBy.setAscending(Boolean.TRUE.toString().equals(sortAscending));
						getArtifactListControlsFigure().setSortBy(sortBy);
					}
				} else {
					// Without a field type the sort is looked up by name, falling back to name
					// when unknown.
					sortBy = ArtifactControlListEvent.SortBy.get(sortName);
					if (sortBy == null)
						sortBy = ArtifactControlListEvent.SortBy.name;
				}
			}
		} catch (Exception ex) {
			RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), ex);
			sortBy = ArtifactControlListEvent.SortBy.name;
		}

		selectionMem = memento.getChild(getGroupByKey());
		if (selectionMem != null) {
			String group = selectionMem.getString(ArtifactControlListEvent.GroupBy.class.getSimpleName());
			if (group != null) {
				// valueOf throws IllegalArgumentException for a name that is not a GroupBy
				// constant, and this block has no catch.
				groupBy = ArtifactControlListEvent.GroupBy.valueOf(group);
				getArtifactListControlsFigure().setGroupBy(groupBy);
			}
		}

		selectionMem = memento.getChild(getDisplayModeKey());
		if (selectionMem != null) {
			String display = selectionMem.getString(ArtifactControlListEvent.DisplayMode.class.getSimpleName());
			if (display != null) {
				currentDisplayMode = ArtifactControlListEvent.DisplayMode.valueOf(display);
				getArtifactListControlsFigure().setDisplayMode(currentDisplayMode);
			}
		}
		
		// A stored width is applied at once when the sidebar exists; otherwise it waits in the
		// field for createControl.
		IMemento viewCustomizationsMem = memento.getChild(primGetViewCustomizationsMemento());

		if (viewCustomizationsMem != null) {
			Integer filterPaneWidth = viewCustomizationsMem.getInteger("filterPaneWidth");
			if (filterPaneWidth != null) {
				userSpecifiedFilterPaneWidth = filterPaneWidth;
				if (form != null) {
					FormData fData = (FormData)form.getLayoutData();
					configureFilterPaneLayoutData(fData);
					form.setLayoutData(fData);
					form.getParent().layout(); // force page re-layout
				}
			}
		}

	}

	/**
	 * Pages can override this to build restored folders differently.
	 */
	protected FolderTag primCreateFolderForRestore(String url) throws MalformedURLException {
		return new FolderTag(new URL(url));
	}

	/**
	 * Applies a saved filter: pending folder and tag selections, attribute filters, sort,
	 * grouping, display mode and columns, then a refresh.
	 */
	public void restoreState(SavedFilter savedFilter) {

		// Get flag
		enableRestoreMode();

		// Placeholder resource URI for reading the saved folders and tags
		URI dummyResource = getRandomResourceURI();
		// Folders and tags are read from the saved filter against a random resource URI from the
		// subclass.
		selectFolders = savedFilter.getFilterFolders(dummyResource);
		selectTags = savedFilter.getFilterTags(dummyResource);

		// Clear the tag selection when the saved filter has no tags
		if (selectTags.size() == 0) {
			// With no tags in the saved filter the tag selection is cleared without an event, so
			// old tags do not stay active.
			tagViewer.clearSelection();
		}

		// Clear the attribute filters, then restore them from the saved filter
		for (FilterByAttribute attr : attributeFilters) {
			// Each attribute filter is cleared before restoring, so only the saved values remain.
			attr.removeFilter(false);
			attr.restoreState(savedFilter);
		}

		// The controls figure is updated too, so the sort, group and display controls show the
		// restored values.
		sortBy = savedFilter.getSortBy();
		getArtifactListControlsFigure().setSortBy(sortBy);

		groupBy = savedFilter.getGroupBy();
		getArtifactListControlsFigure().setGroupBy(groupBy);

		currentDisplayMode = savedFilter.getDisplayMode();
		getArtifactListControlsFigure().setDisplayMode(currentDisplayMode);

		// Saved columns go to the table or thumbnail column list according to the restored mode;
		// none saved means the factory defaults for that mode.
		if (savedFilter.getDashboardColumns() != null
				&& savedFilter.getDashboardColumns().size() > 0) {
			if (currentDisplayMode == DisplayMode.table) {
				dashboardListColumns = savedFilter.getDashboardColumns();
				applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
			} else {
				dashboardThumnailsColumns = savedFilter.getDashboardColumns();
				applyColumnPropertiesChangesToDashboardThumbnails(dashboardThumnailsColumns);
			}
		} else {
			if (currentDisplayMode == DisplayMode.table) {
				applyColumnPropertiesChangesToDashboardList(null);
			} else {
				applyColumnPropertiesChangesToDashboardThumbnails(null);
			}
		}
		// The folder part gets the saved selection directly and refreshes.
		FolderTreeViewer folderViewer = getFolderViewer();
		if (folderViewer != null) {
			FilterByFolderPart filterFolderPart = (FilterByFolderPart) folderViewer
					.getContents();
			filterFolderPart.setSelectedFolders(selectFolders);
			filterFolderPart.refresh();
		}
		refreshFilterSections();
		// The refresh queues a job; the restore flag drops as soon as this call returns, before
		// the job runs.
		refresh();
		disableRestoreMode();
	}

	/**
	 * Reacts to the list controls. args[0] holds the SortBy, GroupBy or DisplayMode; for
	 * groupAndSort args[1] holds the SortBy; for highlight, args[0] is the mode and args[1] a
	 * Boolean on/off.
	 */
	public void handleEvent(ArtifactControlListEvent e) {
		// Current contents are read first, because every branch that re-sorts works on the results
		// already shown.
		Object model = artifactsViewer.getContents().getModel();
		if (Type.sort == e.type) {
			sortBy = (SortBy) e.args[0];
			Results results = getResults(model);
			if (results != null) {
				updateArtifactsViewerContents(groupAndSortResults(results));
				createAndScheduleHighlightEntriesJob();
			}
			resetSavedFiltersSelection();

		} else if (Type.group == e.type) {
			groupBy = (GroupBy) e.args[0];
			// A new grouping first makes visible the type or last-modified-by columns no longer
			// grouped on, then pushes the columns to the factory.
			updateColumnVisibility();
			updateFactoryColumnProperties();
			Results results = getResults(model);
			if (results != null) {
				updateArtifactsViewerContents(groupAndSortResults(results));
				createAndScheduleHighlightEntriesJob();
			}
			else {
				updateHeaderContents();
			}
			resetSavedFiltersSelection();
		} else if (Type.groupAndSort == e.type) {
			groupBy = (GroupBy) e.args[0];
			updateFactoryColumnProperties();
			sortBy = (SortBy) e.args[1];
			Results results = getResults(model);
			if (results != null) {
				updateArtifactsViewerContents(groupAndSortResults(results));
				createAndScheduleHighlightEntriesJob();
			}
			else {
				updateHeaderContents();
			}
			resetSavedFiltersSelection();
		} else if (Type.displayMode == e.type) {
			currentDisplayMode = (DisplayMode) e.args[0];
			updateArtifactsViewerEditPartFactory();
			updateArtifactsViewerContents(model);
			createAndScheduleHighlightEntriesJob();
			
			resetSavedFiltersSelection();

		} else if (Type.highlight == e.type) {
			// The manager for this highlight mode; unknown modes are ignored.
			IHighlightEntryConditionManager condManager = highlightManagers.get(e.args[0]);
			
			// sanity
			if (condManager != null)
			{
				// Any active condition is removed first, so turning a mode on twice does not stack
				// conditions.
				HighlightEntriesJob.IHighlightEntryCondition cond = condManager.getCondition();
				if (cond != null)
				{
					highlightEntriesJob.removeHighLightCondition(cond);
					condManager.setCondition(null);
				}
				// A new condition is created only when the mode is switched on.
				if ((Boolean)e.args[1]) {
					cond = condManager.createCondition();
					highlightEntriesJob.addHighlightCondition(cond);
				}
				// The job reruns over the list in both cases, so removals are painted as well.
				highlightEntriesJob.schedule(artifactsViewer.getRootEditPart());
			}
		} else if (Type.customize == e.type) {
			runCustomizationDialog();
		} else if (Type.reporting == e.type) {
			runReporting();
		}
	}

	protected void runReporting() {

	}

	/**
	 * Unwraps a ResultsChildProvider; other models such as the no-results text give null.
	 */
	private Results getResults(Object model) {
		if (model instanceof Results) {
			return (Results) model;
		}
		if (model instanceof ResultsChildProvider) {
			return ((ResultsChildProvider) model).getResults();
		}

		return null;
	}

	/**
	 * Reapplies highlight conditions to the parts after the list contents change.
	 */
	private void createAndScheduleHighlightEntriesJob() {
		highlightEntriesJob.schedule(artifactsViewer.getRootEditPart());
	}

	protected String getSortByKey() {
		return "artifactTabSortBy";
	}

	protected String getGroupByKey() {
		return "artifactTabGroupBy";
	}

	protected String getDisplayModeKey() {
		return "artifactTabDisplayMode";
	}

	public void setFocus() {
		// The first focus performs the deferred initialize; reporting the count again lets the
		// status reflect this page.
		initialize();
		composite.setFocus();
		artifactCountChanged(numArtifactsShown);
	}

	/**
	 * Table entry parts get the page's attribute groups helper after creation.
	 */
	protected EditPart createEntryPart(Entry model,
			Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			GroupBy groupBy,Map<CalmFilter, List<ClientLink>> filteredLinks) {
		EntryPart part =  new EntryPart(model, folderCache, tagCache, groupBy,filteredLinks);
		part.setAttributeGroupsHelper(primGetAttributeGroupsHelper());
		return part;
	}

	/**
	 * Entry details parts come from the subclass and get the same helper.
	 */
	protected EditPart createEntryDetailsPart(Entry model,
			Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			GroupBy groupBy,Map<CalmFilter, List<ClientLink>> filteredLinks) {
		EntryDetailsPart part =  primCreateEntryDetailsPart(model, folderCache, tagCache, groupBy,filteredLinks);
		part.setAttributeGroupsHelper(primGetAttributeGroupsHelper());
		return part;
	}

	protected abstract EntryDetailsPart primCreateEntryDetailsPart(Entry model,
			Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			GroupBy groupBy,Map<CalmFilter, List<ClientLink>> filteredLinks);
	
	protected EditPart createEntryThumbnailsPart(Entry model,
			GroupBy groupBy) {
		
		return new EntryThumbnailPart(model, groupBy);
	}

	/**
	 * Runs once until the next refresh clears initialized: it fixes the viewport's preferred size
	 * to the canvas bounds and refreshes if one was deferred.
	 */
	public void initialize() {
		if (!this.initialized) {
			this.initialized = true;
			if (artifactsViewer != null) {
				FigureCanvas c = (FigureCanvas) artifactsViewer.getControl();
				Rectangle r = c.getBounds();

				 c.getViewport().setPreferredSize(
						 new Dimension(r.width, r.height));
				 c.layout(true);
			}
			// True after construction, and after a refresh called with reloading off.
			if (needRefreshOnInitialize) {
				refresh();
			}
		}
	}

	protected abstract void addContextSensitiveHelp(Control c);

	/**
	 * Pages override this to add default criteria and report whether they count as a filter.
	 */
	protected boolean applyDefaultFilter(ArtifactsPageFilterCriteria criteria) {
		return false;
	}

	/**
	 * Bold variant of the top composite's font, made through the resource manager.
	 */
	protected Font getBoldFont() {
		return EditorUtil.createFont(composite.getFont(), resourceManager,
				SWT.NORMAL, SWT.BOLD);
	}

	public List<FolderTag> primGetSelectedFolders() {
		return selectFolders;
	}

	public TreeItem[] getCachedSelection() {
		return cachedSelection;
	}

	public void setCachedSelection(TreeItem[] selection) {
		this.cachedSelection = selection;
	}

	public FolderTreeViewer getFolderViewer() {
		return this.folderViewer;
	}

	public DashboardFilterViewer getDashboardFilterViewer() {
		return dashboardFilterViewer;
	}

	protected abstract Map<String, List<FolderTag>> primInitializeFolderTreeMap(
			Map<String, FolderTag> folders);

	protected abstract Map<String, ExtendedTag> primInitializePublicTagMap(
			Map<String, ExtendedTag> tags);

	protected abstract void primInitializePrivateTagMap(Map<String, Tag> tags);

	public abstract Project getProject();

	public abstract User[] getUsers();

	public abstract void addProjectSectionChangeListener(
			IProjectSectionChangeListener listener);

	public abstract void removeProjectSectionChangeListener(
			IProjectSectionChangeListener listener);

	/**
	 * @param filterName
	 * @return true if that saved filter is already defined
	 */
	public boolean savedFilterAlreadyDefined(String filterName) {
		// A name counts as defined only if the cache holds a non-null filter for it.
		if (savedFilterCache.get(filterName) != null)
			return true;
		return false;
	}

	/**
	 * Removes one dashboard filter: folders and tags by deselecting the matching part, other types
	 * by offering it to every attribute filter.
	 */
	public void clearFilter(DashboardFilter filter) {
		resetSavedFiltersSelection();
		if (DashboardFilterTypes.Folder == filter.getDashboardFilterType()) {
			// Special handling for root node
			if ("root".equals(filter.getDashboardFilterValue())) {
				// The root filter deselects the root part if it is selected, or clears the whole
				// selection when the viewer reports none.
				List<?> selectedParts = folderViewer.getSelectedEditParts();
				if (selectedParts != null) {
					for (Object selectedPart : selectedParts) {
						if (selectedPart instanceof FilterByFolderRootPart) {		
							folderViewer.deselect((EditPart) selectedPart);		
							break;
						}
					}
				}
				else {
					folderViewer.deselectAll();
				}
				
				// The event is fired explicitly, which leads to a reload through selectionChanged.
				folderViewer.fireSelectionChanged();
				return;
			}

			// Other folder filters are matched by URL against the filter id, which
			// refreshAppliedFilters set to the folder URL.
			FilterByFolderPart filterByFolderPart = (FilterByFolderPart) folderViewer
					.getContents();
			List<FilterFolderAbstractPart> allChildren = filterByFolderPart
					.getAllChildren();

			for (FilterFolderAbstractPart child : allChildren) {
				if (child.getModel() instanceof FolderTag) {
					FolderTag folderTag = (FolderTag) child.getModel();

					URL url = folderTag.getURL();
					if (url != null && url.toString().equals(filter.getId())) {
						folderViewer.deselect(child);
						folderViewer.fireSelectionChanged();
						return;
					}
				}
			}
		} else if (DashboardFilterTypes.Tag == filter.getDashboardFilterType()) {
			// Tags sit two levels down: group parts under the container, tag parts under each
			// group.
			FilterByTagContainerPart containerTagPart = (FilterByTagContainerPart) tagViewer
					.getContents();
			List<EditPart> children = containerTagPart.getChildren();
			for (Object tC : children) {
				if (tC instanceof FilterByTagPart) {
					List<EditPart> tagsCs = ((FilterByTagPart) tC)
							.getChildren();
					for (Object tagGC : tagsCs) {
						if (tagGC instanceof FilterTagPart) {
							FilterTagPart filterTagPart = (FilterTagPart) tagGC;
							Tag tag = filterTagPart.getModel();

							if (tag.getURL() != null
									&& tag.getURL().toString().equals(
											filter.getId())) {
								tagViewer.deselect(filterTagPart);
								tagViewer.fireSelectionChanged();
								return;
							}
						}
					}
				}
			}
		} else {
			// Each attribute filter clears the filter only if it owns it.
			for (FilterByAttribute attrFilter : attributeFilters) {
				attrFilter.clearFilter(filter);
			}
		}
	}

	public abstract SavedFilter.SavedFilterType getSavedFiltersType();
	
	/**
	 * Synchronized, since the flag is read by resetSavedFiltersSelection and set during
	 * restoreState.
	 */
	protected synchronized void enableRestoreMode()
	{
		restoringMode = true;
	}
	
	protected synchronized void disableRestoreMode()
	{
		restoringMode = false;
	}
	
	protected synchronized boolean isRestoring()
	{
		return restoringMode;
	}
	
	/**
	 * Clears the selection of Saved Filters from the dropdown list menu.
	 */
	public void resetSavedFiltersSelection() {
		// nothing to clear while a saved filter is being restored
		if (isRestoring())
			return;
		// Clears without an event, so a reset does not itself trigger a reload.
		if (savedFilterViewer != null) {
			savedFilterViewer.clearSelection();
		}
	}

	/**
	 * The column left out of the table when grouping by it; noGroup gives null, meaning no column
	 * is left out.
	 */
	private ColumnIdentifier getSkipColumnIdentifier(GroupBy groupBy) {
		switch (groupBy) {
		case type:
			return new ColumnIdentifier(SortBy.type.getFieldName(),
					AttributeType.STRING);
		case lastModifiedBy:
			return new ColumnIdentifier(
					SortBy.lastModifiedBy.getFieldName(),
					AttributeType.STRING);
		}
		return null;
	}

	/**
	 * Makes visible whichever of the type and last-modified-by columns is not the current
	 * grouping; without grouping both become visible.
	 */
	private void updateColumnVisibility() {
		// Show the column that is not grouped by
		{
			DashboardColumn dashboardColumn = null;

			switch (groupBy) {
			case type:
				dashboardColumn = dashboardListColumns
						.getColumn(getSkipColumnIdentifier(GroupBy.lastModifiedBy));
				if (dashboardColumn != null)
					dashboardColumn.setVisible(true);
				break;
			case lastModifiedBy:
				dashboardColumn = dashboardListColumns
						.getColumn(getSkipColumnIdentifier(GroupBy.type));
				if (dashboardColumn != null)
					dashboardColumn.setVisible(true);
				break;
			default:
				dashboardColumn = dashboardListColumns
						.getColumn(getSkipColumnIdentifier(GroupBy.lastModifiedBy));
				if (dashboardColumn != null)
					dashboardColumn.setVisible(true);
				dashboardColumn = dashboardListColumns
						.getColumn(getSkipColumnIdentifier(GroupBy.type));
				if (dashboardColumn != null)
					dashboardColumn.setVisible(true);
				break;

			}
		}
	}
	/**
	 * Opens the column dialog for the current mode, first waiting for metadata loading to finish.
	 */
	public void runCustomizationDialog() {

		
		// wait for the metadata to load before bringing up the columns dialog
		boolean cancelled = false;
		if (isLoadingMetaData()) {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell());
			
			try {
				// Polls every 250 ms under a cancellable progress dialog; cancelling throws
				// InterruptedException and no dialog opens.
				progressMonitorDialog.run(true, true,
						new IRunnableWithProgress() {

							@Override
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException {
								monitor.beginTask(RDMUIMessages.Loading, -1);
								while (isLoadingMetaData()) {
									if (monitor.isCanceled())
										throw new InterruptedException();
									Thread.sleep(250);
								}
							}

						});
			} catch (InvocationTargetException e1) {
			} catch (InterruptedException e1) {
				// A failure inside the runnable is ignored and the dialog still opens.
				cancelled = true;
			}
		}
		if (!cancelled) {
			
		if (currentDisplayMode == DisplayMode.table) {
			// The wait cursor covers building the dialog, since getDashboardListColumns may sync
			// with the server.
			artifactsComposite.getParent().setCursor(Cursors.WAIT);
			ArtifactsListAttributesEditDialog dlg = new ArtifactsListAttributesEditDialog(
					Display.getDefault().getActiveShell(), this,
					ExplorerMessages.AbstractArtifactsPage_6,
					getDashboardListColumns());
			artifactsComposite.getParent().setCursor(Cursors.ARROW);
			
			// Changes are applied and the list redrawn only on OK with updated properties.
			if (dlg.open() == Window.OK && dlg.arePropertiesUpdated()) {
				applyColumnPropertiesChangesToDashboardList(dlg
						.getModifiedColumnList());
				refreshArtifactsListVisual();
			}
		} else {
			// Thumbnail and thumbnail list modes share the thumbnails dialog and column list.
			artifactsComposite.getParent().setCursor(Cursors.WAIT);
			ArtifactsThumbnailsAttributesEditDialog dlg = new ArtifactsThumbnailsAttributesEditDialog(
					Display.getDefault().getActiveShell(), this,
					ExplorerMessages.AbstractArtifactsPage_6,
					getDashboardThumbnailsColumns());
			artifactsComposite.getParent().setCursor(Cursors.ARROW);
			if (dlg.open() == Window.OK && dlg.arePropertiesUpdated()) {
				applyColumnPropertiesChangesToDashboardThumbnails(dlg
						.getModifiedColumnList());
				refreshArtifactsListVisual();
			}

		}
	}
	}
	
	
	/**
	 * Action that opens the column customization dialog through runCustomizationDialog.
	 */
	public IAction getColumnCustomizationAction() {
		IAction action = new CustomizeColumnPropertiesAction(primGetWorkbenchPart(),this);
		action.setText(ExplorerMessages.AbstractArtifactsPage_7);		
		return action;
	}

	public boolean isLoadingMetaData() {
		return loadingMetaData;
	}
	
	/**
	 * Let the artifact list viewer 'visit' (accept) an updated entity.
	 * The artifact list is refreshed if any of its entries changed.
	 * @param updater a visiting entity
	 */
	public void accept(final IArtifactListUpdater updater) {
		
		// Do the artifact list update visitation (which operates on the EditParts)
		if(accept(updater, artifactsViewer.getContents()))
			Display.getDefault().asyncExec(new Runnable(){
				// The redraw is posted with asyncExec, so it runs on the UI thread after the walk.
				public void run(){
					refreshArtifactsListVisual();
				}
			});
	}
	
	/**
	 * Recursively walk through the edit part tree and let the updater visit
	 * each results list and entry.
	 * @return whether the list needs a refresh
	 */
	private boolean accept(IArtifactListUpdater updater, EditPart part){
		// Visits the part's results or entry, then recurses into the children. accept stands left
		// of ||, so every child is visited even after a change was found.
		boolean refresh = false;

		// get the model type of this EditPart
		Object model = part.getModel();	
		// Providers are unwrapped so their results are offered as an entry list.
		if (model instanceof ResultsChildProvider)
			model = ((ResultsChildProvider)model).getResults();
		
		if(model instanceof Results)
			refresh = updater.acceptEntryList(((Results)model).getEntries());
		else if(model instanceof Entry)
			refresh = updater.acceptEntry((Entry)model);
		
		// recursively make sure we ask each node in the tree
		for(Object child : part.getChildren())
			refresh = accept(updater, (EditPart)child) || refresh;
		
		return refresh;
	}

	/**
	 * Force an update to the known Sort By / Show By options from the current
	 * Project configuration.
	 */
	private void updateSortingOptions() {
		// The list controls get the project's attribute columns and group names as sort and group
		// options.
		getArtifactListControlsFigure().setAttributeColumns(getProjectAttributeColumns().getAttributeColumnIdentifiers(false));
		getArtifactListControlsFigure().setAttributeGroupNames(getProjectAttributeGroupNames());
	}

	/**
	 * Table factory holding column layout state for every part it makes, set by
	 * updateFactoryColumnProperties and reset by the factory default path.
	 */
	private class ArtifactListTableEditPartFactory implements EditPartFactory {
		int[] customOffsets;
		Map<ColumnIdentifier, Integer> columnsOrder;
		Map<ColumnIdentifier, String> attributeDescriptors;
		private Map<ColumnIdentifier, String> baseColumnDescriptors;
		Map<ColumnIdentifier, DashboardColumn> calmDescriptors;
		
		ArtifactListTableEditPartFactory(){
			
		}
		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results){
				ResultsChildProvider searchResults = new ResultsChildProvider((Results)model);
				// The grouping is read from the page when the part is created, so parts use the
				// grouping current at that moment.
				ArtifactListEditPart ep = new ArtifactListEditPart((ChildProvider)searchResults, groupBy);
				ep.setCustomOffsets(customOffsets);
				if (columnsOrder != null)
					ep.setColumnsOrder(columnsOrder);
				
				if (null != baseColumnDescriptors)
					ep.setBaseColumnDescriptors(baseColumnDescriptors);
				
				if (null != attributeDescriptors)
					ep.setAttributeDescriptors(attributeDescriptors);

				if (null != calmDescriptors)
					ep.setCalmDescriptors(calmDescriptors);
				
				return ep;
			}else if (model instanceof EntryGroup){
				EntryGroupPart grp = new EntryGroupPart((EntryGroup)model, groupBy);
				grp.setCustomOffsets(customOffsets);
				if (columnsOrder != null)
					grp.setColumnsOrder(columnsOrder);
				
				if (null != baseColumnDescriptors)
					grp.setBaseColumnDescriptors(baseColumnDescriptors);

				
				if (null != attributeDescriptors)
					grp.setAttributeDescriptors(attributeDescriptors);

				if (null != calmDescriptors)
					grp.setCalmDescriptors(calmDescriptors);
				
				return grp;
			}else if (model instanceof Entry){
				
				// Entry parts come from the page, and receive the folder and tag caches and the
				// links found by the load job.
				EditPart ep = AbstractArtifactsPage.this.createEntryPart((Entry)model, folderCache, tagCache, groupBy, filteredLinks);
				
				
				// pass the table layout on to requirement entries
				if (ep instanceof RequirementsEntryPart){
					// Only requirement entry parts receive the table layout settings.
					RequirementsEntryPart entryPart = (RequirementsEntryPart)ep;
					entryPart.setCustomOffsets(customOffsets);
					if (columnsOrder != null)
						entryPart.setColumnsOrder(columnsOrder);
					
					if (null != attributeDescriptors)
						entryPart.setAttributeDescriptors(attributeDescriptors);
					
					if (null != calmDescriptors)
						entryPart.setCalmDescriptors(calmDescriptors);
				}				
				
				return ep;
			}else if (model instanceof String){
				// Text models such as the no-results message become message parts.
				return new MessageEditPart((String)model);
			}else
				return primCreateTableEditPart(model, groupBy, statusMessage);
		}

		public int[] getCustomOffsets() {
			return customOffsets;
		}

		public void setCustomOffsets(int[] customOffsets) {
			this.customOffsets = customOffsets;
		}
		public void setColumnsOrder(Map<ColumnIdentifier, Integer> columnsOrder) {
			this.columnsOrder = columnsOrder;
		}
		public Map<ColumnIdentifier, Integer> getColumnsOrder() {
			return columnsOrder;
		}
		public Map<ColumnIdentifier, String> getAttributeDescriptors() {
			return attributeDescriptors;
		}
		public void setAttributeDescriptors(
				Map<ColumnIdentifier, String> attributeDescriptors) {
			this.attributeDescriptors = attributeDescriptors;
		}
		public Map<ColumnIdentifier, String> getBaseColumnDescriptors() {
			return baseColumnDescriptors;
		}
		public void setBaseColumnDescriptors(
				Map<ColumnIdentifier, String> baseColumnDescriptors) {
			this.baseColumnDescriptors = baseColumnDescriptors;
		}
		public Map<ColumnIdentifier, DashboardColumn> getCalmDescriptors() {
			return calmDescriptors;
		}
		public void setCalmDescriptors(
				Map<ColumnIdentifier, DashboardColumn> calmDescriptors) {
			this.calmDescriptors = calmDescriptors;
		}
	}

	private class ArtifactListThumbnailListTableEditPartFactory implements
			EditPartFactory {
		ArtifactListThumbnailListTableEditPartFactory(){
			
		}
		/**
		 * Factory for the thumbnail list mode; unknown models go to
		 * primCreateThumbnailListEditPart.
		 */
		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results){
				return new ArtifactDetailsEditPart((ChildProvider)new ResultsChildProvider((Results)model), groupBy);
			}else if (model instanceof EntryGroup){
				return new EntryGroupDetailsPart((EntryGroup)model, groupBy);
			}else if (model instanceof Entry){
				return AbstractArtifactsPage.this.createEntryDetailsPart((Entry)model, folderCache, tagCache, groupBy, filteredLinks);
			}else if (model instanceof String){
				return new MessageEditPart((String)model);
			}else
				return primCreateThumbnailListEditPart(model, groupBy, statusMessage);
		}
	};

	private class ArtifactListThumbnailsPartFactory implements EditPartFactory {
		ArtifactListThumbnailsPartFactory(){
			
		}
		/**
		 * Factory for thumbnail mode; result and group parts get the viewer control, and unknown
		 * models go to primCreateThumbnailsEditPart.
		 */
		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results){
				return new ArtifactThumbnailsEditPart((Results)model, groupBy, artifactsViewer.getControl());
			}else if (model instanceof EntryGroup){
				return new EntryGroupThumbnailsPart((EntryGroup)model, groupBy, artifactsViewer.getControl());
			}else if (model instanceof Entry){
				return AbstractArtifactsPage.this.createEntryThumbnailsPart((Entry)model, groupBy);
			}else if (model instanceof String){
				return new MessageEditPart((String)model);
			}else
				return primCreateThumbnailsEditPart(model, groupBy, statusMessage, artifactsViewer.getControl());
		}
	};

	
	/**
	 * Viewer for the active dashboard filters; clicking a filter's clear image runs the clear
	 * action.
	 */
	public class DashboardFilterViewer extends ScrollingGraphicalViewer {
		/**
		 * Lowered by subclasses to mute selection events while code changes the selection.
		 */
		protected boolean fireSelectionChanged = true;
		
		FigureCanvas canvas;
		com.ibm.rdm.repository.client.Project project;
		ActionRegistry actionRegistry;
		
		public DashboardFilterViewer(Composite composite, com.ibm.rdm.repository.client.Project project, EditorPart editorPart, ActionRegistry actionRegistry) {
			this.project = project;
			this.actionRegistry = actionRegistry;
			// The clear action is registered before the context menu that looks it up.
			createDashboardFilterViewerActions();
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The parent composite is given a height hint of 72 px.
			gd.heightHint = 72;
			composite.setLayoutData(gd);
			canvas = (FigureCanvas)createControl(composite);
			gd = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
			canvas.setLayoutData(gd);
			canvas.getViewport().setContentsTracksWidth(true);
			// The vertical scroll bar is always shown and the horizontal one never.
			canvas.setVerticalScrollBarVisibility(FigureCanvas.ALWAYS);
			canvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
			
			setRootEditPart(new ScalableRootEditPart());
			setEditDomain(new DashboardFilterViewerEditDomain(editorPart, actionRegistry));
			setContextMenu(new ActionableDashboardFilterContextMenuProvider(this, actionRegistry));
		}

		protected void createDashboardFilterViewerActions(){
			IAction action = new ClearDashboardFilterAction(AbstractArtifactsPage.this, this);
			actionRegistry.registerAction(action);
		}
		
		public void setCanvasLayout(GridData layoutData) {
			canvas.setLayoutData(layoutData);
		}
		
		public void setCanvasBorder(Border border) {
			canvas.setBorder(border);
		}
		
		public ArrayList<DashboardFilterPart> getSelectedDashboardFilters() {
			StructuredSelection selection = (StructuredSelection)getSelection();
			if (selection.size() == 0)
				return null;
			
			// When the only selected item is not a DashboardFilterPart, this also returns null. A
			// single DashboardFilterPart goes on to the loop, which then returns a list holding
			// it.
			if (selection.size() == 1){
				AbstractEditPart part = (AbstractEditPart)selection.getFirstElement(); 
				if (!(part instanceof DashboardFilterPart))
					return null;
			}
			
			// go through the selection and keep the dashboard filter parts
			List selectedItems = selection.toList();
			// A multi-selection without dashboard filter parts returns an empty list.
			ArrayList<DashboardFilterPart> parts = new ArrayList<DashboardFilterPart>(selectedItems.size());
			for(Object part:selectedItems){
				if (part instanceof DashboardFilterPart){
					DashboardFilterPart dashboardFilterPart = (DashboardFilterPart)part;
					parts.add(dashboardFilterPart);
				}
			}
			return parts;
		}
		
		public void updateSelection(ISelection selection) {
			super.setSelection(selection);
		}
		
		/**
		 * Selecting a part that is already selected deselects it; parts other than dashboard
		 * filters are ignored.
		 */
		@Override
		public void select(EditPart editpart) {
			if (!(editpart instanceof DashboardFilterPart)){
				return;
			}
			
			// toggle the selection of the given filter part
			int selectedIndex = getSelectedEditParts().indexOf(editpart);
			if (-1 != selectedIndex)
				super.deselect(editpart); // just unselect it
			else
				super.select(editpart); // add to selection
		}
		
		public com.ibm.rdm.repository.client.Project getProject() {
			return this.project;
		}
		
		/**
		 * A specific EditDomain for handling a single click on a dashboard filter part
		 */
		public class DashboardFilterViewerEditDomain extends DefaultEditDomain {
			ActionRegistry actionRegistry; 
			/**
			 * Handles clicks on the dashboard filter list.
			 */
			public DashboardFilterViewerEditDomain(IEditorPart editorPart, ActionRegistry actionRegistry) {
				super(editorPart);
				this.actionRegistry = actionRegistry;
			}
			@Override
			public void mouseDown(MouseEvent mouseEvent, EditPartViewer viewer) {
				// Buttons other than left and right keep the default handling.
				if (mouseEvent.button != 1 && mouseEvent.button != 3) {
					super.mouseDown(mouseEvent, viewer);
					return;
				}
				
				// make sure selection is on a dashboard filter part
				Point eventPoint = new Point(mouseEvent.x, mouseEvent.y);
				// The part under the pointer is found at the click point.
				EditPart editPart = viewer.findObjectAt(eventPoint);
				
				if (editPart instanceof DashboardFilterPart){
					DashboardFilterPart dashPart = (DashboardFilterPart)editPart;
					IFigure fig = dashPart.getFigure().findFigureAt(eventPoint);
					// a click on the label only focuses the part
					if (fig instanceof org.eclipse.draw2d.Label) {
						// A click on a filter's label only focuses the part.
						viewer.setFocus(editPart);
						return;
					} else if (mouseEvent.button == 1) {	// left click
						
						// set focus on the part and run the clear filter action
						viewer.setFocus(editPart);
						// A left click elsewhere on the part runs the clear action if it is
						// registered and enabled; a right click clears focus. Left or right clicks
						// outside a filter part skip the default handling.
						IAction action = actionRegistry.getAction("rdm.ui.dashboardfilter.clear");
						if(action != null && action.isEnabled())
							action.run();
							
						return;
					} else
						viewer.setFocus(null);
				}
			}
			
			/**
			 * Shows a hand over a filter's image and an arrow elsewhere, clearing focus when no
			 * filter is under the pointer.
			 */
			@Override
			public void mouseMove(MouseEvent mouseEvent, EditPartViewer viewer) {
				Point eventPoint = new Point(mouseEvent.x, mouseEvent.y);
				EditPart editPart = viewer.findObjectAt(eventPoint);
				
				if (!(editPart instanceof DashboardFilterPart)){
					viewer.setFocus(null);
				}
				else {
					DashboardFilterPart dashPart = (DashboardFilterPart)editPart;
					IFigure fig = dashPart.getFigure().findFigureAt(eventPoint);
					if (fig instanceof ImageFigure)
						viewer.setCursor(Cursors.HAND);
					else
						viewer.setCursor(Cursors.ARROW);
				}
				super.mouseMove(mouseEvent, viewer);
			}
		}
	}

	/**
	 * Folder tree that keeps a cached SWT selection, shows taller rows and can mute its selection
	 * events.
	 */
	public class FolderTreeViewer extends TreeViewer {
		
		/**
		 * Package-visible so the metadata job can mute events while it rebuilds the tree.
		 */
		boolean fireSelectionChanged = true;

		public Control createControl(Composite parent, FormToolkit toolkit) {
			Tree tree = (Tree) super.createControl(parent);
	    	//when a node holding a selected descendant collapses, select the node itself
	    	tree.addListener(SWT.Collapse, new Listener() {
				
				@Override
				public void handleEvent(Event e) {
					// When a node collapses over a cached selected descendant, the node itself is
					// selected so the selection stays visible.
					TreeItem item = (TreeItem)e.item;					
					List<TreeItem> allChildren = getAllChildren(item);
					for (int i=0; i<cachedSelection.length; i++) {
						TreeItem selected = cachedSelection[i];
						if (allChildren.contains(selected)) {
					    	item.getParent().select(item);
					    	break;
						}
					}
				}
			});
			
	    	//remember the current tree selection
	    	tree.addListener(SWT.Selection, new Listener() {
				
				@Override
				public void handleEvent(Event e) {
					TreeItem item = (TreeItem)e.item;					
					// Each SWT selection is cached, and the saved filter highlight is reset.
					cachedSelection = item.getParent().getSelection();
					resetSavedFiltersSelection();
				}
			});
			
	    	//make rows taller than default.  Done by manipulating height of a cell and forcing SWT to
	    	//redo the layout accordingly.
	    	tree.addListener(SWT.MeasureItem, new Listener() {			
    			@Override
    			public void handleEvent(Event event) {
    				// Rows are 1.65 times the font height; e.g. a 15 px font gives 24 px, since
    				// the cast truncates 24.75.
    				event.height = (int) (event.gc.getFontMetrics().getHeight()*1.65);
    				}
    			});
	    	
	    	//color the tree
	    	tree.setForeground(FOLDER_TREE_FOREGROUND);
	    	
	    	return tree;
		}
		
		/**
		 * Collects every descendant, each child followed by its own descendants.
		 */
		protected List<TreeItem> getAllChildren(TreeItem item) {
			ArrayList<TreeItem> allChildren = new ArrayList<TreeItem>();
			
			TreeItem[] children = item.getItems();
			for (int i=0; i<children.length; i++) {
				TreeItem child = children[i];
				allChildren.add(child);
				allChildren.addAll(getAllChildren(child));				
			}
			
			return allChildren;
		}
		
		public void clearSelection() {
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}

		public void updateSelection(StructuredSelection selection) {
			fireSelectionChanged = false;
			super.setSelection(selection);
			fireSelectionChanged = true;			
		}
		
		/**
		 * Copies the selected parts that have tree items into the SWT tree and redraws it.
		 */
		@SuppressWarnings("unchecked")
		protected void showSelection() {
			if (getControl() == null || getControl().isDisposed()) {
				return;
			}
			List selection = getSelectedEditParts();
			Tree tree = (Tree) getControl();
			List treeParts = new ArrayList();
			for (int i = 0; i < selection.size(); i++) {
				TreeEditPart part = (TreeEditPart) selection.get(i);
				if (part.getWidget() instanceof TreeItem) {
					treeParts.add(part);
				}
			}
			TreeItem[] treeItems = new TreeItem[treeParts.size()];
			for (int i = 0; i < treeParts.size(); i++) {
				TreeEditPart part = (TreeEditPart) treeParts.get(i);
				treeItems[i] = (TreeItem) part.getWidget();
			}
			tree.setSelection(treeItems);
			tree.redraw();
		}
		
		@Override
		protected void fireSelectionChanged() {
			if (fireSelectionChanged)
				super.fireSelectionChanged();
			// The tree is updated even while events are muted, so it matches the selected parts.
			showSelection();
		}
		
	}
	
	/**
	 * Loads saved filters, folders, tags and attribute groups for the requested sections, then
	 * updates the filter parts on the UI thread.
	 */
	class GetSavedFiltersFolderTreeAndTagsJob extends Job {
		private List<Section> sectionsToRefresh;
		private boolean refreshAll = false;

		public GetSavedFiltersFolderTreeAndTagsJob(Section... sections) {
			super(ExplorerMessages.ProjectEditor_1);
			this.sectionsToRefresh = Arrays.asList(sections);
			// ALL in the list makes every section count as refreshed.
			this.refreshAll = sectionsToRefresh.contains(Section.ALL);
		}

		public List<Section> getSections() {
			return this.sectionsToRefresh;
		}
		
		protected boolean isRefreshing(Section section) {
			if (refreshAll)
				return true;
			return sectionsToRefresh.contains(section);
		}
		
		protected IStatus run(IProgressMonitor monitor) {
			// Lowered at the end of loading; runCustomizationDialog waits on it.
			loadingMetaData = true;
			
			//set filter status messages
			Display.getDefault().syncExec(new Runnable() {
				// The first runnable sets loading statuses and applies pending selections on the
				// UI thread before the slow loads start.
				public void run() {
					if (dashboardFilterViewer != null && refreshAll)
						setDashboardFilterStatus(ExplorerMessages.AbstractArtifactsPage_3);
					if (savedFilterViewer != null && refreshAll) {
						setSavedFilterStatus(ExplorerMessages.AbstractArtifactsPage_0);
					}
					// Pending tags are seeded; without them the tag part saves its current state.
					if (tagViewer != null && isRefreshing(Section.TAG)) {
						if (selectTags.size() > 0) {
							seedFilterByTagPart();
						} else if (tagViewer != null) {
							// This syncExec is called from the UI thread, so SWT runs the runnable
							// at once.
							final FilterByTagContainerPart filterTagPart = (FilterByTagContainerPart) tagViewer.getContents();
							Display.getDefault().syncExec(new Runnable() {
								
								public void run() {
									filterTagPart.saveState();
								}
							});
						}
						refreshFilterSections();
						refreshAppliedFilters();
						setTagStatus(ExplorerMessages.ProjectEditor_2);						
					}
					if (folderViewer != null && isRefreshing(Section.FOLDER)) {
						if (selectFolders.size() > 0) {
							seedFilterByFolderPart();
						} else if (folderViewer != null) {
							final FilterByFolderPart filterByFolderPart = (FilterByFolderPart)folderViewer.getContents();
							Display.getDefault().syncExec(new Runnable() {
								
								public void run() {
									filterByFolderPart.saveState();
								}
							});
						}
						setFolderStatus(ExplorerMessages.ProjectEditor_3);
					}
				}
			});

			//load cached data
			if (refreshAll) {
				// Saved filters and attribute groups load only for ALL; folders and tags load for
				// their own section.
				doLoadCache();
			}
			//if refreshing folders
			if (isRefreshing(Section.FOLDER)) {
				doLoadFolders();				
			}
			//if refreshing tags
			if (isRefreshing(Section.TAG)) {
				doLoadTags();				
			}
			//if refreshing attribute groups
			if (refreshAll) {
				doLoadAttributeGroups();
			}
			// Cleared before the UI update, so the dialog may open while the parts are still
			// refreshing.
			loadingMetaData = false;
			
			//get parts
			final FilterByFolderPart filterFolderPart = folderViewer == null? null : (FilterByFolderPart) folderViewer.getContents();
			final FilterByTagContainerPart filterTagPart = tagViewer == null? null : (FilterByTagContainerPart) tagViewer.getContents();
			final SavedFilterListContainerPart filterSavedFilterPart = savedFilterViewer == null? null : (SavedFilterListContainerPart) savedFilterViewer.getContents();
			final DashboardFilterListContainerPart filterDashboardFilterPart = dashboardFilterViewer == null? null : (DashboardFilterListContainerPart) dashboardFilterViewer.getContents();
			// Warning computed with no results; the default returns null for that input.
			final WarningMessage message = primGetWarningMessage(null);
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {					
					//stop if the page's controls have already been disposed
					if (dashboardClearBtn != null && dashboardClearBtn.isDisposed()) {
						// Stops if the page was disposed before the runnable ran.
						return;
					}

					if (filterDashboardFilterPart != null && refreshAll) {
						
						// The dashboard list is updated and the clear link enabled only while
						// filters are active.
						filterDashboardFilterPart.refreshSelectedDashboardFilters(dashboardFilterMap);
						setDashboardFilterStatus(""); //$NON-NLS-1$
						dashboardClearBtn.setEnabled(dashboardFilterMap.size() > 0);
						dashboardClearBtn.redraw();
						filterDashboardFilterPart.refresh(dashboardFilterMap);
					}

					if (filterSavedFilterPart != null && refreshAll) {
						filterSavedFilterPart.saveState();
						filterSavedFilterPart.refreshSelectedSavedFilters(savedFilterCache);
						setSavedFilterStatus(""); //$NON-NLS-1$
						filterSavedFilterPart.refresh(savedFilterCache);
					}	
					// Loaded attribute groups reach the attribute value filter when ATTRIBUTE, or
					// ALL, is refreshed.
					if (attributeValuesFilter != null && isRefreshing(Section.ATTRIBUTE)) {
						attributeValuesFilter.initializeAttributeGroups(attributeGroups);
					}
				
					// Selected tags are updated from the new tag maps before the tag list is
					// rebuilt.
					if (filterTagPart != null && isRefreshing(Section.TAG)) {
						filterTagPart.refreshSelectedTags(publicTagMap, privateTagMap);
						filterTagPart.refreshSelection();
						setTagStatus(""); //$NON-NLS-1$
						filterTagPart.refresh(publicTagMap, privateTagMap);
					}
					
					if (filterFolderPart != null && isRefreshing(Section.FOLDER)) {
						if(folderTreeMap != null){
							// Events are muted while the tree rebuilds, so the rebuild does not
							// trigger a reload.
							folderViewer.fireSelectionChanged = false;
							filterFolderPart.refresh(folderTreeMap);
							DragAndDropUtility.getInstance().primeCaches(folderTreeMap);
							folderViewer.fireSelectionChanged = true;
						}
						
						// Expansion and selection are restored after the rebuild, and folder
						// actions update when folders are selected.
						filterFolderPart.refreshExpansion();
						filterFolderPart.refreshSelection();
						if (!filterFolderPart.getSelectedFolders().isEmpty()) {
							updateActions(folderActions);
						}
						// The cache is reset to the rebuilt tree's selection.
						cachedSelection = ((Tree)filterFolderPart.getWidget()).getSelection();
						setFolderStatus(""); //$NON-NLS-1$
					}
					//set artifacts and warning messages
					if (isRefreshing(Section.ARTIFACTS))
						reloadArtifactsList();
					// Shown only when no warning is already visible.
					if (!artifactsMessageComposite.isVisible() && message != null)
						showWarning(message);
					// The sort and group options are updated from the newly loaded project
					// attribute columns.
					updateSortingOptions();
				}
			});

			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Runs one query off the UI thread; once cancelled it skips updating caches and the viewer.
	 */
	private class LoadArtifactsListJob extends Job {
		
		private ArtifactsPageFilterCriteria criteria;
		/**
		 * Set from canceling on another thread and checked after the query and after the link
		 * filtering.
		 */
		private boolean isCancelled;
		
        public LoadArtifactsListJob(ArtifactsPageFilterCriteria criteria) {
        	super(ExplorerMessages.ArtifactsPage_0);
        	this.criteria = criteria;
        }
        
        @Override
        protected IStatus run(IProgressMonitor monitor) {
			// The query is capped at MAX_DISPLAYED_ARTIFACTS results and sorted on the page's current sort key;
			// grouping is added only when a grouping other than noGroup is chosen, so a previous
			// groupBy on the criteria is left as it was.
			criteria.maxResultsSize = MAX_DISPLAYED_ARTIFACTS;
			// A groupBy already on the criteria is left as it is when no grouping is chosen.
			criteria.sorts = Arrays.asList(new QueryProperty[]{ArtifactControlListEvent
					.toQueryProperty(sortBy)});
			if (groupBy != ArtifactControlListEvent.GroupBy.noGroup) {
				criteria.groupBy = Arrays.asList(new QueryProperty[]{ArtifactControlListEvent.toQueryProperty(groupBy)});
			}
			
			// The subclass runs the query with the prepared criteria.
			final Results results = primCalculateResults(criteria);
			if (!isCancelled) {
				// Caches are refilled from the latest folder and tag maps before the parts that
				// read them are created.
				folderCache.clear();
				folderCache.putAll(folderMap);
				tagCache.clear();
				tagCache.putAll(publicTagMap);
				tagCache.putAll(privateTagMap);
				filteredLinks.clear();
				// Link filtering can remove entries and fills filteredLinks.
				processCalmFilters(results);
				
				if (!isCancelled) {
					// Entries get their numeric ids before the warning check and display.
					primProcessResults(results);
					final WarningMessage message = primGetWarningMessage(results);
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
						    // Contents are set once with the criteria so link columns can be
						    // shown, then again sorted and grouped.
						    updateArtifactsViewerContents(results, criteria);
                            if (results != null) {
                            	updateArtifactsViewerContents(groupAndSortResults(results));
                                createAndScheduleHighlightEntriesJob();
                            }
                            
                            // A warning replaces any shown message; no warning clears it.
                            if (message != null) {
                            	showWarning(message);
                            } else {
                            	clearMessage();
                            }
						}
					});
					
					// A second highlight run is scheduled after the UI update.
					createAndScheduleHighlightEntriesJob();
				}
			}
			
			// A severity of 0 is IStatus.OK.
			return new Status(0, "com.ibm.rdm.ui.search", null); //$NON-NLS-1$
		}
        
        /**
         * Filters the entries and each group, and drops groups that end up empty.
         */
        protected void filterResultsWithLinks(Results results, List<ClientLink> links, boolean removeOnFind) {
        	filterEntriesWithLinks(results.getEntries(), links, removeOnFind);
        	if (results.getGroups() != null) {
        		Iterator<EntryGroup> i = results.getGroups().iterator();
        		while (i.hasNext()) {
        			EntryGroup group = i.next();
        			filterEntriesWithLinks(group.getModifiableEntries(), links, removeOnFind);
        			if (group.getEntries().isEmpty()) {
        				i.remove();
        			}
        		}
        	}
        }
        
        protected void filterEntriesWithLinks(List<Entry> entries, List<ClientLink> links, boolean removeOnFind) {
        	Iterator<Entry> i = entries.iterator();
        	while (i.hasNext()) {
        		Entry entry = i.next();
        		// removeOnFind true removes entries whose trimmed URL is a link source; false
        		// keeps only those entries. Example: with sources X and Y, entries X and Z keep Z
        		// in the first case and X in the second.
        		boolean remove = !removeOnFind;
        		next_link:
        		for (ClientLink link : links) {
        			for (Object url : link.getSourceURLs()) {
        				// Query parts are trimmed before the compare, so the entry's URL matches
        				// the link's source URL.
        				if (trimQuery(entry.getUrl()).equals(url)) {
        					remove = removeOnFind;
        					break next_link;
        				}
        			}
        		}
        		if (remove) {
        			i.remove();
        		}
        	}
        }
        
        /**
         * Trim the query portion from the URL.
         */
        protected String trimQuery(URL url) {
        	String urlStr = url.toString();
        	String query = url.getQuery();
        	if (query != null) {
        		// A URL string with a query, such as one ending in "?rev=2", is cut at the first
        		// '?'; a bare '?' gives an empty query and is cut too.
        		urlStr = urlStr.substring(0, urlStr.indexOf('?'));
        	}
        	
        	return urlStr;
        }
        
        /**
         * Applies the calm link filters of the criteria. Local filters remove
         * the entries that have the found links; the other filters keep only
         * the entries that have them.
         */
        protected void processCalmFilters(Results results) {
        	// Nothing is done without link filters.
        	if (criteria.calmFilters == null || criteria.calmFilters.isEmpty()) {
        		return;
        	}
        	
        	// collections are dropped before filtering on links
        	Iterator<Entry> i = results.getEntries().iterator();
        	// Collection entries are removed from the list and its groups before any link
        	// filtering.
        	while (i.hasNext()) {
        		Entry entry = i.next();
        		if (MimeTypeRegistry.COLLECTION.getMimeType().equals(entry.getMimeType())) {
        			i.remove();
        		}
        	}
        	if (results.getGroups() != null) {
        		Iterator<EntryGroup> gi = results.getGroups().iterator();
        		while (gi.hasNext()) {
        			EntryGroup group = gi.next();
        			Iterator<Entry> entryIterator = group.getModifiableEntries().iterator();
        			while (entryIterator.hasNext()) {
        				Entry entry = entryIterator.next();
                		if (MimeTypeRegistry.COLLECTION.getMimeType().equals(entry.getMimeType())) {
                			entryIterator.remove();
                		}
        			}
        			// Groups left empty after removing collections are dropped.
        			if (group.getEntries().isEmpty()) {
        				gi.remove();
        			}
        		}
        	}
        	
        	// Local filters run first and remove entries that have links, so the later passes work
        	// on the remaining entries.
        	for (CalmLinkUtil.CalmFilter filter : criteria.calmFilters) {
        		if (!filter.isLocal()) {
        			continue;
        		}
        		List<String> resourceUrls = new LinkedList<>();
        		for (Entry entry : results.getEntries()) {
        			resourceUrls.add(trimQuery(entry.getUrl()));
        		}
        		if (!resourceUrls.isEmpty()) {
                	// The repository is found from the first entry's URL and used for every URL in
                	// the list.
                	Repository repository = RepositoryList.getInstance()
                			.findRepositoryForResource(resourceUrls.get(0));
        			List<ClientLink> links = CalmLinkUtil.filterLinksForResources(filter, resourceUrls, repository);
        			if (links != null && !links.isEmpty()) {
        				filterResultsWithLinks(results, links, true);
        			}
        		}
        	}
        	// Remote filters keep only entries with links and record the links for the entry
        	// parts.
        	for (CalmLinkUtil.CalmFilter filter : criteria.calmFilters) {
        		if (filter.isLocal()) {
        			continue;
        		}
        		List<String> resourceUrls = new LinkedList<>();
        		for (Entry entry : results.getEntries()) {
        			resourceUrls.add(trimQuery(entry.getUrl()));
        		}
        		if (!resourceUrls.isEmpty()) {
                	Repository repository = RepositoryList.getInstance()
                			.findRepositoryForResource(resourceUrls.get(0));
        			List<ClientLink> links = CalmLinkUtil.filterLinksForResources(filter, resourceUrls, repository);
        			if (links != null && !links.isEmpty()) {
        				filterResultsWithLinks(results, links, false);
        				
        				filteredLinks.put(filter, links);
        			} else {
        				// no links found, so no entry can match
        				results.getEntries().clear();
        			}
        		} 
        		
        	}
        }
		
		@Override
		protected void canceling() {
			super.canceling();
			// Marks the job so run stops before touching caches or the viewer.
			isCancelled = true;
		}
	}
	
	/**
	 * Viewer for the saved filter list; a click loads a filter and DEL deletes one, through
	 * actions it registers.
	 */
	public class SavedFilterViewer extends ScrollingGraphicalViewer {
	    /**
	     * Lowered by subclasses to mute selection events while code changes the selection.
	     */
	    protected boolean fireSelectionChanged = true;
	    
		FigureCanvas canvas;

		com.ibm.rdm.repository.client.Project project;
		ActionRegistry actionRegistry;
		
		private AbstractArtifactsPage hostPage;

		public SavedFilterViewer(AbstractArtifactsPage hostPage,
				Composite parent, com.ibm.rdm.repository.client.Project project, EditorPart editorPart,
				ActionRegistry actionRegistry) {
			this.hostPage = hostPage;
			this.project = project;
			this.actionRegistry = actionRegistry;
			createSavedFilterViewerActions();
			// Actions are registered before the canvas and the context menu that use them.
			canvas = (FigureCanvas) createControl(parent);
			GridData gd = new GridData(GridData.BEGINNING, GridData.FILL, false,
					true);
			canvas.setLayoutData(gd);
			canvas.getViewport().setContentsTracksWidth(true);
			canvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
			setRootEditPart(new ScalableRootEditPart());
			// The viewport uses a StackLayout.
			StackLayout layout = new StackLayout();
			canvas.getViewport().setLayoutManager(layout);
			setEditDomain(new SavedFilterViewerEditDomain(editorPart,
					actionRegistry));
			setContextMenu(new ActionableSavedFilterContextMenuProvider(this,
					actionRegistry));
		}

		public AbstractArtifactsPage getHostPage() {
			return hostPage;
		}
		
		public void setCanvasLayout(GridData layoutData) {
			canvas.setLayoutData(layoutData);
		}
		
		public void setCanvasBorder(Border border) {
			canvas.setBorder(border);
		}
		
		/**
		 * A single non-saved-filter selection returns null; a multi-selection without saved filter
		 * parts returns an empty list.
		 */
		public ArrayList<SavedFilterPart> getSelectedSavedFilters() {
			StructuredSelection selection = (StructuredSelection) this
					.getSelection();
			if (selection.size() == 0) {
				return null;
			} else if (selection.size() == 1) {
				AbstractEditPart part = (AbstractEditPart) selection
						.getFirstElement();
				if (!(part instanceof SavedFilterPart)) {
					return null;
				}
			}

			final List selectedItems = selection.toList();
			final ArrayList<SavedFilterPart> parts = new ArrayList<SavedFilterPart>(
					selectedItems.size());
			for (Object part : selectedItems) {
				if (part instanceof SavedFilterPart) {
						final SavedFilterPart savedFilterPart = (SavedFilterPart) part;
						parts.add(savedFilterPart);
				}
			}
			return parts;
		}

		// sets the selection directly on the viewer
		public void updateSelection(ISelection selection) {
			super.setSelection(selection);
		}

		// Don't select non-saved filter editparts.
		public void select(EditPart editpart) {
			// Only saved filter parts can be selected; unlike the dashboard viewer, selecting
			// again does not toggle.
			if (!(editpart instanceof SavedFilterPart)) {
				return;
			}
			super.select(editpart);
		}

		public com.ibm.rdm.repository.client.Project getProject() {
			return project;
		}

		public FigureCanvas getCanvas() {
			return canvas;
		}

		/**
		 * Registers the load, rename and delete actions that the edit domain and the context menu
		 * look up by id.
		 */
		protected void createSavedFilterViewerActions() {
			IAction action = new LoadSavedFilterAction(this);
			actionRegistry.registerAction(action);
			action = new RenameSavedFilterAction(this);
			actionRegistry.registerAction(action);
			action = new DeleteSavedFilterAction(this);
			actionRegistry.registerAction(action);
		}

		public class SavedFilterViewerEditDomain extends DefaultEditDomain {

			ActionRegistry actionRegistry;

			public SavedFilterViewerEditDomain(IEditorPart editorPart,
					ActionRegistry actionRegistry) {
				super(editorPart);
				this.actionRegistry = actionRegistry;
			}

			/**
			 * A right-button release keeps the default handling; other releases over a saved
			 * filter run the load action if enabled, then focus the part.
			 */
			public void mouseUp(MouseEvent mouseEvent, EditPartViewer viewer) {
				// right click keeps the default handling
				if (mouseEvent.button == 3) {

					super.mouseUp(mouseEvent, viewer);
				} else {
					// load the saved filter under the pointer
					EditPart editPart = viewer.findObjectAt(new Point(
							mouseEvent.x, mouseEvent.y));
					if (editPart instanceof SavedFilterPart) {
						IAction action = actionRegistry.getAction("rdm.ui.savedfilter.load"); //$NON-NLS-1$
						if (action != null && action.isEnabled()) {
							action.run();
						}
						viewer.setFocus(editPart);
					}
				}
			}

			/**
			 * With any modifier key held down the focus part is cleared
			 * instead of the default handling. A right click focuses the
			 * saved filter part under the pointer.
			 */
			public void mouseDown(MouseEvent mouseEvent, EditPartViewer viewer) {
				// Any modifier key means the focus is cleared and the default handling is skipped.
				if (mouseEvent.stateMask != 0) {
					viewer.setFocus(null);
					return;
				}

				if (mouseEvent.button != 3) {
					super.mouseDown(mouseEvent, viewer);
				} else {
					// A right click focuses the saved filter under the pointer without changing
					// the selection.
					EditPart editPart = viewer.findObjectAt(new Point(
							mouseEvent.x, mouseEvent.y));
					if (editPart instanceof SavedFilterPart) {
						viewer.setFocus(editPart);
					}
				}
			}

			/**
			 * support deleting the saved filter editpart via hitting the DEL
			 * key.
			 */
			public void keyUp(KeyEvent keyEvent, EditPartViewer viewer) {
				// DEL runs the delete action when it is registered and enabled, before the default
				// key handling.
				if (keyEvent.keyCode == SWT.DEL) {
					IAction action = actionRegistry
							.getAction("rdm.ui.savedfilter.delete"); //$NON-NLS-1$
					if (action != null && action.isEnabled()) {
						action.run();
					}
				}
				super.keyUp(keyEvent, viewer);
			}
			
			public void mouseMove(MouseEvent mouseEvent, EditPartViewer viewer) {
				EditPart editPart = viewer.findObjectAt(new Point(
						mouseEvent.x, mouseEvent.y));
				// Away from saved filters the focus is cleared and an arrow cursor shown; over
				// them a hand is shown.
				if (!(editPart instanceof SavedFilterPart)) {
					viewer.setFocus(null);	
					viewer.setCursor(Cursors.ARROW);
				} else {
					viewer.setCursor(Cursors.HAND);
				}
				super.mouseMove(mouseEvent, viewer);
			}
		}
	}
}
