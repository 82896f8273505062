/*
 * Shows a filtering table of the components in one repository that match a name pattern,
 * optionally limited to one owner. Each row shows the component's owner and visibility, with an
 * icon for the kind of owner. The inherited selector runs ComponentSearchJob, which finds the
 * component handles, their owners and their read scopes. It then fetches the components and owners
 * in one batch and builds one Entry per component for the label provider to render. History, the
 * cached search job and the sync job return nothing here. A SettableSelectionProvider mirrors
 * table selections for outside listeners, while setRepository and filterOwner change the fields
 * that later searches read.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.internal.filesystem.ui.wizards.newworkspace.Messages;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.viewers.SettableSelectionProvider;
import com.ibm.team.scm.client.IReadScopeDescriber;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IReadScope;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ComponentSelector extends FilteringElementSelector {
	
	/**
	 * One search hit, pairing a component with its owner, read scope and repository; the label
	 * provider and setSelection read its private fields directly.
	 */
	public class Entry {
		private IComponent component;
		private IAuditable owner;
		private IReadScope visibility;
		private ITeamRepository repo;

		
		public Entry(IComponent component, ITeamRepository repo, IAuditable owner, IReadScope visibility) {
			this.component = component;
			this.repo = repo;
			this.owner = owner;
			this.visibility = visibility;
		}
		
		public IComponent getComponent() {
			return component;
		}
	};
	
	private class ComponentSearchJob extends AbstractSearchJob {
		protected ComponentSearchJob(FilteringElementSelector viewer) {
			super(viewer);
		}
	
		protected Object[] getHistoryResult(IProgressMonitor monitor) throws CoreException {
			return new Object[0];
		}
		
		 protected SearchResult getSearchResult(Object[] historyElements, IProgressMonitor monitor) throws CoreException {
			IComponentSearchCriteria componentCriteria = IComponentSearchCriteria.FACTORY.newInstance();
			
			
			/* build queryPattern for qualifier.
			 * 
			 * In this case the qualifier is applied to the name field of
			 * the component, and we will allow for substring matching.
			 */
			String pattern = WorkspaceUtil.convertToQueryPattern(getSearchPattern(), false, true);
			// The pattern matches part of the component name, ignoring case, as the comment above
			// describes.
			componentCriteria.setPartialNameIgnoreCase(pattern);
			// owner is the outer selector's field set by filterOwner; when it is null, components
			// of every owner are searched.
			if (owner != null) componentCriteria.getFilterByOwnerOptional().add(owner);

			try {
				IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);

				/* Query the Components */
				List<IComponentHandle> componentHandles = wm.findComponents(componentCriteria, Integer.MAX_VALUE, monitor);
				
				List<Entry> results = new ArrayList<Entry>();
				// With no matching handles the fetch is skipped and an empty SearchResult is
				// returned.
				if (componentHandles.size() > 0) {
					
					// Components and owners go into one list so that a single fetch retrieves
					// both, and the components must come first because the result is split by
					// position.
					List<IItemHandle> toFetch = new ArrayList<IItemHandle>();
					toFetch.addAll(componentHandles);
					List<IAuditableHandle> componentOwners = wm.findOwnersForComponents(componentHandles, monitor);
					toFetch.addAll(componentOwners);
					List<IReadScope> componentVisibilities = wm.findReadScopeForComponents(componentHandles, monitor);
					
					List completeItems = repo.itemManager().fetchCompleteItems(toFetch, IItemManager.DEFAULT, monitor);
					// For example, 3 components with 3 owners fetch 6 items: indices 0 to 2 are
					// components and 3 to 5 are owners. Entry i then pairs component i with owner
					// i and visibility i, which relies on the owner and read-scope lookups
					// returning one element per handle in handle order.
					List completeComponents = completeItems.subList(0, componentHandles.size());
					List<IAuditable> completeComponentOwners = completeItems.subList(componentHandles.size(), completeItems.size());
					
					int i = 0;
					for (Object item : completeComponents) {
						IComponent component = (IComponent) item;
						results.add(new Entry(component, repo, completeComponentOwners.get(i), componentVisibilities.get(i)));
						i++;
					}
				}
				return new SearchResult(results.toArray(), true);
			} catch (TeamRepositoryException e) {
				// Repository errors become an error status under the UI plug-in id, while
				// cancellation yields an empty result instead of an error.
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", IStatus.ERROR, Messages.ComponentSelector_Search_Exception, e)); //$NON-NLS-1$
			} catch (OperationCanceledException ce) {
				return new SearchResult(new Object[0], true);
			}
		}
}

	/**
	 * Mirrors the table selection for clients that get it through getSelectionProvider.
	 */
	private SettableSelectionProvider selectionProvider = new SettableSelectionProvider();
	private ITeamRepository repo;
	/**
	 * Null means no owner filter.
	 */
	private IAuditableHandle owner = null;
	
	public ComponentSelector(ITeamRepository initialRepo, Composite parent, int flags, String initalPattern) {
		
		super(parent, flags, initalPattern, createLabelProvider());
		repo = initialRepo;

		getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Every user selection in the table pushes the current selection into the
				// provider.
				selectionProvider.realSetSelection(new StructuredSelection(getSelection()));
				
			}
		});
	}
	
	private static ElementLabelProvider createLabelProvider() {
		ElementLabelProvider labelProvider = new ElementLabelProvider() {
			public String getText(Object element) {
				Entry entry = (Entry) element;
				
				IComponent component = entry.component;
				IAuditable owner = entry.owner;
				// Owners that are neither contributors nor process areas are shown with the
				// unknown-owner text.
				String ownerName = Messages.ComponentSelector_unknown_owner;
				if (owner instanceof IContributor) {
					ownerName = ((IContributor)owner).getName();
				} else if (owner instanceof IProcessArea) {
					ownerName = ((IProcessArea)owner).getName();
				}
				
				/* Build visibility description to use as suffix */
				IReadScope visibility = entry.visibility;
				String text = Messages.ComponentSelector_OWNER_VISIBILITY;
				String visibleText = ""; //$NON-NLS-1$
				visibleText = IReadScopeDescriber.FACTORY.shortDescription(visibility);
				
				// Process-area owners use the OWNER template instead of OWNER_VISIBILITY, and both
				// templates are bound with the component name, the owner name and the short
				// visibility description.
				if (owner instanceof IProcessArea) {
					text = Messages.ComponentSelector_OWNER;
				}
				
				text = NLS.bind(text, new Object[] { component.getName(), ownerName, visibleText });
				return text;
			}
			
			public ImageDescriptor getImageDescriptor(Object element) {
				Entry entry = (Entry)element;
				ImageDescriptor id = null;
				// Icon choice: the logged-in user's own components, other contributors'
				// components, team-area components, project-area components, and a plain icon for
				// any other owner.
				if (entry.owner instanceof IContributorHandle) {
					// The owner is compared by item id with the contributor logged in to the
					// entry's own repository.
					if (entry.repo.loggedInContributor().sameItemId(entry.owner)) {
						id = ImagePool.SELF_COMPONENT;
					} else {
						id = ImagePool.PRIVATE_COMPONENT;
					}
				} else if (entry.owner instanceof ITeamArea) {
					id = ImagePool.TEAM_COMPONENT;
				} else if (entry.owner instanceof IProjectArea) {
					id = ImagePool.PROJECT_COMPONENT;
				} else {
					id = ImagePool.COMPONENT;
				}
				return id;
			}			
			
		};
		return labelProvider;
	}

	
	public Entry[] getWrapperSelection() {
		Object[] objects = getSelection();
		List<Entry> result = new ArrayList<Entry>(objects.length);
		for (Object obj : objects) {
			// Anything selected that is not an Entry is left out of the result.
			if (obj != null && obj instanceof Entry) {
				result.add((Entry) obj);
			}
		}
		return result.toArray(new Entry[result.size()]);
	}
	
	protected SyncJob createSyncJob() {
		return null;
	}

	@Override
	protected AbstractSearchJob createSearchJob() {
		return new ComponentSearchJob(this);
	}

	@Override
	protected AbstractSearchJob createCachedSearchJob(Object[] cachedElements) {
		return null;
	}

	@Override
	protected Object[] getHistoryElements() {
		return new Object[0];
	}

	@Override
	protected boolean canUseCachedResult() {
		return false;
	}

	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	public void setSelection(Entry newSelection) {
		Table table = getTable();
		// A null selection clears both the table and the provider.
		if (newSelection == null) {
			table.deselectAll();
			selectionProvider.realSetSelection(new StructuredSelection());
			return;
		}
		// Rows are matched by component item id, so an Entry from another search for the same
		// component still selects its row. If no row matches, the selection stays unchanged, and
		// SWT's programmatic setSelection does not fire the listener registered in the
		// constructor.
		for (TableItem item : table.getItems()) {
			Object data = item.getData();
			if (data != null && data instanceof Entry) {
				Entry entry = (Entry)data;
				if (newSelection.component.sameItemId(entry.component.getItemHandle())) {
					table.setSelection(item);
					return;
				}
			}
		}
	}

	public void setRepository(ITeamRepository repo) {
		// Takes effect on the next search, because the search job reads repo when it runs.
		this.repo = repo;
	}
	
	public void filterOwner(IAuditableHandle owner) {
		this.owner = owner;
	}
}
