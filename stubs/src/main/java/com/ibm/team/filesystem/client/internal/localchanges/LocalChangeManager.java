/*
 * Stand-in for the file-system client library's LocalChangeManager singleton. The real one rescans the sandbox on
 * disk for changed files; this stand-in keeps, per shareable, the last refresh asked for (its type), which is what
 * the callers here hand it after an external tool may have changed a file.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.IShareable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class LocalChangeManager implements ILocalChangeManager {

	private static final LocalChangeManager INSTANCE = new LocalChangeManager();

	private final Map<IShareable, RefreshType> refreshed = new ConcurrentHashMap<IShareable, RefreshType>();

	public static LocalChangeManager getInstance() {
		return INSTANCE;
	}

	public void refreshChanges(IShareable shareable, RefreshType type, IProgressMonitor monitor) throws FileSystemException {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		if (shareable == null) {
			throw new FileSystemException("No shareable to refresh"); //$NON-NLS-1$
		}
		refreshed.put(shareable, type);
	}

	/** The last refresh type asked for this shareable, or null. */
	public RefreshType getLastRefresh(IShareable shareable) {
		return refreshed.get(shareable);
	}
}
