/*
 * Stand-in for com.tivoli.twg.libs.ServiceNode of the systems-management server's libraries, which can't be had.
 * A named end point that sends commands to other service nodes and receives them.
 * The real one talks to the server across the network; this one delivers in the same process: a
 * created node is entered in a table under its name, and SendCommand hands the command to the
 * node of that name. When no node of that name exists (no server runs here), the command comes
 * back with return code NO_SUCH_DESTINATION.
 */
package com.tivoli.twg.libs;

import java.util.HashMap;
import java.util.Map;

public class ServiceNode {

	/** Return code of a command whose destination service node does not exist. */
	public static final long NO_SUCH_DESTINATION = 4097L;

	private static final Map nodes = new HashMap();
	private static int anonymous = 0;
	private static ServiceNodeFactory factory = new ServiceNodeLocalImplFactory();

	private final String name;
	private boolean created;
	private volatile boolean closed;
	private CommandReceivedListener defaultListener;

	public ServiceNode() throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
		this(null, false);
	}

	public ServiceNode(String name) throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
		this(name, false);
	}

	public ServiceNode(String name, boolean local) throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
		if (name == null) {
			synchronized (ServiceNode.class) {
				name = "ServiceNode#" + (++anonymous);
			}
		}
		this.name = name;
	}

	public static void SetServiceNodeFactory(ServiceNodeFactory f) {
		factory = f;
	}

	public String Name() {
		return name;
	}

	/** Enters this node in the table; false when a node of that name already exists. */
	public boolean Create() throws ServiceNodeException {
		synchronized (nodes) {
			if (closed)
				throw new ServiceNodeClosedException(name);
			if (created)
				return true;
			if (nodes.containsKey(name))
				return false;
			nodes.put(name, this);
			created = true;
			return true;
		}
	}

	public void Close() throws ServiceNodeException {
		synchronized (nodes) {
			if (created && nodes.get(name) == this)
				nodes.remove(name);
			created = false;
			closed = true;
		}
		synchronized (this) {
			notifyAll();
		}
	}

	public synchronized void RegisterDefaultCommandListener(CommandReceivedListener l) {
		defaultListener = l;
	}

	public synchronized void DeregisterDefaultCommandListener() {
		defaultListener = null;
	}

	/**
	 * Serves the node until it is closed. Commands are handled on the sender's thread as they
	 * arrive, so this only waits for Close.
	 */
	public void ProcessCommands() throws InterruptedException, ServiceNodeException {
		synchronized (this) {
			while (!closed)
				wait();
		}
	}

	/** Handles a command addressed to this node; subclasses override it, else the default listener has it. */
	public boolean CommandReceived(Command command) {
		CommandReceivedListener l;
		synchronized (this) {
			l = defaultListener;
		}
		return l != null && l.CommandReceived(this, command);
	}

	/** Sends the reply of a command whose receiver called PostponeReply; the waiting sender goes on. */
	public void SendPostponedReply(Command command) throws ServiceNodeClosedException, ServiceNodeException {
		if (closed)
			throw new ServiceNodeClosedException(name);
		command.replied();
	}

	private static ServiceNode lookup(String address) {
		synchronized (nodes) {
			return address == null ? null : (ServiceNode) nodes.get(address);
		}
	}

	/** Sends the command and returns when its reply is there; false when it could not be delivered. */
	public boolean SendCommand(Command command) throws ServiceNodeClosedException, ServiceNodeException, InterruptedException {
		if (closed)
			throw new ServiceNodeClosedException(name);
		command.SetSourceAddress(name);
		ServiceNode target = lookup(command.DestinationAddress());
		boolean delivered = target != null;
		if (target == null) {
			command.SetReturnCode(NO_SUCH_DESTINATION);
		} else {
			boolean handled = target.CommandReceived(command);
			if (command.isPostponed())
				command.awaitReply();
			else if (!handled && command.ReturnCode() == 0)
				command.SetReturnCode(NO_SUCH_DESTINATION);
		}
		command.CommandComplete();
		return delivered;
	}

	/**
	 * Sends the command on its own thread; the command's CommandComplete tells of the reply. True
	 * when the sending was started.
	 */
	public boolean SendAsynchCommand(final Command command) throws ServiceNodeClosedException, ServiceNodeException, InterruptedException {
		if (closed)
			throw new ServiceNodeClosedException(name);
		Thread t = new Thread("SendAsynchCommand " + command.DestinationAddress()) {
			public void run() {
				try {
					SendCommand(command);
				} catch (Exception e) {
					command.SetReturnCode(NO_SUCH_DESTINATION);
					command.CommandComplete();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return true;
	}

	public String toString() {
		return "ServiceNode[" + name + "]";
	}
}
