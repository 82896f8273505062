/*
 * Builds a dialog section in which the user picks streams in a checkable tree, for a lock or
 * unlock request. StreamsList seeds a root set of Collaboration entries from the input's initially
 * shown connections, lets the user add streams through a selection dialog, and lets the user
 * remove selected root entries. Expanding an entry runs a CollaborationQuery that lists the stream
 * collaborations reachable from that entry's connection. A "checked" set mirrors the tree's check
 * marks in both directions through listeners, and entries are matched by resolved workspace item
 * id rather than equals. Validation fails while nothing is checked, and the result wraps the
 * resolved workspace of each checked entry.
 */
package com.ibm.team.filesystem.ide.ui.internal.dialogs.lock;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialog;
import com.ibm.team.filesystem.ui.views.AbstractRepositoryTreeProvider;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.jface.JazzResources;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.databinding.CombinedStatus;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTreeViewer;
import com.ibm.team.repository.rcp.ui.internal.viewers.WritableSetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.client.internal.FlowUtils;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.set.ISetChangeListener;
import org.eclipse.core.databinding.observable.set.SetChangeEvent;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class LockDialogPart {
	
	/**
	 * Pairs a connection with two flags. CollaborationQuery computes the flags, while root entries
	 * and added entries always get false for both.
	 */
	static class Collaboration {
		
		private IWorkspaceConnection connection;
		
		private boolean isCurrent;
		
		private boolean isDefault;
		
		public Collaboration(IWorkspaceConnection connection, boolean isCurrent, boolean isDefault) {
			this.connection = connection;
			this.isCurrent = isCurrent;
			this.isDefault = isDefault;
		}
		
		public IWorkspaceConnection getWorkspaceConnection() {
			return connection;
		}
		
		public boolean isCurrent() {
			return isCurrent;
		}
		
		public boolean isDefault() {
			return isDefault;
		}
		
		public String toString() {
			return connection.getName();
		}
		
	}
	
	/**
	 * Fetches the child entries shown under an expanded entry. It is built either from a known
	 * connection or from a wrapper, and a wrapper is resolved to its connection only when the
	 * first fetch runs.
	 */
	private static class CollaborationQuery extends RepositoryQuery<Collaboration> {
		
		private IWorkspaceConnection workspaceConnection;
		
		private AbstractPlaceWrapper abstractPlaceWrapper;
		
		public CollaborationQuery(IOperationRunner runner, IWorkspaceConnection workspaceConnection) {
			super(workspaceConnection.teamRepository(), runner);
			this.workspaceConnection = workspaceConnection;
		}
		
		public CollaborationQuery(IOperationRunner runner, AbstractPlaceWrapper abstractPlaceWrapper) {
			super (abstractPlaceWrapper.getRepository(), runner);
			this.abstractPlaceWrapper = abstractPlaceWrapper;
		}

		@Override
		protected void attachListeners() {
			// not supported
		}

		@Override
		protected void detachListeners() {
			// not supported
		}

		@Override
		protected List<Collaboration> fetchResult(boolean needsRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
			SubMonitor sub = SubMonitor.convert(monitor, 2);
			// The connection resolved from the wrapper is stored in the field, so a later refresh
			// does not resolve it again.
			if (workspaceConnection == null)
				workspaceConnection = abstractPlaceWrapper.getWorkspaceConnection(sub.newChild(1));
			IWorkspaceConnection[] allCollaborationConnections = FlowTableUtil.getAllAccessibleCollaborations(workspaceConnection, IRepositoryResolver.EXISTING_SHARED, monitor);
			// An empty array gives an empty child list, and the descriptor lookups below are
			// skipped.
			if (allCollaborationConnections.length == 0)
				return Collections.emptyList();

			ConnectionDescriptor currentCollaboration = FlowTableUtil.getCurrentCollaborationDescriptor(workspaceConnection);
			ConnectionDescriptor defaultCollaboration = FlowUtils.getDefaultFlowTargetDescriptor(workspaceConnection);

			List<Collaboration> nodes = new ArrayList<Collaboration>(allCollaborationConnections.length);
			for (int i = 0; i < allCollaborationConnections.length; i++) {
				IWorkspaceConnection connection = allCollaborationConnections[i];
				// Keeps only non-null stream connections. Workspace collaborations never show up
				// as children.
				if (connection != null && connection.isStream()) {
					IWorkspace workspaceHandle = connection.getResolvedWorkspace();
					// An entry is current or default when its resolved workspace has the same item
					// id as the matching descriptor's handle. When there is no descriptor, null is
					// passed as the handle.
					nodes.add(new Collaboration(connection, workspaceHandle.sameItemId(currentCollaboration == null ? null
							: currentCollaboration.connectionHandle), workspaceHandle.sameItemId(defaultCollaboration == null ? null
									: defaultCollaboration.connectionHandle)));
				}
			}

			return nodes;
		}

		@Override
		public String getName() {
			return Messages.LockDialogPart_2;
		}
		
	}
	
	/**
	 * Builds the label as the name, then the default-flow wrapper, then the current-flow wrapper,
	 * then the repository label in brackets. For example, a stream that is both default and
	 * current gets the default format applied first and the current format around that result.
	 */
	private static class CollaborationLabelProvider extends BaseLabelProvider {
		
		public void updateLabel(ViewerLabel label, Object element) {
			if (element instanceof Collaboration) {
				Collaboration entry = (Collaboration) element;
				String text = entry.getWorkspaceConnection().getName();
				if (entry.isDefault())
					text = NLS.bind(Messages.TeamPlaceOverviewPage_defaultFlow, text);
				if (entry.isCurrent())
					text = NLS.bind(Messages.TeamPlaceOverviewPage_currentFlow, text);
				text += " [" + RepositoryUtils.getLabel(entry.getWorkspaceConnection().teamRepository()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
				label.setText(text);
				// The icon depends only on whether the connection is a stream, not on the two
				// flags.
				ImageDescriptor imageDesc = entry.getWorkspaceConnection().isStream() ? ImagePool.STREAM : ImagePool.WORKSPACE;
				label.setImage(JazzResources.getImageWithDefault(getResources(), imageDesc));
			}
		}
		
	}
	
	/**
	 * Supplies the tree's children. The root set is its own child list, each Collaboration gets a
	 * query, and any other element has no children (null).
	 */
	private static class CollaborationTreeProvider extends AbstractRepositoryTreeProvider {
		
		private IOperationRunner runner;
		private ISetWithListeners root;
		
		public CollaborationTreeProvider(IOperationRunner runner, ISetWithListeners root) {
			this.runner = runner;
			this.root = root;
		}

		@Override
		public ISetWithListeners getChildren(Object element) {
			if (element == root) {
				return root;
			}
			if (element instanceof Collaboration) {
				Collaboration flowTarget = (Collaboration) element;
				// Each call builds a new query, so child entries are new Collaboration instances,
				// separate from the root entries for the same stream. This is why the checking
				// logic matches entries by comparator and not by equals.
				return new CollaborationQuery(runner, flowTarget.getWorkspaceConnection());
			}
			return null;
		}
		
	}
	
	static class StreamsList {
		
		private Composite composite;

		Button add;
		Button remove;
		private Button selectAll;
		private Button deselectAll;
		/**
		 * Starts as OK and is set to an error status whenever the checked set becomes empty.
		 */
		WritableValue validationStatus;
		SimpleTreeViewer treeViewer;
		/**
		 * Holds every checked entry. It can hold several instances of the same stream when that
		 * stream appears in more than one place in the tree.
		 */
		WritableSetWithListeners checked = new WritableSetWithListeners();
		/**
		 * Holds the top-level entries only. The add and remove buttons change it, and it is the
		 * viewer's input.
		 */
		WritableSetWithListeners rootSet;
		
		public StreamsList(Composite parent, LockDialogInput input) {
			validationStatus = new WritableValue();
			validationStatus.setValue(Status.OK_STATUS);
			composite = new Composite(parent, SWT.NONE);
			
			// The same job runner serves the tree provider's queries and the add button's
			// background operation.
			JobRunner runner = new JobRunner(true);
			rootSet = new WritableSetWithListeners();
			// Initial entries are cast to IWorkspaceConnection. Nulls and non-stream connections
			// are skipped, so the root holds only streams.
			for (Object o : input.getInitialShown()) {
				IWorkspaceConnection workspaceConnection = (IWorkspaceConnection)o;
				if (workspaceConnection == null || !workspaceConnection.isStream()) {
					continue;
				}
				Collaboration c = new Collaboration(workspaceConnection, false, false);
				rootSet.add(c);
			}
			
			Label label = new Label(composite, SWT.NONE);
			label.setText(Messages.LockDialogPart_20); 
			// The label spans both columns of the two-column layout set below: the tree on one
			// side and the button column on the other.
			GridDataFactory.defaultsFor(label).span(2,1).applyTo(label);
			
			treeViewer = new SimpleTreeViewer(composite, new CollaborationTreeProvider(runner, rootSet), SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.CHECK);
			treeViewer.setLabelProvider(new CollaborationLabelProvider());
			Tree tree = treeViewer.getTree();
			
			Composite buttonsComposite = new Composite(composite, SWT.NONE);
			add = new Button(buttonsComposite, SWT.PUSH);
			remove = new Button(buttonsComposite, SWT.PUSH);
			selectAll = new Button(buttonsComposite, SWT.PUSH);
			deselectAll = new Button(buttonsComposite, SWT.PUSH);
			
			Dialog.applyDialogFont(composite);
			GridLayoutFactory.fillDefaults().generateLayout(buttonsComposite);
			GridDataFactory.defaultsFor(tree).hint(-1, -1).applyTo(tree);
			GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(composite);
			
			final ITeamRepository repository = input.getRepository();
						
			// Remove is enabled only while the selection contains at least one root entry, because
			// child entries cannot be removed.
			treeViewer.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
				
				public void selectionChanged(SelectionChangedEvent event) {
					remove.setEnabled(setRemoveEnabled());
				}
				
			});
			
			// Update the validation status depending on whether anything is checked.
			checked.addChangeListener(new IChangeListener() {
				public void handleChange(ChangeEvent event) {
					// The error message depends on whether the input asks for a lock or an unlock.
					String lockMessage= input.isLock() ? Messages.LockDialogPart_0 : Messages.LockDialogPart_REQUIRE_UNLOCK; 
					validationStatus.setValue(checked.isEmpty() ? 
								StatusUtil.newStatus(this, 
									lockMessage) 
								: Status.OK_STATUS
					);
				}
			});
			
			remove.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					//empty
				}

				// Only root entries can be removed, and removing a selected child is a no-op.
				// Removed entries leave the viewer's known elements, and the known-elements
				// listener below then drops them from the checked set.
				public void widgetSelected(SelectionEvent e) {
					for (Object o : treeViewer.getSelection().toList()) {
						if (o instanceof Collaboration) {
							Collaboration collaboration = (Collaboration) o;
							rootSet.remove(collaboration);
						}
					}
				}
			});
			
			selectAll.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					//empty
				}

				// Sets check marks on top-level items directly, then adds every known element,
				// including expanded children, to the checked set. The checked-set listener then
				// checks the nested items.
				public void widgetSelected(SelectionEvent e) {
					if (treeViewer.getTree().getItems().length > 0) {
						for (TreeItem t : treeViewer.getTree().getItems()) {
							t.setChecked(true);
						}
						List<Object> toggle = new ArrayList<Object>();
						for (Object o : treeViewer.getKnownElements()) {
							toggle.add(o);
						}
						checked.addAll(toggle);
					}
				}
			});
			
			deselectAll.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					//empty
				}

				// Only top-level marks are cleared here. Clearing the checked set fires the
				// listener that unchecks the matching items at any depth.
				public void widgetSelected(SelectionEvent e) {
					for (TreeItem t : treeViewer.getTree().getItems()) {
						t.setChecked(false);
					}
					checked.clear();
				}
			});
			
			/*
			 * items which are not present in this set initially will not be checked
			 */
			final Set<UUID> initialUUIDs = new HashSet<UUID>();
			
			add.addSelectionListener(new SelectionListener() {
				
				public void widgetDefaultSelected(SelectionEvent e) {
					//empty
				}

				public void widgetSelected(SelectionEvent e) {
					// Lets the user choose one stream from the repository. A null return, for
					// example when the dialog is cancelled, adds nothing.
					AbstractPlaceWrapper stream = WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(add.getShell(), 
							repository,
							null,
							null, 
							WORKSPACES_OR_STREAMS.STREAMS, 
							false, 
							null, // workspaceFilter
							null, // streamFilter
							false // showHeader
						);
					if (stream != null) {
						//the entry that will be added
						runner.enqueue(Messages.LockDialogPart_2, new RepositoryOperation() {
							
							@Override
							public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
								final Collaboration c = new Collaboration(stream.getWorkspaceConnection(monitor), false, false);
								//add to the set only in the ui-thread
								rootSet.getRealm().exec(new Runnable() {
									
									@Override
									public void run() {
										// The id is recorded before the entry is added. When the
										// entry appears among the known elements, the
										// initial-selection filter finds the id, so a newly added
										// stream starts out checked.
										initialUUIDs.add(c.getWorkspaceConnection().getResolvedWorkspace().getItemId());
										rootSet.add(c);
									}
								});
							}
						});
					}
				}
			});
			
			//this internal set contains the ids of the initially selected streams, needed for finding initial selection
			for (IWorkspaceHandle workspaceHandle : input.getInitialSelection()) {
				initialUUIDs.add(workspaceHandle.getItemId());
			}
			
			/*
			 * Initial selection filter, only displayed items which were in the initially selected streams should be checked.
			 * Additionally, when this item gets selected, it will be deleted from the internal id set.
			 */
			final IFilter initialSelection = new IFilter() {
				
				// The first displayed entry that carries a listed id is accepted, and the id is
				// consumed. A later entry for the same stream is checked through the
				// contains(checked, ...) test in the known-elements listener instead.
				public boolean select(Object toTest) {
					if (toTest instanceof Collaboration) {
						Collaboration collaboration = (Collaboration)toTest;
						UUID itemId = collaboration.getWorkspaceConnection().getResolvedWorkspace().getItemId();
						if (initialUUIDs.contains(itemId)) {
							initialUUIDs.remove(itemId);
							return true;
						}
					}
					return false;
				}
			};
			
			// The same comparator sorts the tree and decides which entries count as the same
			// stream.
			CollaborationComparator collaborationComparator = new CollaborationComparator();
			
			addCheckedListener(treeViewer, checked, initialSelection, collaborationComparator);
			

			add.setText(Messages.LockDialogPart_18);
			remove.setText(Messages.LockDialogPart_19);
			selectAll.setText(Messages.LockDialogPart_11);
			deselectAll.setText(Messages.LockDialogPart_12);
			remove.setEnabled(false);
			treeViewer.setSorter(collaborationComparator);
			// The input is set last, so every listener is in place before the known elements fill
			// and the initial selection is applied.
			treeViewer.setInput(rootSet);			
		}
		
		private static class CollaborationComparator implements Comparator<Object> {
			
			/**
			 * Identical objects, or entries with the same item id, compare as 0. Other entries
			 * compare by workspace name, so "Alpha" against "Beta" gives a negative value. Any
			 * comparison with a non-Collaboration returns 1.
			 */
			public int compare(Object o1, Object o2) {
				if (o1 == o2) {
					return 0;
				} else if (o1 instanceof Collaboration) {
					Collaboration c1 = (Collaboration)o1;
					if (o2 instanceof Collaboration) {
						Collaboration c2 = (Collaboration)o2;
						IWorkspace workspace1 = c1.getWorkspaceConnection().getResolvedWorkspace();
						IWorkspace workspace2 = c2.getWorkspaceConnection().getResolvedWorkspace();
						if (workspace1.sameItemId(workspace2)) {
							return 0;
						}
						return workspace1.getName().compareTo(workspace2.getName());
					}
				}
				return 1;
			}
			
		}
		
		/**
		 * Checks if the given o is present inside the set by comparing all items
		 * inside the set with the other element until they are equal.
		 * @param set the set that is searched
		 * @param o the object that will be looked for inside the set
		 * @param comparator the comparator used for equality
		 * @return true when the set contains the element
		 */
		public static boolean contains(Set set, Object o, Comparator comparator) {
			// A linear scan. An empty set returns false without calling the comparator.
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				Object inSet = (Object) iterator.next();
				if (comparator.compare(inSet, o) == 0)
					return true;
			}
			return false;
		}
		
		/**
		 * Adds a selection listener that distributes the checked state of an item to the checked set.
		 * Also, if elements are added to the checked set, they get checked in the UI
		 * @param viewer the viewer the listeners will be added to
		 * @param checked the set with checked items
		 * @param initialSelection input set that should be checked. REMARK: This filter must NOT depend on the checked set!
		 * @param comparator used for equality in the set
		 */
		private static void addCheckedListener(final SimpleTreeViewer viewer, final WritableSetWithListeners checked, final IFilter initialSelection, final Comparator comparator) {
			
			//add selectionlistener that adds to checked-list
			viewer.getTree().addSelectionListener(new SelectionListener() {
				
				public void widgetDefaultSelected(SelectionEvent e) {
					//empty
				}
				
				public void widgetSelected(SelectionEvent e) {
					// Reacts only to checkbox toggles. A plain row selection does not change the
					// checked set.
					if (e.detail == SWT.CHECK) {
						final TreeItem item = (TreeItem) e.item;
						if (item.getChecked()) {
							List<Object> toggle = new ArrayList<Object>();
							// Every known element for the same stream is toggled together. For
							// example, a stream shown as a root entry and also as a child of
							// another expanded entry is checked or unchecked in both places.
							for (Object o : viewer.getKnownElements()) {
								if (comparator.compare(o, item.getData()) == 0) {
									toggle.add(o);
								}
							}
							checked.addAll(toggle);
						} else {
							List<Object> toggle = new ArrayList<Object>();
							for (Object o : viewer.getKnownElements()) {
								if (comparator.compare(o, item.getData()) == 0) {
									toggle.add(o);
								}
							}
							checked.removeAll(toggle);
						}
					}
				}
			});
			
			//this listener checks the initial-selection
			viewer.getKnownElements().addSetChangeListener(new ISetChangeListener() {
				
				// Runs when the viewer gains or loses elements, for example on expansion or
				// through add and remove. New elements are checked when they are in the initial
				// selection or when an entry for the same stream is already checked. Elements that
				// leave the viewer are taken out of the checked set.
				public void handleSetChange(SetChangeEvent event) {
					// Known elements can still change after the tree is disposed, so the listener
					// returns early to avoid touching a disposed tree.
					if (viewer.getTree().isDisposed()) {
						return;
					}
					
					Set set = new HashSet();
					//only add initial-selected items to the set, initial-selection will be deleted after choosing, so might be constructed with dynamically adding/removing
					for (Object o : event.diff.getAdditions()) {
						if (initialSelection.select(o) || contains(checked, o, comparator)) {
							set.add(o);
						}
					}
					
					checked.addAll(set);
					
					set.clear();
					
					//only remove those that are known
					for (Object o : event.diff.getRemovals()) {
						// Collects only the departing elements that match a checked entry before
						// removing them.
						if (contains(checked, o, comparator)) {
							set.add(o);
						}
					}					
					checked.removeAll(set);
				}
			});
			
			//this listener should check the items
			checked.addSetChangeListener(new ISetChangeListener() {
				
				// Applies checked-set changes to tree items at any depth, matching items through
				// the comparator. If an item matches both an addition and a removal, the removal
				// runs second and wins.
				public void handleSetChange(SetChangeEvent event) {
					Map<TreeItem, Object> map = new HashMap<TreeItem, Object>();
					Set set = new HashSet();
					set.addAll(event.diff.getAdditions());
					set.addAll(event.diff.getRemovals());
					getTreeItems(viewer.getTree().getItems(), set, map, comparator);
					
					for (Map.Entry<TreeItem, Object> entry : map.entrySet()) {
						if (contains(event.diff.getAdditions(), entry.getValue(), comparator)) {
							entry.getKey().setChecked(true);
						}
						if (contains(event.diff.getRemovals(), entry.getValue(), comparator)) {
							entry.getKey().setChecked(false);
						}
					}
				}
			});
		}
		
		public Composite getControl() {
			return composite;
		}
		
		public List<AbstractPlaceWrapper> getResult() {
			// Creates one wrapper per checked entry, so a stream checked in two places in the tree
			// gives two wrappers.
			List<AbstractPlaceWrapper> result = new ArrayList<AbstractPlaceWrapper>(checked.size());
			for (Object o : checked) {
				if (o instanceof Collaboration) {
					Collaboration selected = (Collaboration) o;
					AbstractPlaceWrapper wrapper = AbstractPlaceWrapper.newWrapper(selected.getWorkspaceConnection().getResolvedWorkspace());
					result.add(wrapper);
				}
			}
			return result;
		}
		
		public IObservableValue getValidationStatus() {
			return validationStatus;
		}
		
		/**
		 * Returns true as soon as one selected element is in the root set, and false when the
		 * selection is empty.
		 */
		final boolean setRemoveEnabled() {
			boolean enabled = false;
			for (Object o : treeViewer.getSelection().toList()) {
				if (o instanceof Collaboration) {
					Collaboration collaboration = (Collaboration) o;
					if (rootSet.contains(collaboration)) {
						enabled = true;
						break;
					}
				}
			}
			return enabled;
		}
		
		/**
		 * Walks depth-first over the items the tree has created and records each item whose data
		 * matches one of the keys.
		 */
		private static void getTreeItems(TreeItem[] items, Set keys, Map<TreeItem, Object> map, Comparator comparator) {
			for (TreeItem item : items) {
				Object data = item.getData();
				//compare elements, cannot use the original Set contains since the equals method from the keys and the new items are not the same
				if (contains(keys, data, comparator)) {
					map.put(item, data);
				}
				getTreeItems(item.getItems(), keys, map, comparator);
			}
		}
		
	}
	
	private Composite composite;
	
	/**
	 * Combines the validation statuses of the parts added to it. The constructor adds only the
	 * stream list's status.
	 */
	private CombinedStatus validationStatus = new CombinedStatus();
	
	private StreamsList streamsList;

	/**
	 * Places the stream list in its own single-column composite and forwards its validation
	 * status.
	 */
	public LockDialogPart(Composite parent, LockDialogInput input) {
		composite = new Composite(parent, SWT.NONE);
		
		streamsList = new StreamsList(composite, input);
		
		Composite streamsComposite = streamsList.getControl();			
		GridDataFactory.defaultsFor(streamsComposite).applyTo(streamsComposite);
		
		Dialog.applyDialogFont(composite);
		GridLayoutFactory.fillDefaults().generateLayout(composite);
		
		validationStatus.addStatus(streamsList.getValidationStatus());
	}
	
	public Composite getControl() {
		return composite;
	}
	
	public IObservableValue getValidationStatus() {
		return validationStatus;
	}
	
	/**
	 * The action is always LOCK_NOW and the patterns are always null, whatever the input's lock
	 * flag. Only the chosen streams vary.
	 */
	public LockDialogResult getResult() {
		List<String> resultPatterns = null;
		LockDialogResult.LockAction resultAction = LockDialogResult.LockAction.LOCK_NOW;
		return new LockDialogResult(resultAction, streamsList.getResult(), resultPatterns);
	}

}
