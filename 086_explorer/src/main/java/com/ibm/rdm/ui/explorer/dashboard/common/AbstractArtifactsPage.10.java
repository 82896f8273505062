package com.ibm.rdm.ui.explorer.dashboard.common;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.actions.ActionableSavedFilterContextMenuProvider;
import com.ibm.rdm.ui.explorer.actions.DeleteSavedFilterAction;
import com.ibm.rdm.ui.explorer.actions.LoadSavedFilterAction;
import com.ibm.rdm.ui.explorer.actions.RenameSavedFilterAction;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorPart;

public abstract class AbstractArtifactsPage implements
		ISelectionChangedListener, IArtifactListControlFigureListener,
		DisposeListener {

	private static final Color		HEADER_GRADIENT_BOTTOM = new Color(null, 246, 245, 237); 
	private static final Color		HEADER_BOTTOM_LINE = new Color(null, 222, 222, 221);

	protected ArtifactControlListEvent.SortBy sortBy = ArtifactControlListEvent.SortBy.name;	
	protected ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;
	
	Map<String, ExtendedTag> publicTagMap = new HashMap();
	Map<String, Tag> privateTagMap = new HashMap();
	Map<String, FolderTag> folderMap = new HashMap();
	public Map<String, FolderTag> folderCache = new HashMap();
	public Map<String, Tag> tagCache = new HashMap();

	/**
	 * The links found for each non-local calm filter during the last load.
	 */
	protected Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks = new HashMap<>();
	
	private Composite composite;
	
	private ActionRegistry actionRegistry;
	
	private class LoadArtifactsListJob extends Job {
		
		private ArtifactsPageFilterCriteria criteria;
		private boolean isCancelled;
		
        public LoadArtifactsListJob(ArtifactsPageFilterCriteria criteria) {
        	super(ExplorerMessages.ArtifactsPage_0);
        	this.criteria = criteria;
        }
        
        @Override
        protected IStatus run(IProgressMonitor monitor) {
			// The query is capped at 900 results and sorted on the page's current sort key;
			// grouping is added only when a grouping other than noGroup is chosen, so a previous
			// groupBy on the criteria is left as it was.
			criteria.maxResultsSize = 900;
			criteria.sorts = Arrays.asList(new QueryProperty[]{ArtifactControlListEvent
					.toQueryProperty(sortBy)});
			if (groupBy != ArtifactControlListEvent.GroupBy.noGroup) {
				criteria.groupBy = Arrays.asList(new QueryProperty[]{ArtifactControlListEvent.toQueryProperty(groupBy)});
			}
			
			final Results results = primCalculateResults(criteria);
			// Caches and links are refreshed only when the job was not cancelled during the query,
			// so a cancelled load leaves the previous folder and tag caches in place.
			if (!isCancelled) {
				folderCache.clear();
				folderCache.putAll(folderMap);
				tagCache.clear();
				tagCache.putAll(publicTagMap);
				// Private tags are put after public ones, so on a shared key the private tag wins
				// in the tag cache.
				tagCache.putAll(privateTagMap);
				// Links are cleared before the calm filters run, so filteredLinks only holds the
				// links of this load.
				filteredLinks.clear();
				processCalmFilters(results);
				
				// Cancellation is checked again because the calm filters may query links for a
				// long time; a cancel then skips processing and the UI update.
				if (!isCancelled) {
					primProcessResults(results);
					final WarningMessage message = primGetWarningMessage(results);
					// The viewer is updated on the display thread and the job waits for it, so
					// results are not changed while the UI reads them.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
						    updateArtifactsViewerContents(results, criteria);
                            if (results != null) {
                            	updateArtifactsViewerContents(groupAndSortResults(results));
                                createAndScheduleHighlightEntriesJob();
                            }
                            
                            if (message != null) {
                            	showWarning(message);
                            } else {
                            	clearMessage();
                            }
						}
					});
					
					// A highlight job is scheduled here as well as inside the UI runnable when
					// results exist, so it can be scheduled twice for one load.
					createAndScheduleHighlightEntriesJob();
				}
			}
			
			// Severity 0 is IStatus.OK; the job reports success even when it was cancelled.
			return new Status(0, "com.ibm.rdm.ui.search", null); //$NON-NLS-1$
		}
        
        /**
         * Filters the top-level entries and every group; a group that ends up empty is removed
         * from the results.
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
        		// With removeOnFind the entry is removed only if one of its links matches; without
        		// it the entry is kept only if a link matches, so an empty link list removes every
        		// entry.
        		boolean remove = !removeOnFind;
        		next_link:
        		for (ClientLink link : links) {
        			for (Object url : link.getSourceURLs()) {
        				// The entry URL is compared without its query string, while link source
        				// URLs are compared as they are, so a source URL with a query never
        				// matches.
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
        	// Without calm filters the results, including collections, are left untouched.
        	if (criteria.calmFilters == null || criteria.calmFilters.isEmpty()) {
        		return;
        	}
        	
        	// collections are dropped before filtering on links
        	Iterator<Entry> i = results.getEntries().iterator();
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
        			// Groups emptied by dropping collections are removed so no empty group is
        			// shown.
        			if (group.getEntries().isEmpty()) {
        				gi.remove();
        			}
        		}
        	}
        	
        	// Local filters run before the others, so non-local filters only see entries not
        	// already removed.
        	for (CalmLinkUtil.CalmFilter filter : criteria.calmFilters) {
        		if (!filter.isLocal()) {
        			continue;
        		}
        		// URLs are rebuilt for each filter because the previous filter may have removed
        		// entries. Only top-level entries are used, not grouped ones.
        		List<String> resourceUrls = new LinkedList<>();
        		for (Entry entry : results.getEntries()) {
        			resourceUrls.add(trimQuery(entry.getUrl()));
        		}
        		if (!resourceUrls.isEmpty()) {
                	// The repository is looked up from the first URL only, so all entries are
                	// taken to belong to that repository.
                	Repository repository = RepositoryList.getInstance()
                			.findRepositoryForResource(resourceUrls.get(0));
        			List<ClientLink> links = CalmLinkUtil.filterLinksForResources(filter, resourceUrls, repository);
        			if (links != null && !links.isEmpty()) {
        				filterResultsWithLinks(results, links, true);
        			}
        		}
        	}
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
			// The flag is read by run at its checkpoints; the running query itself is not
			// interrupted.
			isCancelled = true;
		}
	}
	
	protected static class MultiResultSet extends Results {
		public MultiResultSet(Class<? extends Entry> entry) {
			// The raw cast lets a subclass of Entry be passed where Results expects its own type
			// parameter.
			super((Class) entry);
		}
		
		public void setResults(List<Entry> results) {
			// Replaces the entries in place rather than swapping the list, so holders of
			// getEntries() see the new contents.
			getEntries().clear();
			getEntries().addAll(results);
		}
	}
	
	/**
	 * Utility class to handle a gradient fill of the header
	 */
	private static final class PaintGradientListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			Composite canvas = (Composite) e.widget;
			org.eclipse.swt.graphics.Point size = canvas.getSize();
			e.gc.setForeground(ColorConstants.white);
			e.gc.setBackground(HEADER_GRADIENT_BOTTOM);
			// Vertical gradient from white at the top to the bottom colour over the whole control.
			e.gc.fillGradientRectangle(0, 0, size.x, size.y, true);
			
			e.gc.setLineWidth(1);
			e.gc.setForeground(ColorConstants.white);
			// A white line above a grey line forms the header's bottom edge on the last two pixel
			// rows.
			e.gc.drawLine(0, size.y-2, size.x, size.y-2);
			e.gc.setForeground(HEADER_BOTTOM_LINE);
			e.gc.drawLine(0, size.y-1, size.x, size.y-1);
		}
	}
	
	protected static class WarningMessage {

		String text;
		SelectionListener[] selectionListeners;
		
		private WarningMessage(String text, SelectionListener... selectionListeners) {
			this.text = text;
			this.selectionListeners = selectionListeners;
		}
		
		public static WarningMessage create(String text, SelectionListener... selectionListeners) {
			return new WarningMessage(text, selectionListeners);
		}
	}
	
	public class SavedFilterViewer extends ScrollingGraphicalViewer {
	    protected boolean fireSelectionChanged = true;
	    
		FigureCanvas canvas;

		Project project;
		ActionRegistry actionRegistry;
		
		private AbstractArtifactsPage hostPage;

		public SavedFilterViewer(AbstractArtifactsPage hostPage,
				Composite parent, Project project, EditorPart editorPart,
				ActionRegistry actionRegistry) {
			this.hostPage = hostPage;
			this.project = project;
			this.actionRegistry = actionRegistry;
			createSavedFilterViewerActions();
			canvas = (FigureCanvas) createControl(parent);
			GridData gd = new GridData(GridData.BEGINNING, GridData.FILL, false,
					true);
			canvas.setLayoutData(gd);
			canvas.getViewport().setContentsTracksWidth(true);
			canvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
			setRootEditPart(new ScalableRootEditPart());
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
		
		public ArrayList<SavedFilterPart> getSelectedSavedFilters() {
			// Returns null when nothing is selected or a single non-saved-filter part is selected;
			// in a larger selection other parts are skipped and the list may be empty.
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
			// Bypasses any selection handling this viewer adds on top of the superclass.
			super.setSelection(selection);
		}

		// Don't select non-saved filter editparts.
		public void select(EditPart editpart) {
			if (!(editpart instanceof SavedFilterPart)) {
				return;
			}
			super.select(editpart);
		}

		public Project getProject() {
			return project;
		}

		public FigureCanvas getCanvas() {
			return canvas;
		}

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

			public void mouseUp(MouseEvent mouseEvent, EditPartViewer viewer) {
				// right click keeps the default handling
				if (mouseEvent.button == 3) {

					super.mouseUp(mouseEvent, viewer);
				} else {
					// load the saved filter under the pointer
					EditPart editPart = viewer.findObjectAt(new Point(
							mouseEvent.x, mouseEvent.y));
					if (editPart instanceof SavedFilterPart) {
						// Loading runs only when the registered load action exists and is enabled,
						// then focus moves to the clicked part.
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
				// Any modifier, including Shift or Ctrl, ends handling here, so modified clicks
				// never reach the default selection logic.
				if (mouseEvent.stateMask != 0) {
					viewer.setFocus(null);
					return;
				}

				if (mouseEvent.button != 3) {
					super.mouseDown(mouseEvent, viewer);
				} else {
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
				if (keyEvent.keyCode == SWT.DEL) {
					IAction action = actionRegistry
							.getAction("rdm.ui.savedfilter.delete"); //$NON-NLS-1$
					if (action != null && action.isEnabled()) {
						action.run();
					}
				}
				// The default key handling still runs after a delete.
				super.keyUp(keyEvent, viewer);
			}
			
			public void mouseMove(MouseEvent mouseEvent, EditPartViewer viewer) {
				EditPart editPart = viewer.findObjectAt(new Point(
						mouseEvent.x, mouseEvent.y));
				if (!(editPart instanceof SavedFilterPart)) {
					// Leaving the saved filter parts clears the focus, so the hover focus follows
					// the pointer.
					viewer.setFocus(null);	
					viewer.setCursor(Cursors.ARROW);
				} else {
					viewer.setCursor(Cursors.HAND);
				}
				super.mouseMove(mouseEvent, viewer);
			}
		}
	}
	
	public static enum Section {
		ALL, TAG, FOLDER, ATTRIBUTE, ARTIFACTS;
	}

}
