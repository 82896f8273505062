/*
 * Supplies the text and images for every kind of node in a pending-changes tree: workspace and
 * component sync contexts, incoming, outgoing and suspended activity folders, change sets, file
 * changes, unresolved items, links and port nodes. getImage and getRegularImage both go through
 * getRegularImageDescriptor, which tests the element's type in a fixed order and otherwise asks an
 * inner StandardLabelProvider; getText works the same way for labels. Change-set labels come from
 * the static getLabel overloads, which join the change-set comment with the first linked work item
 * or OSLC link, depending on a preference, on whether the set is modifiable and on whether the
 * logged-in contributor modified it. beginEditChangeSet, editChangeSet and endEditChangeSet hold
 * temporary edit text that getText shows for the chosen activities. Change events from the inner
 * provider are fired again with this provider as their source.
 */
package com.ibm.team.filesystem.ui.changes.views;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISourceChangeSet;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISyncFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.OfflineManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentTypeChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.EncodingChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ExecutableBitChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.LineDelimiterChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.MoveChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PendingPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PendingPortsContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortChangesContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortNodesUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PropertyChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.SymbolicLinkChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeParentNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ConflictItemNode;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.foundation.rcp.core.IModelAccessor;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.ImageUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewer;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.jface.labelProviders.ElementRemovedNotifierImpl;
import com.ibm.team.jface.labelProviders.StandardLabelProvider;
import com.ibm.team.jface.preview.DomainAdapterUtils;
import com.ibm.team.jface.preview.IDomainAdapter;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.rcp.ui.utils.ImageDataImageDescriptor;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for an LocalWorkspaceChangesView
 *
 */
public class LocalWorkspaceChangesViewLabelProvider extends LabelProvider {

	/**
	 * Builds the SWT images for getImage and getRegularImage from descriptors; it is disposed in
	 * dispose along with the inner provider.
	 */
	private ImageUtil imageUtil;
	/**
	 * Passed to CustomTreeViewer.markupBusy and markupDate to decide how busy or marked-up labels
	 * are decorated.
	 */
	private boolean customMarkup;
	/**
	 * Fallback for elements that no type check matches; also labels resolved link targets. Its
	 * change events are forwarded by standardLabelProviderListener.
	 */
	private StandardLabelProvider defaultLabels;
	/**
	 * Activities whose label is being edited in place; non-null only between beginEditChangeSet
	 * and endEditChangeSet, and matched by identity in getText.
	 */
	private IRemoteActivity [] activites;
	/**
	 * Text shown instead of the normal label for the activities in activites.
	 */
	private String editText;

	/**
	 * Same as the one-argument constructor with customMarkup off.
	 */
	public LocalWorkspaceChangesViewLabelProvider() {
	    this(false);
	}
	
	public LocalWorkspaceChangesViewLabelProvider(boolean customMarkup) {
		super();
		imageUtil = new ImageUtil();
		this.customMarkup = customMarkup;
		defaultLabels = new StandardLabelProvider(new ElementRemovedNotifierImpl());
		// Field initializers run right after super(), so the anonymous listener declared further
		// down already exists when it is registered here.
		defaultLabels.addListener(standardLabelProviderListener);
	}
	
	/**
	 * The listener is removed before the inner provider is disposed, so that provider can no
	 * longer fire events into this one; the image helper is released last.
	 */
	public void dispose() {
		defaultLabels.removeListener(standardLabelProviderListener);
		defaultLabels.dispose();
		imageUtil.dispose();
	}

	/**
	 * Uses the same descriptor as getRegularImage but renders it through getWideImage; null when
	 * no descriptor is found.
	 */
	public Image getImage(Object element) {
	    ImageDescriptor descriptor = getRegularImageDescriptor(element);
	    return descriptor != null ? imageUtil.getWideImage(descriptor) : null;
	}

	public Image getRegularImage(Object element) {
	    ImageDescriptor descriptor = getRegularImageDescriptor(element);
	    return descriptor != null ? imageUtil.getImage(descriptor) : null;
	}
	
	/**
	 * Each branch is an instanceof test, and the first match wins, so more specific types sit
	 * before their broader ones, e.g. the outgoing, incoming and suspended sources come before
	 * IActivitySource. Branches that do not return, such as an IFileSystemWorkItem that has a work
	 * item, drop to the inner provider at the end. A null name passed to
	 * getFileSystemImageDescriptor is what this class uses for folder-like nodes, while a file
	 * name selects a per-file image.
	 */
	public ImageDescriptor getRegularImageDescriptor( Object element) {
	    if (element instanceof IWorkspaceSyncContext) {
	        IWorkspaceSyncContext wsc = (IWorkspaceSyncContext)element;
	        // A sync context whose local side is a stream gets the stream icon, any other gets the
	        // workspace icon.
	        return wsc.getLocal().isStream() ? ImagePool.STREAM : ImagePool.WORKSPACE;
	    } else if (element instanceof OfflineManager.UnreachableWorkspace) {
	        return ImagePool.WORKSPACE;
	    } else if (element instanceof LoadedConfigurationDescriptor) {
	        return ImagePool.COMPONENT;
	    } else if (element instanceof IComponentSyncContext) {
	        IComponentSyncContext context = (IComponentSyncContext)element;
	        // Components that PendingChangesUtil reports as loaded get the normal component icon,
	        // the rest the unloaded one.
	        if (PendingChangesUtil.isLoaded(context)) {
	            return ImagePool.COMPONENT;
	        } else {
	            return ImagePool.COMPONENT_UNLOADED;
	        }
	    } else if (element instanceof IIncomingActivitySource) {
	    	return ImagePool.INCOMING_FOLDER_ICON;
	    } else if (element instanceof IOutgoingActivitySource) {
	        // The outgoing folder is drawn disabled while its remote team repository is not logged
	        // in.
	        if (!RepositoryUtils.isRepositoryLoggedIn(((IOutgoingActivitySource)element).getModel().remoteTeamRepository())) {
	            return ImagePool.OUTGOING_FOLDER_DISABLED_ICON;
	        }
	    	return ImagePool.OUTGOING_FOLDER_ICON;
	    } else if (element instanceof ISuspendedActivitySource) {
	    	return ImagePool.SUSPEND_FOLDER_ICON;
	    } else if (element instanceof ILocalChangeSource) {
	    	return ImagePool.PENDING_FOLDER_ICON;
        } else if (element instanceof IActivitySource) {
            return UiPlugin.getFileSystemImageDescriptor(null);
        } else if (element instanceof ILocalChangeSource) {
        	return UiPlugin.getFileSystemImageDescriptor(null);
		} else if (element instanceof ISyncFolder) {
		    return UiPlugin.getFileSystemImageDescriptor(null);
	    } else if (element instanceof IRemoteActivity) {
            IRemoteActivity activity = (IRemoteActivity)element;
            IComponentSyncContext context = activity.getActivitySource().getModel();
            // The activity's own component context decides whether it is still active (CHANGE) or
            // completed (CHANGE_COMPLETED).
            return context.isActive(activity) ? ImagePool.CHANGE : ImagePool.CHANGE_COMPLETED;
	    } else if (element instanceof IBaselineGroup) {
	        return ImagePool.BASELINE;
		} else if (element instanceof IRemoteChangeSummary) { 
		    IRemoteChangeSummary summary = (IRemoteChangeSummary)element;
		    return getImageDescriptor(summary.getChangeSummary().item(), summary.getResourceName());
		} else if (element instanceof IShareable) { 
			IShareable shareable = (IShareable)element;
			// The shareable is adapted to a resource; a folder gets the folder image, anything
			// else an image chosen by the resource name.
			IResource resource = (IResource)shareable.getAdapter(IResource.class);
			final boolean isFolderChange = resource instanceof IFolder;
			return UiPlugin.getFileSystemImageDescriptor(isFolderChange ? null : resource.getName());
		} else if(element instanceof ILocalChange) {
			ILocalChange change = (ILocalChange) element;
			return getImageDescriptor(change.getTarget(), change.getPath().toString());
	    } else if (element instanceof IUnresolvedSource) {
	        return ImagePool.PENDING_FOLDER_ICON;
	    } else if (element instanceof IUnresolvedItem) {
	        IUnresolvedItem item = (IUnresolvedItem)element;
	        Collection<IVersionableHandle> unresolvedHandles = item.getHandles();
	        // With exactly one handle the icon can follow its kind (folder, symbolic link or
	        // file); with several handles only the resource name is used.
	        if (unresolvedHandles.size() == 1) {
	            IVersionableHandle versionableHandle =unresolvedHandles.iterator().next();
	            return getImageDescriptor(versionableHandle, item.getResourceName());
	        } else {
	            return UiPlugin.getFileSystemImageDescriptor(item.getResourceName());
	        }
	    } else if (element instanceof IFileSystemWorkItem) {
	        IFileSystemWorkItem wi = (IFileSystemWorkItem)element;
	        // Only entries without a work item get the task icon here; the others fall through to
	        // the inner provider at the end.
	        if (wi.getWorkItem() == null) {
	            return ImagePool.TASK;
	        }
	    } else if (element instanceof IConflictItem) {
	        IConflictItem conflict = (IConflictItem)element;
	        return getImageDescriptor(conflict.getItem(), conflict.getName(false));
	    } else if (element instanceof ILogicalChange) {
	        ILogicalChange change = (ILogicalChange) element;
	        String simpleName = null;
	        // Folders keep a null name; other items use the last path segment, e.g. a path hint of
	        // {"src", "Main.java"} gives "Main.java", and an empty hint gives UNKNOWN_PATH.
	        if (!(change.item() instanceof IFolderHandle)) {
	            String [] path = change.getPathHint();
	            if (path.length > 0) {
	                simpleName = path[path.length - 1];
	            } else {
	                simpleName = ILogicalChange.UNKNOWN_PATH;
	            }
	        }
	        return UiPlugin.getFileSystemImageDescriptor(simpleName);
	    } else if (element instanceof OslcLinkWrapper) {
	        OslcLinkWrapper wrapper = (OslcLinkWrapper) element;
	        // Only a resolved link target is handed to the inner provider; its image is wrapped as
	        // a descriptor, and the task icon is used when nothing comes back.
	        Object value = adaptOslcLinkWrapper(wrapper);
	        Image theImage = null;
	        if (value != null) {
	        	theImage = defaultLabels.getImage(value);
	        }
	        return theImage != null ? ImageDataImageDescriptor.createFromImage(theImage) : ImagePool.TASK;
	    } else if (element instanceof PortsNode) {
	    	return ImagePool.PORTS_FOLDER_ICON;
	    } else if (element instanceof CurrentPortContainerNode) {
	    	return UiPlugin.getFileSystemImageDescriptor(null);
	    } else if (element instanceof PortChangesContainerNode) {
	    	return UiPlugin.getFileSystemImageDescriptor(null);
	    } else if (element instanceof VersionableChangeParentNode) {
	    	return UiPlugin.getFileSystemImageDescriptor(null);
	    } else if (element instanceof VersionableChangeNode) {
	    	final VersionableChangeNode node = (VersionableChangeNode)element;
	    	return getImageDescriptor(node.getVersionable(), node.getName());
	    } else if (element instanceof MoveChangeDetailNode) {
	    	ImageDescriptor image = null;
	    	final MoveChangeDetailNode node = (MoveChangeDetailNode)element;
	    	boolean isFolder = false;
	    	boolean isSymbolicLink = false;
	    	// Without a parent node the kind is unknown and the detail is drawn with the file
	    	// icons.
	    	if (node.getParentNode() != null) {
		    	final VersionableChangeNode parentNode = node.getParentNode();
		    	final IVersionableHandle versionableHandle = parentNode.getVersionable();
		    	if (versionableHandle instanceof ISymbolicLinkHandle) {
		    		isSymbolicLink = true;
		    	}
		    	if (versionableHandle instanceof IFolderHandle) {
		    		isFolder = true;
		    	}
	    	}
			final IMoveChangeDetail change =  node.getMoveChangeDetail();
			// A symbolic link is checked before a folder, so it takes precedence if a handle were
			// both.
			if (isSymbolicLink) {
				image = ImagePool.SYM_LINK_MOVE_CHANGE_DETAIL_ICON;
			} else if (isFolder) {
				image = ImagePool.FOLDER_MOVE_CHANGE_DETAIL_ICON;
			} else {
				image = ImagePool.FILE_MOVE_CHANGE_DETAIL_ICON;
			}
			// Only a pure rename (renamed but not moved) switches to the rename icons; a move,
			// with or without a rename, keeps the move icon. For example, a folder renamed in
			// place gets FOLDER_RENAME_CHANGE_DETAIL_ICON.
			if (change.isRename() && !change.isMove()) { 
				if (isSymbolicLink) {
					image = ImagePool.SYM_LINK_RENAME_CHANGE_DETAIL_ICON;
				} else if (isFolder) {
					image = ImagePool.FOLDER_RENAME_CHANGE_DETAIL_ICON;
				} else {
					image = ImagePool.FILE_RENAME_CHANGE_DETAIL_ICON;
				}
			}
	    	return image;
	    } else if (element instanceof PropertyChangeDetailNode) {
	    	ImageDescriptor image;
	    	// The modified icon stays as the default when none of the modified, added or deleted
	    	// flags is set.
	    	image = ImagePool.PROPERTY_MOD_CHANGE_DETAIL_ICON;
	    	final PropertyChangeDetailNode node = (PropertyChangeDetailNode)element;
	    	if (node.isModified()) {
	    		image = ImagePool.PROPERTY_MOD_CHANGE_DETAIL_ICON;
	    	} else if (node.isAdded()) {
	    		image = ImagePool.PROPERTY_ADD_CHANGE_DETAIL_ICON;
	    	} else if (node.isDeleted()) {
	    		image = ImagePool.PROPERTY_REMOVAL_CHANGE_DETAIL_ICON;
	    	}
	    	return image;
	    } else if (element instanceof ContentChangeDetailNode) {
	    	return ImagePool.CONTENT_CHANGE_DETAIL_ICON;
	    } else if (element instanceof SymbolicLinkChangeDetailNode) {
	    	return ImagePool.SYMBOLIC_LINK_CHANGE_DETAIL_ICON;
	    } else if (element instanceof EncodingChangeDetailNode) {
	    	return ImagePool.ENCODING_CHANGE_DETAIL_ICON;
	    } else if (element instanceof LineDelimiterChangeDetailNode) {
	    	return ImagePool.LINE_DELIMITER_CHANGE_DETAIL_ICON;
	    } else if (element instanceof ContentTypeChangeDetailNode) {
	    	return ImagePool.CONTENT_TYPE_CHANGE_DETAIL_ICON;
	    } else if (element instanceof ExecutableBitChangeDetailNode) {
	    	return ImagePool.EXECUTABLE_BIT_CHANGE_DETAIL_ICON;
	    } else if (element instanceof PendingPortsContainerNode) {
	    	return UiPlugin.getFileSystemImageDescriptor(null);
	    }
	    // The fallback image is turned back into a descriptor so that both getImage and
	    // getRegularImage can render it at their own size; null when the inner provider has no
	    // image either.
	    final Image theImage = defaultLabels.getImage(element);
		if (theImage != null) {
			return ImageDataImageDescriptor.createFromImage(theImage);
		}
		return null;
	}
	
	/**
	 * Picks a versionable's icon: folders get the null-name folder image, symbolic links a fixed
	 * icon, and everything else an image chosen by the given name.
	 */
	private ImageDescriptor getImageDescriptor(IVersionableHandle item, String name) {
		ImageDescriptor imageDescriptor = null;
		if (item instanceof IFolderHandle) {
	        imageDescriptor = UiPlugin.getFileSystemImageDescriptor(null);
	    } else if (item instanceof ISymbolicLinkHandle) {
	        imageDescriptor = ImagePool.SYMBOLIC_LINK;
	    } else {
	        imageDescriptor = UiPlugin.getFileSystemImageDescriptor(name);
	    }
		return imageDescriptor;
	}
	
	/**
	 * Forwards inner-provider events with this provider as the source. An event without elements
	 * becomes a full refresh event.
	 */
	private ILabelProviderListener standardLabelProviderListener = new ILabelProviderListener() {
		public void labelProviderChanged(LabelProviderChangedEvent event) {
			if (event.getElements() == null) {
				fireLabelProviderChanged(new LabelProviderChangedEvent(LocalWorkspaceChangesViewLabelProvider.this));
			} else {
				final List<Object> elements = new ArrayList<Object>();
				for (int i = 0; i < event.getElements().length; i++) {
					Object element = event.getElements()[i];
					// For a work-item node its activity is added too, so the change-set row, whose
					// label can include the work item's text, is refreshed along with it.
					if (element instanceof IFileSystemWorkItem) {
						elements.add(((IFileSystemWorkItem)element).getActivity());
					}
					// The element itself is always added, after its activity when it has one.
					elements.add(element);
				}
				fireLabelProviderChanged(new LabelProviderChangedEvent(LocalWorkspaceChangesViewLabelProvider.this,
						elements.toArray(new Object[elements.size()])));
			}
		}		
	};

	/**
	 * Keeps the array as passed; from now until endEditChangeSet, getText returns editText for
	 * these activities.
	 */
	public void beginEditChangeSet(IRemoteActivity [] activites, String editText) {
		this.activites = activites;
		this.editText = editText;
	}
	
	/**
	 * Changes only the text; it has no visible effect unless beginEditChangeSet has set the
	 * activities.
	 */
	public void editChangeSet(String editText) {
		this.editText = editText;
	}
	
	/**
	 * Clearing both fields makes getText build the normal labels again.
	 */
	public void endEditChangeSet() {
		this.activites = null;
		this.editText = null;
	}
	
	/**
	 * Checks run in a fixed order and the first match wins. The if-chains are split so that an
	 * element matching a branch that does not return, such as an IActivitySource of none of the
	 * three kinds or an IFileSystemWorkItem with a work item, goes on to the later checks and
	 * finally to the inner provider.
	 */
	public String getText(Object element) {
		if (element instanceof IWorkspaceSyncContext) {
			IWorkspaceSyncContext context = (IWorkspaceSyncContext)element;
			return context.getLocal().getName();
		} else if (element instanceof OfflineManager.UnreachableWorkspace) {
			OfflineManager.UnreachableWorkspace workspace = (OfflineManager.UnreachableWorkspace)element;
			return workspace.getName();
		} else if (element instanceof LoadedConfigurationDescriptor) {
		    LoadedConfigurationDescriptor cd = (LoadedConfigurationDescriptor)element;
		    return cd.componentName;
		} else if (element instanceof IComponentSyncContext) {
			IComponentSyncContext context = (IComponentSyncContext)element;
			String text = context.getComponent().getName();
			// While the component is refreshing its name goes through markupBusy.
			if (context.isRefreshing()) {
				text = CustomTreeViewer.markupBusy(text, customMarkup);
			}
			return text;
		} else if (element instanceof IActivitySource) {
			if (element instanceof IOutgoingActivitySource) {
				return Messages.LocalWorkspaceChangesViewLabelProvider_2;
			} else if (element instanceof IIncomingActivitySource) {
				return Messages.LocalWorkspaceChangesViewLabelProvider_3;
			} else if (element instanceof ISuspendedActivitySource) {
				return Messages.LocalWorkspaceChangesViewLabelProvider_4;
			}
		}
		if (element instanceof IRemoteActivity) {
			// The edit override is matched by identity, not equals, and wins over the change-set
			// label.
			if (activites != null) {
				for (IRemoteActivity activity : activites) {
					if (element == activity) {
						return editText;
					}
				}
			}
			IRemoteActivity activity = (IRemoteActivity)element;
			return getLabel(defaultLabels, activity);
		} else if (element instanceof ISourceChangeSet) {
			return getLabel(defaultLabels, (ISourceChangeSet)element);
		} else if (element instanceof IBaselineGroup) {
		    IBaselineGroup group = (IBaselineGroup) element;
			return BaselineWrapper.getLabel(group.getBaseline());
		} else if (element instanceof IRemoteChangeSummary) {
			IRemoteChangeSummary rcs = (IRemoteChangeSummary)element;
			IChangeSummary changeSummary = rcs.getChangeSummary();
			String text = rcs.getResourceName();
			// When the summary reports change type 16 the name goes through markupDate; a null
			// summary leaves the name plain.
			boolean ghost = changeSummary != null && changeSummary.isChangeType(16);
			if (ghost) {
				text = CustomTreeViewer.markupDate(text, customMarkup);
			}
			return text;
		} else if (element instanceof IShareable) {
			IShareable shareable = (IShareable)element;
			return shareable.getLocalPath().getName();
		} else if (element instanceof ILocalChange) {
			ILocalChange change = (ILocalChange)element;
			return change.getPath().getName();
		} else if (element instanceof IFileSystemWorkItem) {
		    IFileSystemWorkItem change = (IFileSystemWorkItem)element;
	        if (change.getWorkItem() == null) {
	            return change.getSummary();
	        }
		}
		if (element instanceof ISyncFolder) {
	        ISyncFolder folder = (ISyncFolder)element;
	        return folder.getPath();
		} else if (element instanceof ConflictItemNode) {
		    ConflictItemNode conflict = (ConflictItemNode)element;
		    return conflict.getResourceName(false);
		} else if (element instanceof ILogicalChange) {
		    ILogicalChange change = (ILogicalChange) element;
		    String [] path = change.getPathHint();
		    if (path.length > 0) {
		        return path[path.length - 1];
		    }
		    return ILogicalChange.UNKNOWN_PATH;
		} else if (element instanceof IUnresolvedSource) {
			return Messages.LocalWorkspaceChangesViewLabelProvider_5;
		} else if (element instanceof IUnresolvedFolder) {
			IUnresolvedFolder folder = (IUnresolvedFolder)element;
			return folder.getPath();
		} else if (element instanceof IUnresolvedItem) {
		    IUnresolvedItem item = (IUnresolvedItem)element;
			return item.getResourceName();
		} else if (element instanceof OslcLinkWrapper) {
			String text = null;
			OslcLinkWrapper wrapper = (OslcLinkWrapper) element;
			// Tries in turn: the resolved target's label from the inner provider, unless it is
			// just the target's toString; the wrapper's local description; the target URI; and
			// finally a fixed message.
			Object value = adaptOslcLinkWrapper(wrapper);
			if (value != null) {
				text = defaultLabels.getText(value);
			}
			if (text == null || text.equals(value.toString())) {
				text = wrapper.getLocalDescription();
			}
			if (text == null) {
				IURIReference ref = wrapper.getTargetRef();
				if (ref != null) {
					URI uri = ref.getURI();
					text = uri.toString();
				}
			}
			return text != null ? text : Messages.LocalWorkspaceChangesViewLabelProvider_7;
		} else if (element instanceof PortsNode) {
			String text = Messages.LocalWorkspaceChangesViewLabelProvider_PORTS_FOLDER_NODE_LABEL;
			// The four port container labels get busy markup while the shared port cache is being
			// updated.
			if (PortsCacheManager.getInstance().isUpdatingCache()) {
				text = CustomTreeViewer.markupBusy(text, customMarkup);
			}
			return text;
		} else if (element instanceof CurrentPortContainerNode) {
			String text = Messages.LocalWorkspaceChangesViewLabelProvider_CURRENT_PORT_FOLDER_NODE_LABEL;
			if (PortsCacheManager.getInstance().isUpdatingCache()) {
				text = CustomTreeViewer.markupBusy(text, customMarkup);
			}
			return text;
		} else if (element instanceof CurrentPortNode) {
			return defaultLabels.getText(element);
		} else if (element instanceof PortChangesContainerNode) {
			String text = Messages.LocalWorkspaceChangesViewLabelProvider_PORT_CHANGES_FOLDER_NODE_LABEL;
			if (PortsCacheManager.getInstance().isUpdatingCache()) {
				text = CustomTreeViewer.markupBusy(text, customMarkup);
			}
			return text;
		} else if (element instanceof VersionableChangeParentNode) {
			final VersionableChangeParentNode node = (VersionableChangeParentNode)element;
			final String[] pathHint = node.getPathHint();
			// A null path hint shows the missing-folder label; otherwise the hint is joined into a
			// path string by PortNodesUtil.
			return pathHint == null ? PortNodesUtil.MISSING_FOLDER_LABEL : PortNodesUtil.getPathString(pathHint, true);
		} else if (element instanceof VersionableChangeNode) {
			final VersionableChangeNode node = (VersionableChangeNode)element;
			return node.getName();
		} else if (element instanceof AbstractChangeDetailNode) {
			// Every change-detail node that reaches here is labelled by its own summary text.
			return ((AbstractChangeDetailNode)element).getChangeDetailSummary();
		} else if (element instanceof PendingPortsContainerNode) {
			String text = Messages.LocalWorkspaceChangesViewLabelProvider_PENDING_PORTS_CONTAINER_NODE_LABEL;
			if (PortsCacheManager.getInstance().isUpdatingCache()) {
				text = CustomTreeViewer.markupBusy(text, customMarkup);
			}
			return text;
		} else if (element instanceof PendingPortNode) {
			return defaultLabels.getText(element);
		}
		// Anything not handled above is labelled by the inner provider.
		return defaultLabels.getText(element);
	}
	
	/**
	 * Labels an activity through domainLabels with modifiable false, so neither the comment-only
	 * shortcut nor the placeholder branch in the main getLabel can apply.
	 */
	public static String getLabel(IRemoteActivity activity) {
		return getLabel(domainLabels, activity.getChangeSet(), activity.getWorkItems(), activity.getOslcLinks(), ownerOf(activity), false);
	}
	
	/**
	 * Unwraps model accessors to their model instance and uses the domain adapter's title, or a
	 * fixed message when no adapter is found.
	 */
	private static ILabelProvider domainLabels = new LabelProvider() {
		public String getText(Object element) {
			if (element instanceof IModelAccessor) {
				element = ((IModelAccessor)element).getModelInstance();
			}
			IDomainAdapter itemAdapter = DomainAdapterUtils.getDomainAdapter(element);
			if (itemAdapter != null) { 
	            return itemAdapter.generateTitle(element);
	        } else {
	            return Messages.LocalWorkspaceChangesViewLabelProvider_0;
	        }
		}
	};
	
	/**
	 * Outgoing and suspended activities count as modifiable; incoming ones do not.
	 */
	public static String getLabel(StandardLabelProvider defaultLabels, IRemoteActivity activity) {
		final boolean modifiable = (activity instanceof IOutgoingRemoteActivity || activity instanceof ISuspendedRemoteActivity);
		return getLabel(defaultLabels, activity.getChangeSet(), activity.getWorkItems(), activity.getOslcLinks(), ownerOf(activity), modifiable);
	}
		
	/**
	 * Labels a source change set through domainLabels, as not modifiable, with ownership taken
	 * from its remote activity.
	 */
	public static String getLabel(ILabelProvider defaultLabels, ISourceChangeSet sourceChangeSet) {
		return getLabel(domainLabels, sourceChangeSet.getChangeSet(), sourceChangeSet.getWorkItems(), sourceChangeSet.getOslcLinks(), ownerOf(sourceChangeSet), false);
	}

	/**
	 * Returns the target reference only when the link has been resolved; callers fall back to the
	 * local description when this is null.
	 */
	static Object adaptOslcLinkWrapper(OslcLinkWrapper wrapper) {
		if (wrapper.getResolvedTarget() == null) {
			return null;
		}
		return wrapper.getResolvedTargetRef();
	}

	/**
	 * Builds a change-set label. A null change set gives a fixed message. If the link-decoration
	 * preference is off and the set is modifiable and owned by the current user, only the comment
	 * or a placeholder is shown. Otherwise the first work item, or else the first OSLC link, is
	 * combined with the comment: a work item shown as "Task 12" and the comment "fix parser" give
	 * "Task 12 - fix parser". With no links the result is the comment or placeholder for an owned,
	 * modifiable set, else the full context label.
	 */
	public static String getLabel(ILabelProvider defaultLabels, IChangeSet changeSet, List<IFileSystemWorkItem> links, List<OslcLinkWrapper> wrappers, boolean ownerOf, boolean modifiable) {
		if (changeSet == null) {
			return Messages.LocalWorkspaceChangesViewLabelProvider_6;
		}
		String comment = changeSet.getComment();
		// Emptiness is tested before trimming, so a comment of only spaces counts as non-empty and
		// is appended as an empty string.
		boolean commentIsEmpty = comment.length() == 0;
		comment = comment.trim();
		final String enterACommentString = commentIsEmpty ? Messages.LocalWorkspaceChangesViewLabelProvider_8 : comment;
		// The shortcut applies only while the preference is off; with it on, links are still shown
		// for the user's own sets.
		if (!UiPlugin.getBooleanPreference("ACTIVITY_LINK_DECORATION") //$NON-NLS-1$
				&& modifiable && ownerOf) {
			return enterACommentString;
		}
		if (defaultLabels != null && (links.size() > 0 || wrappers.size() > 0)) {
			Object resolved = null;
			String defaultLabel = null;
			if (links.size() > 0) {
				// Work items take precedence over OSLC links, and only the first entry of either
				// list is used.
				resolved = links.get(0).getWorkItem();
			} else if (wrappers.size() > 0) {
				OslcLinkWrapper wrapper = wrappers.get(0);
				resolved = adaptOslcLinkWrapper(wrapper);
				defaultLabel = wrapper.getLocalDescription();
			}
			StringBuffer label = new StringBuffer();
			// With neither a resolved target nor a description the label is the comment alone, or
			// the placeholder when there is no comment.
			if (resolved == null && defaultLabel == null) {
				if (commentIsEmpty) {
					return enterACommentString;
				}
				label.append(comment);
			} else {
				String text = defaultLabel;
				if (resolved != null) {
					String resolvedText = defaultLabels.getText(resolved);
					// A resolved label equal to the object's toString is treated as no real label,
					// so the link description (possibly null) is kept.
					if (resolvedText != null && !resolvedText.equals(resolved.toString())) {
						text = resolvedText;
					}					
				}
				if (text != null) {
					label.append(text);
				}
				if (!commentIsEmpty) {
					if (text != null) {
						// The " - " separator is added only when there is text before the comment.
						label.append(" - "); //$NON-NLS-1$
					}
					label.append(comment);
				}
			}
			return label.toString();
		}
		if (modifiable && ownerOf) {
			return enterACommentString;
		}
		// Sets with no links that are not both modifiable and owned are shown by their full
		// context label.
		return ChangeSetLocationFactory.getFullContextLabel(changeSet);
	}
	
	/**
	 * Labels a change set with auditable links: the first link's domain title, plus " - " and the
	 * full context label when that is not empty; with no links, the context label alone.
	 */
	public static String getLabel(IChangeSet changeSet, List<IAuditable> links) {
		if (changeSet == null) {
			return Messages.LocalWorkspaceChangesViewLabelProvider_9;
		}
		String comment = ChangeSetLocationFactory.getFullContextLabel(changeSet);
		if (domainLabels != null && links.size() > 0) {
			return domainLabels.getText(links.get(0)) + (comment.equals("") ? "" : " - " + comment); //$NON-NLS-1$
		}
		return comment;
	}
	
	/**
	 * True only when the activity's modifier has the same item id as the contributor logged in to
	 * the local team repository; a null modifier gives false.
	 */
	private static boolean ownerOf(IRemoteActivity activity) {
		IContributor loggedInContributor = activity.getActivitySource().getModel().localTeamRepository().loggedInContributor();
		IContributor contributor = activity.getModifiedBy();
		if (contributor != null && contributor.sameItemId(loggedInContributor)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same ownership test for a source change set, taking the logged-in contributor from the
	 * repository of its remote activity.
	 */
	private static boolean ownerOf(ISourceChangeSet sourceChangeSet) {
		IContributor loggedInContributor = sourceChangeSet.getRemoteActivity().getActivitySource().getModel().localTeamRepository().loggedInContributor();
		IContributor contributor = sourceChangeSet.getModifiedBy();
		if (contributor != null && contributor.sameItemId(loggedInContributor)) {
			return true;
		}
		return false;
	}
}
