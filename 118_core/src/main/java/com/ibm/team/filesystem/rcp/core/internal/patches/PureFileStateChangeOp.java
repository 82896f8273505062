/*
 * Represents a change between two repository states of a file item and serves both contents for
 * patching. Each content stream is fetched from the repository on first use, copied into a local
 * buffer and cached in a soft reference, so memory pressure can drop it and a later call fetches
 * it again. copy shares the cached buffers by raising their reference count, and dispose releases
 * whichever buffers are still reachable. File states, line delimiters and content-change checks
 * come from the fetched file items, falling back to the superclass when a state is not a file
 * item.
 */
package com.ibm.team.filesystem.rcp.core.internal.patches;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.ClientFileStateFactory;
import com.ibm.team.filesystem.client.internal.FileContentInputStreamProvider;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.rcp.core.patches.PatchOp;
import com.ibm.team.internal.repository.rcp.streams.EmptyInputStreamProvider;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.DisposableInputStreamProvider;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.repository.rcp.core.preferences.SerializationContext;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.core.utils.StreamReference;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class PureFileStateChangeOp extends PureStateChangeOp {
    /**
     * Cached after-content buffer. The SoftReference itself is never null, but its referent is
     * null before the first fetch and after collection.
     */
    private SoftReference<StreamReference> afterStream;

    private SoftReference<StreamReference> beforeStream;

    public PureFileStateChangeOp(ITeamRepository repository,
        ItemId<IComponent> component, StateId<IVersionable> before,
        StateId<IVersionable> after, VersionablePath knownPathSegments) {
        super(repository, component, before, after, knownPathSegments);
        afterStream = new SoftReference<StreamReference>(null);
        beforeStream = new SoftReference<StreamReference>(null);
    }

    public PureFileStateChangeOp(SerializationContext ctxt,
        IProgressMonitor monitor) throws TeamRepositoryException {
        super(ctxt, monitor);
        afterStream = new SoftReference<StreamReference>(null);
        beforeStream = new SoftReference<StreamReference>(null);
    }

    @Override
    public IInputStreamProvider getAfterStream(IProgressMonitor monitor)
        throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // A cached StreamReference is returned as is; only a missing one triggers the repository
        // fetch below.
        IInputStreamProvider afterStream = this.afterStream.get();
        if (afterStream == null) {
            IFileItem afterItem;
            try {
                afterItem = getAfterFileItem(progress.newChild(20));
            } catch (TeamRepositoryException e) {
                throw new FileSystemException(e);
            }
            if (afterItem == null) {
                // When the after state does not resolve to a file item, an empty stream stands in,
                // so callers always receive a provider.
                afterStream = EmptyInputStreamProvider.getDefault();
            } else {
                try {
                    // The remote content is copied into a local buffer, so repeated reads do not
                    // go back to the repository.
                    afterStream = TemporaryOutputStream
                        .createLocalBuffer(new FileContentInputStreamProvider(
                            getRepository(), afterItem, afterItem.getContent()),
                            null);
                } catch (IOException exception) {
                    throw new FileSystemException(exception);
                }
            }
        }
        // The cache is replaced on every call, wrapping whichever provider is returned, whether it
        // was cached or freshly buffered.
        this.afterStream = new SoftReference<StreamReference>(StreamReference
            .create(afterStream));
        return afterStream;
    }

    @Override
    public IInputStreamProvider getBeforeStream(IProgressMonitor monitor)
        throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Mirrors getAfterStream for the before state, with the same empty-stream fallback and
        // cache replacement.
        IInputStreamProvider beforeStream = this.beforeStream.get();
        if (beforeStream == null) {
            IFileItem beforeItem;
            try {
                beforeItem = getBeforeFileItem(progress.newChild(20));
            } catch (TeamRepositoryException e) {
                throw new FileSystemException(e);
            }
            if (beforeItem == null) {
                beforeStream = EmptyInputStreamProvider.getDefault();
            } else {
                try {
                    beforeStream = TemporaryOutputStream
                        .createLocalBuffer(new FileContentInputStreamProvider(
                            getRepository(), beforeItem, beforeItem
                                .getContent()), null);
                } catch (IOException exception) {
                    throw new FileSystemException(exception);
                }
            }
        }
        this.beforeStream = new SoftReference<StreamReference>(StreamReference
            .create(beforeStream));
        return beforeStream;
    }

    @Override
    public void dispose() {
        // Only buffers still held by the soft references are disposed; collected ones come back as
        // null and fail the instanceof check.
        disposeStream(beforeStream.get());
        disposeStream(afterStream.get());
    }
    
    private void disposeStream(IInputStreamProvider provider) {
        if (provider instanceof DisposableInputStreamProvider){
            DisposableInputStreamProvider prov = (DisposableInputStreamProvider) provider;
            try {
                prov.dispose();
            } catch (IOException e ) {
                // Failures are logged rather than thrown, so disposing the before stream never
                // stops the after stream from being disposed.
                StatusUtil.log(this, e);
            }
        }
    }

    @Override
    public PatchOp copy() {
        PureFileStateChangeOp result = new PureFileStateChangeOp(getRepository(),
            getComponent(), getBeforeState(), getAfterState(), getKnownPathSegments());
        // Instead of refetching, the copy shares each cached buffer through incRef, so the copy
        // and this op each hold a counted reference.
        result.beforeStream = copySoftRef(beforeStream);
        result.afterStream = copySoftRef(afterStream);
        return result;
    }
    
    private SoftReference<StreamReference> copySoftRef(SoftReference<StreamReference> toCopy) {
        StreamReference sr = toCopy.get();
        // A cleared cache copies as an empty soft reference, leaving the copy to fetch content on
        // demand.
        if (sr==null)
            return new SoftReference<StreamReference>(null);
        return new SoftReference<StreamReference>(sr.incRef());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The cached streams are not part of the identity, so they are not compared.
        return true;
    }

	@Override
	public boolean hasContentChange(SubMonitor progress) throws TeamRepositoryException {
		progress.setWorkRemaining(2);
		// Remaining work is reset to two units, one for fetching each state.
		IFileItem beforeFileItem = getBeforeFileItem(progress.newChild(1));
		IFileItem afterFileItem = getAfterFileItem(progress.newChild(1));
		// A state that is not a file item counts as a content change unless both states lack one.
		if (beforeFileItem == null || afterFileItem == null)
			return beforeFileItem != afterFileItem;
		// With two file items, only their content objects are compared, through sameContent.
		return ! beforeFileItem.getContent().sameContent(afterFileItem.getContent());
	}

	@Override
	public FileState getBeforeState(FileState currentState,
			IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		SubMonitor sub = SubMonitor.convert(monitor, 40);
		IFileItem fileItem = getBeforeFileItem(sub.newChild(20));
		if( fileItem == null ){
			// A state that is not a file item is built by the superclass from the given current
			// state.
			return super.getBeforeState(currentState, sub.newChild(20));
		}
		// Otherwise the state is rebuilt from the fetched file item through
		// ClientFileStateFactory.
		return ClientFileStateFactory.create(getRepository(), fileItem.getItemType(), fileItem);
	}

	@Override
	public FileState getAfterState(FileState currentState,
			IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		SubMonitor sub = SubMonitor.convert(monitor, 40);
		IFileItem fileItem = getAfterFileItem(sub.newChild(20));
		if( fileItem == null ){
			return super.getAfterState(currentState, monitor);
		}
		return ClientFileStateFactory.create(getRepository(), fileItem.getItemType(), fileItem);
	}
	
	@Override
	protected FileLineDelimiter getAfterLineDelimiter(IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor sub = SubMonitor.convert(monitor, 20);
		IFileItem fileItem = getAfterFileItem(sub.newChild(20));
		if( fileItem == null )
			return FileLineDelimiter.LINE_DELIMITER_NONE;

		// Missing items and non-text content types both report no line delimiter; only text
		// content exposes the delimiter stored with it.
		String contentType = fileItem.getContentType();
		if (FileState.isTextType(contentType))
			return fileItem.getContent().getLineDelimiter();
		return FileLineDelimiter.LINE_DELIMITER_NONE;
	}
	
	@Override
	protected FileLineDelimiter getBeforeLineDelimiter(IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor sub = SubMonitor.convert(monitor, 20);
		IFileItem fileItem = getBeforeFileItem(sub.newChild(20));
		if( fileItem == null )
			return FileLineDelimiter.LINE_DELIMITER_NONE;

		// Same rule as getAfterLineDelimiter, applied to the before state.
		String contentType = fileItem.getContentType();
		if (FileState.isTextType(contentType))
			return fileItem.getContent().getLineDelimiter();
		return FileLineDelimiter.LINE_DELIMITER_NONE;
	}
}
