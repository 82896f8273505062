/*
 * Lets the user view and change read access on the selected files, folders and symbolic links,
 * whether they come from workspace item wrappers or from structural-change view nodes. The action
 * enables only when every selected element maps to one repository. When run, it groups the
 * selected item ids by component and reads the current permissions in a progress dialog. It then
 * opens an access picker preset with what it found and queues a background operation that applies
 * the chosen context to each component's items. The grouped map is built once in the dialog step
 * and reused by the apply step, so both act on the same items.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.team;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.AccessControlPicker;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFileNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFolderNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewSymbolicLinkNode;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class ConfigureVersionableAccessControlAction extends AbstractActionDelegate {


	/**
	 * Carries the picker's result out of the prompt; a null provider means the dialog was
	 * cancelled, and run relies on that to skip applying anything.
	 */
	private class PermissionParameter{
		private IPermissionContextProvider provider = null;
		private boolean applyToChildren = false;
		public PermissionParameter(){
			//empty
		}
		public IPermissionContextProvider getProvider() {
			return provider;
		}
		public void setProvider(IPermissionContextProvider provider) {
			this.provider = provider;
		}
		public boolean isApplyToChildren() {
			return applyToChildren;
		}
		public void setApplyToChildren(boolean applyToChildren) {
			this.applyToChildren = applyToChildren;
		}
	}


	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		action.setEnabled(isEnabledFor(selection));
	}
	
	/**
	 * Returns false for an empty or non-structured selection, or for any element with no known
	 * repository; otherwise every element's repository id must equal the first one's, so mixing
	 * two repositories disables the action.
	 */
	private boolean isEnabledFor(ISelection selection) {
		if (selection.isEmpty() || ! ( selection instanceof IStructuredSelection))
			return false;
		ITeamRepository singleRepository = null;
		IStructuredSelection ss = (IStructuredSelection) selection;
		for (Iterator iterator = ss.iterator(); iterator.hasNext();) {
			Object next = iterator.next();
			ITeamRepository repository = getRepository(next);
			if (repository == null)
				return false;
			if (singleRepository == null) {
				singleRepository = repository;
			} else {
				if (!singleRepository.getId().equals(repository.getId()))
					return false;
			}
		}
		return true;
	}

	/**
	 * Recognises four element kinds and reads the repository from the wrapper or from the node's
	 * namespace; any other object yields null, which disables the action.
	 */
	private ITeamRepository getRepository(Object object) {
		if (object instanceof AbstractFileSystemItemWrapper) {
			AbstractFileSystemItemWrapper w = (AbstractFileSystemItemWrapper) object;
			return w.getRepository();
		}
		
		if (object instanceof StructuralChangesViewFileNode) {
			StructuralChangesViewFileNode node = (StructuralChangesViewFileNode) object;
			return node.getNamespace().getRepository();
		}
		
		if (object instanceof StructuralChangesViewFolderNode) {
			StructuralChangesViewFolderNode node = (StructuralChangesViewFolderNode) object;
			return node.getNamespace().getRepository();
		}
		
		if (object instanceof StructuralChangesViewSymbolicLinkNode) {
			StructuralChangesViewSymbolicLinkNode node = (StructuralChangesViewSymbolicLinkNode) object;
			return node.getNamespace().getRepository();
		}
		return null;
	}


	@Override
	public void run(Shell shell, IWorkbenchPage page, final IStructuredSelection selection) {
		
		// Only the first element is consulted, which relies on isEnabledFor having already
		// required one repository across the whole selection.
		final ITeamRepository repository = getTeamRepository(selection);
		// Filled inside the progress runnable and read afterwards by performSetPermissions; it
		// stays empty if collecting the items fails.
		final Map<ItemId<IComponent>, Set<ItemId>> versionableResult = new HashMap<ItemId<IComponent>, Set<ItemId>>();
		
		// One-element arrays act as mutable holders, since the anonymous runnable can only capture
		// final locals; a null access here leaves the picker without a known current value.
		final AccessControlPicker.Access[] currentAccess = new AccessControlPicker.Access[1];
		final IAuditable[] scope = new IAuditable[1];
		
		
		//Has folder selected?
		boolean isFolder = checkFolderSelection(selection);		
		
		// A selection that fails the deleted-item check is rejected with a blocking message before
		// any server call is made.
		if (!checkSelection(selection)){
			JFaceUtils.showMessageBlocking(Messages.ConfigureVersionableAccessControlAction_inaccessibleSelectionTitle,
					Messages.ConfigureVersionableAccessControlAction_inaccessibleSelectionMessage, 
					2);
			return;
		}	

		ProgressMonitorDialog d = new ProgressMonitorDialog(shell);
		try {
			// Runs forked and cancellable; a cancel surfaces as InterruptedException and a server
			// failure as InvocationTargetException, both caught below.
			d.run(true, true, new IRunnableWithProgress() {
				
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						Map<ItemId<IComponent>, Set<ItemId>> versionablesByComponent = getVersionablesByComponent(selection, monitor);
						// The map is copied out only after getVersionablesByComponent returns
						// normally, so versionableResult is either complete or empty, never partly
						// filled.
						versionableResult.putAll(versionablesByComponent);
						IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repository);
						for (Map.Entry<ItemId<IComponent>, Set<ItemId>> entry : versionablesByComponent.entrySet()) {
							IComponentHandle componentHandle = entry.getKey().toHandle();
							IVersionableHandle[] versionables = new IVersionableHandle[entry.getValue().size()];
							int i=0;
							for (ItemId versionable: entry.getValue()) {
								versionables[i++]=(IVersionableHandle)versionable.toHandle();
							}
							IVersionablePermissionsReport[] permissions = wm.getPermissions(versionables, componentHandle, monitor);
							// No report for a component is read as public access, and the return
							// stops the scan, so later components are not looked at.
							if (permissions.length ==0) {
								currentAccess[0] = AccessControlPicker.Access.PUBLIC;
								return;
							}
								
							
							
							// Access counts as uniform only when there is one report and it covers
							// every requested item; for example two reports, or one report listing
							// 2 of 3 items, leave the current access unknown (null).
							if (permissions.length != 1 || permissions[0].getItemsIds().size() != versionables.length) {
								currentAccess[0] = null;
								return;
							}
								
							IPermissionContextProvider context = permissions[0].getContext();
							IAuditableHandle readContext = null;
							if (context != null) {
								readContext = context.getReadContext();
							}

							// A contributor read context means private access to that user and a
							// process area means access scoped to that area; in both cases the
							// full item is fetched so the picker can show it.
							if (readContext instanceof IContributorHandle) {
								currentAccess[0] = AccessControlPicker.Access.PRIVATE;
								scope[0] = (IAuditable) repository.itemManager().fetchCompleteItem(
									readContext, 0, monitor);
								return;
							} 
							if (readContext instanceof IProcessAreaHandle) {
								currentAccess[0] = AccessControlPicker.Access.SCOPED;
								scope[0] = (IAuditable) repository.itemManager().fetchCompleteItem(
									readContext, 0, monitor);
								return;
							}
						} 
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
		} 
		catch (InvocationTargetException e) {
			// A failed or cancelled lookup is only logged; the picker still opens, using whatever
			// access and scope were set before the failure.
			UiPlugin.getDefault().getLog().log(StatusUtil.newStatus(this, IStatus.WARNING, Messages.ConfigureVersionableAccessControlAction_cannotRetrievePermissionValue, e));
		}
		catch (InterruptedException e) {
			UiPlugin.getDefault().getLog().log(StatusUtil.newStatus(this, IStatus.WARNING, Messages.ConfigureVersionableAccessControlAction_cannotRetrievePermissionValue, e));
		}

		PermissionParameter permissionParameter = promptForPermissionsContext(shell, repository, isFolder, currentAccess[0], scope[0]);
		//User clicks cancel
		IPermissionContextProvider provider =permissionParameter.getProvider();
		// A null provider means the user cancelled the picker, so nothing is applied.
		if(provider!=null){
			performSetPermissions(repository, versionableResult, permissionParameter.getProvider(), permissionParameter.isApplyToChildren());
		}
	}
	

	
	/**
	 * The outcome is decided by the first element of a recognised kind; later elements are not
	 * examined, and a selection with no recognised element returns false.
	 */
	private boolean checkSelection(IStructuredSelection selection) {
		for (Iterator i = selection.iterator(); i.hasNext();) {
			Object next = i.next();
			if (next instanceof StructuralChangesViewFolderNode) {
				StructuralChangesViewFolderNode node = (StructuralChangesViewFolderNode) next;
				Set<FileChange> folderChanges = node.getChangeFolder().getChanges();
				for (FileChange change : folderChanges) {
					// A folder node is rejected if any change in it is deleted both before and
					// after; a file or link node is accepted unless its own change is deleted on
					// both sides.
					if (change.getInitial().isDeleted() && change.getFinal().isDeleted()) {
						return false;
					}
				}
				return true;
			} else if (next instanceof StructuralChangesViewFileNode) {
				StructuralChangesViewFileNode node = (StructuralChangesViewFileNode) next;
				FileChange change = node.getChange();
				return (!change.getInitial().isDeleted() || !change.getFinal().isDeleted());
			} else if (next instanceof StructuralChangesViewSymbolicLinkNode) {
				StructuralChangesViewSymbolicLinkNode node = (StructuralChangesViewSymbolicLinkNode) next;
				FileChange change = node.getChange();
				return (!change.getInitial().isDeleted() || !change.getFinal().isDeleted());				
			} else if (next instanceof AbstractFileSystemItemWrapper) {
				return true;
			}
		}
		return false;
	}



	/**
	 * True as soon as any element is a folder wrapper or folder node; the picker uses this flag.
	 */
	private boolean checkFolderSelection(IStructuredSelection selection) {
		for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (obj instanceof FolderItemWrapper || obj instanceof StructuralChangesViewFolderNode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the namespace of the first folder element only; without a folder it returns null, and
	 * the apply step then uses the workspace manager instead of a connection.
	 */
	private ItemNamespace getNamespace(IStructuredSelection selection){
		for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (obj instanceof FolderItemWrapper){
				FolderItemWrapper wrapper = (FolderItemWrapper)obj;
				return wrapper.getWorkspace();
			} else if (obj instanceof StructuralChangesViewFolderNode) {
				StructuralChangesViewFolderNode node = (StructuralChangesViewFolderNode) obj;
				return node.getNamespace();
			}
		}
		return null;
	}

	private PermissionParameter promptForPermissionsContext(Shell shell, ITeamRepository repository, boolean isFolder, AccessControlPicker.Access currentAccess, IAuditable scopeHandle) {
		AccessControlPicker picker = new AccessControlPicker(shell, repository, Messages.ConfigureVersionableAccessControlAction_0, isFolder, currentAccess);
		// The dialog is created before setScopeSelection, so the picker's controls exist when the
		// scope is preset.
		picker.create();
		PermissionParameter permissionParameter = new PermissionParameter();
		if (scopeHandle != null) {
			picker.setScopeSelection(scopeHandle);
		}
		if (picker.open() == Window.OK) {
			IPermissionContextProvider accessContext = picker.getAccessContext();
			// Confirming with no access context chosen becomes an explicit clear context, so OK
			// always yields a non-null provider.
			if (accessContext == null) {
				accessContext = IPermissionContextProvider.FACTORY.createClear();
			}
			permissionParameter.setProvider(accessContext);
			permissionParameter.setApplyToChildren(picker.getApplyToChildren());
		}
		return permissionParameter;
	}
	

	private void performSetPermissions(final ITeamRepository repository, final Map<ItemId<IComponent>, Set<ItemId>> versionables, final IPermissionContextProvider context, final boolean applyToFolders) {
		// The namespace is resolved now, before the operation is queued, and is only looked up
		// when the user asked to apply to children.
		final  ItemNamespace namespace = applyToFolders ? getNamespace(getStructuredSelection()) : null;
		getOperationRunner().enqueue(NLS.bind(Messages.ConfigureVersionableAccessControlAction_1, repository.getName()), new Operation() {
			
			
			public void run(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException 
			{
				SubMonitor progress = SubMonitor.convert(monitor, 100);
				try {
					// The work is resized to one unit per component; fetching the connection takes
					// a further unit of its own.
					progress.setWorkRemaining(versionables.size());
					IConnection connection = null;
					// A connection exists only when a folder namespace was found, and then every
					// component's items are set through it.
					if (namespace != null){
						connection = namespace.getConnection(progress.newChild(1));
					}
					
					for (Map.Entry<ItemId<IComponent>, Set<ItemId>> entry : versionables.entrySet()){
						IVersionableHandle[] handles = new IVersionableHandle[entry.getValue().size()];
						int count = 0;
						for (ItemId itemId : entry.getValue()){
							handles[count++] = (IVersionableHandle)itemId.toHandle();
						}
						
						if (connection == null){
							performSetPermissions(repository, entry.getKey(), handles, context, progress.newChild(1));
						} else{
							performSetPermissions(repository, entry.getKey(), handles, connection, context, progress.newChild(1));
						}
					}
					
				} catch (TeamRepositoryException e) {		
					// A repository failure for any component ends the loop and is reported as a
					// failed operation; components already processed keep their new permissions.
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				} finally {
					monitor.done();
				}
			}
		});	
	}

	/**
	 * Applies the context to one component's items through the namespace's connection; the
	 * repository argument is not used here.
	 */
	private void performSetPermissions(ITeamRepository repository, ItemId<IComponent> componentId, IVersionableHandle[] versionables,
			IConnection connection, IPermissionContextProvider context, SubMonitor monitor) throws TeamRepositoryException{
		connection.setVersionablePermissions(versionables, componentId.toHandle(), context, monitor);
	}
	
	/**
	 * Applies the context to one component's items through the repository's workspace manager when
	 * no connection is available.
	 */
	private void performSetPermissions(ITeamRepository repository, ItemId<IComponent> componentId, IVersionableHandle[] versionables,
						IPermissionContextProvider context, SubMonitor monitor) throws TeamRepositoryException{
		
		IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(repository);
		manager.setPermissions(versionables, componentId.toHandle(), context, monitor);
	}

	private ITeamRepository getTeamRepository(IStructuredSelection selection) {
		return getRepository(selection.getFirstElement());
	}

	/**
	 * Groups the item id of each recognised element under its component id; the sets remove
	 * duplicates, and any other element is skipped. For example, files f1 and f2 in component A
	 * and f3 in B give {A: {f1, f2}, B: {f3}}.
	 */
	private Map<ItemId<IComponent>, Set<ItemId>> getVersionablesByComponent(IStructuredSelection selection, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, selection.size());
		Map<ItemId<IComponent>, Set<ItemId>> versionables = new HashMap<ItemId<IComponent>, Set<ItemId>>();
		for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
			Object next = iterator.next();
			if (next instanceof AbstractFileSystemItemWrapper){
				AbstractFileSystemItemWrapper w = (AbstractFileSystemItemWrapper)next;
				// Each component lookup is passed the whole progress monitor instead of a child of
				// it.
				ItemId<IComponent> componentId = w.getWorkspace().fetchComponentId(progress);
				Set<ItemId> list = versionables.get(componentId);
				if (list == null) {
					list = new HashSet<ItemId>();
					versionables.put(componentId, list);
				}
				list.add(w.getFileItem().getItemId());
			} else if (next instanceof StructuralChangesViewFileNode){
				StructuralChangesViewFileNode node = (StructuralChangesViewFileNode)next;
				ItemId<IComponent> componentId = node.getNamespace().fetchComponentId(progress);
				Set<ItemId> list = versionables.get(componentId);
				if (list == null) {
					list = new HashSet<ItemId>();
					versionables.put(componentId, list);
				}
				list.add(node.getChange().getItemId());
			} else if (next instanceof StructuralChangesViewFolderNode){
				StructuralChangesViewFolderNode node = (StructuralChangesViewFolderNode)next;
				ItemId<IComponent> componentId = node.getNamespace().fetchComponentId(progress);
				Set<ItemId> list = versionables.get(componentId);
				if (list == null) {
					list = new HashSet<ItemId>();
					versionables.put(componentId, list);
				}
				// A folder node contributes the item id of its folder path, whereas file and link
				// nodes contribute the id of their change.
				list.add(node.getChangeFolder().getPath().getItemId());
			} else if (next instanceof StructuralChangesViewSymbolicLinkNode){
				StructuralChangesViewSymbolicLinkNode node = (StructuralChangesViewSymbolicLinkNode)next;
				ItemId<IComponent> componentId = node.getNamespace().fetchComponentId(progress);
				Set<ItemId> list = versionables.get(componentId);
				if (list == null) {
					list = new HashSet<ItemId>();
					versionables.put(componentId, list);
				}
				list.add(node.getChange().getItemId());
			}
		}
		return versionables;
	}
}
