/*
 * Base for diagram nodes that track their incoming and outgoing connections in two sets. Each set
 * is guarded by synchronizing on the set itself, and the getters hand out copies taken under that
 * lock, so callers can iterate without holding it. Connections change through the INCOMING and
 * OUTGOING property ids, using a two-element array of collections to add and to remove. These
 * methods update only this node's side of a connection.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.model;

import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FlowVisNode
	extends FlowVisModel
	implements Serializable {

	private static final long serialVersionUID = -7608320419910630839L;

	private Set<FlowVisConnection> outgoing;
	private Set<FlowVisConnection> incoming;

	protected FlowVisNode() {
		super();
		outgoing = new HashSet<FlowVisConnection>();
		incoming = new HashSet<FlowVisConnection>();
	}

	public boolean hasConnection(FlowVisNode target) {
		// Compares each outgoing connection's target with equals, so only edges leaving this node
		// count; incoming edges from target are not checked.
		synchronized (outgoing) {
			for (FlowVisConnection c : outgoing) {
				if (c.getTarget().equals(target)) {
					return true;
				}
			}
		}
		return false;
	}

	protected void addOutgoing(FlowVisConnection connection) {
		synchronized (outgoing) {
			outgoing.add(connection);
		}
	}

	protected void removeOutgoing(FlowVisConnection connection) {
		synchronized (outgoing) {
			outgoing.remove(connection);
		}
	}

	protected void addIncoming(FlowVisConnection connection) {
		synchronized (incoming) {
			incoming.add(connection);
		}
	}

	protected void removeIncoming(FlowVisConnection connection) {
		synchronized (incoming) {
			incoming.remove(connection);
		}
	}

	public List<FlowVisConnection> getIncoming() {
		synchronized (incoming) {;
			// Copied while holding the lock, so the returned list is a snapshot that later adds
			// and removes do not alter.
			return new ArrayList<FlowVisConnection>(incoming);
		}
	}

	public List<FlowVisConnection> getOutgoing() {
		synchronized (outgoing) {
			return new ArrayList<FlowVisConnection>(outgoing);
		}
	}

	@Override
	protected void setPropertyValue2(Object id, Object value) {
		PropertyId pid = FlowVisUtil.filter(PropertyId.class, id);
		if (pid == null) {
			return;
		}
		switch (pid) {
		case INCOMING:
			// Element 0 holds connections to add and element 1 those to remove, both non-null.
			// Elements that are not connections are skipped, and adds run before removes, so a
			// connection in both ends up absent.
			if (value instanceof Collection[]) {
				@SuppressWarnings("rawtypes")
				Collection[] addRemove = (Collection[]) value;
				@SuppressWarnings("rawtypes")
				Collection toAdd = (Collection) addRemove[0];
				@SuppressWarnings("rawtypes")
				Collection toRemove = (Collection) addRemove[1];
				for (Object o : toAdd) {
					if (o instanceof FlowVisConnection) {
						FlowVisConnection connection = (FlowVisConnection) o;
						addIncoming(connection);
					}
				}
				for (Object o : toRemove) {
					if (o instanceof FlowVisConnection) {
						FlowVisConnection connection = (FlowVisConnection) o;
						removeIncoming(connection);
					}
				}
			}
			break;
		case OUTGOING:
			// Same convention as INCOMING, applied to the outgoing set.
			if (value instanceof Collection[]) {
				@SuppressWarnings("rawtypes")
				Collection[] addRemove = (Collection[]) value;
				@SuppressWarnings("rawtypes")
				Collection toAdd = (Collection) addRemove[0];
				@SuppressWarnings("rawtypes")
				Collection toRemove = (Collection) addRemove[1];
				for (Object o : toAdd) {
					if (o instanceof FlowVisConnection) {
						FlowVisConnection connection = (FlowVisConnection) o;
						addOutgoing(connection);
					}
				}
				for (Object o : toRemove) {
					if (o instanceof FlowVisConnection) {
						FlowVisConnection connection = (FlowVisConnection) o;
						removeOutgoing(connection);
					}
				}
			}
			break;
		}
	}
	
	@Override
	public Object getPropertyValue(Object id) {
		// Ids that are not this class's PropertyId return null; each known id returns a fresh copy
		// of its set.
		PropertyId pid = FlowVisUtil.filter(PropertyId.class, id);
		if (pid == null) {
			return null;
		}
		switch (pid) {
		case INCOMING:
			return getIncoming();
		case OUTGOING:
			return getOutgoing();
		}
		return null;
	}

	public enum PropertyId {
		INCOMING,
		OUTGOING
	}
}
