/*
 * Builds a FileState snapshot of a local shareable, so the disk copy can stand in as a state in
 * patch operations. create first gathers the path segment, the storage's modification date, the
 * resource type and the versionable handle. From these it derives a state id and a fallback type.
 * It then picks one of three FileState.create forms by type. Files carry content, encoding and
 * line-delimiter details, symbolic links carry their target and directory flag, and every other
 * type carries only path, date, properties and state id.
 */
package com.ibm.team.filesystem.rcp.core.internal.patches;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.IMetadataProperties;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.FileStorageInputStreamProvider;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.VersionablePathSegment;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FileStateFactory {

    public static FileState create(IShareable shareable,
            IProgressMonitor monitor) throws FileSystemException {
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        final VersionablePathSegment path = CoreShareablesUtil.getSegment(shareable, progress.newChild(25));
        final IFileStorage file = CoreShareablesUtil.getFileStorage(shareable);
        final Date date = new Date(file.getModificationStamp());
        
		ResourceType type = shareable.getResourceType(progress.newChild(25));
		StateId stateId = null;
		// exists reflects only whether the shareable itself reported a type, and !exists is passed
		// as the deleted flag to every FileState.create form. A type recovered later from the
		// versionable handle does not change it. Example: no local type but a handle for a file
		// gives type FILE with exists false, so the result is a file state marked deleted.
		boolean exists = type != null;
		IVersionableHandle versionableHandle = shareable
				.getVersionable(progress.newChild(25));
		if (versionableHandle != null) {
			// With a versionable, the state id is the deleted state of that item's id and type, so
			// the snapshot refers to the item but to no stored version of it.
			stateId = StateId.getDeletedState(versionableHandle.getItemType(),
					versionableHandle.getItemId());
			if (type == null) {
				type = ResourceType.getResourceType(versionableHandle);
			}
		}
		// Without a versionable, the deleted state of the null item is used, so stateId is never
		// null below.
		if (stateId == null) {
			stateId = StateId.getDeletedState(ItemId.getNullItem(ItemId
					.getNullItemType()));
		}
		if (type == null) {
			// Reached only when neither the shareable nor a versionable gives a type, so such
			// shareables take the default branch.
			type = ResourceType.FOLDER; // best guess
		}
        final IMetadataProperties metadataProperties = shareable.getMetadataProperties(progress.newChild(1));
		switch (type) {
        	case FILE: {
        		final boolean executable = shareable.isExecutable(progress.newChild(25));
        		final IContentProperties contentProperties = SharingManager.getInstance()
        				.getContentExaminer(shareable).findStoredProperties(shareable, progress.newChild(1));
        		// The options carry the stored line delimiter and encoding, so the input stream
        		// provider reads the file with the same settings reported in the FileState.
        		final IFileOptions options = new FileOptions(true, contentProperties.getLineDelimiter(), contentProperties.getEncoding(), shareable.getMetadataProperties(progress.newChild(5)).getCurrentProperties());
        		final FileStorageInputStreamProvider inputStreamProvider = FileStorageInputStreamProvider.create(options, file);
				return FileState.create(path, date, 
        				inputStreamProvider, 
        		        executable, 
        		        contentProperties.getMimeType(), 
        		        contentProperties.getLineDelimiter(), 
        		        contentProperties.isText(), 
        		        contentProperties.getEncoding(), 
        		        !exists, 
        		        metadataProperties.getCurrentProperties(), 
        		        stateId);
        	}
        	case SYMBOLIC_LINK: {
        		final FileStorageInputStreamProvider inputStreamProvider = FileStorageInputStreamProvider.createLink(file);
        		
        		// The cast requires the shareable to be a Shareable instance. When a FileItemInfo
        		// is present, it decides the directory-link flag before the storage's own link
        		// info is consulted.
        		FileItemInfo info = ((Shareable)shareable).getFileItemInfo(progress.newChild(5));
        		LinkInfo fileTargetInfo = file.getLinkInfo(progress.newChild(5));
        		Map<String,String> currentProperties = metadataProperties.getCurrentProperties();

        		boolean directoryLink = false;
        		if (info != null) {
        			directoryLink = info.isDirectoryLink();
        		}
        		else
        		if (fileTargetInfo!= null && fileTargetInfo.getType() == LinkType.DIRECTORY)
        			directoryLink = true;
        		// Missing link info yields a null target and, unless FileItemInfo says otherwise,
        		// a non-directory link.
        		String target = fileTargetInfo != null ? fileTargetInfo.getTarget() : null;
        		
				return FileState.create(path, date,
        				inputStreamProvider, 
        		        !exists, 
        		        currentProperties, 
        		        stateId,
        		        target,
        		        directoryLink);
        	}
        	default:
        		return FileState.create(path, date, !exists, metadataProperties.getCurrentProperties(), stateId);
        }
	}
}
