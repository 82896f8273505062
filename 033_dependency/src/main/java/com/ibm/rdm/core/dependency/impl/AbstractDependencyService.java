/*
 * Keeps the listener registry shared by dependency services, while subclasses compute affected
 * paths and manage their cache.
 */
package com.ibm.rdm.core.dependency.impl;

import com.ibm.rdm.core.dependency.IDependencyListener;
import com.ibm.rdm.core.dependency.IDependencyService;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;

public abstract class AbstractDependencyService implements IDependencyService {

	/**
	 * Protected so subclasses can notify registered listeners.
	 */
	protected ListenerList listeners = new ListenerList();

	public abstract IPath[] getAllAffected(IPath[] paths);

	public abstract void flush();

	public void addDependencyListener(IDependencyListener listener) {
		// ListenerList ignores a listener already added, so adding one twice does not double its
		// notifications.
		listeners.add(listener);		
	}

	public void removeDependencyListener(IDependencyListener listener) {
		listeners.remove(listener);
	}
	
}
