/*
 * Builds and runs a project dashboard tab that lists artifacts. It has a create-button strip, a
 * strip of sort, group, display-mode and highlight controls, a collapsible filter sidebar with
 * tag, attribute and folder sections, and a header plus a list drawn as a table, a thumbnail list
 * or a thumbnail grid. Tag and folder selection changes and the clear links lead to
 * refreshArtifactsList, which turns the filters into query criteria and runs LoadArtifactsListJob
 * in the background; that job fills the shared folder and tag caches and hands the ResultSet to
 * the UI thread. refresh first runs GetFolderTreeAndTagsJob to reload the tag and folder maps, and
 * that job ends by calling refreshArtifactsList. Sort, group and display mode live in fields that
 * the edit part factories read, are kept in the plugin preference store, and filter selections go
 * to and from an IMemento.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.EntryGroup;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryNode;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResourceQuery;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.ResultsComparator;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.query.XStringParameter;
import com.ibm.rdm.repository.client.utils.ExtendedResourceUtil;
import com.ibm.rdm.repository.client.utils.ExtendedResourceUtil.ExtendedResourceQueryCriteria;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedFolderTag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dnd.DragAndDropUtility;
import com.ibm.rdm.ui.dnd.ResourceDropTargetListener;
import com.ibm.rdm.ui.dnd.TagResourceDropTargetListener;
import com.ibm.rdm.ui.dnd.UploadDropTargetListener;
import com.ibm.rdm.ui.explorer.ExplorerContextMenu;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMExplorerActionRegistryUtil;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.search.ResourceArrayDropTargetListener;
import com.ibm.rdm.ui.search.TagResourceArrayDropTargetListener;
import com.ibm.rdm.ui.search.URLArrayDragSourceListener;
import com.ibm.rdm.ui.search.URLDragSourceListener;
import com.ibm.rdm.ui.search.actions.ArtifactListActionUtil;
import com.ibm.rdm.ui.search.composites.CommentedArtifactsHighlightCondition;
import com.ibm.rdm.ui.search.composites.HighlightEntriesJob;
import com.ibm.rdm.ui.search.composites.HighlightEntriesJob.IHighlightEntryCondition;
import com.ibm.rdm.ui.search.composites.ModifiedArtifactsHighlightCondition;
import com.ibm.rdm.ui.search.editparts.ArtifactDetailsEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.editparts.ArtifactListEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactThumbnailsEditPart;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupThumbnailsPart;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.editparts.EntryThumbnailPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.HighlightMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.Type;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.tag.dialogs.NewGeneralTagDialog;
import com.ibm.rdm.ui.tag.editparts.TagViewer;
import com.ibm.rdm.ui.utils.MessageEditPart;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Request;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Listens for selection changes in the tag, folder and artifacts viewers, for control strip events
 * through handleEvent, and for disposal of its own composite. createComposite must run before
 * refresh, setFocus, initialize or restoreState, since those reach widgets and filters it creates.
 */
public class ArtifactsPage implements ISelectionChangedListener, IArtifactListControlFigureListener, DisposeListener {
	/**
	 * Edit part factory for table mode. It reads groupBy, statusMessage and the two caches when
	 * each part is made, so after those fields change the viewer contents must be set again for
	 * parts to pick up the new values. A Project model is the placeholder that shows
	 * statusMessage, a ResultSet is a loaded list, and a String becomes a message part.
	 */
	private class ArtifactListTableEditPartFactory implements EditPartFactory {
		
		ArtifactListTableEditPartFactory(){
		}
		
		public EditPart createEditPart(EditPart context, Object model) {
			
			if (model instanceof Project) {
				return new ProjectArtifactsTablePart((Project) model, groupBy, statusMessage);
			} else if (model instanceof ResultSet) {
				return new ArtifactListEditPart((ResultSet) model, groupBy);
			} else if (model instanceof EntryGroup) {
				return new EntryGroupPart((EntryGroup)model, groupBy);				
			} else if (model instanceof Entry) {
				// Every entry part shares folderCache and tagCache, which LoadArtifactsListJob
				// refills just before it sets a new ResultSet as contents.
				return createEntryPart((Entry)model, folderCache, tagCache, groupBy);
			} else if (model instanceof String) {
				return new MessageEditPart ((String)model);
			}
			
			// default case - should not get here
			return null;
		}
	}

	/**
	 * Valid only after initializeArtifactListControlsViewer has set the contents; the cast expects
	 * that part to be an ArtifactListControlsPart.
	 */
	private ArtifactListControlsFigure getArtifactListControlsFigure() {
		return (ArtifactListControlsFigure) ((ArtifactListControlsPart) artifactListControlsViewer.getContents()).getFigure();
	}
	
	/**
	 * Runs once from the statusMessage field initializer during construction, and again from
	 * refreshArtifactsList when a filtered load starts; a RequirementsPage gets a different
	 * message from any other page.
	 */
	private String getStatusMessage() {
		if (this instanceof RequirementsPage)
			return ExplorerMessages.ProjectEditor_41;
		
		return ExplorerMessages.ProjectEditor_14;

	}
	
	/**
	 * Factory for thumbnailList mode. It maps the same five model types as the table factory but
	 * to detail parts, and entry detail parts also receive the project editor through
	 * createEntryDetailsPart.
	 */
	private class ArtifactListThumbnailListTableEditPartFactory implements EditPartFactory {
		
		ArtifactListThumbnailListTableEditPartFactory(){
		}
		
		public EditPart createEditPart(EditPart context, Object model) {
			
			if (model instanceof Project) {
				return new ProjectArtifactsThumbnailListPart((Project) model, statusMessage, groupBy	);
			} else if (model instanceof ResultSet) {
				return new ArtifactDetailsEditPart(
						(ResultSet) model, groupBy);
			} else if (model instanceof EntryGroup) {
				return new EntryGroupDetailsPart((EntryGroup) model, groupBy);
			} else if (model instanceof Entry) {
				return createEntryDetailsPart((Entry)model, folderCache, tagCache, groupBy);
			} else if (model instanceof String) {
				return new MessageEditPart ((String)model);
			}
			
			// default case - should not get here
			return null;
		}
	}
	
	/**
	 * Factory for thumbnails mode; the project, result and group parts receive the artifacts
	 * canvas control, and entry thumbnails get neither cache.
	 */
	private class ArtifactListThumbnailsPartFactory implements EditPartFactory {
		
		ArtifactListThumbnailsPartFactory(){
		}
		
		public EditPart createEditPart(EditPart context, Object model) {
			
			if (model instanceof Project) {
				return new ProjectArtifactsThumbnailsPart((Project) model, statusMessage,
						groupBy, artifactsViewer.getControl());
			} else if (model instanceof ResultSet) {
				return new ArtifactThumbnailsEditPart((ResultSet) model, groupBy, 
						artifactsViewer.getControl());
			} else if (model instanceof EntryGroup) {
				return new EntryGroupThumbnailsPart((EntryGroup)model, groupBy,
						artifactsViewer.getControl());
			} else if (model instanceof Entry) {
				return createEntryThumbnailsPart((Entry)model, groupBy);
			} else if (model instanceof String) {
				return new MessageEditPart ((String)model);
			}
			
			// default case - should not get here
			return null;
		}
	}
	
	/**
	 * Paints a vertical gradient from white at the top to HEADER_GRADIENT_BOTTOM over the whole
	 * control, then a white line two pixels above the bottom edge and a HEADER_BOTTOM_LINE line on
	 * the last row. The create strip, the control strip and the filler between them all use it, so
	 * they draw as one bar.
	 */
	private static final class PaintGradientListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			Composite canvas = (Composite)e.widget;
			Point size = canvas.getSize();
			e.gc.setForeground(ColorConstants.white);
			e.gc.setBackground(HEADER_GRADIENT_BOTTOM);
			e.gc.fillGradientRectangle(0, 0, size.x, size.y, true);
			e.gc.setLineWidth(1);
			e.gc.setForeground(ColorConstants.white);
			e.gc.drawLine(0, size.y-2, size.x, size.y-2);
			e.gc.setForeground(HEADER_BOTTOM_LINE);
			e.gc.drawLine(0, size.y-1, size.x, size.y-1);
		}
	}
	
	
	/**
	 * Holds no state, so the single instance is added to all three top strips in createControl.
	 */
	protected PaintListener paintGradientListener = new PaintGradientListener(); 
	
	
	/**
	 * Passed to the query as the maximum result size; when a load returns this many entries the
	 * list may be cut off, so LoadArtifactsListJob shows a warning instead of clearing the message
	 * bar.
	 */
	public final static int MAX_DISPLAYED_ARTIFACTS = 900;
	
	/**
	 * Text of the placeholder part shown in place of the list. The factories read it when they
	 * create the Project part, so refreshArtifactsList assigns it before calling
	 * setContents(project).
	 */
	private String statusMessage = getStatusMessage();
	private Project project;
	/**
	 * Most recent list load; refreshArtifactsList cancels it before scheduling the next one, and
	 * widgetDisposed cancels it.
	 */
	private LoadArtifactsListJob loadArtifactsListJob;
	
	/**
	 * Memento attribute for the selected attribute to filter on
	 */
	private static final String MEM_ATTR_SELECTION = "attributeSelection"; //$NON-NLS-1$
	
	/**
	 * Memento attribute for the selected folder(s) to include in the artifact list
	 */
	private static final String MEM_FOLDER_SELECTION = "folderSelection"; //$NON-NLS-1$
	
	/**
	 * Memento attribute for the selected tag(s) to include in the artifact list
	 */
	private static final String MEM_TAG_SELECTION = "tagSelection"; //$NON-NLS-1$
	
	/**
	 * Child element names under the folder and tag selection mementos. Each child stores the
	 * selected item's URL under MEM_URL, and a folder child without a URL stands for the root
	 * folder part.
	 */
	protected static final String MEM_FOLDER = "folder"; //$NON-NLS-1$
	protected static final String MEM_TAG = "tag"; //$NON-NLS-1$
	private static final String MEM_URL = "url"; //$NON-NLS-1$
	
	/**
	 * Preference keys whose values are enum ordinals plus one (see storePreferences and
	 * loadPreferences). Subclasses can switch to other keys by overriding getSortByKey,
	 * getGroupByKey and getDisplayModeKey.
	 */
	private static final String PREF_SORTBY = "artifactTabSortBy";
	private static final String PREF_GROUPBY = "artifactTabGroupBy";
	private static final String PREF_DISPLAY_MODE = "artifactTabDisplayMode";
	
	
	/**
	 * Wrapped around the clear-filters link text on mouse enter and stripped again on exit, so the
	 * SWT Link draws its text as a hyperlink only while the pointer is over it.
	 */
	protected final static String ANCHOR_TAG = "<a>";
	protected final static String END_ANCHOR_TAG = "</a>";
	/**
	 * Tag viewer whose clearSelection and updateSelection change the selection without notifying
	 * listeners. Code can then set a selection without selectionChanged starting
	 * refreshArtifactsList.
	 */
	protected class FilterTagViewer extends TagViewer {
		
		ProjectEditor editor = null;
		
		/**
		 * getActionRegistry is the page's lazily created registry, so the tag viewer and the
		 * artifacts viewer end up sharing one registry.
		 */
		public FilterTagViewer(ProjectEditor editor, Composite composite) {
			super(composite, editor.getProject(), editor, getActionRegistry());
			this.editor = editor; 
		}

		public ProjectEditor getProjectEditor() {
			return projectEditor;
		}
		
		/**
		 * The flag goes back to true right after, so only events fired during deselectAll are
		 * dropped; the same holds in updateSelection.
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
		
		protected void fireSelectionChanged() {
			if (fireSelectionChanged) {
				super.fireSelectionChanged();
			}
		}
	}
	
	/**
	 * Folder tree viewer with the same event switch as FilterTagViewer, plus SWT listeners that
	 * keep cachedSelection in step with the tree and move the selection to a collapsed ancestor.
	 * GetFolderTreeAndTagsJob also sets fireSelectionChanged directly while it rebuilds the tree.
	 */
	protected class FolderTreeViewer extends TreeViewer {
		
		/**
		 * While false, fireSelectionChanged still pushes the selection to the SWT tree through
		 * showSelection but does not notify listeners.
		 */
		boolean fireSelectionChanged = true;
		
		public FolderTreeViewer() {
		}
		
		public Control createControl(Composite parent, final FormToolkit toolkit) {
			Tree tree = (Tree)super.createControl(parent);
				tree.addListener(SWT.Collapse, new Listener() {
					
					/*
					 * When an item holding a selected descendant is collapsed,
					 * select the collapsed item instead.
					 */
					public void handleEvent(Event e) {
						TreeItem item = (TreeItem) e.item;
						// Example: with folder B under A selected, collapsing A finds B among A's
						// descendants and selects A. The loop stops at the first selected
						// descendant it finds.
						List<TreeItem> allChildren = getAllChildren(item);
						for(int i=0;i<cachedSelection.length; i++) {
							TreeItem selected = cachedSelection[i];
							if (allChildren.contains(selected)) {
								item.getParent().select(item);
								break;
							}
						}
					}
				});
				// After each SWT selection event cachedSelection mirrors the tree's selection; the
				// collapse listener compares against it, and GetFolderTreeAndTagsJob resets it
				// after rebuilding the tree.
				tree.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						TreeItem item = (TreeItem) e.item;
						cachedSelection = item.getParent().getSelection();
					}
				});
				tree.addListener(SWT.MeasureItem, new Listener() {
					public void handleEvent(Event event) {
						// Row height is 1.65 times the font height, truncated to an int: a 16
						// pixel font gives rows 26 pixels high.
						event.height = 	(int)(event.gc.getFontMetrics().getHeight()*1.65);
					}
				});
				
				tree.setForeground(FOLDER_TREE_FOREGROUND);
				return tree;
		}
		/**
		 * Collects every descendant depth-first, not only the direct children; a leaf gives an
		 * empty list. The subtree is walked again on each collapse event.
		 */
		protected List<TreeItem> getAllChildren(TreeItem item) {
			ArrayList<TreeItem> allChildren = new ArrayList<TreeItem>();
			TreeItem[] children = item.getItems();
			for(int i=0;i<children.length;i++) {
				TreeItem child = children[i];
				allChildren.add(child);
				allChildren.addAll(getAllChildren(child));
			}
			
			return allChildren;
		}

		public ProjectEditor getProjectEditor() {
			return projectEditor;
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
		 * Pushes the viewer's selected edit parts onto the SWT tree. Parts whose widget is not a
		 * TreeItem are left out, such as a part backed by the Tree itself, and the tree is
		 * redrawn. Returns at once when the control is missing or disposed.
		 */
		protected void showSelection() {
            if (getControl() == null || getControl().isDisposed())
                return;
            List selection = getSelectedEditParts();
            Tree tree = (Tree)getControl();
            List treeParts = new ArrayList();
            for (int i = 0; i < selection.size(); i++) { 
                TreeEditPart part = (TreeEditPart)selection.get(i);
                if (part.getWidget() instanceof TreeItem)
                    treeParts.add(part);
            }
            TreeItem[] treeItems = new TreeItem[treeParts.size()];
            for (int i = 0; i < treeParts.size(); i++) { 
                 TreeEditPart part = (TreeEditPart)treeParts.get(i);
                 treeItems[i] = (TreeItem)part.getWidget();
            }
            tree.setSelection(treeItems);
            tree.redraw();
        }
		
		/**
		 * showSelection runs even while notification is off, so a selection set in code still
		 * shows in the tree.
		 */
		protected void fireSelectionChanged() {
			if (fireSelectionChanged) {
				super.fireSelectionChanged();
			}
			showSelection();
		}
	}



	/**
	 * ResultSet whose entry list can be set directly; groupAndSortResults(List) uses it to wrap a
	 * sorted list of entries without running a query.
	 */
	protected static class MultiResultSet extends ResultSet {
		
		public MultiResultSet(Map<String, QueryProperty> properties, Class<? extends Entry> entry) {
			super(properties, (Class) entry);
		}
		
		public void setResults(List<Entry> results) {
			this.results = results;
		}
	}
	/**
	 * Runs the artifact query off the UI thread. Unless cancelled, it then refills the caches,
	 * loads data the entry parts need, and pushes the results to the viewer on the UI thread.
	 */
	private class LoadArtifactsListJob extends Job {
		
		private ExtendedResourceQueryCriteria criteria;
		/**
		 * Set by canceling and checked once, after the query returns; a job cancelled before that
		 * point skips every cache and UI update.
		 */
		private boolean isCancelled;

		public LoadArtifactsListJob(ExtendedResourceQueryCriteria criteria) {
			super(ExplorerMessages.ArtifactsPage_0);
			this.criteria = criteria;
		}
		
		
		protected IStatus run(IProgressMonitor monitor) {
			// The criteria object is changed in place: the size cap, one sort on the current
			// sortBy and, unless groupBy is noGroup, one group property. sortBy and groupBy are
			// read when the job runs, not when it is created.
			criteria.setMaxResultsSize(ArtifactsPage.MAX_DISPLAYED_ARTIFACTS);
			criteria.setSorts(Arrays.asList(new QueryProperty[] {
					ArtifactControlListEvent.toQueryProperty(sortBy)}));
			
			if (groupBy != GroupBy.noGroup)
				criteria.setGroupBy(Arrays.asList(new QueryProperty[] {
						ArtifactControlListEvent.toQueryProperty(groupBy)}));
			
			
			// Blocks until the repository answers; cancelling cannot interrupt this call, it only
			// suppresses the steps that follow.
			ResultSet results = ExtendedResourceUtil.getInstance().getExtendedResources(
					project.getRepository(), criteria, false, new Query[1]);

			if (!isCancelled) {
				// clear our cache 
				folderCache.clear();
				// The caches are rebuilt from the maps last filled by GetFolderTreeAndTagsJob.
				// Private tags are put after public ones, so on an equal key the private tag
				// replaces the public one in tagCache.
				folderCache.putAll(folderMap);
				tagCache.clear();
				tagCache.putAll(publicTagMap);
				tagCache.putAll(privateTagMap);
				// force the style map to be populated asynchronously here
				for (Entry entry : results.getEntries()) {
					// The attribute group property is a comma-separated list; a value naming two
					// groups leads to two getStyle calls, made here on the worker thread. An
					// IOException for one name is ignored and that style stays unfetched.
					String property = (String) entry.getProperty(ResourceProperties.ATTRIBUTE_GROUP);
					if (property != null && project != null) {
						StringTokenizer st = new StringTokenizer(property, ","); //$NON-NLS-1$
						while (st.hasMoreTokens()) {
							try {
								AttributeGroupStyleQueryManager.getInstance().getStyle(st.nextToken(), project);
							} catch (IOException e) {
							}
						}
					}
				}
				// prime the role map to avoid accessing the users list from the UI thread
				if (!project.areRolesLoaded())
					project.getUsers();
				// Runs after the caches are filled and before syncExec, so drag-and-drop data for
				// the new entries is ready when their parts appear.
				DragAndDropUtility.getInstance().primeCaches(results);
				// syncExec makes the worker wait until the viewer holds the new results, so the
				// highlight job scheduled next walks the new contents.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						updateArtifactsViewerContents(results);
						
						// With the cap at 900, a result of 900 entries shows the truncation
						// warning, while 899 or fewer clears any earlier message.
						if (ArtifactsPage.MAX_DISPLAYED_ARTIFACTS <= results.getEntries().size()) {
							showWarning(ExplorerMessages.ProjectEditor_47);
						} else {
							clearMessage();
						}
						
					}});
				
				createHighlightEntriesJob().schedule();
			}			
			// Returns OK even when cancelled, so a cancelled load is not reported as an error.
			return new Status(Status.OK, "com.ibm.rdm.ui.search", null); //$NON-NLS-1$
		}
		
		/**
		 * Job.cancel calls canceling; the flag set here is what run reads.
		 */
		protected void canceling() {
			super.canceling();
			isCancelled = true;
		}
		
		
		
		
	}
	
	/**
	 * Shows the warning bar above the list. Only when the bar was hidden does it attach the top of
	 * the header, or of the list while the header is hidden, below the bar. Must run on the UI
	 * thread, since Display.getCurrent supplies the warning icon.
	 */
	private void showWarning(String message) {
		FormData artifactHeaderData = artifactsHeaderComposite.isVisible()?
						(FormData)artifactsHeaderComposite.getLayoutData():
							(FormData)artifactsComposite.getLayoutData();
		
		if (!artifactsMessageComposite.isVisible()) {
			artifactsMessageComposite.setVisible(true);
			artifactHeaderData.top = new FormAttachment(artifactsMessageComposite);
		}
		
		artifactsMessageIcon.setImage(Display.getCurrent().getSystemImage(SWT.ICON_WARNING));
		artifactsMessageText.setText(message);
		messageCompositeChanged();
	}
	
	/**
	 * Undoes showWarning: whatever hung below the bar takes over the bar's own top attachment, the
	 * bar is hidden and the page is laid out again. Does nothing while the bar is already hidden.
	 */
	private void clearMessage() {
		if (artifactsMessageComposite.isVisible()) {
			FormData artifactMessageData = (FormData)artifactsMessageComposite.getLayoutData();
			FormData artifactHeaderData = artifactsHeaderComposite.isVisible()?
							(FormData)artifactsHeaderComposite.getLayoutData():
								(FormData)artifactsComposite.getLayoutData();
		
			artifactsMessageComposite.setVisible(false);
			artifactHeaderData.top = artifactMessageData.top;
			artifactsMessageComposite.getParent().getParent().layout(true);
			messageCompositeChanged();
		}
		
	}
	/**
	 * Lays out the bar, shrinks the page composite to its contents with redraw off during the
	 * resize, then lays out the grandparent so the FormLayout attachments take effect.
	 */
	private void messageCompositeChanged() {
		artifactsMessageComposite.layout(true);
		artifactsMessageComposite.getParent().setRedraw(false);
		artifactsMessageComposite.getParent().pack(false);
		artifactsMessageComposite.getParent().getParent().layout(true);
		artifactsMessageComposite.getParent().setRedraw(true);		
	}

	private boolean isRequirementsPage() {
		return this instanceof RequirementsPage;
	}

	/*
	 * Return the tag and folder tree from the server.
	 */
	class GetFolderTreeAndTagsJob extends Job {
		Project p;
		public GetFolderTreeAndTagsJob(Project p) {
			super(ExplorerMessages.ProjectEditor_1);
			this.p = p;
		}
		
		/**
		 * Sets the status labels on the UI thread, builds the folder, public tag and private tag
		 * maps on this worker thread, then queues an asynchronous UI update that refreshes the
		 * filter parts and ends with refreshArtifactsList. The instance is kept in the job field,
		 * which refresh and widgetDisposed cancel.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			
			Display.getDefault().syncExec(new Runnable() {
				
				public void run() {
					if(tagViewer != null)
						setTagStatus(ExplorerMessages.ProjectEditor_2);
					if (folderViewer != null)
						setFolderStatus(ExplorerMessages.ProjectEditor_3);
				}
			});
					
			// folderMap and publicTagMap get new map objects while privateTagMap is cleared and
			// refilled in place; LoadArtifactsListJob copies from whatever maps these fields hold
			// when it runs.
			folderMap = new HashMap<String, ExtendedFolderTag>();
			Map<String, ExtendedTag> newTagMap = new HashMap<String, ExtendedTag>();
			folderTreeMap = TagUtil.getInstance().populateTagsAndReturnFolderStructure(p, folderMap, newTagMap);
			publicTagMap = newTagMap;
			privateTagMap.clear();
			ArrayList<Tag> privateTags = TagUtil.getInstance().getPrivateTags(p); 
			for(Tag tag : privateTags) {
				// Private tags are keyed by their URL string.
				privateTagMap.put(tag.getURL().toString(), tag);
			}
			
			// The viewer contents are read here on the worker thread, before the UI runnable is
			// queued.
			final FilterByFolderPart filterFolderPart = folderViewer == null?
					null:(FilterByFolderPart) folderViewer.getContents();
			final FilterByTagContainerPart filterTagPart = tagViewer == null?
					null:(FilterByTagContainerPart) tagViewer.getContents();

			Display.getDefault().asyncExec(new Runnable() {
				
				public void run() {
					//update the tags and folder tree
					filterTagPart.refreshSelectedTags(publicTagMap, privateTagMap);
					filterTagPart.refreshSelection();
					setTagStatus(""); //$NON-NLS-1$
					filterTagPart.refresh(publicTagMap, privateTagMap);
					if (filterFolderPart != null) {
						if (folderTreeMap != null) { 
							// Notification is off while the folder tree is rebuilt, so the rebuild
							// itself does not start a list load through selectionChanged.
							folderViewer.fireSelectionChanged = false;
							filterFolderPart.refresh(folderTreeMap);
							DragAndDropUtility.getInstance().primeCaches(folderTreeMap);
							folderViewer.fireSelectionChanged = true;
						}
							
						filterFolderPart.refreshExpansion();
						filterFolderPart.refreshSelection();
						// cachedSelection is taken again from the rebuilt tree, because the
						// TreeItems held before the rebuild may no longer be in it.
						cachedSelection = ((Tree)filterFolderPart.getWidget()).getSelection();
						setFolderStatus(""); //$NON-NLS-1$
					}
					// Reloads the list with the refreshed tag and folder selection.
					refreshArtifactsList();
					
					
				}});
			return Status.OK_STATUS;
		}
		
	}

	/**
	 * Colors shared by every page instance, created with a null device.
	 */
	private static final Color FILTER_BACKGROUND = new Color(null, 248, 248, 248);
	private static final Color HEADER_GRADIENT_BOTTOM = new Color(null, 246, 245, 237);
	private static final Color HEADER_BOTTOM_LINE = new Color(null, 222, 222, 221);
	
	protected static final Color LINK_HOVER = new Color(null, 243, 131, 7);
	
	protected static final Color FOLDER_TREE_FOREGROUND = new Color(null, 48, 105, 199);
	/**
	 * Width hints for the tag canvas and the folder tree in the filter sidebar.
	 */
	private static final int TAG_WIDTH = 200;
	private static final int FOLDER_WIDTH = 180;

	/**
	 * Action ids that updateActions refreshes whenever the artifacts viewer selection changes;
	 * ArtifactListActionUtil.createActions fills it.
	 */
	private List selectionActions = new ArrayList();
	
	/**
	 * Most recent GetFolderTreeAndTagsJob; refresh cancels it before starting another.
	 */
	protected Job job;
	/**
	 * Folders and tags read from a memento by restoreState, applied to the filter parts by the
	 * next refresh, then replaced with empty lists so they apply only once. A null folder entry
	 * stands for the root folder part.
	 */
	List<FolderTag> selectFolders = new ArrayList<FolderTag>();
	private List<Tag> selectTags = new ArrayList<Tag>();
	
	/**
	 * One manager per highlight mode; each reads and writes one of the two condition fields below,
	 * and createHighlightEntriesJob adds every non-null condition to the new job.
	 */
	private Map<ArtifactControlListEvent.HighlightMode, IHighlightEntryConditionManager> highlightManagers;
	private HighlightEntriesJob highlightEntriesJob;
	private IHighlightEntryCondition recentlyModifiedCondition;
	private IHighlightEntryCondition recentlyCommentedCondition;
	
	private CustomSectionContainer cscTag;
	private CustomSectionContainer cscFolder;
	private CustomSectionContainer cscAttribute;

	private GraphicalViewer createViewer;
	private GraphicalViewer artifactListControlsViewer;
	private FilterTagViewer tagViewer;
	private Label tagsStatusLabel;
	private Label foldersStatusLabel;
	
	private GraphicalViewer artifactsHeaderViewer;
	private GraphicalViewer artifactsViewer; 
	protected FolderTreeViewer folderViewer;
	private Label collapseLabel;
	private Image collapse;
	private Image collapseBkgd;
	private Image collapseHover;
	private Image collapseHoverBkgd;
	private Image expand;
	private Image expandHover;
	private Image expandBkgd;
	private Image expandHoverBkgd;
	private ScrolledForm form;

	/**
	 * Last selection of the SWT folder tree, kept up to date by the FolderTreeViewer listeners.
	 */
	protected TreeItem[] cachedSelection = new TreeItem[0];
	protected ProjectEditor projectEditor;
	/**
	 * loadPreferences replaces these defaults in the constructor; handleEvent changes them and
	 * storePreferences writes them back on dispose.
	 */
	private ArtifactControlListEvent.SortBy sortBy = SortBy.name;
	private ArtifactControlListEvent.GroupBy groupBy = GroupBy.noGroup;
	private ArtifactControlListEvent.DisplayMode currentDisplayMode = DisplayMode.table;
	private KeyHandler artifactsHandler;

	// tag and folder state from the last refresh
	Map<String, ExtendedTag> publicTagMap = new HashMap<String, ExtendedTag>();
	Map<String, Tag> privateTagMap = new HashMap<String, Tag>();
	
	Map<String, ExtendedFolderTag> folderMap = new HashMap<String, ExtendedFolderTag>();
	Map<String, List<ExtendedFolderTag>> folderTreeMap = new HashMap<String, List<ExtendedFolderTag>>();	

	// tag and folder caches passed to the entry parts
	public Map<String, FolderTag> folderCache = new HashMap<String, FolderTag>();
	public Map<String, Tag> tagCache = new HashMap<String, Tag>();
	private Composite composite;
	/**
	 * Filled in createFilterByAttributeArea with three filters on a RequirementsPage and four on
	 * any other page; refreshArtifactsList and restoreState expect it to be set.
	 */
	private FilterByAttribute[] attributeFilters;
	/**
	 * Guards initialize so the viewport sizing and the first refresh run only once.
	 */
	private boolean initialized;
	private ActionRegistry actionRegistry;

	/**
	 * Number of entries in the last ResultSet shown; set to 0 when no filter is active.
	 */
	protected int artifactsShown;
	/**
	 * Registry for the folder context menu, separate from the shared registry of the artifacts and
	 * tag viewers.
	 */
	private ActionRegistry folderActions = new ActionRegistry();
	private Composite artifactsMessageComposite;
	private Composite artifactsHeaderComposite;
	private Composite artifactsComposite;
	
	/**
	 * Cleared by any call to refresh, so initialize does not refresh a second time when the page
	 * was refreshed before its first focus.
	 */
	private boolean needRefreshOnInitialize = true;
	private Label artifactsMessageIcon;
	private Label artifactsMessageText;
	/**
	 * Largest minimum width reported by the three filter sections, with the add-tag image width
	 * added for the tag section; it sizes the create strip and the sidebar.
	 */
	private int minimumFilterSectionWidth;
	
	/**
	 * Only loads the preferences; no widgets exist until createComposite runs.
	 */
	public ArtifactsPage(ProjectEditor projectEditor, Project project) {
		this.project = project;
		this.projectEditor = projectEditor;
		loadPreferences();
		
	}

	/**
	 * The highlight managers must exist before createControl, and the dispose listener added here
	 * cancels the jobs and stores the preferences.
	 */
	protected Composite createComposite(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		initiliazeHighlightManagers();
		createControl(composite);
		composite.addDisposeListener(this);
		addContextSensitiveHelp(composite);
		return composite;
	}
	
	/**
	 * Builds every widget in a FormLayout: create strip top left, control strip top right, a
	 * filler between them, the sidebar below the create strip, the collapse label to its right,
	 * and the message bar, header and list to the right of that label. Attachments refer to other
	 * controls, so layout data is assigned only after all controls exist, and
	 * initializeArtifactsViewer runs last because it reads the header and list layout data.
	 */
	private void createControl(Composite parent) {
		final FormLayout layout = new FormLayout();
		layout.marginHeight =  0;
		layout.marginWidth =  0;
		parent.setLayout(layout);
		parent.setBackground(FILTER_BACKGROUND);
		FormToolkit toolkit = new FormToolkit(Display.getDefault());
		
		//Create Button Drop Area
		createViewer = new ScrollingGraphicalViewer();
		
		
		
		final Composite createButtonComposite = new Canvas(parent, 1073741824);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		createButtonComposite.setLayout(gridLayout);
		createButtonComposite.addPaintListener(paintGradientListener);
		Control createCanvas = createViewer.createControl(createButtonComposite);

		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		createCanvas.setLayoutData(gd);
		
		//Create Artifact List  Controls Drop Area
		artifactListControlsViewer = new ScrollingGraphicalViewer();
		
		Composite artifactListControlsComposite = new Composite(parent, SWT.NONE);
		artifactListControlsComposite.addPaintListener(paintGradientListener);
		artifactListControlsComposite.setLayout(new GridLayout(1, true));
		Control figureCanvas = artifactListControlsViewer.createControl(artifactListControlsComposite);
		gd = new GridData(SWT.LEFT, SWT.FILL, false, true);
		figureCanvas.setLayoutData(gd);
		

		
		//Add empty filler composite.
		final Composite filler = new Composite(parent, SWT.NONE);
		filler.addPaintListener(paintGradientListener);
		
		//Add filter section
		form = toolkit.createScrolledForm(parent);
		final GridLayout grid = new GridLayout(1, true);
		grid.horizontalSpacing = 0;
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		grid.verticalSpacing = 13;
		form.setExpandHorizontal(true);
		form.setExpandVertical(true);
		form.getBody().setLayout(grid);
		form.getBody().setBackground(FILTER_BACKGROUND);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Every resize of the sidebar reflows its scrolled content.
		form.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				refreshFilterSections();
			}
		});
		
		// FILTER BY TAG SECTION
		createFilterByTagArea(form.getBody());
		
		//FILTER BY ATTRIBUTE SECTION
		createFilterByAttributeArea(form.getBody());

		// FILTER BY FOLDER SECTION
		createFilterByFolderArea(form.getBody(), toolkit);

		// The label switches among these images to show the collapsed, expanded and hovered
		// states.
		collapse = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_SIDEBAR_COLLAPSE);
		collapseBkgd = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_SIDEBAR_COLLAPSE_BKGD);
		collapseHover = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_SIDEBAR_COLLAPSE_HOVER);
		expandBkgd = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_SIDEBAR_EXPAND_BKGD);
		expandHoverBkgd = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_SIDEBAR_EXPAND_HOVER_BKGD);
		expand = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_SIDEBAR_EXPAND);
		expandHover = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_SIDEBAR_EXPAND_HOVER);
		collapseLabel = new Label(parent, SWT.RIGHT);
		collapseLabel.setImage(collapse);
		collapseLabel.setBackgroundImage(collapseBkgd);
		collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_37);
		collapseLabel.addMouseListener(new MouseAdapter() {
			// Collapsing attaches the sidebar's right edge at 0 percent so it takes no width.
			// Expanding uses the same rule as createControl: right edge 2 pixels past the create
			// strip when that strip is no wider than minimumFilterSectionWidth, otherwise a width
			// of max(235, minimumFilterSectionWidth). Visibility flips after the layout, and the
			// background is then set to the collapse hover image.
			public void mouseUp(MouseEvent e) {
				FormData fData = (FormData)form.getLayoutData();
				
				if (form.isVisible()) {
					collapseLabel.setImage(expandHover);
					collapseLabel.setBackgroundImage(expandHoverBkgd);
					fData.right = new FormAttachment(0);

				} else {
					collapseLabel.setImage(collapseHover);
					collapseLabel.setBackgroundImage(collapseBkgd);
					FormData buttonData = (FormData) createButtonComposite.getLayoutData();
					if(buttonData.width <= minimumFilterSectionWidth)
						fData.right = new FormAttachment(createButtonComposite, 2, SWT.RIGHT);
					else {
						fData.right = null;
						fData.width = Math.max(235, minimumFilterSectionWidth);
					}
				}
				form.setLayoutData(fData);
				form.getParent().layout();
				
				//Swap visibility
				form.setVisible(!form.isVisible());
				collapseLabel.setBackgroundImage(collapseHoverBkgd);
			}
		});
		
		collapseLabel.addMouseTrackListener(new MouseTrackListener() {
			
			// The tooltip follows the current state: one text while the sidebar shows, another
			// while it is hidden.
			public void mouseHover(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_37);
				} else {
					collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_38);
				}
				
			}
			
			// Enter and exit pick the hover or plain image of the action a click would perform:
			// collapse while the sidebar shows, expand while it is hidden.
			public void mouseExit(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setImage(collapse);
					collapseLabel.setBackgroundImage(collapseBkgd);
				} else {
					collapseLabel.setImage(expand);
					collapseLabel.setBackgroundImage(expandBkgd);
				}				
			}
			
			public void mouseEnter(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setImage(collapseHover);
					collapseLabel.setBackgroundImage(collapseBkgd);
				} else {
					collapseLabel.setImage(expandHover);
					collapseLabel.setBackgroundImage(expandHoverBkgd);
				}					
			}
		});
		
		// Must run before updateHeaderContents below, because the header figure reads the controls
		// figure from this viewer.
		initializeArtifactListControlsViewer();
		
		//Create Artifact Table Viewer Drop Area
		artifactsMessageComposite = createArtifactsMessageComposite(parent, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 10;
		artifactsMessageComposite.setLayout(gridLayout);
		// The bar starts hidden; showWarning shows it and reattaches whatever sits below it.
		artifactsMessageComposite.setVisible(false);
		
        
        artifactsHeaderComposite = new Composite(parent, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 10;
		artifactsHeaderComposite.setBackground(ProjectEditor.CLR_BG);
		artifactsHeaderComposite.setLayout(gridLayout);
		artifactsHeaderViewer = new ScrollingGraphicalViewer();
		
        FigureCanvas canvas = (FigureCanvas)artifactsHeaderViewer.createControl(artifactsHeaderComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		canvas.setLayoutData(gd);
		// The contents track the viewport in both directions and the vertical bar never shows, so
		// the header stays a fixed strip.
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);		
        canvas.setVerticalScrollBarVisibility(FigureCanvas.NEVER);  
        // false skips the relayout, since layout data has not been assigned yet.
        updateHeaderContents(false);
		
		artifactsComposite = new Composite(parent, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		grid.marginHeight = 10;
		grid.marginWidth = 0;
		artifactsComposite.setBackground(ProjectEditor.CLR_BG);
		artifactsComposite.setLayout(gridLayout);
		artifactsViewer = new ScrollingGraphicalViewer();
        canvas = (FigureCanvas)artifactsViewer.createControl(artifactsComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		canvas.setLayoutData(gd);
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);		


        
        // When the list's vertical scroll bar appears or disappears the header figure is laid out
        // again, because getHeaderAvailableWidthAdjustment subtracts the bar width only while it
        // is visible; this keeps header columns above list columns.
        final Listener layoutHeaderListener = new Listener() {
			public void handleEvent(Event event) {
				IFigure figure = ((GraphicalEditPart)artifactsHeaderViewer.getContents()).getFigure();
				LayoutManager layoutManager = figure.getLayoutManager();
				layoutManager.invalidate();
				layoutManager.layout(figure);
			}
        };
        
		canvas.getVerticalBar().addListener(SWT.Show, layoutHeaderListener);
		canvas.getVerticalBar().addListener(SWT.Hide, layoutHeaderListener);
		
		initializeCreateViewer(toolkit.getColors());		

		// Hooks up the tag and folder viewers that the filter sections built above.
		if (tagViewer != null)
			initializeTagViewer();
		
		if (folderViewer != null)
			initializeFolderViewer();

		FormData fData = new FormData();
		fData.left = new FormAttachment(createButtonComposite, 0, SWT.RIGHT);
		fData.right = new FormAttachment(artifactListControlsComposite, 0, SWT.LEFT);
		fData.top = new FormAttachment(0);
		fData.bottom = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		filler.setLayoutData(fData);
		
		fData = new FormData();
		Dimension preferredSize = ((GraphicalEditPart)createViewer.getContents()).getFigure().getPreferredSize();    		
		// Create strip width is the largest of 250, minimumFilterSectionWidth, and the create
		// figure's preferred width plus 10 percent. With a 300 pixel figure and a 200 pixel
		// minimum: 300 + 30 = 330, which beats 250.
		fData.width = Math.max(Math.max(250, minimumFilterSectionWidth), preferredSize.width + (int)(preferredSize.width * .1));
		fData.height = 36;
		fData.left = new FormAttachment(0);
		fData.top = new FormAttachment(0);
		createButtonComposite.setLayoutData(fData);

		fData = new FormData();
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(0);
		artifactListControlsComposite.setLayoutData(fData);
		
		fData = new FormData();			
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		fData.bottom = new FormAttachment(100);
		fData.left = new FormAttachment(0);
		
		//If the create button is no wider than the minimum filter width, align the form with it; otherwise use a fixed width. 
		FormData buttonData = (FormData) createButtonComposite.getLayoutData();
		// Example: a create strip 330 wide with a minimum of 200 is wider, so the sidebar gets a
		// fixed width of max(235, 200) = 235.
		if(buttonData.width <= minimumFilterSectionWidth)
			fData.right = new FormAttachment(createButtonComposite, 2, SWT.RIGHT);
		else {
			fData.width = Math.max(235, minimumFilterSectionWidth);
		}
		
		form.setLayoutData(fData);
		
		fData = new FormData();			
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		fData.bottom = new FormAttachment(100);
		// The collapse label sits 2 pixels right of the sidebar; when the sidebar collapses to
		// zero width, the label and everything attached to it move left.
		fData.left = new FormAttachment(form, 2, SWT.RIGHT);
		collapseLabel.setLayoutData(fData);
		
		
        fData = new FormData();
        fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
        fData.right = new FormAttachment(100);
        fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
        // The message bar and header start at the same top; showWarning and clearMessage move the
        // header, or the list, below the bar and back.
        artifactsMessageComposite.setLayoutData(fData);
		
		fData = new FormData();
		fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		artifactsHeaderComposite.setLayoutData(fData);

		fData = new FormData();
		fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
		fData.right = new FormAttachment(100);
		// The list hangs below the header; updateArtifactsViewerEditPartFactory gives it the
		// header's top when the header is hidden.
		fData.top = new FormAttachment(artifactsHeaderComposite, 0, SWT.BOTTOM);
		fData.bottom = new FormAttachment(100);
		artifactsComposite.setLayoutData(fData);
		
		initializeArtifactsViewer();

	}
	
	/**
	 * Builds the hidden message bar: a bordered box holding an icon label and a wrapping text
	 * label, kept in fields that showWarning fills.
	 */
	private Composite createArtifactsMessageComposite(Composite parent,
			int style) {
		
		artifactsMessageComposite = new Composite(parent, style);
		artifactsMessageComposite.setBackground(ProjectEditor.CLR_BG);
		GridLayout layout = new GridLayout();
		artifactsMessageComposite.setLayout(layout);
		
		final Composite contentsComp = new Composite(artifactsMessageComposite, SWT.BORDER);
		contentsComp.setBackground(ProjectEditor.CLR_BG);
		contentsComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		contentsComp.setLayout(layout);
		
		artifactsMessageIcon = new Label(contentsComp, SWT.NONE);
		artifactsMessageIcon.setLayoutData(new GridData(SWT.CENTER , SWT.CENTER, false, true));
		artifactsMessageIcon.setBackground(ProjectEditor.CLR_BG);
		
		artifactsMessageText = new Label(contentsComp, SWT.WRAP);
		artifactsMessageText.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true));
		artifactsMessageText.setBackground(ProjectEditor.CLR_BG);
		return artifactsMessageComposite;
	}

	/**
	 * Rebuilds the header and lays out the page again.
	 */
	private void updateHeaderContents() {
		updateHeaderContents(true);
	}
	
	/**
	 * Replaces the header contents with a new anonymous part whose figure is built from the
	 * current groupBy, so calling this after groupBy changes shows the new columns. The relayout
	 * is skipped only during createControl.
	 */
	private void updateHeaderContents(boolean layout) {
		 artifactsHeaderViewer.setContents(new AbstractGraphicalEditPart() {
				protected IFigure createFigure() {
		        	EntryHeaderFigure entryHeaderFigure = createEntryHeaderFigure(groupBy, getArtifactListControlsFigure(),
									        			projectEditor.getLocalResourceManager());
		        	entryHeaderFigure.setFont(getBoldFont());
		        	return entryHeaderFigure;
				}
				protected void createEditPolicies() {}
	        });
		 if (layout) {
			artifactsHeaderComposite.getParent().setRedraw(false);
			artifactsHeaderComposite.getParent().pack(false);
			artifactsHeaderComposite.getParent().getParent().layout(true);
			artifactsHeaderComposite.getParent().setRedraw(true);		
		 }
	}

	/**
	 * Subclasses can supply their own header figure; the default one asks
	 * getHeaderAvailableWidthAdjustment for its width correction.
	 */
	protected EntryHeaderFigure createEntryHeaderFigure(GroupBy groupBy, 
			                                                 ArtifactListControlsFigure controlsFig,
			                                                 ResourceManager resourceManager) {
		return new EntryHeaderFigure(groupBy, controlsFig, resourceManager) {
			protected int doGetAvailableWidthAdjustment() {
				return getHeaderAvailableWidthAdjustment();
			}
		};
	}
	
	/**
	 * Returns the negated width of the list's vertical scroll bar while it is visible, so a 17
	 * pixel bar gives -17, and 0 otherwise. The artifacts viewer control must already exist.
	 */
	int getHeaderAvailableWidthAdjustment() {
		ScrollBar verticalBar = ((Scrollable)artifactsViewer.getControl()).getVerticalBar();
		return verticalBar.isVisible() ? (-1*verticalBar.getSize().x) : 0;
	}

	/**
	 * Builds the tag section: the section container, an add-tag icon that opens a dialog, the tag
	 * viewer, a status label and a clear link. minimumFilterSectionWidth grows to the section
	 * minimum plus the icon width.
	 */
	protected void createFilterByTagArea(Composite parent) {		
		//Tag Tree
		cscTag = new CustomSectionContainer(parent, null, null, null, ExplorerMessages.ProjectEditor_9, form);
		
		//Add Tag Button Canvas
		Image addTag = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_ADD_TAG);
		
		minimumFilterSectionWidth = Math.max(minimumFilterSectionWidth, cscTag.getMinimumWidth(projectEditor.getSite().getShell()) + addTag.getImageData().width);
		
		Label addTagLabel = new Label(cscTag.buttonComposite, SWT.RIGHT);
		addTagLabel.setBackground(CustomSectionContainer.DEFAULT_IMAGE_BKGD);
		addTagLabel.setImage(addTag);
		addTagLabel.setCursor(Cursors.HAND);
		addTagLabel.setToolTipText(ExplorerMessages.ProjectEditor_36);
		
		addTagLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				NewGeneralTagDialog dialog = new NewGeneralTagDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), project);
				int result = dialog.open();
				// After OK the tag is created on the server and an IOException is only logged;
				// refresh runs in both cases, reloading tags and then the list.
				if (result == NewGeneralTagDialog.OK) {
					try {
						Tag tag = new Tag(null, Tag.Term.TAG, project.getName(), dialog.getTagName(), dialog.getTagDescription(), dialog.getTagScope(), null);
						tag = TagUtil.getInstance().createTag(project, tag);
					} catch (IOException exception) {
						RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), exception);
					} finally {
						refresh();
					}
				}
				
			}
		});

		//add tag viewer
		tagViewer = new FilterTagViewer(projectEditor, cscTag.content);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		gd.widthHint = TAG_WIDTH;
		tagViewer.setCanvasLayout(gd);
		// The canvas never shows its own vertical bar; the scrolled sidebar does the scrolling,
		// and resizes trigger a reflow.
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
		
		// Clearing the tag viewer fires no selection event, so the list is reloaded here.
		createClearFiltersButton(cscTag).addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				tagViewer.clearSelection();
				refreshArtifactsList();
			}
		});
	}
	
	/**
	 * Builds the attribute section. The four images and names pair by index; a RequirementsPage
	 * gets an array of three and so no artifact type filter.
	 */
	protected void createFilterByAttributeArea(Composite parent) {
		Image[] filterAttributeImages = new Image[4];
		filterAttributeImages[0] = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_STRING);
		filterAttributeImages[1] = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_USER);
		filterAttributeImages[2] = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_DATE);
		filterAttributeImages[3] = projectEditor.getLocalResourceManager().createImage(Icons.FILTER_ARTIFACT_TYPE);
		String[] filterAttributeNames = new String[4];		
		
		filterAttributeNames[0] = ExplorerMessages.ProjectEditor_21;
		filterAttributeNames[1] = ExplorerMessages.ProjectEditor_22;
		filterAttributeNames[2] = ExplorerMessages.ProjectEditor_23;
		filterAttributeNames[3] = ExplorerMessages.ProjectEditor_24;
		
		cscAttribute = new CustomSectionContainer(parent, null, null, null, ExplorerMessages.ProjectEditor_19, form);
		
		minimumFilterSectionWidth = Math.max(minimumFilterSectionWidth, cscAttribute.getMinimumWidth(projectEditor.getSite().getShell()));
		
		// Example: 4 names on a RequirementsPage give arrayLength 3, so index 3 is never assigned.
		int arrayLength = filterAttributeNames.length;
		if (isRequirementsPage())
			arrayLength -= 1;
			
		attributeFilters = new FilterByAttribute[arrayLength];
		attributeFilters[0] = new FilterFilename(cscAttribute, filterAttributeImages[0], filterAttributeNames[0], project,this);  //FILTER_STRING		
		attributeFilters[1] = new FilterUser(cscAttribute, filterAttributeImages[1], filterAttributeNames[1], project, this); //FILTER_USER
		attributeFilters[2] = new FilterDate(cscAttribute, filterAttributeImages[2], filterAttributeNames[2], project, this); //FILTER_DATE
		if (!isRequirementsPage())
			attributeFilters[3] = new FilterArtifactType(cscAttribute, filterAttributeImages[3], filterAttributeNames[3], project, this); //Filter by Artifact Type
		
		
		Label attributesStatusLabel = new Label(cscAttribute.footer, SWT.LEFT);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		attributesStatusLabel.setLayoutData(gd);
		attributesStatusLabel.setBackground(ColorConstants.white);
		createClearFiltersButton(cscAttribute).addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {

				// Every filter drops its setting before a single reload.
				for (int i=0; i < attributeFilters.length; i++) {
					attributeFilters[i].removeFilter();
				}
				refreshArtifactsList();
			}
		});
	}

	/**
	 * Builds the folder section like the tag section, with a FolderTreeViewer in place of the tag
	 * canvas.
	 */
	protected void createFilterByFolderArea(Composite parent, FormToolkit toolkit) {
        cscFolder = new CustomSectionContainer(parent, null, null, null, ExplorerMessages.ProjectEditor_11, form);
        minimumFilterSectionWidth = Math.max(minimumFilterSectionWidth, cscFolder.getMinimumWidth(projectEditor.getSite().getShell()));
		//Folder Tree
		folderViewer = new FolderTreeViewer();
		folderViewer.createControl(cscFolder.content,toolkit);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		gd.widthHint = FOLDER_WIDTH;
		folderViewer.getControl().setLayoutData(gd);
		folderViewer.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				refreshFilterSections();
			}
		});
		foldersStatusLabel = new Label(cscFolder.footer, SWT.LEFT);
		gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		foldersStatusLabel.setLayoutData(gd);
		foldersStatusLabel.setBackground(ColorConstants.white);
		
		createClearFiltersButton(cscFolder).addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// clearSelection suppresses the selection event, so the list is reloaded here.
				folderViewer.clearSelection();
				refreshArtifactsList();
			}
		});
	}
	
	/**
	 * Creates the clear-filters link in a section footer; callers add the click handler.
	 */
	private Link createClearFiltersButton(CustomSectionContainer csc) {
		//Clear filters link in the section footer
		final Link clearFilters = new Link(csc.footer, SWT.NO_FOCUS | SWT.RIGHT);
		clearFilters.setText(ExplorerMessages.ProjectEditor_10);
		clearFilters.setBackground(ColorConstants.white);
		clearFilters.setForeground(FOLDER_TREE_FOREGROUND);
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		clearFilters.setLayoutData(gd);
		
		clearFilters.addMouseTrackListener(new MouseTrackListener() {
			
			public void mouseEnter(MouseEvent e) {
				// Example: text X becomes <a>X</a> on enter; on exit substring(3, 8 - 4) gives
				// back X. Exit strips exactly 3 leading and 4 trailing characters, so it relies on
				// enter having wrapped the text first.
				clearFilters.setText(ANCHOR_TAG+clearFilters.getText()+END_ANCHOR_TAG);
			}

			public void mouseExit(MouseEvent e) {
				clearFilters.setText(clearFilters.getText().substring(ANCHOR_TAG.length(), 
						clearFilters.getText().length()-END_ANCHOR_TAG.length()));
			}

			public void mouseHover(MouseEvent e) {}
		});
		return clearFilters;
	}

	/*
	 * Reflows the filter sidebar so the tag and folder viewers pick up their new sizes.
	 */
	protected void refreshFilterSections(){
		if(!form.isDisposed())
			form.reflow(true);
	}

	
	/**
	 * Wires the artifacts viewer: the shared action registry and this page as properties, the
	 * context menu, URL drag sources, this selection listener, actions, root part, factory, first
	 * contents, edit domain and keys. The factory must be set before setContents(project), because
	 * contents are built through it.
	 */
	protected void initializeArtifactsViewer() {
		artifactsViewer.getControl().setBackground(ProjectEditor.CLR_BG);
		artifactsViewer.setProperty("actionRegistry", getActionRegistry()); //$NON-NLS-1$
		artifactsViewer.setProperty(IWorkbenchPart.class.toString(), this);
		artifactsViewer.setContextMenu(new ProjectEditorContextMenuProvider(artifactsViewer,
				getActionRegistry()));
		artifactsViewer.addDragSourceListener(new URLDragSourceListener(artifactsViewer));
		artifactsViewer.addDragSourceListener(new URLArrayDragSourceListener(artifactsViewer));
		artifactsViewer.addSelectionChangedListener(this);
		
		createArtifactsViewerActions();
		
		// The root part supplies no drag tracker, so pressing on the bare background starts no
		// drag, and its viewport makes the contents follow the viewport size in both directions.
		artifactsViewer.setRootEditPart(new ScalableRootEditPart() {
            
			public DragTracker getDragTracker(Request req) {
				return null;
			}
			
			@Override
			protected Viewport createViewport() {
				Viewport viewport = super.createViewport();
				viewport.setContentsTracksHeight(true);
				viewport.setContentsTracksWidth(true);
				return viewport;
			}
        });
		updateArtifactsViewerEditPartFactory();
		updateArtifactsViewerContents(project);

        DefaultEditDomain domain = new DefaultEditDomain(projectEditor);
		artifactsViewer.setEditDomain(domain);

		// Created lazily by getArtifactsKeyHandler; it is non-null here because artifactsViewer
		// already exists.
		KeyHandler handler = getArtifactsKeyHandler();

		artifactsViewer.setKeyHandler(handler);
		artifactsViewer.setContextMenu(new ProjectEditorContextMenuProvider(artifactsViewer,
				getActionRegistry()));
		// Delete runs the registry's delete action, and Enter runs the action registered as
		// rdm.explorer.open.
		handler.put(KeyStroke.getPressed(SWT.DEL, 127, 0),
				getActionRegistry().getAction(ActionFactory.DELETE.getId()));
		handler.put(KeyStroke.getPressed(SWT.CR, 13, 0),
				getActionRegistry().getAction("rdm.explorer.open")); //$NON-NLS-1$
	}

	/**
	 * Tag viewer selection changes reach selectionChanged, which reloads the list; drops onto tags
	 * go to the two tag drop listeners.
	 */
	protected void initializeTagViewer() {
		tagViewer.getControl().setBackground(ProjectEditor.CLR_BG);
		tagViewer.setProperty(IWorkbenchPart.class.toString(), this);
        tagViewer.addSelectionChangedListener(this);
		FilterByTagContainerPart part = new FilterByTagContainerPart(project);
		tagViewer.setContents(part);
		tagViewer.addDropTargetListener(new TagResourceDropTargetListener(tagViewer));
		tagViewer.addDropTargetListener(new TagResourceArrayDropTargetListener(tagViewer));
	}
	
	/**
	 * Sets up the root, contents and edit domain of the create strip; createCreatePart lets
	 * subclasses supply its contents.
	 */
	protected void initializeCreateViewer(FormColors formColors) {
		SimpleRootEditPart root = new SimpleRootEditPart();
		createViewer.setRootEditPart(root);
		root.setViewer(createViewer);
		createViewer.setContents(createCreatePart(project, root, projectEditor.getLocalResourceManager(), formColors));
   		DefaultEditDomain domain = new DefaultEditDomain(projectEditor);
		createViewer.setEditDomain(domain);
	}
	
	protected EditPart createCreatePart(Project project, SimpleRootEditPart root, ResourceManager localResourceManager, FormColors formColors) {
	  return	new CreateArtifactPart(project, root, localResourceManager, formColors);
	}
     
     /**
      * Initialize for the <code>ArtifactListControls</code> EditPart.
      *
      */
 	protected void initializeArtifactListControlsViewer() {
    	SimpleRootEditPart root = new SimpleRootEditPart();
    	artifactListControlsViewer.setRootEditPart(root);
        root.setViewer(artifactListControlsViewer);
    	// The controls part gets this page as listener, so its events arrive at handleEvent, and
    	// it starts from the sort, group and display mode loaded from preferences.
    	artifactListControlsViewer.setContents(createArtifactListControlsPart(
        		project, root, this, sortBy, groupBy, currentDisplayMode, 
        		projectEditor.getLocalResourceManager()));
    	DefaultEditDomain domain = new DefaultEditDomain(projectEditor);
    	artifactListControlsViewer.setEditDomain(domain);
    }

 	protected EditPart createArtifactListControlsPart(
			Project project, SimpleRootEditPart root,
			ArtifactsPage artifactsPage, SortBy sortBy, GroupBy groupBy,
			DisplayMode currentDisplayMode, ResourceManager localResourceManager) {
		return new ArtifactListControlsPart(project, root, artifactsPage,sortBy, groupBy, currentDisplayMode, 
				localResourceManager);
	}

	private void initializeFolderViewer() {
        // The open and refresh actions are removed from the registered folder actions, and the
        // context menu enables creation only when ProjectUtil reports the user as a writer. The
        // first selection listener updates those actions; the second, added later, is this page.
        RDMExplorerActionRegistryUtil.registerFolderActions(folderActions,projectEditor, folderViewer);
        folderActions.removeAction(folderActions.getAction("rdm.ui.search.open")); //$NON-NLS-1$
		folderActions.removeAction(folderActions.getAction(ActionFactory.REFRESH.getId()));
		boolean newEnabled = ProjectUtil.getInstance().isWriter(project);
        folderViewer.setContextMenu(new ExplorerContextMenu(folderViewer, folderActions, newEnabled));
        folderViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateActions(folderActions);
            }});
		
		folderViewer.addDragSourceListener(new URLDragSourceListener(folderViewer));
		folderViewer.addDropTargetListener(new UploadDropTargetListener.FileUploadDropTargetListener(folderViewer,true));
		folderViewer.addDropTargetListener(new UploadDropTargetListener.URLDropTargetListener(folderViewer));
		folderViewer.addDropTargetListener(new ResourceDropTargetListener(folderViewer));
		folderViewer.addDropTargetListener(new ResourceArrayDropTargetListener(folderViewer));

        FilterByFolderPart part = new FilterByFolderPart(project);
		folderViewer.setContents(part);
        folderViewer.addSelectionChangedListener(this);
		// The edit domain is created only to register the folder viewer with it.
		EditDomain domain = new EditDomain();
		domain.addViewer(folderViewer);
	}

    /**
     * Turns the current filters into query criteria. With no folder or tag selection the criteria
     * cover the whole project; otherwise the folder and tag URIs go in. The default filter, each
     * attribute filter and a selected root folder can also mark the list as filtered. Only a
     * filtered list is loaded, by a job, with the placeholder shown in the meantime; without a
     * filter the placeholder shows ProjectEditor_25 and the count drops to 0.
     */
    public void refreshArtifactsList() {                
        ArrayList<FilterFolderPart> selectedFolders = getSelectedFolders();
        ArrayList<FilterTagPart> selectedTags = getSelectedTags();          
        
        // Cancelling only suppresses the older job's updates; its query still runs to the end.
        if (loadArtifactsListJob != null)
        	loadArtifactsListJob.cancel();
        
        ExtendedResourceQueryCriteria criteria;
        boolean filtered = false;
        
        // getSelectedFolders and getSelectedTags return null for an empty selection or for only
        // the root contents part. Example: tags chosen and no folders takes the second branch,
        // giving criteria with only tag URIs.
        if (selectedFolders == null && selectedTags == null) {
        	criteria = ExtendedResourceUtil.getInstance().newExtendedResourceQueryCriteria();
        	criteria.setProjects(Arrays.asList(new Project[] {project}));
        } else if (selectedFolders == null) {
        	filtered = true;
        	criteria = getAllTaggedArtifactsFor(selectedTags);
        } else if (selectedTags == null) {
        	filtered = true;
        	criteria = getAllFolderArtifactsFor(selectedFolders);
        } else {
        	filtered = true;
        	criteria = getAllTaggedFolderArtifactsFor(selectedFolders, selectedTags);
        }
        // applyDefaultFilter is called first, so a subclass's default filter applies even when
        // filtered is already true.
        filtered = applyDefaultFilter(criteria) || filtered;
        
        
        // The loop does not stop at the first true, so every filter adds its condition.
        for (int i=0; i < attributeFilters.length; i++) {
        	//If the attribute filter returned true then the artifact list was filtered
        	if (attributeFilters[i].applyFilter(criteria))
        		filtered = true;
        }

        // if root folder is selected on its own add it to the query URI's
        if (rootProjectSelected()) {
        	// The project's team path URI joins any folder URIs and the project is added to the
        	// project list once; a root selection on its own counts as a filter.
        	List<URI> folders = criteria.getFolders();
        	filtered = true;
	        if (folders == null) {
        	    folders = new ArrayList<URI>();
        	    criteria.setFolders(folders);
	        }
	        folders.add(ProjectUtil.getTeamPathRelativeURI(project));
	        if (criteria.getProjects() == null) {
	        	criteria.setProjects(new ArrayList<Project>());
	        }
	        if (!criteria.getProjects().contains(project)) {
	        	criteria.getProjects().add(project);
	        }
        }
        
        // Removes any earlier truncation warning; the next load decides again whether one is
        // needed.
        clearMessage(); 
        
        
        if (filtered) {
            // statusMessage is set before setContents(project) below, because the project part
            // reads it when created.
            statusMessage = getStatusMessage();
        	loadArtifactsListJob = new LoadArtifactsListJob(criteria);		
    		loadArtifactsListJob.schedule();
    		
		} else {
            statusMessage = ExplorerMessages.ProjectEditor_25;
            artifactsShown = 0;
            projectEditor.updateArtifactCount(getShowingXofYMessage(), artifactsShown);
		}
        // Shows the placeholder project part in both cases; a filtered load later replaces it with
        // the ResultSet.
        artifactsViewer.setContents(project);
		refreshFilterSections();
    }
    
    /**
     * A folder selection gives the folder viewer's contents focus and reloads; an artifacts
     * selection only updates the selection actions; a tag selection reloads.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSource() == folderViewer)
        {
            folderViewer.setFocus(folderViewer.getContents()); 
            refreshArtifactsList();
        }
        else if (event.getSource() == artifactsViewer)
        {
            updateActions(selectionActions);
        }
        else if (event.getSource() == tagViewer)
        {						
				refreshArtifactsList();
        }
    }
    
    /**
     * Created on first use; the FilterTagViewer constructor calls this, so it can be reached
     * before initializeArtifactsViewer.
     */
    protected ActionRegistry getActionRegistry() {
        if (actionRegistry == null) {
            actionRegistry = new ActionRegistry();
        }
        return actionRegistry;
    }

    protected void createArtifactsViewerActions() {
		ActionRegistry registry = getActionRegistry();
		ArtifactListActionUtil.createActions(projectEditor, artifactsViewer, registry, getSelectionActions());
	}
    
    /**
     * A ResultSet updates artifactsShown and the editor's count; other models, such as the project
     * placeholder, leave the count as it was. The header is rebuilt in every case.
     */
    protected void updateArtifactsViewerContents(Object model) {
        if (model instanceof ResultSet) {
        	artifactsShown = ((ResultSet) model).getEntries().size();
            projectEditor.updateArtifactCount(getShowingXofYMessage(), artifactsShown);
        }
        artifactsViewer.setContents(model);

        updateHeaderContents();        
    }
    
    /**
     * Exactly 1 artifact picks ProjectEditor_39; any other count, 0 included, picks
     * ProjectEditor_16.
     */
    protected String getShowingXofYMessage() {
        if (artifactsShown==1)
        	return ExplorerMessages.ProjectEditor_39; 
        else	
        	return ExplorerMessages.ProjectEditor_16;
    }
    
    /**
     * Picks the factory for currentDisplayMode and moves the list. In table mode the header shows
     * and the list hangs below it; in both thumbnail modes the header hides and the list takes the
     * header's top attachment. Contents must be set again for the new factory to take effect, and
     * the layout data it reads must already be assigned.
     */
    private void updateArtifactsViewerEditPartFactory() {
        FormData artifactHeaderData = (FormData)artifactsHeaderComposite.getLayoutData();
        FormData artifactListData = (FormData)artifactsComposite.getLayoutData();
        
		if (DisplayMode.table == currentDisplayMode) {
 	       	artifactsHeaderComposite.setVisible(true);
        	artifactListData.top = new FormAttachment(artifactsHeaderComposite);

            artifactsViewer.setEditPartFactory(new ArtifactListTableEditPartFactory());
		} else if (DisplayMode.thumbnailList == currentDisplayMode) {
        	artifactsHeaderComposite.setVisible(false);
        	artifactListData.top = artifactHeaderData.top;

			artifactsViewer.setEditPartFactory(new ArtifactListThumbnailListTableEditPartFactory());
		} else if (DisplayMode.thumnails == currentDisplayMode) {
        	artifactsHeaderComposite.setVisible(false);
        	artifactListData.top = artifactHeaderData.top;

        	artifactsViewer.setEditPartFactory(new ArtifactListThumbnailsPartFactory());
		}

        artifactsHeaderComposite.getParent().getParent().layout(true);
        
    }
    
    /**
     * Created lazily; returns null when called before the artifacts viewer exists.
     */
    protected KeyHandler getArtifactsKeyHandler() {
        if (artifactsHandler == null && artifactsViewer != null) {
        	artifactsHandler = new CustomGraphicalKeyHandler(artifactsViewer);
        }
        return artifactsHandler;
    }
    
    /**
     * Returns null when there is no folder viewer, no selection, or only the root contents part
     * selected, so no folder filter applies. Otherwise it keeps each FilterFolderPart for which
     * isParentSelected is false against the whole selection, and returns null if none remain.
     * Example: A and B selected, with isParentSelected true for B, yields only A.
     */
    protected ArrayList<FilterFolderPart> getSelectedFolders() {
    	if (folderViewer == null) {
            return null;
        }
    	StructuredSelection selection = (StructuredSelection)folderViewer.getSelection();
        if (selection.size()==0) {
            return null;
        }
    	if (selection.size()==1) {
    		AbstractEditPart part = (AbstractEditPart)selection.getFirstElement();
    		if (part instanceof FilterByFolderPart) {
    			return null;
    		}
        }
    	
    	List selectedItems = selection.toList();
        List result = new ArrayList();
        Iterator selIter = selectedItems.iterator();
        while (selIter.hasNext()) {
            Object next = selIter.next();
            if (next instanceof FilterFolderPart) {
                FilterFolderPart folderPart = (FilterFolderPart)next;
                if (!folderPart.isParentSelected(selectedItems))
                    result.add(next);
            }
        }
        if (result.isEmpty())
            return null;
        ArrayList<FilterFolderPart> parts = new ArrayList<FilterFolderPart>(result.size());
        parts.addAll(result);
        return parts;
    }

    /**
     * True when any selected item is the FilterByFolderRootPart, even alongside other folders.
     */
    protected boolean rootProjectSelected() {
        if (folderViewer == null) {
            return false;
        }
        StructuredSelection selection = (StructuredSelection)folderViewer.getSelection();
        if (selection.size()==0) {
            return false;
        }

        List selectedItems = selection.toList();
        Iterator selIter = selectedItems.iterator();
        while (selIter.hasNext()) {
            Object next = selIter.next();
            if (next instanceof FilterByFolderRootPart) {
               return true;
            }
        }
        return false;
    }
    
    /**
     * Same null rules as getSelectedFolders but with no parent check. A selection holding no
     * FilterTagPart returns an empty list, which refreshArtifactsList still treats as a tag
     * filter.
     */
    protected ArrayList<FilterTagPart> getSelectedTags(){
    	if (tagViewer == null) {
            return null;
        }
    	StructuredSelection selection = (StructuredSelection)tagViewer.getSelection();
        if (selection.size()==0) {
            return null;
        }
    	if (selection.size()==1) {
    		AbstractEditPart part = (AbstractEditPart)selection.getFirstElement();
    		if (part instanceof FilterByTagContainerPart) {
    			return null;
    		}
        }
    
    	List selectedItems = selection.toList();
        ArrayList<FilterTagPart> parts = new ArrayList<FilterTagPart>(selectedItems.size());
        for (Object part : selectedItems) {
        	if (part instanceof FilterTagPart) {
        		FilterTagPart tagPart = (FilterTagPart)part;
        		parts.add(tagPart);
        	}
        }
        return parts;

    }
   
    public void setTagStatus(String status) {
    	// the label may already be disposed
    	if (!tagsStatusLabel.isDisposed())
    		tagsStatusLabel.setText(status);
    }
    public void setFolderStatus(String status) {
    	// the label may already be disposed
    	if (!foldersStatusLabel.isDisposed())
    		foldersStatusLabel.setText(status);
    }

    /**
     * Builds an XQuery that ANDs five conditions: in this project, not the attribute group style
     * mime type, not the wrapper mime type, not a secondary resource, and inside the resources
     * collection. The collection parameter takes the collection URL from the first /jazz/ onward,
     * so a URL ending in /jazz/rdm/resources gives /jazz/rdm/resources; without /jazz/, indexOf
     * returns -1 and substring throws.
     */
    protected XQuery doCreateAllArtifactsQuery() {
    	XQuery allArtifactsQuery = new XQuery();
		allArtifactsQuery.setRepository(project.getRepository());
		QueryParameter<Project> where = ResourceQuery.newProjectParameter();
		where.is(project);

		QueryParameter<String> mimeTypeParam = ResourceQuery.newMimeTypesParameter();
		mimeTypeParam.isNot(MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType());
		
		QueryParameter<String> wrapperMimeTypeParam = ResourceQuery.newMimeTypesParameter();
		wrapperMimeTypeParam.isNot(MimeTypeRegistry.WRAPPER.getMimeType());
		
		XStringParameter notSecondaryResourceParameter = XStringParameter.newNotSecondaryResourceParameter();
		
		String resourcesURL = project.getRepository().getResourcesCollectionUrl().toString();
		XStringParameter resourcesCol = XStringParameter.newResourceCollectionParameter(resourcesURL
				.substring(resourcesURL.indexOf("/jazz/"))); //$NON-NLS-1$
		QueryNode rootNode = new QueryNode(QueryNode.Operation.and,
				new QueryNode[] { where , mimeTypeParam,  wrapperMimeTypeParam,  notSecondaryResourceParameter, resourcesCol});
		allArtifactsQuery.setRootNode(rootNode);
		setGroupAndSortBy(allArtifactsQuery);
		return allArtifactsQuery;
    }
    
    /**
     * Folder-only criteria, built by passing an empty tag list.
     */
    protected ExtendedResourceQueryCriteria getAllFolderArtifactsFor(List<FilterFolderPart> parts){
    	return getAllTaggedFolderArtifactsFor(parts, new ArrayList<FilterTagPart>());
    }
    

	/**
	 * Subclasses can override this; the default returns the list it was given, unchanged.
	 */
	protected Collection<? extends Entry> filterEntries(
			List<Entry> entries) {
		// by default entries are not filtered
		return entries;
	}

    protected ExtendedResourceQueryCriteria getAllTaggedArtifactsFor(List<FilterTagPart> parts){
    	return getAllTaggedFolderArtifactsFor(new ArrayList<FilterFolderPart>(), parts);
    }

    /**
     * Collects the tag parts' relative URIs, and folder relative URIs from the FilterFolderPart
     * stored as data on each part's TreeItem; parts with no TreeItem are skipped. Both lists are
     * set even when empty.
     */
    protected ExtendedResourceQueryCriteria getAllTaggedFolderArtifactsFor(List<FilterFolderPart> folderParts, List<FilterTagPart> tagParts){
    	List<URI> tags = new ArrayList<URI>();
    	for (FilterTagPart part : tagParts) {
    		tags.add(part.getModel().getRelativeUri());
    	}
        
        List<URI> folders = new ArrayList<URI>();

    	for(FilterFolderPart part: folderParts) {
        	TreeItem item = (TreeItem)part.getWidget();
        	
        	// skip parts without a tree item
        	if (item == null) {
        		continue;
        	}
            Object data = item.getData();
            FolderTag model = ((FilterFolderPart)data).getModel();
            folders.add(model.getRelativeUri());
        }    
        ExtendedResourceQueryCriteria criteria = ExtendedResourceUtil.getInstance().newExtendedResourceQueryCriteria();
        criteria.setFolders(folders);
        criteria.setTags(tags);    
        return criteria; 
    }
    
    /**
     * Updates only those listed ids whose action is an UpdateAction; an id with no registered
     * action gives null and fails the instanceof test.
     */
    protected void updateActions(List actionIds) {
		ActionRegistry registry = getActionRegistry();

		Iterator iter = actionIds.iterator();

		while (iter.hasNext()) {
			IAction action = registry.getAction(iter.next());

			if (action instanceof UpdateAction) {
				((UpdateAction)action).update();
			}
		}
	}
    
	/**
	 * Updates every UpdateAction in the given registry, such as the folder actions after a folder
	 * selection change.
	 */
	protected static void updateActions(ActionRegistry registry) {
		Iterator iter = registry.getActions();

		while (iter.hasNext()) {
			IAction action = (Action) iter.next();

			if (action instanceof UpdateAction) {
				((UpdateAction)action).update();
			}
		}
	}
	
	protected List getSelectionActions() {
		return selectionActions;
	}
	
	/**
	 * A running highlight job is cancelled and a new one is built over the current contents,
	 * starting with each condition a manager currently holds. The new job is also stored in
	 * highlightEntriesJob, which handleEvent relies on.
	 */
	private HighlightEntriesJob createHighlightEntriesJob() {
		
		if (highlightEntriesJob != null
				&& Job.RUNNING == highlightEntriesJob.getState()) {
			highlightEntriesJob.cancel(); 
		}
		
		highlightEntriesJob = new HighlightEntriesJob((EditPart)artifactsViewer.getContents());
		for (IHighlightEntryConditionManager manager : highlightManagers.values()) {
			HighlightEntriesJob.IHighlightEntryCondition condition = manager.getCondition();
			if (condition != null)
				highlightEntriesJob.addHighlightCondition(condition);
		}
		return highlightEntriesJob;
	}
	
	/**
	 * With noGroup the query sorts by sortBy alone; otherwise it groups by groupBy and sorts by
	 * sortBy within the groups.
	 */
	private void setGroupAndSortBy(Query query) {
		if (GroupBy.noGroup == groupBy) {
			query.setSortBy(new QueryProperty[] 
				{ArtifactControlListEvent.toQueryProperty(sortBy)});
		} else {
			query.setGroupAndSortBy(new QueryProperty[] 
				{ArtifactControlListEvent.toQueryProperty(groupBy), 
				 ArtifactControlListEvent.toQueryProperty(sortBy)});
		}
	}

	/**
	 * Regroups a loaded ResultSet in memory, without a new query. Collections.sort is stable, so
	 * sorting by sortBy and then by groupBy leaves entries in group order, sorted by sortBy inside
	 * each group. Example: names b1, a2, c1 grouped by digit sort to a2, b1, c1, then to b1, c1,
	 * a2.
	 */
	private ResultSet groupAndSortResults(ResultSet results)  {
		Collections.sort(results.getEntries(), 
				new ResultsComparator(new QueryProperty[] {
						ArtifactControlListEvent.toQueryProperty(sortBy)}));
		if (GroupBy.noGroup == groupBy) {
			results.setGroups(null);
		} else {
			QueryProperty queryProperty = ArtifactControlListEvent.toQueryProperty(groupBy);
			Collections.sort(results.getEntries(), 
					new ResultsComparator(new QueryProperty[] {
							queryProperty}));
			queryProperty.group(results, new QueryProperty[] {
					ArtifactControlListEvent.toQueryProperty(sortBy)});
		}
		return results;	
	}
	
	/**
	 * Same two-pass ordering for a plain entry list, which is sorted in place and wrapped in a
	 * MultiResultSet with no properties before grouping.
	 */
	protected ResultSet groupAndSortResults(List<Entry> entries)  {
		Collections.sort(entries, 
				new ResultsComparator(new QueryProperty[] {
						ArtifactControlListEvent.toQueryProperty(sortBy)}));
		if (GroupBy.noGroup != groupBy) {
			Collections.sort(entries, 
					new ResultsComparator(new QueryProperty[] {
							ArtifactControlListEvent.toQueryProperty(groupBy)}));
		}
		MultiResultSet allResults = new MultiResultSet(null, null);
		allResults.setResults(entries);
		
		if (GroupBy.noGroup != groupBy) {
			QueryProperty queryProperty = ArtifactControlListEvent.toQueryProperty(groupBy);
			queryProperty.group(allResults, new QueryProperty[] {
					ArtifactControlListEvent.toQueryProperty(sortBy)});
		}
		return allResults;	
	}

	public boolean isComplete() {
		return false;
	}
	
	public void refresh() {
		refresh(100);
	}
	
	/**
	 * Reloads tags, folders and then the list after delay milliseconds. Selections restored from a
	 * memento are pushed into the filter parts; otherwise each part saves its current state on the
	 * UI thread so the rebuild can restore it. syncExec waits for the UI thread, or runs at once
	 * when called on it.
	 */
	public void refresh(long delay) {
		needRefreshOnInitialize = false;
		if (job != null) {
			job.cancel();
		}

		if (selectFolders.size() > 0) {
			seedFilterByFolderPart();
		} else if (folderViewer != null) {
			final FilterByFolderPart filterByFolderPart = (FilterByFolderPart) folderViewer.getContents();
			Display.getDefault().syncExec(new Runnable() {
				
				public void run() {
					filterByFolderPart.saveState();					
				}
			});
		}
		
		if (selectTags.size() > 0) {
			seedFilterByTagPart();
		} else if (tagViewer != null) {
			final FilterByTagContainerPart filterTagPart = (FilterByTagContainerPart) tagViewer.getContents();
			//save the state of the tagViewer
			Display.getDefault().syncExec(new Runnable() {
				
				public void run() {
					filterTagPart.saveState();					
				}
			});
		}


		// Generate the new folder structure
		job = new GetFolderTreeAndTagsJob(project);
		job.schedule(delay);
	}

	/**
	 * Selects the restored folders and expands their ancestors so they are visible. Null entries,
	 * which stand for the root, go to setSelectedFolders but add no ancestors. The list is then
	 * replaced so the seed applies once.
	 */
	protected void seedFilterByFolderPart() {
		if (folderViewer != null) {
			FilterByFolderPart filterByFolderPart = (FilterByFolderPart) folderViewer.getContents();
			filterByFolderPart.setSelectedFolders(selectFolders);
			// This expands the parents of the selected children
			ArrayList<FolderTag> expandFolders = new ArrayList<FolderTag>();
			for (FolderTag folderTag : selectFolders) {
				if (folderTag != null)
					expandFolders.addAll(folderTag.getAncestors());
			}
			filterByFolderPart.setExpandedFolders(expandFolders);
			selectFolders = new ArrayList<FolderTag>();
		}
	}
	
	/**
	 * Selects the restored tags once, then replaces the list.
	 */
	protected void seedFilterByTagPart() {
		if (tagViewer != null) {
			FilterByTagContainerPart filterByTagPart = (FilterByTagContainerPart) tagViewer.getContents();
			filterByTagPart.setSelectedTags(selectTags);
			selectTags = new ArrayList<Tag>();
		}
	}
	
	/**
	 * Registers managers for the recent-artifacts and recent-comments highlight modes. Each
	 * createCondition builds a new condition, passing 2, stores it in the matching field and
	 * returns it.
	 */
	private void initiliazeHighlightManagers() {
		highlightManagers = new HashMap<ArtifactControlListEvent.HighlightMode, IHighlightEntryConditionManager>();
		highlightManagers.put(HighlightMode.recentArtifacts, new IHighlightEntryConditionManager() {
			
			public IHighlightEntryCondition createCondition() {
				setCondition(new ModifiedArtifactsHighlightCondition(2));
				return getCondition();
			}

			public HighlightEntriesJob.IHighlightEntryCondition getCondition() {
				return recentlyModifiedCondition;
			}

			public void setCondition(IHighlightEntryCondition condition) {
				recentlyModifiedCondition = condition;
			} 
		});
		highlightManagers.put(HighlightMode.recentComments, new IHighlightEntryConditionManager() {
			
			public IHighlightEntryCondition createCondition() {
				setCondition(new CommentedArtifactsHighlightCondition(project, 2));
				return getCondition();
			}

			public HighlightEntriesJob.IHighlightEntryCondition getCondition() {
				return recentlyCommentedCondition;
			}

			public void setCondition(IHighlightEntryCondition condition) {
				recentlyCommentedCondition = condition;
			} 
		});
	
		
	}
	
	/**
	 * Cancels the list load, the tag-and-folder job and the highlight job, then saves sort, group
	 * and display mode.
	 */
	public void widgetDisposed(DisposeEvent e) {
		if (loadArtifactsListJob != null)
			loadArtifactsListJob.cancel();
		if (job != null)
			job.cancel();
		if (highlightEntriesJob != null)
			highlightEntriesJob.cancel();
		
		storePreferences();
	}

	/**
	 * Writes filter state: folder URLs under the folder selection child, a URL-less folder child
	 * for the root part, tag URLs under the tag selection child, and each attribute filter's state
	 * under the attribute child. A selection of only the viewer's root contents part is not
	 * written, while an empty selection still is, and the attribute child is always created.
	 */
	public void saveState(IMemento memento) {
		StructuredSelection selection = null; 
		boolean saveSelection = false;
		if (folderViewer != null) {
			selection = (StructuredSelection) folderViewer.getSelection();		
			saveSelection = selection.size()!=1 || !(selection.getFirstElement() instanceof FilterByFolderPart);
			if (saveSelection) {
				Iterator iter = selection.iterator();
				IMemento selectionMem = memento.createChild(getFolderSelectionMemento());
				while (iter.hasNext()) {
					Object next = iter.next();
					if (next instanceof FilterFolderPart) {
						FilterFolderPart part = (FilterFolderPart)next;
						String url = part.getModel().getURL().toString();
						IMemento folderMem = selectionMem.createChild(MEM_FOLDER);
						folderMem.putString(MEM_URL, url);
					} else if (next instanceof FilterByFolderRootPart) {
						selectionMem.createChild(MEM_FOLDER);
					}
				}
			}
		}
		if (tagViewer != null) {			
			selection = (StructuredSelection) tagViewer.getSelection();		
			saveSelection = selection.size()!=1 || !(selection.getFirstElement() instanceof FilterByTagPart);
			if (saveSelection) {
				Iterator iter = selection.iterator();
				IMemento selectionMem = memento.createChild(getTagSelectionMemento());
				while (iter.hasNext()) {
					Object next = iter.next();
					if (next instanceof FilterTagPart) {
						FilterTagPart part = (FilterTagPart)next;
						String url = part.getModel().getURL().toString();
						IMemento folderMem = selectionMem.createChild(MEM_TAG);
						folderMem.putString(MEM_URL, url);
					}				
				}
			}
		}
		IMemento selectionMem = memento.createChild(getAttributeFilterMemento());
		if (attributeFilters != null) {
			for (FilterByAttribute attr : attributeFilters) {
				attr.saveState(selectionMem);
			}
		} 
	}
	
	protected String getAttributeFilterMemento() {
		return MEM_ATTR_SELECTION;
	}
	
	protected String getFolderSelectionMemento() {
		return MEM_FOLDER_SELECTION;
	}
	
	protected String getTagSelectionMemento() {
		return MEM_TAG_SELECTION;
	}

	/**
	 * Reads saved filters into selectFolders and selectTags for the next refresh to apply, while
	 * attribute filters restore at once. A folder entry without a URL adds null for the root, and
	 * malformed URLs are skipped. attributeFilters must already exist, so this runs after
	 * createComposite.
	 */
	public void restoreState(IMemento memento) {
		IMemento selectionMem = memento.getChild(getFolderSelectionMemento());
		if (selectionMem != null) {
			IMemento[] folderMems = selectionMem.getChildren(MEM_FOLDER);
			for (int i = 0; i < folderMems.length; i++) {
				String url = folderMems[i].getString(MEM_URL);
				if (url == null)
					selectFolders.add(null);
				else
					try {
					
						FolderTag folder = new FolderTag(new URL(url));
						selectFolders.add(folder);
					} catch (MalformedURLException e1) {
					}
			}
		}
		
		selectionMem = memento.getChild(getTagSelectionMemento());
		if (selectionMem != null) {
			IMemento[] tagMems = selectionMem.getChildren(MEM_TAG);
			for (int i = 0; i < tagMems.length; i++) {
				String url = tagMems[i].getString(MEM_URL);
				try {
					Tag tag = new Tag(new URL(url));
					selectTags.add(tag);
				} catch (MalformedURLException e1) {
					
				}
			}
		}
		selectionMem = memento.getChild(getAttributeFilterMemento());	
		if (selectionMem != null) {
			for (FilterByAttribute attr : attributeFilters) {
				attr.restoreState(selectionMem);
			}
		}
	}
		
	/**
	 * Holder for one highlight mode's current condition; the fields live on the page so
	 * createHighlightEntriesJob can collect them.
	 */
	private interface IHighlightEntryConditionManager {
		
		/**
		 * @return the condition already set
		 */
		public IHighlightEntryCondition getCondition();
		public void setCondition(IHighlightEntryCondition condition);
		
		/**
		 * @return the new created condition
		 */
		public IHighlightEntryCondition createCondition();
	}

	/**
	 * Sort, group and groupAndSort store the new values; if a ResultSet is showing it is regrouped
	 * in memory and highlighting reruns, otherwise only a grouping change rebuilds the header. A
	 * display mode change swaps the factory and sets the same model again, so parts are rebuilt. A
	 * highlight event carries the mode in args[0] and a Boolean in args[1].
	 */
	public void handleEvent(ArtifactControlListEvent e) {
		Object model = ((EditPart)artifactsViewer.getContents()).getModel();		
		if (Type.sort == e.type) {		
			sortBy = (SortBy)e.args[0];
			if (model instanceof ResultSet) {
				updateArtifactsViewerContents(groupAndSortResults((ResultSet) model));
				createHighlightEntriesJob().schedule();
			} 
		} else if (Type.group == e.type) {
			groupBy = (GroupBy)e.args[0];
			if (model instanceof ResultSet) {
				updateArtifactsViewerContents(groupAndSortResults((ResultSet) model));
				createHighlightEntriesJob().schedule();
			} else {
				updateHeaderContents();
			} 
		} else if (Type.groupAndSort == e.type) {
			groupBy = (GroupBy)e.args[0];
			sortBy = (SortBy)e.args[1];
			if (model instanceof ResultSet) {
				updateArtifactsViewerContents(groupAndSortResults((ResultSet) model));
				createHighlightEntriesJob().schedule();
			} else {
				updateHeaderContents();
			} 
		} else if (Type.displayMode == e.type) {	
			currentDisplayMode = (DisplayMode)e.args[0];
			updateArtifactsViewerEditPartFactory();
			updateArtifactsViewerContents(model);
			createHighlightEntriesJob().schedule();
		} else if (Type.highlight == e.type) {
			IHighlightEntryConditionManager condManager = highlightManagers.get(e.args[0]);
			if (condManager != null) {
				// The new job already holds this mode's old condition, so it is removed and the
				// field cleared. A new condition is added only when highlighting is turned on, and
				// the job runs again either way.
				createHighlightEntriesJob();
				IHighlightEntryCondition cond = condManager.getCondition();
				if (cond != null) {
					highlightEntriesJob.removeHighLightCondition(cond);
					condManager.setCondition(null);
				}
				Boolean highlighted = (Boolean)e.args[1];
				if (highlighted) {
					cond = condManager.createCondition();
					highlightEntriesJob.addHighlightCondition(cond);
				}
				highlightEntriesJob.schedule();
			}
		}
	}
	
	/**
	 * Stores each ordinal plus one, so the first constant is saved as 1, then flushes the plugin
	 * preferences.
	 */
	public void storePreferences() {
		IPreferenceStore preferenceStore=RDMUIPlugin.getDefault().getPreferenceStore();
		preferenceStore.setValue(getSortByKey(), sortBy.ordinal() + 1);
		preferenceStore.setValue(getGroupByKey(), groupBy.ordinal() + 1);
		preferenceStore.setValue(getDisplayModeKey(), currentDisplayMode.ordinal() + 1);
		RDMUIPlugin.getDefault().savePluginPreferences();
	}

	protected String getSortByKey() {
		return PREF_SORTBY;
	}
	
	protected String getGroupByKey() {
		return PREF_GROUPBY;
	}
	
	protected String getDisplayModeKey() {
		return PREF_DISPLAY_MODE;
	}

	/**
	 * Reverses storePreferences: a stored 1 maps to values()[0]. Missing keys fall back to name,
	 * noGroup and table; a stored number must lie between 1 and the number of constants to index
	 * values().
	 */
	public void loadPreferences() {
		IPreferenceStore preferenceStore=RDMUIPlugin.getDefault().getPreferenceStore();
		sortBy = preferenceStore.contains(getSortByKey()) ? 
				ArtifactControlListEvent.SortBy.values()[preferenceStore.getInt(getSortByKey()) - 1] : 
					SortBy.name;
		groupBy = preferenceStore.contains(getGroupByKey()) ? 
				ArtifactControlListEvent.GroupBy.values()[preferenceStore.getInt(getGroupByKey()) - 1] : 
					GroupBy.noGroup;
		currentDisplayMode = preferenceStore.contains(getDisplayModeKey()) ? 
				ArtifactControlListEvent.DisplayMode.values()[preferenceStore.getInt(getDisplayModeKey()) - 1] : 
					DisplayMode.table;
	}
	
	/**
	 * The first focus sizes the viewport and runs the first refresh; every focus updates the
	 * editor's artifact count.
	 */
	public void setFocus() {
		initialize();
		composite.setFocus();
		projectEditor.updateArtifactCount(getShowingXofYMessage(), artifactsShown);
	}
	
	/**
	 * Subclasses can override these to supply their own entry parts for each display mode.
	 */
	protected EditPart createEntryPart(Entry model, Map<String, FolderTag> folderCache,
										       Map<String, Tag> tagCache,
										       GroupBy groupBy) {
		return new EntryPart(model, folderCache, tagCache, groupBy);
	}
	
	protected EditPart createEntryDetailsPart(Entry model, Map<String, FolderTag> folderCache,
											Map<String, Tag> tagCache,
											GroupBy groupBy) {
		return new EntryDetailsPart(model, folderCache, tagCache, groupBy, projectEditor);
	}
	
	protected EditPart createEntryThumbnailsPart(Entry model, GroupBy groupBy) {
		return new EntryThumbnailPart(model, groupBy);
	}
	
	/**
	 * Runs once: the viewport's preferred size is fixed at the canvas bounds of that moment, for
	 * example 800 by 600, and the first refresh runs unless refresh was already called.
	 */
	public void initialize() {
		if (!initialized) {
			initialized = true;
			// Set the viewport's preferred size to the canvas bounds
			FigureCanvas canvas = (FigureCanvas) artifactsViewer.getControl();
			Rectangle bounds = canvas.getBounds();
			canvas.getViewport().setPreferredSize(
					new Dimension(bounds.width, bounds.height));
			canvas.layout(true);
			
			if (needRefreshOnInitialize)
				refresh();
		}
	}

	protected void addContextSensitiveHelp(Control control) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(control, 
                RDMUIExplorerPlugin.PROJECT_DASHBOARD_ARTIFACTS_CSH);
    }

	/**
	 * Returns true when it narrowed the criteria, which makes refreshArtifactsList load the list;
	 * the default adds nothing and returns false.
	 */
	protected boolean applyDefaultFilter(ExtendedResourceQueryCriteria criteria) {
		return false;
	}

	/**
	 * Builds a bold copy of the page composite's first font data with the same name and height.
	 * The font comes from the editor's local resource manager; on DeviceResourceException the
	 * header gets null.
	 */
	protected Font getBoldFont()  {
		Font parnetFont = composite.getFont();
		FontData data = parnetFont.getFontData()[0];
		FontData newData = new FontData(data.getName(), data
				.getHeight(), data.getStyle() | SWT.BOLD);
		
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
	
		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData);
			Font font;
			try {
				font = projectEditor.getLocalResourceManager().createFont(fontdesc);
				return font;
			} catch (DeviceResourceException e) {
				return null;
			}
		}
		return null;
	}
}
