/*
 * Lets the user compare one selected file against the same item in a configuration they pick. The
 * selection can hold several kinds of element, and each one is turned into a StateInfo on a
 * background operation. Exactly one usable state is required; its component is then computed and a
 * location picker is opened on the UI thread. When the user picks a location, a second background
 * operation fetches the item from the picked context. It then opens either the configured external
 * compare tool or the built-in compare editor, with the selected file on one side and the fetched
 * item on the other.
 */
package com.ibm.team.internal.filesystem.ui.patches.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.ClientFileStateFactory;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemFetcher;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FileChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenFileItemInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenShareableInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.core.internal.patches.FileStateFactory;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileChangeEditorInput;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.SymbolicLinkItemWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.LocationPicker;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.internal.filesystem.ui.util.ShareablesUtil;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFileNode;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConstantFunction;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class CompareWithAction extends AbstractActionDelegate {

	/**
	 * Bundles what the compare needs about the selected side. The state and the component are
	 * functions rather than values, so elements that must be fetched from the repository are not
	 * fetched until compute is called with a monitor. A non-null optionalShareable marks a local
	 * file; doCompare then hands the shareable itself to the compare rather than the computed
	 * state.
	 */
	private static final class StateInfo {
		IRemoteFunction<FileState> state;
		ITeamRepository repo;
		ItemId<IFileItem> itemId;
		IRemoteFunction<ItemId<IComponent>> component;
		ItemNamespace optionalContext;
		IShareable optionalShareable;

		/**
		 * Use this for values already in hand: each value is wrapped in a ConstantFunction and no
		 * shareable is recorded.
		 */
		public StateInfo(FileState state, ITeamRepository repo, ItemId<IFileItem> itemId, ItemId<IComponent> component, ItemNamespace optionalContext) {
			this(new ConstantFunction<FileState>(state), repo, itemId, new ConstantFunction<ItemId<IComponent>>(component), optionalContext, null);
		}
		
		/**
		 * Reads the local file state from the shareable right away, which is why this constructor
		 * can fail with file system or repository exceptions. It also keeps the shareable so
		 * doCompare can take the local path.
		 */
		public StateInfo(IShareable optionalShareable, ITeamRepository repo, ItemId itemId, ItemId<IComponent> component, ItemNamespace optionalContext, IProgressMonitor monitor) throws FileSystemException,
		TeamRepositoryException {
			this(new ConstantFunction<FileState>(FileStateFactory.create(optionalShareable, monitor)), repo, itemId, new ConstantFunction<ItemId<IComponent>>(component), optionalContext, optionalShareable);
		}
		
		private StateInfo(IRemoteFunction<FileState> state, ITeamRepository repo, ItemId<IFileItem> itemId, IRemoteFunction<ItemId<IComponent>> component, ItemNamespace optionalContext, IShareable optionalShareable) {
			this.state = state;
			this.repo = repo;
			this.itemId = itemId;
			this.component = component;
			this.optionalContext = optionalContext;
			this.optionalShareable = optionalShareable;
		}
		
		public IRemoteFunction<FileState> getState() {
			return state;
		}
		
		public ITeamRepository getRepo() {
			return repo;
		}
		
		public ItemId<IFileItem> getItemId() {
			return itemId;
		}
		
		public IRemoteFunction<ItemId<IComponent>> getComponent() {
			return component;
		}
		
		public ItemNamespace getOptionalContext() {
			return optionalContext;
		}
		
		public IShareable getOptionalShareable() {
			return optionalShareable;
		}
	};

	/**
	 * Runs in two halves of 50 progress units each: converting the selection, then computing the
	 * component of the single resulting state.
	 */
	@Override
	public void run(final Shell shell, IWorkbenchPage page, final IStructuredSelection selection) {
		final UIContext context= getContext();
		context.getUserOperationRunner().enqueue(Messages.CompareWithAction_2, new RepositoryOperation() {
			public void repositoryRun(IProgressMonitor monitor,
					IStatusCollector problems) throws TeamRepositoryException,
					FileSystemException, OperationFailedException {
				SubMonitor progress = SubMonitor.convert(monitor, 100);
				final List<StateInfo> selectedStates = getStatesFor(selection, progress.newChild(50));
				
				// Elements that could not be converted are already dropped, so this counts only
				// usable entries. An empty result or a result with two or more states shows a
				// message on the UI thread instead of comparing.
				if (selectedStates.size() != 1) {
					context.asyncExec(new Runnable() {
						@Override
						public void run() {
							// The action's shell may have been disposed while the background work
							// ran, so the display's active shell is tried instead; if there is
							// none, no message is shown.
							Shell shell= context.getShell();
							if (shell.isDisposed()) {
								shell= context.getDisplay().getActiveShell();
							}
							if (shell != null)
								MessageDialogFactory.showMessage(shell, 4, Messages.CompareWithAction_0, Messages.CompareWithAction_1);
						}
					});
					return;
				}
				
				final StateInfo theState = selectedStates.iterator().next();
				// Computed here, off the UI thread, because for file and link wrappers this
				// fetches the component id from the workspace.
				final ItemId<IComponent> theComponent = theState.getComponent().compute(progress.newChild(50));
				
				
				// The picker is UI, so it must be opened through asyncExec from this background
				// job.
				context.asyncExec(new Runnable() {
					@Override
					public void run() {
						doCompare(context, theState, theComponent);
					}
				});
			}
		});
	}
	
	private void doCompare(final UIContext context, final StateInfo theState, ItemId<IComponent> theComponent) {
		// The picker starts at the selection's own context (which may be null) and is limited to
		// the same repository and component as the selected file.
		LocationPicker.pickLocation(getContext(), Messages.CompareWithAction_3, Messages.CompareWithAction_4, theState.getOptionalContext(),
				ItemLocator.create(theState.getRepo(), theComponent), false,
				new IPartResult<ComponentConfigurationPickerWizard.ComponentConfigurationPickerResult>() {
					@Override
					public void setResult(ComponentConfigurationPickerWizard.ComponentConfigurationPickerResult result) {
						// A null result means the user closed the picker without choosing, so
						// nothing is compared.
						if (result == null)
							return;
						
						final ComponentConfigurationPickerWizard.ComponentConfigurationPickerResult resultF= result;
						context.getUserOperationRunner().enqueue(Messages.CompareWithAction_5, new RepositoryOperation() {
							@Override
							public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException,
							FileSystemException, OperationFailedException {
								SubMonitor progress = SubMonitor.convert(monitor, 100);
								// Resolving the picked namespace into a concrete context takes the
								// first 20 of the 100 units.
								IItemContext itemContext= resultF.getItemNamespace().getContext(progress.newChild(20));
								final FileState localState;
								
								// Only states without a shareable need their state computed here;
								// shareable-based compares read the local file through the
								// shareable, so localState stays null on that path. After 20 plus
								// 10 units, setWorkRemaining keeps the last 70 units for fetching
								// and opening.
								if (theState.optionalShareable == null) {
									localState= theState.getState().compute(progress.newChild(10));
									progress.setWorkRemaining(70);
								} else {
									localState= null;
								}
								IVersionable fileItem= null;
								ItemId<IFileItem> itemId= theState.getItemId();
								try {
									// Passing true asks for the current version of the item in the
									// picked context, not the version held by the selection.
									fileItem= ItemFetcher.fetchCurrent(itemContext, theState.getItemId(), true, progress.newChild(20));
								} catch(ItemNotFoundException nf) {
									// the item does not exist in the picked context; compare against no content
								}
								// When the fetch found nothing, fileItem is still null here, so
								// the remote side of the compare is built without an item. The
								// item type comes from the selected id, not from the fetched item.
								final FileState remoteState= ClientFileStateFactory.create(itemContext.getNamespace().getRepository(), itemId.getItemType(), fileItem);
								String remoteFilename = remoteState.getPath().getName();
								String contextName = itemContext.getName();
								// The label shown for the remote side combines the file name with
								// the picked context's name.
								final String remoteName= computeRemoteFilename(remoteFilename, contextName);
								final IShareable optionalShareable= theState.getOptionalShareable();
								
								// This preference chooses between an external tool and the
								// built-in compare editor.
								boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean(
										"external_compare_default_tool_preference_key"); //$NON-NLS-1$
								if (useExternalCompareTool) {
									// A local file uses the two-way local command line, and a
									// repository-only state uses the two-way remote one.
									OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference =
										optionalShareable == null ? OpenInExternalCompareAction.get2WayRemoteCompareCommandLine() : OpenInExternalCompareAction.get2WayLocalCompareCommandLine(); 
									String commandLine = externalCommandLinePreference.getCommandLine();
									// With no command line configured, the matching preference
									// dialog is opened on the UI thread and the compare is
									// dropped. The user has to run the action again after setting
									// the command.
									if (commandLine == null) {
										final Shell shell= context.getShell();
										SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
											public void run() {
												if (!shell.isDisposed())
													externalCommandLinePreference.openPreferenceDialog(shell, null);
											}
										});
										return;
									}
									IFileSystemOperation externalCompareOperation;
									
									progress.setTaskName(Messages.OpenInExternalCompareAction_2);
									// The shareable path passes the file itself. The other path
									// passes the computed local state with a label that starts
									// with a space.
									if (optionalShareable != null) {
										externalCompareOperation = new OpenShareableInExternalCompareOperation(
												commandLine, optionalShareable, remoteState, new WarnOpenInExternalCompare(context));
										externalCompareOperation.run(progress.newChild(50));
									} else {
										externalCompareOperation = new OpenFileItemInExternalCompareOperation(
												commandLine, localState, " " + Messages.CompareWithAction_8, remoteState, remoteName, new WarnOpenInExternalCompare(context)); //$NON-NLS-1$
										externalCompareOperation.run(progress.newChild(50));
									}
								} else {
									// Opening the built-in editor touches the workbench page, so
									// it runs on the UI thread.
									context.asyncExec(new Runnable() {
										@Override
										public void run() {
											if (optionalShareable != null) {
												OpenInCompareAction.openCompareEditor(
														DelegatingSaveableCompareEditorInput.createInput(context.getPage(), optionalShareable, remoteState, remoteName, false),
														context.getPage());
											} else {
												// With no shareable, both sides are plain file
												// states. Both labels are set explicitly because
												// neither side has a workspace resource to name it.
												FileChangeEditorInput input= FileChangeEditorInput.createFrom(localState, remoteState, false);
												input.setLabels(Messages.CompareWithAction_8, remoteName);
												OpenInCompareAction.openCompareEditor(
														input,
														context.getPage());
											}
										}
									});
								}
								
							}
						});
					}
				});
	}

	/**
	 * The cast to Object picks NLS.bind's two-argument overload, so the file name fills {0} and
	 * the context name fills {1} of the message.
	 */
	public static String computeRemoteFilename(String remoteFilename,
			String contextName) {
		return NLS.bind(Messages.CompareWithAction_9, (Object) remoteFilename, contextName);
	}

	/**
	 * Each element of the selection gets one progress unit. Elements that yield null are skipped
	 * rather than reported, so a two-element selection with one unsupported element still reaches
	 * run as a single state.
	 */
	private static List<StateInfo> getStatesFor(IStructuredSelection selection,
			IProgressMonitor monitor) {
		List<StateInfo> result = new ArrayList<StateInfo>();
		List sel= selection.toList();
		SubMonitor progress = SubMonitor.convert(monitor, sel.size());
		for(Object next : sel) {
			StateInfo nextState= getFileStateFor(next, progress.newChild(1));
			if (nextState != null)
				result.add(nextState);
		}
		return result;
	}

	/**
	 * The order of the checks matters. A structural-changes node is tested first. An IAdaptable is
	 * used only if it adapts to IShareable; otherwise it falls through to the later checks. Every
	 * type that is not handled yields null.
	 */
	private static StateInfo getFileStateFor(Object object, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		if (object instanceof StructuralChangesViewFileNode) {
			StructuralChangesViewFileNode fileNode= (StructuralChangesViewFileNode)object;
			// Uses the final state of the structural change, with no starting context and no
			// shareable.
			return new StateInfo(fileNode.getChange().getFinal(), fileNode.getFolder().getRepository(), (ItemId) fileNode.getChange().getItemId(), fileNode.getChange().getSiloedItemId().getComponent(), null);
		} else if (object instanceof IAdaptable) {
			IAdaptable adaptable= (IAdaptable) object;
			final IShareable shareable= (IShareable) adaptable.getAdapter(IShareable.class);
			if (shareable != null) {
				try {
					// Five steps of 20 units each cover the item lookup, the share, the component,
					// the contributor place and reading the file state.
					ItemId<IVersionable> item= ShareablesUtil.getItem(shareable, progress.newChild(20));
					ISharingDescriptor descr= shareable.getShare(progress.newChild(20)).getSharingDescriptor();
					ITeamRepository repo= RepositoryUtils.getTeamRepository(descr);
					ItemId<IComponent> component = CoreShareablesUtil.getComponent(shareable, progress.newChild(20));
					ItemNamespace localNamespace = CoreShareablesUtil.getContributorPlace(shareable, progress.newChild(20));
					return new StateInfo(shareable, repo, item, component, localNamespace, progress.newChild(20));
				} catch (FileSystemException e) {
					StatusUtil.log(CompareWithAction.class, e);
					return null;
				} catch (TeamRepositoryException e) {
					StatusUtil.log(CompareWithAction.class, e);
					return null;
				}
			}
		} 

		if (object instanceof IRemoteChangeSummary) {
			final IRemoteChangeSummary rcs = (IRemoteChangeSummary) object;
			// The change is rebuilt from the summary only when the state is computed. Its final
			// state is the selected side.
			IRemoteFunction<FileState> remoteState = new IRemoteFunction<FileState>() {
				@Override
				public FileState compute(IProgressMonitor monitor) throws TeamRepositoryException {
					FileChange change= FileChangeFactory.createFromRemoteSummary(rcs, false, monitor);
					return change.getFinal();
				}
			};
			// The activity source's model is cast to IComponentSyncContext; it supplies the
			// repository, component and local namespace for this element.
			IComponentSyncContext model= (IComponentSyncContext) rcs.getActivity().getActivitySource().getModel();
			return new StateInfo(
					remoteState,
					model.localTeamRepository(),
					ItemId.create(rcs.getItem()),
					new ConstantFunction<ItemId<IComponent>>(PendingChangesUtil.getComponent(model)),
					PendingChangesUtil.getLocalNamespace(model),
					null);
		} else if (object instanceof ILocalChange) {
			final ILocalChange localChange= (ILocalChange) object;
			IVersionableHandle handle = localChange.getTarget();
			// A local change without a target or without a shareable cannot be compared, so it is
			// skipped.
			if (handle == null) {
				return null;
			}
			
			IShareable shareable= localChange.getShareable();
			if (shareable == null) {
				return null;
			} else {
				try {
					// Three steps of 25 units cover the share, the contributor place and the file
					// state read by the StateInfo constructor; the last 25 units are never
					// claimed.
					ISharingDescriptor descr= shareable.getShare(progress.newChild(25)).getSharingDescriptor();
					ItemNamespace contributorPlace = CoreShareablesUtil.getContributorPlace(shareable, progress.newChild(25));
					return new StateInfo(
							shareable,
							RepositoryUtils.getTeamRepository(descr),
							ShareablesUtil.getItem(localChange),
							CoreShareablesUtil.getComponent(localChange),
							contributorPlace,
							progress.newChild(25));
				} catch (FileSystemException e) {
					StatusUtil.log(CompareWithAction.class, e);
					return null;
				} catch (TeamRepositoryException e) {
					StatusUtil.log(CompareWithAction.class, e);
					return null;
				}
			}
		} else if (object instanceof FileItemWrapper || object instanceof SymbolicLinkItemWrapper) {
			// File and symbolic-link wrappers are handled the same way through their common base
			// type.
			final AbstractFileSystemItemWrapper fiw = (AbstractFileSystemItemWrapper) object;
			// The version named by the wrapper's state id is fetched only when the state is
			// computed.
			IRemoteFunction<FileState> remoteState = new IRemoteFunction<FileState>() {
				@Override
				public FileState compute(IProgressMonitor monitor) throws TeamRepositoryException {
					StateId<IVersionable> state= fiw.getFileItem();
					IVersionable fetched= (IVersionable) RepoFetcher.fetchItem(fiw.getRepository(), state, monitor);
					return ClientFileStateFactory.create(fiw.getRepository(), state.getItemType(), fetched);
				}
			};
			
			// The wrapper's workspace is used both as the starting context for the picker and as
			// the source of the component id, which is fetched lazily.
			return new StateInfo(remoteState, fiw.getRepository(), (ItemId<IFileItem>)fiw.getItem(), new IRemoteFunction<ItemId<IComponent>>() {
				@Override
				public ItemId<IComponent> compute(IProgressMonitor monitor) throws TeamRepositoryException {
					return fiw.getWorkspace().fetchComponentId(monitor);
				}
			}, fiw.getWorkspace(), null);
		} else {
			return null;
		}
	}
}
