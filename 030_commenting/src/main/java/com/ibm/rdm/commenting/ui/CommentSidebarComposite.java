/*
 * Shows the comments attached to the resource of an editor in a sidebar section, draws them with a
 * GEF viewer, and lets the user create, reply to, edit, resolve, reopen, delete, copy, sort,
 * group, filter, highlight, expand and collapse them. PopulateCommentsJob builds a CommentsList
 * off the UI thread, and initializeContents then gives it to the viewer on the UI thread; the lock
 * and the job's cancelled flag decide whether that hand-off still runs. Selection works in both
 * directions: a workbench page listener turns an editor selection into a location id and selects
 * the matching comments, and the viewer listener reveals a comment's element in the editor through
 * IGotoFragment. The ignoreCommentSelection flag consumes the echo of that reveal. Toolbar
 * drop-downs and the viewer's context menu share one set of actions, and updateActions recomputes
 * their labels and enablement just before a menu shows.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.actions.CommentCopyAction;
import com.ibm.rdm.commenting.customizations.ICommentByReviewFilter;
import com.ibm.rdm.commenting.customizations.ICommentGroupDefaulter;
import com.ibm.rdm.commenting.helper.CommentHelper;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentAuthorGroup;
import com.ibm.rdm.commenting.model.CommentDateGroup;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.commenting.model.CommentReviewGroup;
import com.ibm.rdm.commenting.model.CommentsList;
import com.ibm.rdm.commenting.model.CommentsList.GroupBy;
import com.ibm.rdm.commenting.model.CommentsList.SortBy;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.CommentsCollectionUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Fields such as part, filterComposite, filterToolItem, isFilteringActive and isSectionExpanded
 * are used here without a declaration, so they come from SidebarContentComposite.
 */
@SuppressWarnings("restriction")
public class CommentSidebarComposite extends SidebarContentComposite {

	/**
	 * Besides drawing the comments, the viewer owns the filter settings (filterResolved,
	 * filterByUserId and the rest); the filter panel reads and writes them. Its edit part registry
	 * is how model objects are mapped back to their edit parts.
	 */
	private CommentsGraphicalViewer graphicalViewer;
	/**
	 * The canvas comes from graphicalViewer in createContents; scrollTo scrolls it, and the filter
	 * panel takes its font.
	 */
	private FigureCanvas figureCanvas;
	private ToolItem commentToolItem;
	private ToolItem sortToolItem;
	/**
	 * Stays null until getCurrentContents runs, and each call replaces it with a new list, so
	 * handlers that can run before loading check for null first.
	 */
	private CommentsList commentsList;
	/**
	 * Kept to check whether the section's control has been disposed and whether the section is
	 * expanded.
	 */
	private CommentsSidebarSection section;
	/**
	 * The most recently scheduled loader; populateView replaces it, and isCommentJobCancelled and
	 * handleDispose consult whichever job is stored here.
	 */
	private PopulateCommentsJob populateCommentsJob;

	/**
	 * Selection manager that only allows selection of a single part. Appending
	 * replaces the current selection, and a call to setSelection with a multi
	 * select will simply have the first item selected.
	 */
	protected static class SingleSelectionManager extends SelectionManager {

		public SingleSelectionManager() {
			super();
		}

		/**
		 * Deselecting first means the appended part becomes the only selected part instead of
		 * being added to the existing selection.
		 */
		public void appendSelection(EditPart editpart) {
			// Appending replaces whatever is currently selected
			deselectAll();
			super.appendSelection(editpart);
		}

		public void setSelection(ISelection newSelection) {
			if( !(newSelection instanceof IStructuredSelection)) {
				// Well, I don't know what the selection is, just exit 
				return;
			}
			IStructuredSelection selection = (IStructuredSelection)newSelection;
			if( selection.size()>1) {
				selection = new StructuredSelection(selection.getFirstElement());
			}
			super.setSelection(selection);
		}		
	}

	/**
	 * Guards the job's cancelled flag. doCancel sets the flag and run checks it and queues the UI
	 * hand-off while holding this lock, so once doCancel has finished, a job that has not yet
	 * queued its hand-off will not queue it.
	 */
	Object lock = new Object();
	// In some cases, the selection will fire twice.  This caches the
	// last selection fired so that it can be looked at and possibly ignored
	private ISelection lastSelection = null;
	/**
	 * Set by selectEditorElement just before it drives the editor. The next call to
	 * selectCommentGroup consumes it and returns, so the editor selection that the reveal produces
	 * does not re-select comments in the sidebar.
	 */
	private boolean ignoreCommentSelection = false;
	/**
	 * Backs the drop-down on the comment tool item; it holds the same action instances as
	 * contextMenuManager, which backs the viewer's right-click menu.
	 */
	private MenuManager commentMenuManager;
	private MenuManager contextMenuManager;
	private MenuManager sortMenuManager;

	private IAction createArtifactCommentAction;
	private IAction createElementCommentAction;
	/**
	 * Anchor in both comment menus: updateActions removes createElementCommentAction and, when it
	 * applies, inserts it again just before this separator.
	 */
	private static final String createSeparatorId = "create separator";
	/**
	 * Id given to createElementCommentAction so updateActions can remove it from both menus by id.
	 */
	private static final String createElementCommentId = "create element comment";
	private IAction replyCommentAction;
	private IAction resolveCommentAction;
	private IAction reopenCommentAction;
	private IAction editCommentAction;
	private IAction sortByDateAction;
	private IAction sortByAuthorAction;
	private IAction noGroupAction;
	private IAction groupByAuthorAction;
	private IAction groupByDateAction;
	private IAction groupByElementAction;
	private IAction groupByReviewAction;
	private IAction deleteCommentAction;
	private CommentCopyAction copyCommentAction;
	private CommentFilterComposite commentFilterComposite;
	/**
	 * Start as NONE and DATE in fillToolBar. getCurrentContents copies them into each new
	 * CommentsList, and updateSortGroupActions checks the radio items that match them.
	 */
	private CommentsList.GroupBy currentGrouping;
	private CommentsList.SortBy currentSorting;
	/**
	 * Created in createToolBarTopRight; shows the "N found" message from setMatchedCount, and is
	 * blanked by clearMatchedCount.
	 */
	private Label selectedLabel;
	
	// This listener allows the comments sidebar to change when
	// the selection in the editor changes
	private ISelectionListener pageSelectionListener = new ISelectionListener() {
		// Each guard below returns early, in this order: no list loaded, an empty or
		// non-structured selection, a selection from another part, our part not being the active
		// editor, a hidden section, and a selection equal to the previous one.
		public void selectionChanged(IWorkbenchPart wbPart, ISelection selection) {
			if (commentsList == null) {
				return;
			}
			Object element = 
				(selection instanceof IStructuredSelection)?
						((IStructuredSelection)selection).getFirstElement() : null;
			if (element == null) {
				// Ignore empty selections
				return;
			}
			
			if (wbPart != part) {
				// Ignore selections in parts other than our diagram
				return;
			}
			
			// Make sure our diagram is the active editor
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (!window.getActivePage().getActiveEditor().equals(part)) {
				return;
			}
			
			if (!isSectionVisible()) {
				// Don't take action when comments section not visible
				return;
			}
			if (selection.equals(lastSelection)) {
				// Ignore if equal to last selection - it will
				// happen twice in a row otherwise
				return;
			}
			lastSelection = selection;
			
			// The location comes from the element itself when it is an IFragment, otherwise from
			// its IFragment adapter, and failing both from the fragment id reported by the list's
			// edit comment action.
			IFragment commentLocation = null;
			String locationId = null;
			if( element instanceof IFragment ) {
				commentLocation = (IFragment)element;
			} else if( element instanceof IAdaptable ) {
				commentLocation = ((IAdaptable)element).getAdapter(IFragment.class);
			} 
			if( commentLocation == null ) {
				// Attempt to get a location id from the edit comment action
				EditCommentAction action = commentsList.getEditCommentAction();
				if (action != null) {
					locationId = action.getSelectedFragmentId();
				}
			} else { 
				locationId = commentLocation.getLocationId();
			}
			if( locationId != null ) {
				// We only really care if the element has an id
				selectCommentGroup(locationId);
			}
		}	
	};
	/**
	 * Created lazily by getCommentsSelectionChangedListener, so the same instance is returned
	 * every time.
	 */
	private ISelectionChangedListener commentsSelectionListener;
	/**
	 * Map each sort or group mode to its radio action so updateSortGroupActions can set the check
	 * marks from currentSorting and currentGrouping.
	 */
	private Map<SortBy, IAction> sortingActions;
	private Map<GroupBy, IAction> groupingActions;
	/**
	 * The first ICommentByReviewFilter customization of the editor input, or DEFAULT when there is
	 * none; it stays null when part is null, and it is handed to CommentFilterComposite.
	 */
	private ICommentByReviewFilter byReviewFilter;
	

	public CommentSidebarComposite(Composite parent, CommentsSidebarSection section) {
		super(parent, section);
		// section is stored before initialize so that initialize, and the job it schedules, can
		// use it.
		this.section = section;

		initialize();
	}

	/**
	 * Reports the flag set by doCancel on the job stored in the field at the moment of the call,
	 * not on the job that made the call; having no job at all counts as cancelled.
	 */
	protected boolean isCommentJobCancelled() {
		if( populateCommentsJob == null ) {
			return true;
		}
		return populateCommentsJob.cancelled;
	}
	
	/**
	 * When no page is active yet, a one-shot page listener attaches the selection listener to the
	 * first page that opens and then removes itself. After that, the review filter is chosen and
	 * loading starts in the background.
	 */
	protected void initialize() {
		super.initialize();
		// Add a listener on the workbench so we know when the page is active
		IWorkbenchPage page = getWorkbenchPage();
		if (page != null) {
			// If page is not null, then there is an active page and add listeners
			addSelectionListener(page);
		} else {
			// If the page is null, then no active page exists yet, add a listener
			// to wait until one is available
			final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IPageListener pageListener = new IPageListener() {
			
				public void pageOpened(IWorkbenchPage page) {
					// Add selection listeners on the new page
					addSelectionListener(page);
					// remove this listener
					window.removePageListener(this);
				}
			
				public void pageClosed(IWorkbenchPage page) {
				}
			
				public void pageActivated(IWorkbenchPage page) {
				}
			};
			// Add listens on the new pages
			window.addPageListener(pageListener);
		}
		
		if (part != null) {
			List<ICommentByReviewFilter> byReviewFilters = EditorUtil.getEditorCustomizations(part.getEditorInput(), ICommentByReviewFilter.class);
			if (byReviewFilters.size() == 0) {
				byReviewFilter = ICommentByReviewFilter.DEFAULT;	
			} else {
				byReviewFilter = byReviewFilters.get(0);
			}
		}
		
		populateView();
	}
	
	/**
	 * doCancel, unlike a plain Job.cancel, sets the cancelled flag, so a UI hand-off that is
	 * already queued sees isCommentJobCancelled as true and skips initializeContents. The cached
	 * comments for the resource URL are then cleared and the page listener is removed before the
	 * superclass disposes.
	 */
	@Override
	protected void handleDispose() {
		if( populateCommentsJob != null ) {
			populateCommentsJob.doCancel();
		}
		URL commentsResourceURL = getResourceURL();
		if( commentsResourceURL != null ) {
			CommentsCollectionUtil.getInstance().clearCachedCommentsForURL(commentsResourceURL);
		}
		IWorkbenchPage workbenchPage = getWorkbenchPage();
		if (workbenchPage != null) {
			removeSelectionListener(workbenchPage);
		}
		super.handleDispose();
	}

	/**
	 * Only unresolved comments are changed, persisted and refreshed. For example, a selection of
	 * three comments with one already resolved causes two updateComment calls.
	 */
	protected void resolveComment() {
		List<CommentEditPart> selectedComments = getSelectedCommentParts();
		for( CommentEditPart part : selectedComments ) {
			Comment comment = part.getModel();
			if( !comment.isResolved ) {
				comment.isResolved = true;
				CommentHelper.getInstance().updateComment(comment);	
				part.refresh();
			}
		}
	}

	/**
	 * Mirrors resolveComment: only resolved comments are reopened, so comments that are already
	 * open cause no update.
	 */
	protected void reopenComment() {
		List<CommentEditPart> selectedComments = getSelectedCommentParts();
		for( CommentEditPart part : selectedComments ) {
			Comment comment = part.getModel();
			if( comment.isResolved ) {
				comment.isResolved = false;
				CommentHelper.getInstance().updateComment(comment);	
				part.refresh();
			}
		}
	}

	protected ISelectionChangedListener getCommentsSelectionChangedListener() {
		if( commentsSelectionListener == null ) {
			commentsSelectionListener = new ISelectionChangedListener() {
				
				// When the selection is empty, getFirstElement is null, both parts stay null, and
				// only the match count is cleared.
				public void selectionChanged(SelectionChangedEvent event) {
					clearMatchedCount();
					Object element = ((IStructuredSelection)event.getSelection()).getFirstElement();
					CommentGroupEditPart groupPart = null;
					CommentEditPart commentPart = null;
					if( element instanceof CommentGroupEditPart ) {
						groupPart = (CommentGroupEditPart) element;
					} else if( element instanceof CommentEditPart ) {
						commentPart = (CommentEditPart) element;
						groupPart = commentPart.getGroupEditPart();
					}
					// Under element grouping the group itself names the location to reveal. Under
					// other groupings the code falls through and uses the comment's own element
					// group, so selecting a comment still reveals its element in the editor.
					if( groupPart != null ) {
						CommentGroup group = groupPart.getModel();
						if( group instanceof CommentElementGroup ) {
							CommentElementGroup elementGroup = (CommentElementGroup) group;
							selectEditorElement(elementGroup.locationId);
							return;
						}
					}
					if( commentPart != null ) {
						CommentElementGroup group = commentPart.getModel().getGroup();
						selectEditorElement(group.locationId);
					}					
				}
			};
		}
		return commentsSelectionListener;
	}

	/**
	 * Only the first selected comment is edited. The false flag here, against true in
	 * replyComment, makes the dialog edit the existing comment rather than compose a reply; after
	 * OK only that part is refreshed.
	 */
	protected void editComment() {
		CommentEditPart selectedCommentPart = getSelectedCommentPart();
		if( selectedCommentPart != null ) {
			Comment editComment = selectedCommentPart.getModel();
			CreateCommentDialog dialog = new CreateCommentDialog(getShell(), getUsers(), editComment, false, part);
			int status = dialog.open();
			if( status == CreateCommentDialog.OK ) {
				Comment comment = dialog.getComment();
				CommentHelper.getInstance().updateComment(comment);
				selectedCommentPart.refresh();
			}
		}
	}

	/**
	 * The whole list part is refreshed, because removing a comment can change the rows around it.
	 * Any failure is logged and not rethrown, so the view may keep showing the comment.
	 */
	protected void deleteComment() {
		CommentEditPart selectedCommentPart = getSelectedCommentPart();
		if( selectedCommentPart != null ) {
			Comment comment = selectedCommentPart.getModel();
			try {
				commentsList.deleteComment(comment);			
				getCommentsListPart().refresh();
				getSection().notifySidebarContentCompositeListeners(comment);
				setCommentTitles();
			} catch( Exception e ) {
				RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
			}
		}
		
	}
	
	/**
	 * Remove the listener tracking selection changes on the page
	 */
	private void removeSelectionListener(IWorkbenchPage page) {
		page.removeSelectionListener(pageSelectionListener);
	}


	/**
	 * Add listener on the page to track selection change
	 */
	private void addSelectionListener(IWorkbenchPage page) {
		page.addSelectionListener(pageSelectionListener);
	}


	/**
	 * The element group of the current selection is used first and the editor's selected fragment
	 * second; when neither exists, nothing happens.
	 */
	protected void addElementComment() {
		// Double-check we haven't lost our selection
		CommentElementGroup group = getSelectedCommentGroup();
		if( group == null ) {
			String locationId = getSelectedLocationId();
			if (locationId != null) {
				addCommentFor(locationId);
			}
		} else {
			addCommentFor(group.locationId);
		}
	}

	/**
	 * Comments about the artifact as a whole go to the list's artifact location id; when that id
	 * is null, no dialog opens.
	 */
	protected void addArtifactComment() {
		String id = commentsList.getArtifactLocationId();
		if (id != null) {
			addCommentFor(id);
		}
	}

	/**
	 * The reply is attached to the model by createReplyFor. The root part is then refreshed
	 * because it owns the whole thread, and the new reply is selected without notification so that
	 * the editor is not driven to the element.
	 */
	protected void replyComment() {
		CommentEditPart selectedCommentPart = getSelectedCommentPart();
		if( selectedCommentPart != null ) {
			Comment replyComment = selectedCommentPart.getModel();
			CreateCommentDialog dialog = new CreateCommentDialog(getShell(), getUsers(), replyComment, true, part);
			int status = dialog.open();
			if( status == CreateCommentDialog.OK ) {
				Comment comment = dialog.getComment();
				comment = commentsList.createReplyFor(selectedCommentPart.getModel(), comment);
				if( comment != null ) {
					getSection().notifySidebarContentCompositeListeners(comment);
					CommentRootEditPart rootCommentPart = selectedCommentPart.getRootCommentEditPart();
					rootCommentPart.refresh();
					selectComment(comment, false);
					// Ensure that we give proper comments counts 
					setCommentTitles();
				}
			}
		}
	}

	/**
	 * Job.cancel here does not set the old job's cancelled flag (only doCancel does), but the old
	 * job's hand-off checks the job stored in the field, which is the new one by then.
	 */
	protected void populateView() {
		setTitle(Messages.CommentSidebarComposite_Loading);
		
		if( populateCommentsJob != null ) {
			populateCommentsJob.cancel();
		}
		
		populateCommentsJob  = new PopulateCommentsJob();
		populateCommentsJob.schedule();
	}

	/**
	 * Without grouping, the list's children are root comment parts. With grouping, each group is
	 * expanded first and then each root inside it.
	 */
	protected void expandAll() {
		if (currentGrouping.equals(GroupBy.NONE)) {
			List<CommentRootEditPart> rootParts = getCommentsListPart().getCommentRootParts();
			for (CommentRootEditPart rootPart : rootParts) {
				rootPart.expand();
			}
		} else {
			List<CommentGroupEditPart> groupParts = getCommentsListPart().getCommentGroupParts();
			for (CommentGroupEditPart groupPart : groupParts) {
				groupPart.expand();
				List<CommentRootEditPart> rootParts = groupPart.getCommentRootParts();
				for (CommentRootEditPart rootPart : rootParts) {
					rootPart.expand();
				}
			}
		}
	}

	/**
	 * Unlike expandAll, the groups stay as they are and only the root comments inside them are
	 * collapsed.
	 */
	protected void collapseAll() {
		if (currentGrouping.equals(GroupBy.NONE)) {
			List<CommentRootEditPart> rootParts = getCommentsListPart().getCommentRootParts();
			for (CommentRootEditPart rootPart : rootParts) {
				rootPart.collapse();
			}
		} else {
			List<CommentGroupEditPart> groupParts = getCommentsListPart().getCommentGroupParts();
			for (CommentGroupEditPart groupPart : groupParts) {
				List<CommentRootEditPart> rootParts = groupPart.getCommentRootParts();
				for (CommentRootEditPart rootPart : rootParts) {
					rootPart.collapse();
				}
			}
		}
	}

	/**
	 * Cached users and the match label are cleared before the superclass refresh, so neither shows
	 * stale data afterwards.
	 */
	protected void refresh() {
		clearUsers();
		clearMatchedCount();
		super.refresh();
	}

	/**
	 * Returns null when the edit comment action is missing or disabled; otherwise returns its
	 * selected fragment id, which can also be null.
	 */
	protected String getSelectedLocationId() {
		EditCommentAction action = commentsList.getEditCommentAction();
		String fragment = null;
		if( action != null ) {
			if( !action.isEnabled() ) {
				return null;
			}
			fragment = action.getSelectedFragmentId();
		}
		return fragment;
	}

	/**
	 * Only editors whose input is a URIEditorInput and that provide IGotoFragment are driven. The
	 * ignore flag is set before selectAndReveal so the selection echo coming back from the editor
	 * is skipped.
	 */
	protected void selectEditorElement(String locationId) {
		if( part != null ) {
			IEditorInput editorInput = part.getEditorInput();
			if( editorInput instanceof URIEditorInput ) {
				IGotoFragment gotoFragment = getIGotoFragment(part);
				if (gotoFragment != null) {
					ignoreCommentSelection = true;
					gotoFragment.selectAndReveal(locationId);
				}
			}
		}
	}

	/**
	 * The editor itself is tried first, then its adapter; null means the editor cannot reveal or
	 * highlight fragments.
	 */
	private IGotoFragment getIGotoFragment(IEditorPart part) {
		if (part instanceof IGotoFragment) {
			return (IGotoFragment)part;
		}
		return part.getAdapter(IGotoFragment.class);
	}

	/**
	 * The artifact's own location id is excluded, so selecting the artifact clears the sidebar
	 * selection instead of selecting every artifact-level comment. For an element whose group
	 * holds two comments and one reply, all with registered parts, the selection becomes those
	 * three parts and the label shows "3 found".
	 */
	private void selectCommentGroup(String locationId) {
		if (ignoreCommentSelection) {
			ignoreCommentSelection = false;
			return;
		}
		if (commentsList == null) {
			return;
		}
		if (locationId == null) {
			graphicalViewer.clearSelection();
			clearMatchedCount();
			return;
		}
		
		CommentElementGroup group = commentsList.getCommentElementGroup(locationId);
		if (group != null && !locationId.equals(commentsList.getArtifactLocationId())) {
			ArrayList<CommentEditPart> parts = new ArrayList<CommentEditPart>();
			List<Comment> comments = group.getAllFilteredCommentsAndReplies();
			for (Comment comment : comments) {
				CommentEditPart part = (CommentEditPart)graphicalViewer.getEditPartRegistry().get(comment);
				if (part != null) {
					parts.add(part);
				}
			} 
			// Groups, and then root comments, are expanded before the selection is applied, so the
			// selected parts are shown and scrollToFirstSelected can find them inside the expanded
			// groups and threads.
			if (parts.size() > 0) {
				if (currentGrouping != GroupBy.NONE) {
					for (CommentEditPart part : parts) {
						CommentGroupEditPart groupPart = part.getGroupEditPart();
						groupPart.expand();
					}
				}
				for (CommentEditPart part:parts) {
					if (part instanceof CommentRootEditPart) {
						CommentRootEditPart root = (CommentRootEditPart)part;
						root.expand();
					}
				}
				graphicalViewer.updateSelection(new StructuredSelection(parts));
				setMatchedCount(parts.size());
				scrollToFirstSelected();
			} else {
				// Nothing to select
				graphicalViewer.clearSelection();
				clearMatchedCount();	
			}
			return; 
			
		}
		
		graphicalViewer.clearSelection();
		clearMatchedCount();
	}

	/**
	 * Finds the top-most selected part and scrolls to it. For example, ungrouped root indexes 4, 1
	 * and 7 give 1. With grouping, the earliest group is found first and then the earliest root
	 * within that group; roots from other groups give -1 from indexOf and are skipped.
	 */
	protected void scrollToFirstSelected() {
		CommentRootEditPart rootCommentPart = null;
		StructuredSelection selection = (StructuredSelection)graphicalViewer.getSelection();
		Iterator iter = null;
		int index;
		if (currentGrouping.equals(GroupBy.NONE)) {
			// find the root for each comment and find the one that comes first
			iter = selection.iterator();
			List<CommentEditPart> rootCommentParts = getCommentsListPart().getChildren();
			int rootIndex = -1;
			while( iter.hasNext() ) {
				CommentEditPart commentPart = (CommentEditPart)iter.next();
				CommentRootEditPart rootPart = commentPart.getRootCommentEditPart();
				int childIndex = rootCommentParts.indexOf(rootPart);
				// The first index seen is always taken, even -1; after that only a smaller index
				// that is not -1 replaces it.
				if( rootIndex == -1 ) {
					rootIndex = childIndex;
				} else if( childIndex < rootIndex && childIndex!=-1 ) {
					rootIndex = childIndex;
				}
			}
			rootCommentPart = (CommentRootEditPart)rootCommentParts.get(rootIndex);
		} else {
			// Otherwise, find the group of each root comment and find the one that comes first
			iter = selection.iterator();
			List<CommentGroupEditPart> groups = getCommentsListPart().getChildren();
			index = -1;
			while( iter.hasNext() ) {
				CommentEditPart commentPart = (CommentEditPart)iter.next();
				CommentRootEditPart rootPart = commentPart.getRootCommentEditPart();
				int childIndex = groups.indexOf(rootPart.getGroupEditPart());
				if( index == -1 ) {
					index = childIndex;
				} else if( childIndex < index && childIndex!=-1 ) {
					index = childIndex;
				}
			}
			
			// then find the root comment that comes first
			CommentGroupEditPart groupPart = groups.get(index);
			List<CommentEditPart> rootCommentParts = groupPart.getChildren();
			iter = selection.iterator();
			index = -1;
			while( iter.hasNext() ) {
				CommentEditPart commentPart = (CommentEditPart)iter.next();
				CommentRootEditPart rootPart = commentPart.getRootCommentEditPart();
				int childIndex = rootCommentParts.indexOf(rootPart);
				if( index == -1 ) {
					index = childIndex;
				} else if( childIndex < index && childIndex!=-1 ) {
					index = childIndex;
				}
			}
			rootCommentPart = (CommentRootEditPart)rootCommentParts.get(index);
		}
		
		// Find the first comment under the root
		iter = selection.iterator();
		index = -1;
		List<CommentEditPart> commentChildParts = rootCommentPart.getChildren();
		while( iter.hasNext() ) {
			CommentEditPart commentPart = (CommentEditPart)iter.next();
			CommentRootEditPart rootPart = commentPart.getRootCommentEditPart();
			// When the root itself is selected, it sits above all of its replies, so the search
			// stops and the root figure is shown.
			if( commentPart.equals(rootCommentPart)) {
				index = -1;
				break;
			} else if( rootPart.equals(rootCommentPart)) {
				int childIndex = commentChildParts.indexOf(commentPart);			
				if( index == -1 ) {
					index = childIndex;
				} else if( childIndex < index && childIndex!=-1 ) {
					index = childIndex;
				}
			} 
		}
		if( index == -1 ) {
			show(rootCommentPart.getFigure());
		} else {
			CommentEditPart childPart = commentChildParts.get(index);
			show(childPart.getFigure());
		}
	}

	/**
	 * The parent is laid out again so the label's width follows its new text.
	 */
	private void clearMatchedCount() {
		selectedLabel.setText("");
		selectedLabel.getParent().layout(true);
	}

	/**
	 * A count of zero blanks the label instead of showing a zero count; a count of 3 formats the
	 * found message with 3.
	 */
	private void setMatchedCount(int count) {
		if (count == 0) {
			clearMatchedCount();
			return;
		}
		String message = Messages.CommentSidebarComposite_NFound;
		message = MessageFormat.format(message, new Integer(count));
		selectedLabel.setText(message);
		selectedLabel.getParent().layout(true);
	}

	/**
	 * The panel's preferred size becomes the scroll minimum and the height hint, so the filter
	 * area is as tall as its criteria. isFilteringActive records that the panel is open.
	 */
	protected void showFilterComposite() {
		// create the filter panel	
		filterCriteriaComposite = createFilterCriteriaComposite(filterComposite);
		filterToolItem.setSelection(true);
		Point size = filterCriteriaComposite.computeSize(-1, -1);
		((ScrolledComposite)filterCriteriaComposite).setMinSize(size);
		GridData gd = (GridData)filterComposite.getLayoutData();
		gd.heightHint = size.y;
		this.layout(filterComposite);
		isFilteringActive = true;
	}
	
	/**
	 * The scroll is posted with asyncExec so it runs after the current event, by which time the
	 * expand calls made just before show have been laid out. Display.getCurrent requires the UI
	 * thread.
	 */
	protected void show( final IFigure figure ) {
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				scrollTo(figure);
			}
		});
	}
	
	/**
	 * Scrolls the canvas vertically so that the figure becomes visible
	 */
	protected void scrollTo(IFigure figure) {
		Rectangle figureBounds = figure.getBounds();
		Rectangle viewBounds = figureCanvas.getViewport().getBounds();
		org.eclipse.draw2d.geometry.Point viewLocation = figureCanvas.getViewport().getViewLocation();
		org.eclipse.draw2d.geometry.Point figureLocation = ((Figure)figure).getLocation();
		
		Rectangle viewArea = new Rectangle(viewLocation.x,viewLocation.y,viewBounds.width,viewBounds.height);
		Rectangle figureArea = new Rectangle(figureLocation.x,figureLocation.y,figureBounds.width,figureBounds.height);
		if( viewArea.contains(figureArea)) {
			return;
		}
		
		// A figure taller than the view, or one above it, is aligned with the top of the view.
		if( figureArea.height > viewBounds.height ) {
			figureCanvas.scrollToY(figureLocation.y);
		} else {
			if( figureLocation.y < viewLocation.y ) {
				figureCanvas.scrollToY(figureLocation.y);
			} else {
				int scrollBy = figureArea.bottom() - viewArea.bottom();
				figureCanvas.scrollToY(viewLocation.y + scrollBy);
			}
		}
	}

	/**
	 * Checks the commenting gate for the resource before any dialog opens; when commenting is not
	 * allowed, the user is notified and nothing is created.
	 */
	public void addCommentFor(String locationId) {
		if (!CommentHelper.getInstance().isCommentingEnabled(getResourceURI())) {
			CommentHelper.getInstance().notifyCommentingNotAllowed();
			return;
		}
		
		createCommentFor(locationId);
	}
	
	/**
	 * When the list has not loaded yet, it is built and installed synchronously on the UI thread.
	 * A location that already has a group gets the comment added to that group; otherwise the list
	 * is given the location id. Returns null when the dialog is cancelled or creation yields
	 * nothing.
	 */
	protected Comment createCommentFor(String locationId) {
		Comment newComment = null;
		CreateCommentDialog dialog = new CreateCommentDialog(getShell(), getUsers(), part);
		int status = dialog.open();
		if ( status == CreateCommentDialog.OK ) {
			if( commentsList == null ) {
				getCurrentContents();
				initializeContents();
			}
			Comment comment = dialog.getComment();
			CommentElementGroup group = null;
			group = commentsList.getCommentElementGroup(locationId);
			if( group == null ) {
				newComment = commentsList.createCommentFor(locationId, comment);
			} else {
				newComment = commentsList.createCommentFor(group, comment);				
			}
			if( newComment != null ) {
				getCommentsListPart().refresh();
				getSection().notifySidebarContentCompositeListeners(newComment);
				selectComment(newComment,false);
				setCommentTitles();
			}
		}
		return newComment;
	}

	/**
	 * The title shows showing-of-total counts. With grouping, every child of the list part is a
	 * group part whose header is refreshed, since a changed comment count can change its header
	 * text.
	 */
	protected void setCommentTitles() {
		setTitle(getTitle());
		if (currentGrouping == GroupBy.NONE) {
			return;
		}
		// the header in groups will be out of date so we need to update them
		for( Object child : getCommentsListPart().getChildren() ) {
			CommentGroupEditPart groupPart = (CommentGroupEditPart)child;
			groupPart.updateHeader();
		}		
	}

	/**
	 * The contents part is the CommentsListEditPart that the factory creates for the CommentsList.
	 */
	protected CommentsListEditPart getCommentsListPart() {
		return (CommentsListEditPart)graphicalViewer.getContents();
	}

	/**
	 * Each element group, including the artifact's, becomes one entry carrying its number of
	 * filtered comments and replies; for example, a group with 2 comments and 1 reply is
	 * highlighted with 3.
	 */
	protected void highlightAll() {
		Set<HighlightEntry> entries = new HashSet<HighlightEntry>();
		List<CommentElementGroup> groups = commentsList.getCommentElementGroups();
			for( CommentElementGroup group : groups ) {
				entries.add(new HighlightEntry(group.locationId, group.getAllFilteredCommentsAndReplies().size()));
			}
		IGotoFragment gotoFragment = getIGotoFragment(part);
		if (gotoFragment != null) {
			gotoFragment.highlightElements(Highlight.COMMENT, entries);
		}
	}

	/**
	 * Sends an empty entry set for the comment highlight kind, replacing the entries that
	 * highlightAll sent.
	 */
	protected void unhighlightAll() {
		IGotoFragment gotoFragment = getIGotoFragment(part);
		if (gotoFragment != null) {
			Set<HighlightEntry> entries = new HashSet<HighlightEntry>();
			gotoFragment.highlightElements(Highlight.COMMENT, entries);
		}
	}

	/**
	 * Selects the comment at the given location, if there is one.
	 * 
	 * @param location
	 */
	public void selectComment (String location) {
		Comment comment = commentsList.getComment(location);
		if( comment != null ) {
			selectComment(comment,true);
		}
	}

	/**
	 * With notify, the viewer's select fires the selection listeners, so the editor reveals the
	 * element; without it, updateSelection is used, as after creating a comment or reply. The
	 * group is expanded before the root so that the comment's figure is shown.
	 */
	protected void selectComment(Comment comment, boolean notify) {
		CommentEditPart commentPart = (CommentEditPart)graphicalViewer.getEditPartRegistry().get(comment);
		CommentRootEditPart rootPart = (CommentRootEditPart)graphicalViewer.getEditPartRegistry().get(comment.getRootComment());
		CommentGroupEditPart groupPart = null;
		if (currentGrouping != GroupBy.NONE) {
			CommentGroup group = commentsList.getGroupFor(comment);
			groupPart = (CommentGroupEditPart)graphicalViewer.getEditPartRegistry().get(group);
		}
		clearMatchedCount();
		if (commentPart != null ) {
			if (groupPart != null) {
				groupPart.expand();
			}
			if (rootPart != null) {
				rootPart.expand();
			}
			if (notify) {
				graphicalViewer.select(commentPart);
			} else {
				ArrayList<CommentEditPart> selected = new ArrayList<CommentEditPart>(1);
				selected.add(commentPart);
				graphicalViewer.updateSelection(new StructuredSelection(selected));
			}
			show(commentPart.getFigure());
		}
	}

	/**
	 * Used to restore a selection after the contents are rebuilt. Comments without a registered
	 * part are dropped, each remaining part's group is expanded when grouping is on, and the
	 * actions are updated for the new selection.
	 */
	protected void selectComments(List<Comment> comments) {
		ArrayList<CommentEditPart> parts = new ArrayList<CommentEditPart>();
		for (Comment comment : comments) {
			CommentEditPart commentPart = (CommentEditPart)graphicalViewer.getEditPartRegistry().get(comment);
			if (commentPart != null) {
				parts.add(commentPart);
			}
		}
		if (currentGrouping != GroupBy.NONE) {
			for( CommentEditPart part : parts ) {
				CommentGroupEditPart groupPart = part.getGroupEditPart();
				groupPart.expand();
			}
		}
		graphicalViewer.setSelection(new StructuredSelection(parts));
		updateActions();
	}

	/**
	 * The defaults are set first because createSortGroupActions ends by checking radios against
	 * them. The context menu is built last because it reuses the actions made in
	 * createCommentActions.
	 */
	protected void fillToolBar (ToolBar toolBar) {
		currentGrouping = GroupBy.NONE;
		currentSorting = SortBy.DATE;
		
		createCommentActions();
		createSortGroupActions();
		createCommentToolItem(toolBar);
		createSortToolItem(toolBar);		
		createFilterToolItem(toolBar, null, Messages.CommentSidebarComposite_Filter);
		ImageDescriptor imageDesc = Icons.HIGHLIGH_COMMENT;
		createHighlightToolItem(toolBar, imageDesc, Messages.CommentSidebarComposite_HighlightAll);
		imageDesc = com.ibm.rdm.ui.Icons.EXPAND_ALL;
		createExpandToolItem(toolBar, imageDesc, Messages.CommentSidebarComposite_Expand);
		imageDesc = com.ibm.rdm.ui.Icons.COLLAPSE_ALL;
		createCollapseToolItem(toolBar, imageDesc, Messages.CommentSidebarComposite_Colllapse);
		createRefreshToolItem(toolBar, null, Messages.CommentSidebarComposite_Refresh);
		createContextMenuActions();
	}


	/**
	 * Create a tool item that expands all comments
	 */
	protected ToolItem createExpandToolItem(ToolBar toolBar, ImageDescriptor imageDescriptor, String toolTip) {
		Image toolImage = null;
		toolImage = createImage(imageDescriptor);
		
		ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setImage(toolImage);
		if (toolTip != null) {
			toolItem.setToolTipText(toolTip);
		} else {
			toolItem.setToolTipText(Messages.CommentSidebarComposite_ExpandAll);
		}
		toolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				expandAll();
			}
		});
		return toolItem;
	}

	/**
	 * Create a tool item that collapses all comments
	 */
	protected ToolItem createCollapseToolItem(ToolBar toolBar, ImageDescriptor imageDescriptor, String toolTip) {
		Image toolImage = null;
		toolImage = createImage(imageDescriptor);
		
		ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setImage(toolImage);
		if (toolTip != null) {
			toolItem.setToolTipText(toolTip);
		} else {
			toolItem.setToolTipText(Messages.CommentSidebarComposite_CollapseAll);
		}
		toolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				collapseAll();
			}
		});
		return toolItem;
	}

	/**
	 * Recomputes labels and enablement for the current selection just before a menu shows. For a
	 * single resolved comment: reply is on, edit and resolve are off, reopen is on, and element
	 * creation is on only if the editor has a selected fragment.
	 */
	protected void updateActions() {
		// The element action is taken out of both menus on every call and put back at the end only
		// when it applies, so a stale label for another element never stays visible.
		contextMenuManager.remove(createElementCommentId);
		commentMenuManager.remove(createElementCommentId);
		
		boolean commentingEnabled = CommentHelper.getInstance().isCommentingEnabled(getResourceURI());
		// Names shown in menu labels are shortened to this many characters.
		int clipLength = 25;
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(getResourceURL());
		String projectName = ProjectUtil.getInstance().getProjectName(getResourceURL());
		// When ProjectUtil has no project name for the URL, the editor's fetch helper is asked,
		// accepting stale cached data.
		if (projectName == null) {
			IFetchPropertiesHelper fetchPropertiesHelper = EditorUtil.getEditorCustomization(
					part.getEditorInput(),
					IFetchPropertiesHelper.class);
			if(fetchPropertiesHelper!=null){
				Entry fetchedEntry = 
					fetchPropertiesHelper.fetch(
							repository.getJFSRepository(),
							getResourceURL().toString(),
							FetchProperties.CachingPolicy.TOLERATE_STALENESS);
				if(fetchedEntry!=null){
					projectName = fetchedEntry.getProjectName();
				}
					
			}
		}		
		Project project = repository.getProject(projectName);
		// Writing comments also needs the project's saveComment permission on top of the helper's
		// commenting gate; every write action below is guarded by this combined flag, except
		// delete.
		commentingEnabled = commentingEnabled
			&& project.getPermission("com.ibm.rrs.saveComment").getIsAllowed();
		
		List<Comment> selectedComments = getSelectedComments();
		boolean isSingleSelection = selectedComments.size() == 1;
		boolean noSelection = selectedComments.size() == 0;
		
		Comment selectedComment = null;
		if( isSingleSelection ) {
			selectedComment = selectedComments.get(0);
		}
		CommentElementGroup selectedGroup = getSelectedCommentGroup();
		String selectedDiagramLocationId = getSelectedLocationId();

		boolean selectedCommentActive = isSingleSelection && commentingEnabled &&
			!selectedComment.isDeleted && !selectedComment.isResolved;
		
		// Can create a reply to a comment that is not deleted
		if( isSingleSelection && commentingEnabled && !selectedComment.isDeleted ) {
			String name = shortened(selectedComment.title, clipLength);
			String message = Messages.CommentSidebarComposite_ReplyTo;
			replyCommentAction.setText(MessageFormat.format(message, name));
			replyCommentAction.setEnabled(true);
		} else {
			replyCommentAction.setText(Messages.CommentSidebarComposite_ReplyComment);
			replyCommentAction.setEnabled(false);
		}

		// Can edit an active comment previously saved by the current logged in user
		User currentUser = project.getUser(repository.getUserId());
		if( selectedCommentActive ) {
			editCommentAction.setEnabled(selectedComment.fromUser.equals(currentUser));
		} else {
			editCommentAction.setEnabled(false);
		}

		// Can only delete a comment previously saved by the current logged in user and has no replies
		deleteCommentAction.setEnabled(
				selectedComment != null && 
				selectedComment.fromUser.equals(currentUser) &&
				selectedComment.getAllReplies().size()==0);

		// Can resolve if there are comments selected and at least one is active
		boolean enableResolve = false;
		if( commentingEnabled && selectedComments.size()>0 ) {
			for( Comment comment : selectedComments ) {
				if( !comment.isResolved && !comment.isDeleted ) {
					enableResolve = true;
					break;
				}
			}
		}
		resolveCommentAction.setEnabled(enableResolve);
		
		// Can reopen if there are comments selected and at least one is resolved and not deleted
		boolean enableReopen = false;
		if( commentingEnabled && selectedComments.size()>0 ) {
			for( Comment comment : selectedComments ) {
				if( comment.isResolved && !comment.isDeleted ) {
					enableReopen = true;
					break;
				}
			}
		}
		reopenCommentAction.setEnabled(enableReopen);
		
		// Create artifact comment is enabled if comments are enabled  
		boolean createEnabled = commentingEnabled;
		String artifactLocationId = commentsList.getArtifactLocationId();
		createArtifactCommentAction.setText(Messages.CommentSidebarComposite_CreateArtifactComment);
		createArtifactCommentAction.setEnabled(createEnabled);
		
		// Create element comment is enabled if an active comment, a comment group, or a diagram element is selected

		createEnabled = commentingEnabled &&
			  (
					  selectedCommentActive ||
					  (noSelection && selectedGroup != null) ||
					  selectedDiagramLocationId != null);
		String useId = null;
		if( selectedComment != null ) {
			useId = selectedComment.getGroup().locationId;
		} else if( selectedGroup != null ){
			useId = selectedGroup.locationId;
		} else {
			useId = selectedDiagramLocationId;
		}
		// Comments about the artifact itself come only from the artifact action, so the element
		// action is never offered for the artifact's location id.
		if( createEnabled && ! useId.equals(artifactLocationId)) {
			createElementCommentAction.setEnabled(true);
			String name = commentsList.getLocationName(useId);
			if( name == null ) {
				name = Messages.CommentSidebarComposite_Unknown;
			}
			name = shortened(name,clipLength);
			String message = Messages.CommentSidebarComposite_CreateComment;
			createElementCommentAction.setText(MessageFormat.format(message, name));
			contextMenuManager.insertBefore(createSeparatorId, createElementCommentAction);
			commentMenuManager.insertBefore(createSeparatorId, createElementCommentAction);
		}

		// Copy is handled by the CommentCopyAction
		if (copyCommentAction != null) {
			copyCommentAction.update();
		}
	}

	/**
	 * The selected models are captured before setContents, because the new grouping rebuilds every
	 * edit part; the same comments are then selected again through the new parts.
	 */
	protected void doGrouping(CommentsList.GroupBy grouping) {
		currentGrouping = grouping;
		List<Comment> selectedComments = getSelectedComments();
		commentsList.setGroupBy(grouping);
		graphicalViewer.setContents(commentsList);
		selectComments(selectedComments);
	}

	/**
	 * Sorting keeps the same edit parts, so refreshing the list part to reorder them is enough,
	 * and the selection survives.
	 */
	protected void doSorting(CommentsList.SortBy sorting) {
		currentSorting = sorting;
		commentsList.setSortBy(sorting);
		CommentsListEditPart listPart = (CommentsListEditPart)graphicalViewer.getContents();
		listPart.refresh();
	}

	/**
	 * The create and reply actions start with empty text because updateActions sets their labels
	 * every time a menu opens.
	 */
	protected void createCommentActions() {
		commentMenuManager = new MenuManager();
		createArtifactCommentAction = new Action("", IAction.AS_PUSH_BUTTON) {
			public void run() {
				addArtifactComment();
			}
		};
		createArtifactCommentAction.setImageDescriptor(Icons.ADD_COMMENT);
		commentMenuManager.add(createArtifactCommentAction);
		createElementCommentAction = new Action("", IAction.AS_PUSH_BUTTON) {
			public void run() {
				addElementComment();
			}
		};
		createElementCommentAction.setImageDescriptor(Icons.ADD_COMMENT_ELEMENT);
		createElementCommentAction.setId(createElementCommentId);
		commentMenuManager.add(createElementCommentAction);
		commentMenuManager.add(new Separator(createSeparatorId));

		replyCommentAction = new Action("", IAction.AS_PUSH_BUTTON) {
			public void run() {
				replyComment();
			}
		};
		replyCommentAction.setImageDescriptor(Icons.REPLY_COMMENT);
		commentMenuManager.add(replyCommentAction);
		
		editCommentAction = new Action(Messages.CommentSidebarComposite_EditComment, IAction.AS_PUSH_BUTTON) {
			public void run() {
				editComment();
			}
		};
		editCommentAction.setImageDescriptor(Icons.EDIT_COMMENT);
		commentMenuManager.add(editCommentAction);
		
		commentMenuManager.add(new Separator());

		resolveCommentAction = new Action(Messages.CommentSidebarComposite_ResolveComment, IAction.AS_PUSH_BUTTON) {
			public void run() {
				resolveComment();
			}
		};
		resolveCommentAction.setImageDescriptor(Icons.RESOLVE_COMMENT);
		commentMenuManager.add(resolveCommentAction);
		
		reopenCommentAction = new Action(Messages.CommentSidebarComposite_ReopenComment, IAction.AS_PUSH_BUTTON) {
			public void run() {
				reopenComment();
			}
		};
		reopenCommentAction.setImageDescriptor(Icons.REOPEN_COMMENT);
		commentMenuManager.add(reopenCommentAction);
		
		deleteCommentAction = new Action(Messages.DeleteCommentAction, IAction.AS_PUSH_BUTTON) {
			public void run() {
				deleteComment();
			}
			// The fixed id and tooltip are returned directly instead of being set on the action.
			public String getId() {
				return "com.ibm.rdm.commenting.deletecomment";
			}
			public String getToolTipText() {
				return Messages.EditCommentAction_AddTooltip;
			}
		};
		deleteCommentAction.setImageDescriptor(Icons.DELETE_COMMENT);
		commentMenuManager.add(deleteCommentAction);
		
		// Register our copy action with the ActionService
		ActionService actionService = getSection().getService(ActionService.class);
		// Copy is registered with the action service only when one is available. Otherwise
		// copyCommentAction stays null, and the context menu and updateActions skip it.
		if( actionService != null ) {
			copyCommentAction = new CommentCopyAction(part) {
				
				// Copy works on Comment models, not edit parts, so the selection is converted to
				// the underlying comments.
				@Override
				protected ISelection getSelection() {
					List<Comment> comments = new ArrayList<Comment>();
					for( Comment comment : getSelectedComments() ) {
						comments.add(comment);
					}
					return new StructuredSelection(comments);
				}
			};
			copyCommentAction.setSelectionProvider(graphicalViewer);
			actionService.registerAction(copyCommentAction,5);		
			commentMenuManager.add(copyCommentAction);
		}
		
	}
	
	
	/**
	 * Sort and group items are radio actions. run also fires for the item being unchecked, so each
	 * handler acts only when isChecked is true.
	 */
	protected void createSortGroupActions() {
		sortingActions = new HashMap<SortBy, IAction>();
		groupingActions = new HashMap<GroupBy, IAction>();
		
		sortMenuManager = new MenuManager();
		
		// Sorting
		sortByDateAction = new Action(Messages.CommentSidebarComposite_SortDLM, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if( isChecked() ) {
					doSorting(SortBy.DATE);
				}
			}
		};
		sortingActions.put(SortBy.DATE, sortByDateAction);
		sortMenuManager.add(sortByDateAction);
		sortByAuthorAction = new Action(Messages.CommentSidebarComposite_SortAuthor, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if( isChecked() ) {
					doSorting(SortBy.AUTHOR);
				}
			}
		};
		sortingActions.put(SortBy.AUTHOR, sortByAuthorAction);
		sortMenuManager.add(sortByAuthorAction);

		sortMenuManager.add(new Separator("break"));
		
		// Grouping	
		noGroupAction = new Action(Messages.CommentSidebarComposite_NoGroup, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if( isChecked() ) {
					sortByDateAction.setEnabled(true);
					sortByAuthorAction.setEnabled(true);
					sortByDateAction.setChecked(true);
					sortByAuthorAction.setChecked(false);
					doGrouping(GroupBy.NONE);
				}
			}
		};
		groupingActions.put(GroupBy.NONE, noGroupAction);
		sortMenuManager.add(noGroupAction);
		// Grouping by author checks date sort and grouping by date checks author sort, and both
		// lock the sort items. Only check marks change here; doSorting is not called, so the
		// list's sort stays as it was.
		groupByAuthorAction = new Action(Messages.CommentSidebarComposite_GroupByAuthor, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if( isChecked() ) {
					sortByAuthorAction.setChecked(false);
					sortByDateAction.setChecked(true);
					sortByDateAction.setEnabled(false);
					sortByAuthorAction.setEnabled(false);
					doGrouping(CommentsList.GroupBy.AUTHOR);
				}
			}
		};
		groupingActions.put(GroupBy.AUTHOR, groupByAuthorAction);
		sortMenuManager.add(groupByAuthorAction);
		groupByDateAction = new Action(Messages.CommentSidebarComposite_GroupByDate, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if( isChecked() ) {
					sortByAuthorAction.setChecked(true);
					sortByDateAction.setChecked(false);
					sortByDateAction.setEnabled(false);
					sortByAuthorAction.setEnabled(false);
					doGrouping(GroupBy.DATE);
				}
			}
		};
		groupingActions.put(GroupBy.DATE, groupByDateAction);
		sortMenuManager.add(groupByDateAction);
		// Element and review grouping unlock both sort items and check date sort. Like the other
		// grouping handlers, they do not change the list's actual sort.
		groupByElementAction = new Action(Messages.CommentSidebarComposite_GroupByElement, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if( isChecked() ) {
					sortByDateAction.setEnabled(true);
					sortByAuthorAction.setEnabled(true);
					sortByDateAction.setChecked(true);
					sortByAuthorAction.setChecked(false);
					doGrouping(GroupBy.ELEMENT);
				}
			}
		};
		groupingActions.put(GroupBy.ELEMENT, groupByElementAction);		
		sortMenuManager.add(groupByElementAction);
		
		groupByReviewAction = new Action(Messages.CommentSidebarComposite_GroupByReview, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if( isChecked() ) {
					sortByDateAction.setEnabled(true);
					sortByAuthorAction.setEnabled(true);
					sortByDateAction.setChecked(true);
					sortByAuthorAction.setChecked(false);
					doGrouping(GroupBy.REVIEW);
				}
			}
		};
		groupingActions.put(GroupBy.REVIEW, groupByReviewAction);
		sortMenuManager.add(groupByReviewAction);
		
		updateSortGroupActions();
	}
	
	/**
	 * Brings the radio checks in line with currentSorting and currentGrouping; it is also called
	 * after a group defaulter changes the grouping in initializeContents.
	 */
	private void updateSortGroupActions() {
		for (SortBy sortBy : sortingActions.keySet()) {
			sortingActions.get(sortBy).setChecked(sortBy == currentSorting);
		}
		for (GroupBy groupBy :groupingActions.keySet()) {
			groupingActions.get(groupBy).setChecked(groupBy == currentGrouping);
		}
	}

	/**
	 * Holds the same action instances as the comment drop-down. The menu listener runs
	 * updateActions each time the menu is about to show, so labels and enablement follow the
	 * current selection.
	 */
	protected void createContextMenuActions() {
		contextMenuManager = new MenuManager();
		contextMenuManager.add(createArtifactCommentAction);
		contextMenuManager.add(createElementCommentAction);
		contextMenuManager.add(new Separator(createSeparatorId));
		contextMenuManager.add(replyCommentAction);
		contextMenuManager.add(editCommentAction);
		contextMenuManager.add(new Separator());
		contextMenuManager.add(resolveCommentAction);
		contextMenuManager.add(reopenCommentAction);
		contextMenuManager.add(deleteCommentAction);
		if (copyCommentAction != null) {
			contextMenuManager.add(copyCommentAction);
		}
		contextMenuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				updateActions();
			}
		});
	}

	protected void createCommentToolItem(final ToolBar toolBar) {
		Image toolImage = createImage(Icons.ADD_COMMENT);
		commentToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		commentToolItem.setImage(toolImage);
		commentToolItem.setToolTipText(Messages.CommentSidebarComposite_Comment);
		// Any selection, on the button or on its arrow, opens the menu. The menu is anchored at
		// the item's bottom-left corner, converted to display coordinates.
		commentToolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				org.eclipse.swt.graphics.Rectangle rect = commentToolItem.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBar.toDisplay(pt);
				Menu menu = commentMenuManager.createContextMenu(toolBar.getShell());
				// Runs after the menu is created and before it becomes visible, so the element
				// action can be inserted again with a fresh label.
				updateActions();
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
	}

	protected void createSortToolItem(final ToolBar toolBar) {
		Image toolImage = createImage(Icons.SORT);
		sortToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		sortToolItem.setImage(toolImage);
		sortToolItem.setToolTipText(Messages.CommentSidebarComposite_SortGroup);
		// No updateActions is needed here, because the radio actions already hold their own check
		// and enabled state.
		sortToolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				org.eclipse.swt.graphics.Rectangle rect = sortToolItem.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBar.toDisplay(pt);
				Menu menu = sortMenuManager.createContextMenu(toolBar.getShell());
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
	}

	protected Control createToolBarTopRight(Composite parent) {
		selectedLabel = new Label(parent, SWT.NONE);
		return selectedLabel;
	}

	/**
	 * Returns null when the active window has no active page yet, a case initialize handles by
	 * waiting for a page to open.
	 */
	private IWorkbenchPage getWorkbenchPage () {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window.getActivePage();
	}

	/**
	 * Attaches the contextMenuManager built by createContextMenuActions. Whenever the draw2d root
	 * figure finishes a layout, the composite lays out the canvas again so the sidebar follows the
	 * size of its content.
	 */
	protected void createContents(Composite contentComposite) {
		graphicalViewer = new CommentsGraphicalViewer();
		
		// Just to create the Canvas
		graphicalViewer.createControl(contentComposite);
		figureCanvas = graphicalViewer.getFigureCanvas();
		DefaultEditDomain domain = new DefaultEditDomain(part);
		graphicalViewer.setEditDomain(domain);
		
		SimpleRootEditPart rootPart = new SimpleRootEditPart();
		graphicalViewer.setRootEditPart(rootPart);
		graphicalViewer.setSelectionManager(SelectionManager.createDefault());
		graphicalViewer.setEditPartFactory(getEditPartFactory());
		graphicalViewer.addSelectionChangedListener(getCommentsSelectionChangedListener());
		graphicalViewer.setContextMenu(contextMenuManager);
		figureCanvas.getLightweightSystem().getRootFigure().addLayoutListener(new LayoutListener.Stub() {
			public void postLayout (IFigure container) {
				CommentSidebarComposite.this.layout(figureCanvas);
			}
		});
	}

	

	/**
	 * Every group kind maps to CommentGroupEditPart. A comment whose parent is an element group
	 * starts a thread and gets a root part, while replies get a plain comment part; any other
	 * model yields null.
	 */
	protected EditPartFactory getEditPartFactory() {
		return new EditPartFactory() {

			public EditPart createEditPart(EditPart context, Object model) {
				if( model instanceof CommentsList ) {
					return new CommentsListEditPart((CommentsList)model);
				} else if( model instanceof CommentElementGroup ) {
					return new CommentGroupEditPart((CommentGroup) model, getImageManager());
				} else if( model instanceof CommentAuthorGroup ) {
					return new CommentGroupEditPart((CommentGroup) model, getImageManager());
				} else if( model instanceof CommentDateGroup ) {
					return new CommentGroupEditPart((CommentGroup) model, getImageManager());
				} else if( model instanceof CommentReviewGroup ) {
					return new CommentGroupEditPart((CommentGroup) model, getImageManager());
				} else if( model instanceof Comment ) {
					Comment comment = (Comment)model;
					if( comment.parent instanceof CommentElementGroup ) {
						return new CommentRootEditPart((Comment) model, getResourceURIString(), getImageManager());
					} else {
						return new CommentEditPart((Comment) model, getResourceURIString(), getImageManager());
					}
				}
				return null;
			}
		};
	}

	/**
	 * Also runs on the loader's worker thread. Each call replaces commentsList with a new list
	 * carrying the current grouping and sorting; when there is no part or no resource URI, it
	 * returns null and the field is left unchanged.
	 */
	protected Object getCurrentContents() {
		if( part == null ) {
			return null;
		}
		URI resourceURI = getResourceURI();
		if( resourceURI == null ) {
			return null;
		}
		commentsList = new CommentsList(resourceURI,part);
		commentsList.setGroupBy(currentGrouping);
		commentsList.setSortBy(currentSorting);
		
		return commentsList;
	}

	/**
	 * The viewer owns the filter state, so it survives each rebuild of this panel: the seven
	 * settings are copied into the panel here and copied back only on complete change events,
	 * after which the comments are filtered again and the titles updated.
	 */
	protected Composite createFilterCriteriaComposite(Composite parent) {
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		commentFilterComposite = new CommentFilterComposite(sc, getUsers(), byReviewFilter);
		commentFilterComposite.setFont(figureCanvas.getFont());
		commentFilterComposite.setFilterResolved(graphicalViewer.filterResolved);
		commentFilterComposite.setFilterByUserId(graphicalViewer.filterByUserId);
		commentFilterComposite.setFilterForUserId(graphicalViewer.filterForUserId);
		commentFilterComposite.setFilterPriority(graphicalViewer.filterPriority);
		commentFilterComposite.setFilterHowRecent(graphicalViewer.filterHowRecent);
		commentFilterComposite.setFilterDeleted(graphicalViewer.filterDeleted);
		commentFilterComposite.setFilterByReview(graphicalViewer.filterByReview);
		commentFilterComposite.updateCriterion();
		commentFilterComposite.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				if (event.isComplete()) {
					graphicalViewer.filterResolved = commentFilterComposite.getFilterResolved();
					graphicalViewer.filterByUserId = commentFilterComposite.getFilterByUserId();
					graphicalViewer.filterForUserId = commentFilterComposite.getFilterForUserId();
					graphicalViewer.filterPriority = commentFilterComposite.getFilterPriority();
					graphicalViewer.filterHowRecent = commentFilterComposite.getFilterHowRecent();
					graphicalViewer.filterDeleted = commentFilterComposite.getFilterDeleted();
					graphicalViewer.filterByReview = commentFilterComposite.getFilterByReview();
					graphicalViewer.filterComments();
					setCommentTitles();
				}
			}
		});
		commentFilterComposite.setSize(commentFilterComposite.computeSize(-1, -1));
		sc.setContent(commentFilterComposite);
	
		sc.setExpandHorizontal(true);
		sc.setAlwaysShowScrollBars(true);
	
		return sc;
	}

	/**
	 * Shows only the total count; with 12 comments the CommentsN message is formatted with 12.
	 */
	protected String getCollapsedTitle() {
		if( commentsList != null ) {
			String message = Messages.CommentSidebarComposite_CommentsN;
			return MessageFormat.format(message, new Integer(commentsList.getNumberOfComments()));
		}
		return Messages.CommentSidebarComposite_Comments;
	}
	
	/**
	 * Shows showing-of-total counts; for example, a filter that hides 7 of 12 comments gives 5 and
	 * 12.
	 */
	public String getTitle() {
		if (commentsList == null) {
			return Messages.CommentSidebarComposite_Comments;
		}
		String message = Messages.CommentSidebarComposite_CommentsNofN;
		message = MessageFormat.format(message, new Integer(commentsList.getNumberOfShowingComments()),new Integer(commentsList.getNumberOfComments()));
		return message;
	}

	/**
	 * Only the first selected element is considered; a selected group part yields null.
	 */
	protected CommentEditPart getSelectedCommentPart() {
		if( graphicalViewer == null ) {
			return null;
		}
		StructuredSelection selection = (StructuredSelection)graphicalViewer.getSelection();
		Object selected = selection.getFirstElement();
		if( selected instanceof CommentEditPart ) {
			return (CommentEditPart)selected;
		}
		return null;
	}
	
	/**
	 * Group parts in the selection are skipped; null is returned only before the viewer exists.
	 */
	protected List<CommentEditPart> getSelectedCommentParts() {
		if( graphicalViewer == null ) {
			return null;
		}
		ArrayList<CommentEditPart> comments = new ArrayList<CommentEditPart>();
		StructuredSelection selection = (StructuredSelection)graphicalViewer.getSelection();
		for (Iterator iter = selection.iterator(); iter.hasNext();) {
			Object selected = iter.next();
			if( selected instanceof CommentEditPart ) {
				CommentEditPart part = (CommentEditPart)selected;
				comments.add(part);
			}
		}
		return comments;
	}
	
	protected List<Comment> getSelectedComments() {
		if( graphicalViewer == null ) {
			return null;
		}
		ArrayList<Comment> comments = new ArrayList<Comment>();
		for (CommentEditPart part : getSelectedCommentParts()) {
			comments.add(part.getModel());
		}
		return comments;
	}
	

	/**
	 * An element group is returned only under element grouping, from either a selected group or a
	 * selected comment's group; under author, date or review grouping the result is null.
	 */
	protected CommentElementGroup getSelectedCommentGroup() {
		if( graphicalViewer == null ) {
			return null;
		}
		StructuredSelection selection = (StructuredSelection)graphicalViewer.getSelection();
		Object selected = selection.getFirstElement();
		CommentGroupEditPart part = null;
		if( selected instanceof CommentGroupEditPart ) {
			part = (CommentGroupEditPart) selected;
		} else if( selected instanceof CommentEditPart ) {
			CommentEditPart comment = (CommentEditPart)selected;
			part = comment.getGroupEditPart();
		}
		if( part!=null && part.getModel().getGroupBy().equals(GroupBy.ELEMENT) ) {
			return (CommentElementGroup)part.getModel();
		}
		return null;
	}

	/**
	 * Builds the list on a worker thread, then queues initializeContents on the UI thread, unless
	 * the job was cancelled or the section's control has been disposed.
	 */
	class PopulateCommentsJob extends Job {
		
		boolean cancelled;
		
		public PopulateCommentsJob() {
			super("Populate Comments");  //$NON-NLS-1$
		}
		
		/**
		 * Calling it a second time does nothing. Job.cancel stops a job that has not started, and
		 * the flag, set under the lock, stops a run already in progress from queuing its UI
		 * hand-off.
		 */
		void doCancel() {
			if( cancelled ) {
				return;
			}
			cancel();
			synchronized (lock) {
				cancelled = true;
			}
		}

		/**
		 * Matching the shared family object by identity lets job-manager family operations find
		 * every comments loader.
		 */
		@Override
		public boolean belongsTo(Object family) {
			if( FAMILY_POPULATE_COMMENTS_JOB == family ) {
				return true;
			}
			return false;
		}

		@Override
		protected IStatus run (IProgressMonitor monitor) {
			// A cancelled run returns an OK status with code 8 and does no work.
			if( cancelled ) {
				return new Status(IStatus.OK,"com.ibm.rdm.commenting",8,"",null);
			}
			getCurrentContents();
			synchronized (lock) {
				if (cancelled) {
					return new Status(IStatus.OK,"com.ibm.rdm.commenting",8,"",null);
				}
				if (!section.getControl().isDisposed()) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							if( !isCommentJobCancelled() ) {
								initializeContents();
							}
						}
					});
				}				
			}
			return new Status(IStatus.OK, RDMUIPlugin.getPluginId(), IStatus.OK, "", null);
		}
	}
	
	/**
	 * One object shared by all instances and compared by identity in belongsTo.
	 */
	public static Object FAMILY_POPULATE_COMMENTS_JOB = new Object();

	/**
	 * Runs on the UI thread. The list is installed, laid out and filtered before the title is
	 * chosen, so the counts reflect the filters. The first ICommentGroupDefaulter customization,
	 * if any, overrides the grouping, marks groups to start expanded, updates the radio checks,
	 * and sets the contents again so the parts are built for that grouping.
	 */
	protected void initializeContents() {
		graphicalViewer.setContents(commentsList);
		layout(figureCanvas);
		graphicalViewer.filterComments();
		if (isSectionExpanded) {
			setTitle(getTitle());
		} else {
			setTitle(getCollapsedTitle());
		}
		List<ICommentGroupDefaulter> groupDefaulters = 
			EditorUtil.getEditorCustomizations(part.getEditorInput(), ICommentGroupDefaulter.class);
		if (!groupDefaulters.isEmpty()) {
			ICommentGroupDefaulter groupDefaulter = groupDefaulters.get(0);
			GroupBy groupBy = groupDefaulter.getInitialGroupBy();
			currentGrouping = groupBy;
			commentsList.setGroupBy(groupBy);
			for( CommentGroup group : commentsList.getCommentGroups()) {
				if( groupDefaulter.expandGroupInitially(group) ) {
					group.setExpandInitial(true);
				}
			}
			updateSortGroupActions();
			graphicalViewer.setContents(commentsList);
		}
		
	}

	/**
	 * Becoming visible restores the full title if the section was collapsed. When hidden, the
	 * collapsed title with the total count is shown only if the section itself is no longer
	 * expanded.
	 */
	public void visibilityChanged(boolean isVisible) {
		if (isVisible) {
			if (!isSectionExpanded) {
				setTitle(getTitle());
			}
			isSectionExpanded = true; 
		} else {
			boolean expanded = section.isExpanded();
			if (expanded) {
				isSectionExpanded = expanded;
			} else {
				setTitle(getCollapsedTitle());
				isSectionExpanded = expanded;
			}
		}
	}
	
}
