/*
 * Builds read-only editor inputs for a versioned file or symbolic link by copying the item's
 * content from the repository into a buffer. The static createInput entry points fetch the item,
 * wrap it as a FileState and load its content; if the server reports the content as deleted, a
 * substitute message is buffered in its place. createEditorInput returns the path-exposing
 * subclass when the buffer can adapt to a local File, and the plain class otherwise. Each input
 * keeps the buffer as its cached provider and also wraps it in an InputStreamStorage that editors
 * read through getStorage. asPathEditorInput copies that buffer again, disposes the old one and
 * returns a new input.
 */
package com.ibm.team.filesystem.ui.editor;

import com.ibm.team.filesystem.client.internal.ClientFileStateFactory;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.core.internal.streams.InputStreamStorage;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.repository.rcp.streams.ByteArrayInputStreamProvider;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.DisposableInputStreamProvider;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.internal.util.StateId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class RemoteFileEditorInput implements IWorkbenchAdapter, IStorageEditorInput {
    
	/**
	 * Fetching the item uses 5 of the 100 progress ticks and loading its content uses the other
	 * 95. Any item that is neither a file nor a symbolic link is rejected before content is read.
	 * The workspace name is set afterwards, and it counts in the tooltip, equals and hashCode.
	 */
	public static RemoteFileEditorInput createInput(ITeamRepository repo, StateId<? extends IVersionable> id, String workspaceName, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		IVersionable stateId = RepoFetcher.fetchItem(repo, id, monitor.newChild(5));
		if (!(stateId instanceof ISymbolicLink || stateId instanceof IFileItem)) {
			throw new IllegalArgumentException("Cannot create input for item other than file or symbolic link");
		}
		FileState fileState = ClientFileStateFactory.create(repo, stateId.getItemType(), stateId);
		RemoteFileEditorInput result = createInput(fileState, monitor.newChild(95));
		result.setWorkspaceName(workspaceName);
		return result;
	}
	
	/**
	 * An editor input whose contents are backed by a file on the local file system,
	 * exposed through {@link IPathEditorInput#getPath()}.
	 */
	public static class RemoteFileEditorInputWithPath extends RemoteFileEditorInput implements IPathEditorInput {

		/**
		 * Absolute path of the local file holding the buffered content; the constructor asserts it
		 * is not null.
		 */
		private final IPath path;
		private RemoteFileEditorInputWithPath (FileState fileState, IInputStreamProvider cachedInputStream, String encoding, IPath path) {
			super(fileState, cachedInputStream, encoding);
			Assert.isNotNull(path);
			this.path = path;
		}

		public IPath getPath() {
			return path;
		}

		/**
		 * @see com.ibm.team.filesystem.ui.editor.RemoteFileEditorInput#asPathEditorInput(org.eclipse.core.runtime.IProgressMonitor)
		 */
		public RemoteFileEditorInput asPathEditorInput(IProgressMonitor monitor) throws IOException {
			// Already backed by a path, so it returns itself without creating a buffer or
			// disposing this one.
			return this;
		}
	}
	
	/**
	 * Wraps the same provider as cachedInputStream, together with the encoding and the file name;
	 * getStorage hands it to editors.
	 */
	private InputStreamStorage storage;
	private String workspaceName;
	private FileState fileState;
	/**
	 * The buffer holding the content; asPathEditorInput disposes it, so the returned input takes
	 * this input's place.
	 */
	private IInputStreamProvider cachedInputStream;
	
	private RemoteFileEditorInput(FileState fileState, IInputStreamProvider cachedInputStream, String encoding) {
		Assert.isNotNull(fileState);
		this.fileState = fileState;
		this.cachedInputStream = cachedInputStream;
		storage = new InputStreamStorage(cachedInputStream, encoding, fileState.getPath().getName());
	}

	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}

	public Object[] getChildren(Object object) {
		return new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return getImageDescriptor();
	}

	public String getLabel(Object object) {
		return fileState.getPath().getName();
	}

	public Object getParent(Object object) {
		return null;
	}

	public IInputStreamProvider getInputStreamProvider() {
		return this.cachedInputStream;
	}

	public IStorage getStorage() throws CoreException {
		return storage;
	}

	/**
	 * Returning false, together with the null persistable below, means the workbench neither lists
	 * nor restores this input as a file.
	 */
	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJ_FILE"); //$NON-NLS-1$
	}

	public String getName() {
		return fileState.getPath().getName();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		// With a workspace name the tooltip is a message that binds the name and path; without one
		// it is just the path.
		if (workspaceName != null) {
			return NLS.bind(Messages.RemoteFileEditorInput_0, workspaceName, fileState.getPath());
		}
		return fileState.getPath().toString();
	}

	/**
	 * Only IWorkbenchAdapter is supported, and this object serves as that adapter; any other class
	 * gives null.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == IWorkbenchAdapter.class)
			return this;
		return null;
	}
	
	/**
	 * Only fileState and workspaceName are hashed, to match equals, so two separately loaded
	 * inputs for the same state and workspace hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fileState == null) ? 0 : fileState.hashCode());
		result = prime * result + ((workspaceName == null) ? 0 : workspaceName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class check means a path-backed input never equals a plain one, even for the
		// same state.
		if (getClass() != obj.getClass())
			return false;
		RemoteFileEditorInput other = (RemoteFileEditorInput) obj;
		if (fileState == null) {
			if (other.fileState != null)
				return false;
		} else if (!fileState.equals(other.fileState))
			return false;
		if (workspaceName == null) {
			if (other.workspaceName != null)
				return false;
		} else if (!workspaceName.equals(other.workspaceName))
			return false;
		return true;
	}

	/**
	 * Reading the stream and buffering it each take 50 of 100 ticks. Any IOException that escapes
	 * becomes a TeamRepositoryException.
	 */
	public static RemoteFileEditorInput createInput(FileState fileState, IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			String extension = fileState.getPath().getFileExtension();
			IInputStreamProvider provider = fileState.getContents();
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
			String encoding = fileState.getCharacterEncoding();
			DisposableInputStreamProvider buffer;
			// The inner finally closes this stream whether buffering succeeds, is substituted or
			// fails.
			InputStream in = provider.getInputStream(new SubProgressMonitor(subMonitor,50));
			try {
				buffer = TemporaryOutputStream.createLocalBuffer(in, extension, false, new SubProgressMonitor(subMonitor,50));
			} catch (IOException e) {
				// Only deleted content gets a substitute; any other IOException is rethrown here
				// and wrapped by the outer catch.
				if (e.getCause() instanceof VersionedContentDeleted) {
					// Create a pseudo input stream that contains the substitute text
					String msg = Messages.RemoteFileEditorInput_1;
					byte []bytes = null;
					// The file's own encoding is tried first, with REPORT actions, so text it
					// cannot represent throws and leaves bytes null instead of being silently
					// replaced.
					if (encoding != "") { //$NON-NLS-1$
						try {
							Charset charset = Charset.forName(encoding);
							if (charset.canEncode()) {
								CharsetEncoder encoder = charset.newEncoder()
									.onMalformedInput(CodingErrorAction.REPORT)
									.onUnmappableCharacter(CodingErrorAction.REPORT);
								ByteBuffer result = encoder.encode(CharBuffer.wrap(msg));
								// The limit of the encoded buffer is the number of bytes produced,
								// so exactly that many are copied out.
								bytes = new byte[result.limit()];
								result.get(bytes);
							}
						} catch (UnsupportedCharsetException e1) {
							//use a totally different encoding if the encoding fails
						} catch (IllegalCharsetNameException e1) {
							//use a totally different encoding if the encoding fails
						} catch (MalformedInputException e1) {
							//use a totally different encoding if the encoding fails
						} catch (UnmappableCharacterException e1) {
							//use a totally different encoding if the encoding fails
						} 
					}
					// Reached when the charset is unknown, cannot encode, or rejected the message.
					// Switching encoding to UTF-8 keeps the storage decoding the bytes with the
					// charset they were written in.
					if (bytes == null) {
						encoding= "UTF-8"; //$NON-NLS-1$
						bytes = msg.getBytes(encoding);
					}
					buffer = new ByteArrayInputStreamProvider(bytes);
				} else {
					throw e;
				}
			} finally {
				in.close();
			}
			return createEditorInput(fileState, buffer, encoding);
		} catch (IOException e1) {
			throw new TeamRepositoryException("Unable to load input", e1);
		} finally {
			// Marks the caller's monitor done on every exit path, including exceptions; a null
			// monitor is skipped.
			if (monitor != null) {
				monitor.done();
			}
		}
	}


	private static RemoteFileEditorInput createEditorInput(FileState fileState, DisposableInputStreamProvider buffer, String encoding) {
		IPath path = getPath(buffer);
		if (path != null) {
			return new RemoteFileEditorInputWithPath(fileState, buffer, encoding, path);
		}
		return new RemoteFileEditorInput(fileState, buffer, encoding);
	}

	/**
	 * Gives null unless the buffer is IAdaptable and adapts to a File; otherwise gives that file's
	 * absolute path.
	 */
	private static IPath getPath(DisposableInputStreamProvider buffer) {
		if (buffer instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable)buffer;
			Object adapted = adaptable.getAdapter(File.class);
			if (adapted instanceof File) {
				File file = (File)adapted;
				return new Path(file.getAbsolutePath());
			}
		}
		return null;
	}
	
	/**
	 * @return an editor input whose contents are buffered on disk, exposing an {@link IPath} when the buffer is a local file
	 */
	public RemoteFileEditorInput asPathEditorInput(IProgressMonitor monitor) throws IOException {
		// Half the ticks go to opening the current buffer and half to copying it. The charset is
		// taken from the storage, so a UTF-8 fallback carries over. The old buffer is disposed
		// only after it has been copied.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		DisposableInputStreamProvider diskBuffer = TemporaryOutputStream.createLocalBuffer(cachedInputStream.getInputStream(new SubProgressMonitor(subMonitor, 50)), fileState.getPath().getFileExtension(),true, new SubProgressMonitor(subMonitor, 50));
		dispose(cachedInputStream);
		return createEditorInput(fileState, diskBuffer, storage.getCharset());
	}

	/**
	 * Only DisposableInputStreamProvider instances are disposed. An IOException is logged rather
	 * than thrown, so asPathEditorInput still returns the new input.
	 */
	private void dispose(IInputStreamProvider provider) {
		if (provider instanceof DisposableInputStreamProvider) {
			DisposableInputStreamProvider disp = (DisposableInputStreamProvider) provider;
			try {
				disp.dispose();
			} catch (IOException e) {
				StatusUtil.log(this, e);
			}
		}
	}
}
