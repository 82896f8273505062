/*
 * Identifies an item inside a component by item type, item UUID and component UUID, through
 * SiloedItemId, and adds a component name, a slash-separated path and that path's base name. These
 * are used for display, containment tests and load requests. The constructors fill these fields
 * from wrappers, ancestor reports, versionable handles or explicit strings. A null or empty name
 * marks the item as a component root, which changes both getTargetProjectName and requestLoad. The
 * private subclass built from an out-of-sync share instead requests a load into the share's
 * existing sandbox path.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.rcp.ui.internal.util.PathUtils;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.Collections;
import java.util.List;

public class NamedSiloedItem extends SiloedItemId<IFolder> {

	private String componentName;
	private String name;
	/**
	 * fqName is the path inside the component and name is its last segment; setPath and the string
	 * constructors keep the two in step.
	 */
	private String fqName;

	/**
	 * A subclass of NamedSiloedItem which also has the information for
	 * a share.
	 */
	private static class NamedSiloedItemWithShare extends NamedSiloedItem {

		private final IShare share;

		/**
		 * A null path is passed, so name and fqName stay null and isComponentRoot reports true for
		 * this item; only the identity and the component name come from the sharing descriptor.
		 */
		public NamedSiloedItemWithShare(IShare share) {
			// Initialize the information about this item based on the share
			super(
					share.getSharingDescriptor().getComponentName(),
					share.getSharingDescriptor().getComponent().getItemId(),
					share.getSharingDescriptor().getRootVersionable().getItemId(),
					null);
			this.share = share;
		}

		/* (non-Javadoc)
		 * @see com.ibm.team.filesystem.ide.ui.internal.wizards.load.NamedSiloedItem#requestLoad(com.ibm.team.filesystem.ide.ui.internal.wizards.load.LoadOperationInput)
		 */
		public void requestLoad(LoadOperationInput loadOperationInput) {

			/*
			 * Get the info for the share including name, stream, and component/folder
			 */
			ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();

			/*
			 * Create and add a request to load into this container as the specified name
			 */
			loadOperationInput.getLoadOperation().requestLoadAs(
					this.share.getSandbox(),    // The sandbox of the share
					this.share.getPath().removeLastSegments(1), // The path in the sandbox to containing the share
					this.share.getPath().getName(),         // The name in the sandbox of the share
					loadOperationInput.getWorkspaceConnection(), // The target workspace connection to load from
					sharingDescriptor.getComponent(),      // The component handle for the share
					sharingDescriptor.getRootVersionable(), // The container handle for the share
					true);
		}

	}

	public static NamedSiloedItem createFor(IComponent component, AbstractFileSystemItemWrapper fileOrFolder){
		return new NamedSiloedItem(component, fileOrFolder);
	}
	
	public static NamedSiloedItem createFor(IComponent component, IVersionableHandle root, String path) {
		return new NamedSiloedItem(component, root, path);
	}
	
	public static NamedSiloedItem createFor(IShareOutOfSync shareOutOfSync) {
		return new NamedSiloedItemWithShare(shareOutOfSync.getShare());
	}
	
	/**
	 * Returns the second-to-last pair of the report, so the report needs at least two pairs or get
	 * throws.
	 */
	public static INameItemPair getProjectFolder(IAncestorReport ancestorReport) {
		List<INameItemPair> pairs = ancestorReport.getNameItemPairs();
		return pairs.get(pairs.size()-2); // second to last
	}
	
	/**
	 * The item type defaults to folder; the names stay null, so the item counts as a component
	 * root until setPath fills them.
	 */
	public NamedSiloedItem(UUID folderUUID, UUID componentID) {
		super(IFolder.ITEM_TYPE, folderUUID, componentID);
	}
	
	public NamedSiloedItem(IItemType type, UUID folderUUID, UUID componentID) {
		super(type, folderUUID, componentID);
	}
	
	public NamedSiloedItem(IComponent component, AbstractFileSystemItemWrapper folder) {
		super(folder.getFileItem().getItemType(), folder.getFileItem().getItemUUID(), component.getItemId());
		
		this.componentName = component.getName();
		this.name = folder.getName();
		this.fqName = folder.getFQName();
	}
	
	/**
	 * The first and last pairs are skipped, and exactly two pairs mean the component root with
	 * empty names. Example: pairs named root, src, util, X give fqName "src/util", and name comes
	 * from the pair at index 2, here util.
	 */
	public NamedSiloedItem(IComponent component, IAncestorReport ancestorReport) {
		this(getProjectFolder(ancestorReport).getItem().getItemId(), component.getItemId());
		List<INameItemPair> pairs = ancestorReport.getNameItemPairs();
		if (pairs.size() == 2) { // root folder
			this.name = "";//$NON-NLS-1$
			this.fqName = "";//$NON-NLS-1$
		} else {
			StringBuilder sb = new StringBuilder();
			for(int i = 1; i < pairs.size() - 1; i++) { // skip the first and last elements
				INameItemPair nameItemPair = pairs.get(i);
				String segment = nameItemPair.getName();
				if (i > 1)
					sb.append('/');
				sb.append(segment);
			}
			this.name = getProjectFolder(ancestorReport).getName();
			this.fqName = sb.toString();
		}
		this.componentName = component.getName();
	}
	
	/**
	 * The full path and the base name are both set to folderName.
	 */
	public NamedSiloedItem(IComponent component, String folderName, IVersionableHandle folder) {
		this(folder.getItemType(), folder.getItemId(), component.getItemId());
		this.componentName = component.getName();
		this.name = folderName;
		this.fqName = folderName;
	}

	/**
	 * name is derived from fqName with PathUtils.getBaseName; a null fqName leaves name null,
	 * which makes isComponentRoot true.
	 */
	public NamedSiloedItem(String componentName, UUID componentUuid, UUID folderUUID, String fqName) {
		this(folderUUID, componentUuid);
		this.componentName = componentName;
		this.fqName = fqName;
		if (fqName != null) {
			this.name = PathUtils.getBaseName(fqName);
		}
	}

	public NamedSiloedItem(IItemType type, String componentName, UUID componentUuid, UUID folderUUID,
			String fqName) {
		this(type, folderUUID, componentUuid);
		this.componentName = componentName;
		this.fqName = fqName;
		if (fqName != null) {
			this.name = PathUtils.getBaseName(fqName);
		}
	}
	
	/**
	 * Reached only through the matching createFor factory.
	 */
	private NamedSiloedItem(IComponent component, IVersionableHandle root, String path) {
		super(root.getItemType(), root.getItemId(), component.getItemId());
		this.componentName = component.getName();
		this.name = PathUtils.getBaseName(path);
		this.fqName = path;
	}
	
	public String getComponentName() {
		return this.componentName;
	}

	public String getName() {
		return this.name;
	}

	public String getFQName() {
		return this.fqName;
	}
	
	/**
	 * Keeps name in step with the new path; a null path clears fqName but leaves the previous name
	 * in place.
	 */
	public void setPath(String path) {
		this.fqName = path;
		if (fqName != null) {
			this.name = PathUtils.getBaseName(fqName);
		}
	}

	/**
	 * The component UUIDs must match before the paths are compared, so equal paths in different
	 * components are never related.
	 */
	public boolean isParentOf(NamedSiloedItem other) {
		if (other.getComponentUUID().equals(this.getComponentUUID())) {
			if (PathUtils.isParentFolder(this.fqName, other.getFQName())) {
				return true;
			}
		}
		return false;
	}

	public boolean isContainedInComponent(IComponent component) {
		return this.getComponentUUID().equals(component.getItemId());
	}

	/**
	 * A component root has no folder name, so the component name serves as the project name.
	 */
	public String getTargetProjectName() {
		if (isComponentRoot()) {
			return this.getComponentName();
		}
		return this.getName();
	}

	/**
	 * A null name and an empty name both count as the root; the empty case comes from the
	 * ancestor-report constructor when the report has two pairs.
	 */
	public boolean isComponentRoot() {
		if (this.name == null || this.getName().length() == 0) {
			return true;
		}
		return false;
	}

	public boolean isChildOf(String path) {
		return PathUtils.isParentFolder(path, this.getFQName());
	}
	
	/**
	 * The cast assumes toHandle returns a folder handle, the case isFolder reports.
	 */
	public IFolderHandle toFolderHandle(){
		return (IFolderHandle) toHandle();
	}
	
	public boolean isFolder(){
		return getItemType().equals(IFolder.ITEM_TYPE);
	}
	public boolean isFile(){
		return getItemType().equals(IFileItem.ITEM_TYPE);
	}

	/**
	 * Create and add a request to load into this container as the same name
	 * @param loadOperationInput
	 */
	public void requestLoad(LoadOperationInput loadOperationInput) {
		// A component root is requested as a new entry named after the component at the sandbox
		// root; any other item goes through loadOperationInput.requestLoad for its component, with
		// a one-element list.
		if (this.isComponentRoot()) {
			ILocation sandboxPath = loadOperationInput.getSandboxPath();
			if (sandboxPath == null) {
				// Quietly ignore a missing sandbox
				return;
			}
			ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(sandboxPath, false);
			loadOperationInput.getLoadOperation().requestLoadAs(
					sandbox,
					RelativeLocation.EMPTY_LOCATION,
					this.getComponentName(),
					loadOperationInput.getWorkspaceConnection(),
					this.getComponentHandle(),
					this.toHandle());
		}
		else {
			loadOperationInput.requestLoad(this.getComponentHandle(), Collections.singletonList(this.toHandle()));
		}
	}

	/**
	 * Returns a plain SiloedItemId for the same item and component.
	 */
	@SuppressWarnings("unchecked")
	public SiloedItemId<IFolder> asSiloedItem() {
		// The folder item type is always used, even when this item was created with a file item
		// type.
		return new SiloedItemId<IFolder>(IFolder.ITEM_TYPE, this.getItemUUID(), this.getComponentUUID());
	}
}
