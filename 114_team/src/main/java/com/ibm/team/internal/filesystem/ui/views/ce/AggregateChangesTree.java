/*
 * Shows combined change sets as a tree of component, parent and item entries, with a details table
 * below that lists the per-change-set review rows of the one selected item. Preference and
 * color-registry listeners show or hide the details pane, add or remove the version column, and
 * refresh labels. Selecting an item fetches its authors and link summaries in a background
 * repository operation, caches the rows per item and fills the table on the UI thread. Opening an
 * item or row fetches two file states and opens a compare editor, internal or external by
 * preference. Listeners are added in the constructor, setSnapshot supplies the repository used by
 * every enqueued operation, createControls must run before show or react, and disposing the sash
 * removes the listeners.
 */
package com.ibm.team.internal.filesystem.ui.views.ce;

import com.ibm.team.filesystem.client.internal.ClientFileStateFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.calm.OslcLinkUtil;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.ui.internal.RcpUiPlugin;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileChangeEditorInput;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenFileChangeInExternalCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.filesystem.ui.changes.views.DecorationImageDescriptor;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.DateLabelProvider;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangeSetInput;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangesViewConverter;
import com.ibm.team.process.rcp.ui.UserLabelProvider;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * Owns both viewers and the caches behind them; nothing here is static except the helpers that
 * turn entries into FileState objects, which other code can call through the two public factory
 * methods.
 */
@SuppressWarnings("restriction")
public class AggregateChangesTree {
	/**
	 * Vertical split with the tree created first (top) and the review table second; maximizing the
	 * tree is how the details pane is hidden.
	 */
	private SashForm sashForm;
	private TreeViewer viewer;
	private TableViewer mergeGraphViewer;
	/**
	 * Recreated and disposed as the version-identifier preference changes, so it may refer to a
	 * disposed column while that preference is off.
	 */
	private TableViewerColumn versionsColumn;
	private MergeGraphColumn mergeGraphColumn;
	private IOperationRunner runner;
	private IWorkbenchPage page;
	private SnapshotId snapshot;
	/**
	 * Width to reuse when the version column is recreated; updated from the live column just
	 * before it is disposed, so a user's resize survives hide and show.
	 */
	private int versionsColumnWidth = 120;
	/**
	 * Review rows computed by reviewJob, keyed by item entry so reselecting an item skips the
	 * repository round trip; show clears it whenever new input arrives.
	 */
	private Map<CombinedChangeSetsItemEntry, List<MergeGraphEntry>> graphEntries = new HashMap<CombinedChangeSetsItemEntry, List<MergeGraphEntry>>();
	private ITeamRepository repository;

	/**
	 * Kept in fields so dispose can remove exactly the instances that the constructor registered.
	 */
	private IPropertyChangeListener detailsPanePropertyChangeListener ;
	private IPropertyChangeListener versionIdentifiersPropertyChangeListener ;
	private IPropertyChangeListener decorationsPropertyChangeListener;

	public AggregateChangesTree(IWorkbenchPage page, IOperationRunner runner) {
		// Preference events may carry the new value as a Boolean or as its String form, so both
		// are accepted; any other type leaves the pane as it is.
		detailsPanePropertyChangeListener = new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				if ("PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE".equals(event.getProperty())) { //$NON-NLS-1$
					Object newValue = event.getNewValue();
					if (newValue instanceof Boolean) {
						toggleDetailsPane(((Boolean) newValue).booleanValue());
					} else if (newValue instanceof String) {
						toggleDetailsPane(Boolean.parseBoolean((String) newValue));
					}
				}
			}

		};

		versionIdentifiersPropertyChangeListener = new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				final String property = event.getProperty();
				// Only label text changes here; the version column reads this preference on every
				// getText, so refreshing both viewers is enough.
				if ("pref_show_version_identifiers_repository_id".equals(property)) { //$NON-NLS-1$
					viewer.refresh(true);
					mergeGraphViewer.refresh(true);
				} else if ("pref_show_version_identifiers_change_summary".equals(property)) { //$NON-NLS-1$
					boolean show = false;
					Object newValue = event.getNewValue();
					if (newValue instanceof Boolean) {
						show = ((Boolean) newValue).booleanValue();
					} else if (newValue instanceof String) {
						show = Boolean.parseBoolean((String) newValue);
					}

					// Showing recreates the column at its remembered width; hiding first saves the
					// current width, then disposes the column, and the tree is refreshed in both
					// cases.
					if (show) {
						createVersionsColumn(versionsColumnWidth);
						mergeGraphViewer.refresh(true);
					} else {
						versionsColumnWidth = versionsColumn.getColumn().getWidth();
						versionsColumn.getColumn().dispose();
					}
					viewer.refresh(true);
				}
			}
		};

		// Reacts to the decoration color entry in the shared JFace color registry, so tree
		// decorations repaint in the new color.
		decorationsPropertyChangeListener = new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				if ("DECORATIONS_COLOR".equals(event.getProperty())) { //$NON-NLS-1$
					viewer.refresh(true);
				}
			}
		};

		this.page = page;
		this.runner = runner;
		// Two different stores are watched: the RcpUiPlugin store holds the version-identifier
		// preferences and the UiPlugin store holds the details-pane preference.
		final IPreferenceStore preferenceStore = RcpUiPlugin.getDefault().getPreferenceStore();
		preferenceStore.addPropertyChangeListener(versionIdentifiersPropertyChangeListener);
		final UiPlugin plugin = UiPlugin.getDefault();
		final IPreferenceStore uiPreferenceStore = plugin.getPreferenceStore();
		uiPreferenceStore.addPropertyChangeListener(detailsPanePropertyChangeListener);
		JFaceResources.getColorRegistry().addListener(decorationsPropertyChangeListener);
	}

	/**
	 * The repository taken from the snapshot is the one every RepositoryOperation below is built
	 * on and the one reviewJob fetches authors and links from.
	 */
	void setSnapshot(SnapshotId snapshot) {
		this.snapshot = snapshot;
		this.repository = snapshot.getRepository();
	}

	/**
	 * Removes the three listeners from the same stores and registry they were added to; called
	 * from the sash dispose listener, so it runs once the widgets go away.
	 */
	private void dispose() {
		final IPreferenceStore preferenceStore = RcpUiPlugin.getDefault().getPreferenceStore();
		preferenceStore.removePropertyChangeListener(versionIdentifiersPropertyChangeListener);
		final UiPlugin plugin = UiPlugin.getDefault();
		final IPreferenceStore uiPreferenceStore = plugin.getPreferenceStore();
		uiPreferenceStore.removePropertyChangeListener(detailsPanePropertyChangeListener);
		JFaceResources.getColorRegistry().removeListener(decorationsPropertyChangeListener);
	}

	/**
	 * Creates the tree, then the table, then the context menu, and only then applies the
	 * details-pane preference, because toggleDetailsPane can call react, which needs the table to
	 * exist.
	 */
	Control createControls(final Composite parent) {
		sashForm = new SashForm(parent, SWT.VERTICAL);

		viewer = new TreeViewer(sashForm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new ChangeSummaryLabelProvider()));
		viewer.setContentProvider(new ITreeContentProvider() {

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// do nothing
			}

			public void dispose() {
				// do nothing
			}

			// Component entries contain parent entries and parent entries contain item entries;
			// item entries and anything else are leaves.
			public boolean hasChildren(Object element) {
				if (element instanceof CombinedChangeSetsComponentEntry) {
					CombinedChangeSetsComponentEntry entry = (CombinedChangeSetsComponentEntry) element;
					return entry.getParentEntries().length != 0;
				} else if (element instanceof CombinedChangeSetsParentEntry) {
					CombinedChangeSetsParentEntry entry = (CombinedChangeSetsParentEntry) element;
					return entry.getItemEntries().length != 0;
				}

				return false;
			}

			// Only item entries report a parent; returning null for the others means reveal and
			// expand-to paths can only climb one level.
			public Object getParent(Object element) {
				if (element instanceof CombinedChangeSetsItemEntry) {
					return ((CombinedChangeSetsItemEntry) element).getParent();
				} else {
					return null;
				}
			}

			// show passes either an array of parent entries or a collection of component entries,
			// so both input shapes are unwrapped here.
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Object[]) {
					return (Object[]) inputElement;
				}
				return ((Collection<?>) inputElement).toArray();
			}

			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof CombinedChangeSetsComponentEntry) {
					return ((CombinedChangeSetsComponentEntry) parentElement).getParentEntries();
				} else if (parentElement instanceof CombinedChangeSetsParentEntry) {
					return ((CombinedChangeSetsParentEntry) parentElement).getItemEntries();
				}
				return new Object[0];
			}
		});

		createTable();

		MenuManager mgr = new MenuManager();
		// The named separator gives menu contributions a standard place to insert into the tree's
		// context menu.
		mgr.add(new Separator("additions")); //$NON-NLS-1$
		viewer.getControl().setMenu(mgr.createContextMenu(viewer.getControl()));
		IPreferenceStore preferences = UiPlugin.getDefault().getPreferenceStore();

		boolean showDetails = preferences.getBoolean("PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE"); //$NON-NLS-1$
		toggleDetailsPane(showDetails);

		addListeners();
		return sashForm;
	}

	TreeViewer getTreeViewer() {
		return viewer;
	}

	/**
	 * The post-selection listener fires after selection settles, which keeps quick keyboard moves
	 * from starting a review operation for each passed item.
	 */
	private void addListeners() {
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				react(selection);
			}

		});

		viewer.addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				openSelection((IStructuredSelection) event.getSelection());
			}

		});

		sashForm.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
	}

	/**
	 * Works only on a single selection; container entries just toggle their expansion and the cast
	 * below treats every other element as an item entry.
	 */
	void openSelection(IStructuredSelection selection) {
		if (selection.size() == 1) {
			final Object e = selection.getFirstElement();
			if (e instanceof CombinedChangeSetsParentEntry ||
					e instanceof CombinedChangeSetsComponentEntry) {
				viewer.setExpandedState(e, !viewer.getExpandedState(e));
			} else {
				final CombinedChangeSetsItemEntry entry = (CombinedChangeSetsItemEntry) e;
				// An incomplete item cannot be compared directly, so the details pane is forced on
				// by setting its preference, which reaches toggleDetailsPane through the
				// preference listener, and an explanation is shown unless the user turned it off.
				if (entry.isIncomplete()) {
					UiPlugin plugin = UiPlugin.getDefault();
					plugin.getPreferenceStore().setValue("PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE", true); //$NON-NLS-1$
					final IPreferenceStore store = plugin.getPreferenceStore();
					if (store.getBoolean("PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE_PROMPT_ON_INCOMPLETE_CHANGE")) { //$NON-NLS-1$
						MessageDialogWithToggle dialog = MessageDialogWithToggle.openInformation(viewer.getControl().getShell(),
								Messages.AggregateChangesTree_incompleteAggregateDialogTitle, Messages.AggregateChangesTree_incompleteAggregateDialogMessage,
								Messages.DetailsDialog_DontShowMeThisAgain, false, store, "PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE_PROMPT_ON_INCOMPLETE_CHANGE"); //$NON-NLS-1$
						// Ticking the toggle stops this dialog from appearing for later incomplete
						// items.
						if (dialog.getToggleState()) {
							store.setValue("PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE_PROMPT_ON_INCOMPLETE_CHANGE", false); //$NON-NLS-1$
						}
					}
				} else {
					IVersionableHandle versionableHandle = entry.getVersionableHandle();
					// Only files and symbolic links have content to compare; folders and other
					// versionables do nothing on open.
					if (versionableHandle instanceof IFileItemHandle || versionableHandle instanceof ISymbolicLinkHandle) {
						enqueueOpenCompareEditor(e);
					}
				}
			}
		}
	}

	/**
	 * Runs inside a repository operation with two units of work, one per fetched state. The after
	 * state is the left side and the before state the right. For a review row with merges, the
	 * before side is the last merge's state instead of the row's before state, so the diff shows
	 * only what that change set added after its last merge.
	 */
	private void openCompareEditor(Object input, IProgressMonitor monitor)
			throws TeamRepositoryException {

		SubMonitor submonitor = SubMonitor.convert(monitor, 2);
		if (input instanceof CombinedChangeSetsItemEntry) {
			CombinedChangeSetsItemEntry entry = (CombinedChangeSetsItemEntry) input;
			FileState after = createAfterFileState(entry, submonitor.newChild(1));
			FileState before = createBeforeFileState(entry, submonitor.newChild(1));

			openCompareEditor(after, before);
		} else if (input instanceof CombinedChangeSetsItemReviewEntry) {
			CombinedChangeSetsItemReviewEntry entry = (CombinedChangeSetsItemReviewEntry) input;
			IVersionableHandle[] merges = entry.getMerges();
			if (merges.length == 0) {
				final FileState after = createAfterFileState(entry, submonitor.newChild(1));
				final FileState before = createBeforeFileState(entry, submonitor.newChild(1));
				openCompareEditor(after, before);
			} else {
				final IVersionableHandle lastMergeState = merges[merges.length - 1];
				// A null last merge gives a null state id, which createFileState turns into an
				// empty side.
				final UUID lastMergeStateId = lastMergeState == null ? null : lastMergeState.getStateId();
				final FileState after = createAfterFileState(entry, submonitor.newChild(1));
				final FileState before = createFileState(entry.getVersionableHandle(), lastMergeStateId, submonitor.newChild(1));
				openCompareEditor(after, before);
			}
		}
	}

	/**
	 * The external tool is launched from a WorkbenchJob so its UI work happens on the display
	 * thread; the FileChange takes the before side first and the after side second.
	 */
	private void openCompareEditor(final FileState left, final FileState right) {
		IPreferenceStore pref = UiPlugin.getDefault().getPreferenceStore();
		if (pref.getBoolean("external_compare_default_tool_preference_key")) { //$NON-NLS-1$
			WorkbenchJob job = new WorkbenchJob(sashForm.getDisplay(), Messages.AggregateChangesTree_compareCalculationOperationTitle) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					OpenFileChangeInExternalCompareAction openAction = new OpenFileChangeInExternalCompareAction();
					openAction.run(sashForm.getShell(), page, new StructuredSelection(new FileChange(right, left, null)));
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		} else {
			FileChangeEditorInput input = createInput(left, right);
			OpenInCompareAction.openCompareEditor(input, page);
		}
	}

	/**
	 * Wraps the compare work in a RepositoryOperation on the snapshot's repository so the state
	 * fetches run through the runner, off the UI thread.
	 */
	private void enqueueOpenCompareEditor(final Object o) {
		runner.enqueue(Messages.AggregateChangesTree_compareCalculationOperationTitle, new RepositoryOperation(repository) {

			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
				openCompareEditor(o, monitor);
			}
		});
	}

	/**
	 * Compares two review rows by their after states, so the diff is between the results of the
	 * two change sets; the first argument becomes the left side.
	 */
	private void compare(final CombinedChangeSetsItemReviewEntry after, final CombinedChangeSetsItemReviewEntry before) {
		runner.enqueue(Messages.AggregateChangesTree_compareCalculationOperationTitle, new RepositoryOperation(repository) {

			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
				SubMonitor submonitor = SubMonitor.convert(monitor, 2);
				FileState left = createAfterFileState(after, submonitor.newChild(1));
				FileState right = createAfterFileState(before, submonitor.newChild(1));
				openCompareEditor(left, right);
			}
		});
	}
	/**
	 * The two labels name the left and right sides of the compare editor.
	 */
	private static FileChangeEditorInput createInput(final FileState left, final FileState right) {
		FileChangeEditorInput input = FileChangeEditorInput.createFrom(left, right, false);
		input.setLabels(Messages.OpenAction_0, Messages.OpenAction_1);
		return input;
	}

	/**
	 * A review row's before side is simply the state recorded on that row.
	 */
	private static FileState createBeforeFileState(final CombinedChangeSetsItemReviewEntry entry, final IProgressMonitor monitor) throws TeamRepositoryException {
		return createFileState(entry.getVersionableHandle(), entry.getBefore(), monitor);
	}

	/**
	 * With exactly one review row that has merges, the before side is the last merge's state;
	 * otherwise it is the item's estimated initial state. Example: one row with merges [m1, m2]
	 * gives m2's state id, while two rows always use the estimated initial state even if they have
	 * merges.
	 */
	public static FileState createBeforeFileState(CombinedChangeSetsItemEntry entry, final IProgressMonitor monitor) throws TeamRepositoryException {
		CombinedChangeSetsItemReviewEntry[] reviewEntries = entry.getReviewEntries();
		if (reviewEntries.length == 1) {
			IVersionableHandle[] merges = reviewEntries[0].getMerges();
			if (merges.length > 0) {
				IVersionableHandle lastMergeState = merges[merges.length - 1];
				UUID lastMergeStateId = lastMergeState == null ? null : lastMergeState.getStateId();
				return createFileState(entry.getVersionableHandle(), lastMergeStateId, monitor);
			}
		}
		return createFileState(entry.getVersionableHandle(), entry.getEstimatedInitialState(), monitor);
	}

	/**
	 * The repository comes from the handle's origin, not the snapshot. A null state leaves the
	 * handle null, which produces a file state with no versionable, standing for an absent side
	 * such as before an addition or after a deletion.
	 */
	private static FileState createFileState(IVersionableHandle versionableHandle, UUID state, final IProgressMonitor monitor) throws TeamRepositoryException {
		ITeamRepository repository = (ITeamRepository) versionableHandle.getOrigin();
		IItemType itemType = versionableHandle.getItemType();
		IVersionableHandle handle = null;
		if (state != null) {
			handle = (IVersionableHandle) itemType.createItemHandle(repository, versionableHandle.getItemId(), state);
		}
		return createFileItemFileState(repository, handle, itemType, monitor);
	}

	private static FileState createAfterFileState(CombinedChangeSetsItemReviewEntry entry, final IProgressMonitor monitor) throws TeamRepositoryException {
		return createFileState(entry.getVersionableHandle(), entry.getAfter(), monitor);
	}

	public static FileState createAfterFileState(CombinedChangeSetsItemEntry entry, final IProgressMonitor monitor) throws TeamRepositoryException {
		return createFileState(entry.getVersionableHandle(), entry.getEstimatedFinalState(), monitor);
	}

	/**
	 * Only a non-null handle triggers a fetch; fetchCompleteState loads the full versionable so
	 * the file state has content to compare.
	 */
	private static FileState createFileItemFileState(final ITeamRepository repository, IVersionableHandle handle, IItemType itemType, final IProgressMonitor monitor) throws TeamRepositoryException {
		if (handle == null)
			return ClientFileStateFactory.create(repository, itemType, null);

		IVersionableManager vm = SCMPlatform.getWorkspaceManager(repository).versionableManager();
		IVersionable versionable = vm.fetchCompleteState(handle, monitor);
		return ClientFileStateFactory.create(repository, itemType, versionable);
	}

	/**
	 * Acts only on a single selection while the details pane is visible; with the tree maximized
	 * the table is not touched. A cached item is shown at once with its rows re-sorted newest
	 * first, an uncached item starts a review operation, and any other selection empties the
	 * table.
	 */
	void react(IStructuredSelection selection) {
		if (selection.size() == 1 && sashForm.getMaximizedControl() == null) {
			Object o = selection.getFirstElement();
			if (o instanceof CombinedChangeSetsItemEntry) {
				CombinedChangeSetsItemEntry entry = (CombinedChangeSetsItemEntry) o;
				List<MergeGraphEntry> entries = graphEntries.get(entry);
				if (entries == null) {
					review(entry);
				} else {
					CombinedChangeSetsItemReviewEntry[] clone = entry.getReviewEntries();
					Arrays.sort(clone, new Comparator<CombinedChangeSetsItemReviewEntry>() {

						public int compare(CombinedChangeSetsItemReviewEntry object1, CombinedChangeSetsItemReviewEntry object2) {
							// Arguments are swapped so later timestamps sort first.
							return object2.getTimestamp().compareTo(object1.getTimestamp());
						}
					});
					updateTable(entries, clone);
				}
				return;
			}
		}
		mergeGraphViewer.setInput(new Object[0]);
	}

	/**
	 * Two units of work: fetching the authors and fetching the link summaries. Authors are fetched
	 * in getReviewEntries order, so authors.get(i) belongs to review entry i, and the rows built
	 * below rely on that index pairing.
	 */
	private void reviewJob(final CombinedChangeSetsItemEntry entry, final IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
		CombinedChangeSetsItemReviewEntry[] reviewEntries = entry.getReviewEntries();
		List<IItemHandle> authorHandles = new ArrayList<IItemHandle>(reviewEntries.length);
		for (CombinedChangeSetsItemReviewEntry review : reviewEntries) {
			authorHandles.add(review.getAuthor());
		}
		List<?> authors = repository.itemManager().fetchCompleteItems(authorHandles, 0, subMonitor.newChild(1));

		// Sort reviews from newest to oldest
		final CombinedChangeSetsItemReviewEntry[] clone = entry.getReviewEntries();
		Arrays.sort(clone, new Comparator<CombinedChangeSetsItemReviewEntry>() {

			public int compare(CombinedChangeSetsItemReviewEntry object1, CombinedChangeSetsItemReviewEntry object2) {
				return object2.getTimestamp().compareTo(object1.getTimestamp());
			}
		});

		// Collect the links for this change set
		List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
		for (CombinedChangeSetsItemReviewEntry reviewEntry : clone) {
			changeSetHandles.add((IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(repository, reviewEntry.getChangeSetItemId(), null));
		}

		// Clears old summaries first so an entry whose change set no longer has links shows none
		// after a recalculation.
		for (CombinedChangeSetsItemReviewEntry reviewEntry : entry.getReviewEntries()) {
			reviewEntry.setLinkSummary(null);
		}

		List<IChangeSetLinkSummary> summaries = OslcLinkUtil.getChangeSetLinkSummary(repository, changeSetHandles, IRepositoryResolver.EXISTING_SHARED, subMonitor.newChild(1));

		// Summaries with an empty link list are skipped, so an entry keeps a null summary in that
		// case; otherwise each summary goes to the first entry with the same change set item id.
		for (IChangeSetLinkSummary summary : summaries) {
			if (!summary.getLinks().isEmpty()) {
				for (CombinedChangeSetsItemReviewEntry reviewEntry : entry.getReviewEntries()) {
					if (reviewEntry.getChangeSetItemId().equals(summary.getChangeSet().getItemId())) {
						reviewEntry.setLinkSummary(summary);
						break;
					}
				}
			}
		}

		final List<MergeGraphEntry> entries = new ArrayList<MergeGraphEntry>();
		// Walks indexes from last to first, taking the review entry and author at the same index
		// so each row keeps its author. With three entries the rows are built for indexes 2, 1, 0.
		for (int index = clone.length - 1; index >= 0; index--) {
			MergeGraphEntry mge = new MergeGraphEntry(entry.getReviewEntry(index), (IContributor) authors.get(index));
			entries.add(mge);
		}

		// Cached before the UI update, so a later reselection of this item reuses the rows without
		// another fetch.
		graphEntries.put(entry, entries);
		// The control is checked here and again when the runnable runs, because the view can be
		// closed while the update waits on the display queue.
		if (!viewer.getControl().isDisposed()) {
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!viewer.getControl().isDisposed()) {
						updateTable(entries, clone);
					}
				}
			});
		}
	}

	/**
	 * Inserted at column index 4 instead of appended, so it keeps the same position each time the
	 * preference is turned back on; a negative width fails the Assert.
	 */
	private void createVersionsColumn(int width) {
		Assert.isLegal(width >= 0);
		versionsColumn = new TableViewerColumn(mergeGraphViewer, SWT.LEFT, 4);
		versionsColumn.getColumn().setText(Messages.HistoryView_versionIdColumn);
		versionsColumn.getColumn().setWidth(width);
		versionsColumn.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				CombinedChangeSetsItemReviewEntry entry = ((MergeGraphEntry) element).getReviewEntry();
				// Folders have no version identifier to show, so their cell stays empty.
				if (entry.getVersionableHandle() instanceof IFolderHandle) {
					return ""; //$NON-NLS-1$
				}

				IVersionableIdentifier v = entry.getVersionIdentifier();
				// No identifier with no after state marks a deletion and gets the deleted label;
				// no identifier with an after state shows nothing.
				if (v == null) {
					if (entry.getAfter() == null) {
						return Messages.HistoryView_deletedVersionLabel;
					}
					return ""; //$NON-NLS-1$

				}
				// Read on every call, which is why the listener only needs to refresh the viewers
				// when this preference changes.
				boolean showRepo = RcpUiPlugin.getDefault().getPreferenceStore().getBoolean("pref_show_version_identifiers_repository_id"); //$NON-NLS-1$
				return showRepo ? v.getLongVersionId() : v.getShortVersionId();
			}

		});
	}

	/**
	 * Builds the review table with columns for merges, comment, creator and date, plus the version
	 * column when its preference is on, and a context menu that is rebuilt each time it opens.
	 */
	private void createTable() {
		mergeGraphViewer = new TableViewer(sashForm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		mergeGraphViewer.getTable().setHeaderVisible(true);
		mergeGraphViewer.getTable().setLinesVisible(true);
		mergeGraphViewer.setContentProvider(ArrayContentProvider.getInstance());
		mergeGraphViewer.addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				Object o = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// Opening a row compares that row's own states through the review-entry branch of
				// openCompareEditor.
				enqueueOpenCompareEditor(((MergeGraphEntry) o).getReviewEntry());
			}
		});

		TableViewerColumn mergesColumn = new TableViewerColumn(mergeGraphViewer, SWT.LEFT);
		mergesColumn.getColumn().setText(Messages.AggregateChangesTree_reviewTableMergesColumnText);
		mergesColumn.getColumn().setWidth(130);
		// The merges cell has no text because MergeGraphColumn draws the graph itself from the
		// PaintItem listener added below.
		mergesColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ""; //$NON-NLS-1$
			}
		});
		mergeGraphColumn = new MergeGraphColumn(mergeGraphViewer);
		mergeGraphViewer.getTable().addListener(SWT.PaintItem, mergeGraphColumn.getPaintListener());

		TableViewerColumn commentColumn = new TableViewerColumn(mergeGraphViewer, SWT.LEFT);
		commentColumn.getColumn().setText(Messages.HistoryView_commentColumn);
		commentColumn.getColumn().setWidth(320);
		commentColumn.setLabelProvider(new ColumnLabelProvider() {
			// One Image per descriptor, created on first use and disposed with this provider, so
			// repeated repaints reuse images instead of allocating new ones.
			private Map<ImageDescriptor, Image> images = new HashMap<ImageDescriptor, Image>();

			@Override
			public void dispose() {
				Iterator<Image> it = images.values().iterator();
				while (it.hasNext()) {
					Image image = it.next();
					image.dispose();
				}
				images.clear();
				super.dispose();
			}

			private Image getImage(ImageDescriptor descriptor) {
				Image image = images.get(descriptor);
				if (image == null) {
					image = descriptor.createImage();
					images.put(descriptor, image);
				}
				return image;
			}

			// Active and completed change sets get different base images.
			private DecorationImageDescriptor createImageDescriptor(CombinedChangeSetsItemReviewEntry entry) {
				if (entry.isActive()) {
					return new DecorationImageDescriptor(ImagePool.CHANGE, 0, 0);
				} else {
					return new DecorationImageDescriptor(ImagePool.CHANGE_COMPLETED, 8, 0);
				}
			}

			@Override
			public Image getImage(Object element) {
				CombinedChangeSetsItemReviewEntry entry = ((MergeGraphEntry) element).getReviewEntry();
				DecorationImageDescriptor descriptor = createImageDescriptor(entry);

				IChangeSetLinkSummary summary = entry.getLinkSummary();
				if (summary == null) {
					return getImage(descriptor);
				}

				// The link count picks the adornment: no summary or no links gives the plain
				// image, one link adds the single-link flag, and two or more add the multiple-link
				// flag.
				switch (summary.getLinks().size()) {
					case 0:
						return getImage(descriptor);
					case 1:
						// single link adornment
						descriptor.setAdornments(descriptor.getAdronments() | 0x10000);
						return getImage(descriptor);
					default:
						// multiple links adornment
						descriptor.setAdornments(descriptor.getAdronments() | 0x20000);
						return getImage(descriptor);
				}
			}

			@Override
			public String getText(Object element) {
				CombinedChangeSetsItemReviewEntry entry = ((MergeGraphEntry) element).getReviewEntry();

				IChangeSetLinkSummary summary = entry.getLinkSummary();
				String linkSummary = summary == null ? null : summary.getSummary();
				String comment = entry.getComment();

				if (linkSummary == null) {
					return comment.isEmpty() ? Messages.AggregateChangesTree_reviewTableNoComment : comment;
				}

				if (comment.isEmpty()) {
					return linkSummary;
				}

				return NLS.bind(Messages.AggregateChangesTree_reviewTableChangeSetLink, linkSummary, comment);
			}
		});

		TableViewerColumn creatorColumn = new TableViewerColumn(mergeGraphViewer, SWT.LEFT);
		creatorColumn.getColumn().setText(Messages.HistoryView_creatorColumn);
		creatorColumn.getColumn().setWidth(75);
		// The author is the contributor fetched in reviewJob, so names and images need no further
		// repository calls here.
		creatorColumn.setLabelProvider(new ColumnLabelProvider() {
			private UserLabelProvider userLabelProvider = new UserLabelProvider();

			@Override
			public String getText(Object element) {
				return userLabelProvider.getText(((MergeGraphEntry) element).getAuthor());
			}

			@Override
			public Image getImage(Object element) {
				return userLabelProvider.getImage(((MergeGraphEntry) element).getAuthor());
			}

			@Override
			public void dispose() {
				userLabelProvider.dispose();
				super.dispose();
			}
		});

		TableViewerColumn dateColumn = new TableViewerColumn(mergeGraphViewer, SWT.LEFT);
		dateColumn.getColumn().setText(Messages.HistoryView_dateColumn);
		dateColumn.getColumn().setWidth(150);
		dateColumn.setLabelProvider(new ColumnLabelProvider() {
			private DateLabelProvider dateLabelProvider = new DateLabelProvider();

			@Override
			public String getText(Object element) {
				return dateLabelProvider.getText(((MergeGraphEntry) element).getReviewEntry().getTimestamp());
			}

			@Override
			public void dispose() {
				dateLabelProvider.dispose();
				super.dispose();
			}

		});
		// The version column is added at creation only when its preference is on; later changes go
		// through the preference listener.
		final boolean show = RcpUiPlugin.getDefault().getPreferenceStore().getBoolean("pref_show_version_identifiers_change_summary"); //$NON-NLS-1$
		if (show) {
			createVersionsColumn(versionsColumnWidth);
		}
		mergeGraphViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				enqueueOpenCompareEditor(selection.getFirstElement());
			}
		});

		MenuManager manager = new MenuManager();
		// The menu is cleared and rebuilt on each show, so the actions always capture the current
		// selection; an empty selection leaves the menu empty.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {

			@SuppressWarnings("deprecation")
			public void menuAboutToShow(IMenuManager manager) {
				final IStructuredSelection selection = (IStructuredSelection) mergeGraphViewer.getSelection();
				if (selection.isEmpty())
					return;
				final Action openAction = new Action(Messages.AggregateChangesTree_openInCompareEditor) {

					@Override
					public void run() {
						MergeGraphEntry entry = (MergeGraphEntry) selection.getFirstElement();
						enqueueOpenCompareEditor(entry.getReviewEntry());
					}
				};

				// Opens the change summary for the change sets of every selected row, within the
				// current snapshot.
				final Action openChangeSummaryAction = new Action(Messages.AggregateChangesTree_changeSummary, ImagePool.CHANGE_SUMMARY_OBJ) {
					@Override
					public void run() {
						List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
						for (Object o : selection.toArray()) {
							CombinedChangeSetsItemReviewEntry entry = ((MergeGraphEntry) o).getReviewEntry();
							changeSetHandles.add((IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(entry.getVersionableHandle().getOrigin(), entry.getChangeSetItemId(), null));
						}
						ChangeSummaryView.open(snapshot, changeSetHandles);
					}
				};

				// Opens the change explorer on the change sets of every selected row, within the
				// current snapshot.
				final Action openChangeExplorerAction = new Action(Messages.AggregateChangesTree_changeExplorer, ImagePool.CHANGES_VIEW_ICON) {
					@Override
					public void run() {
						List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
						for (Object o : selection.toArray()) {
							MergeGraphEntry entry = (MergeGraphEntry) o;
							changeSetHandles.add((IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(entry.getReviewEntry().getChangeSetItemId(), null));
						}
						ChangesViewConverter.openChangeExplorer(page, new ChangeSetInput(snapshot, changeSetHandles));
					}
				};

				// Uses the first two selected rows in selection order; the first becomes the left
				// side of the compare.
				final Action compareAction = new Action(Messages.AggregateChangesTree_compareWithEachOther) {

					@Override
					public void run() {
						Object[] array = selection.toArray();
						MergeGraphEntry after = (MergeGraphEntry) array[0];
						MergeGraphEntry before = (MergeGraphEntry) array[1];
						compare(after.getReviewEntry(), before.getReviewEntry());
					}
				};

				manager.add(openAction);
				MenuManager openWithMenu = new MenuManager(Messages.AggregateChangesTree_openWith);
				openWithMenu.add(openChangeSummaryAction);
				openWithMenu.add(openChangeExplorerAction);
				manager.add(openWithMenu);
				manager.add(compareAction);
				// One row enables open only, two rows enable compare only, and three or more
				// disable both; the Open With submenu stays enabled in every case.
				if (selection.size() == 1) {
					compareAction.setEnabled(false);
				} else if (selection.size() == 2) {
					openAction.setEnabled(false);
				} else {
					compareAction.setEnabled(false);
					openAction.setEnabled(false);
				}
			}
		});
		manager.createContextMenu(mergeGraphViewer.getControl());
		mergeGraphViewer.getControl().setMenu(manager.getMenu());
	}

	/**
	 * The graph column receives the review entries sorted newest first, while the rows come in the
	 * order reviewJob built them.
	 */
	private void updateTable(List<MergeGraphEntry> pairs, CombinedChangeSetsItemReviewEntry[] reviewEntries) {
		mergeGraphViewer.setInput(pairs);
		mergeGraphColumn.setReviewEntries(reviewEntries);
	}

	/**
	 * Runs reviewJob through the runner; its results reach the table later through asyncExec.
	 */
	private void review(final CombinedChangeSetsItemEntry entry) {
		runner.enqueue(Messages.AggregateChangesTree_reviewCalculationOperationTitle, new RepositoryOperation(repository) {

			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
				reviewJob(entry, monitor);
			}
		});
	}

	/**
	 * Clears the cached rows because the new entries replace the old ones. With exactly one
	 * component and none inaccessible, the component level is skipped and its parent entries
	 * become the roots; otherwise the components themselves are the roots. The table is emptied
	 * either way.
	 */
	void show(List<CombinedChangeSetsComponentEntry> result, int inaccessibleComponents) {
		graphEntries.clear();
		if (result.size() == 1 && inaccessibleComponents == 0) {
			viewer.setInput(result.get(0).getParentEntries());
		} else {
			viewer.setInput(result);
		}
		mergeGraphViewer.setInput(new Object[0]);
	}

	/**
	 * Showing the pane also re-runs react for the current selection so the table is filled right
	 * away; hiding it maximizes the tree, which makes react leave the table alone.
	 */
	private void toggleDetailsPane(boolean show) {
		if (show) {
			sashForm.setMaximizedControl(null);
			react((IStructuredSelection) viewer.getSelection());
		} else {
			sashForm.setMaximizedControl(viewer.getControl());
		}
	}

}
