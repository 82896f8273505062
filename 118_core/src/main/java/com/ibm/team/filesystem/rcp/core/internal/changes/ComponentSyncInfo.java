/*
 * Pairs a component with the local connection that holds it and the remote connection it is
 * synchronized against. When no remote is given, the remote defaults to a facade over the local
 * connection. Equality and hashing combine all three, so instances can act as map keys or set
 * members. The patch and accept-queue helpers require the local side to be a workspace connection.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.ICurrentPatch;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

public class ComponentSyncInfo{
	IComponent component;
	IConnection local;
	ConnectionFacade remote;

	/**
	 * Component and local must be non-null or the Assert fails; a null remote is replaced here.
	 */
	public ComponentSyncInfo(IComponent component, IConnection local, ConnectionFacade remote) {
		Assert.isNotNull(component);
		Assert.isNotNull(local);
		this.component = component;
		this.local = local;
		if(remote == null){
			this.remote = new ConnectionFacade(local);
		}else{
			this.remote = remote;
		}
	}

	public IComponent getComponent() {
		return component;
	}

	public IConnection getLocal() {
		return local;
	}

	public ConnectionFacade getRemote() {
		return remote;
	}
	
	/**
	 * Component is matched by item id, local by reference and remote by equals.
	 */
	@Override
	public boolean equals(Object object) {
		if(object == this){
			return true;
		}
		if( !(object instanceof ComponentSyncInfo)){
			return false;
		}
		ComponentSyncInfo other = (ComponentSyncInfo)object;
		if(other.component.sameItemId(component) && other.local == local && other.remote.equals(remote)){
			return true;
		}
		return false;
	}
	
	/**
	 * XORs the component hash with the local and remote hashes, skipping any that are null.
	 */
	@Override
	public int hashCode() {
		int hash = component.hashCode();
		if(local != null){
			hash ^= local.hashCode();
		}
		if(remote != null){
			hash ^= remote.hashCode();
		}
		return hash;
	}

	/**
	 * Throws IllegalStateException naming both the connection and the component when local is not
	 * a workspace, for example a baseline connection.
	 */
	public IWorkspaceConnection getLocalWorkspaceConnection(){
		if(!(local instanceof IWorkspaceConnection)){
			throw new IllegalStateException(NLS.bind("Connection {0} for synchronization of component {1} is not a workspace" ,local.getName(), component.getName()));
		}
		return (IWorkspaceConnection)local;
	}
	
	/**
	 * True when the remote facade describes the local connection itself, which is the kind of
	 * facade the constructor builds from a null remote.
	 */
	public boolean isPrivateCollaboration() {
		return getRemote().describesConnection(getLocal());
	}

	public ICurrentPatch getCurrentPatch() {
		return getLocalWorkspaceConnection().getCurrentPatch(getComponent());
	}

	/**
	 * A component missing from the workspace reports a queue size of 0 instead of failing, but a
	 * non-workspace local still throws IllegalStateException.
	 */
	public long getAcceptQueueSize() {
		try {
			return getLocalWorkspaceConnection().getAcceptQueueSize(getComponent());
		} catch (ComponentNotInWorkspaceException e) {
			return 0;
		}
	}

}
