package com.ibm.rdm.ba.infra.ui.notification;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * Passes the changes of model objects to the listeners registered for them (the edit parts showing
 * them). There is one broker per editing domain, made by {@link #startListening}.
 */
public final class DiagramEventBroker {

	/**
	 * The domains are weak keys, so a domain dropped elsewhere drops its broker. All access goes
	 * through the synchronized static methods.
	 */
	private static final Map<TransactionalEditingDomainImpl, DiagramEventBroker> BROKERS = new WeakHashMap<TransactionalEditingDomainImpl, DiagramEventBroker>();

	/**
	 * The adapter a listened object carries: it holds the object's listeners.
	 */
	private static final class Dispatcher extends AdapterImpl {
		private final DiagramEventBroker broker;
		private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();

		Dispatcher(DiagramEventBroker broker) {
			this.broker = broker;
		}

		@Override
		public void notifyChanged(Notification msg) {
			// Touch notifications change no value and are skipped. Resolve events still pass.
			if (msg.isTouch() && msg.getEventType() != Notification.RESOLVE) {
				return;
			}
			// Dispatch works on a snapshot, so listeners may add or remove listeners while being
			// notified.
			NotificationListener[] current = listeners.toArray(new NotificationListener[listeners.size()]);
			for (NotificationListener listener : current) {
				listener.notifyChanged(msg);
			}
		}

		@Override
		public boolean isAdapterForType(Object type) {
			// The dispatcher answers for its own broker object. That lets adapter lookups by type
			// find the dispatcher of a given broker.
			return type == broker;
		}
	}

	private DiagramEventBroker() {
	}

	/**
	 * The broker of the domain, or null when none was started.
	 */
	public static synchronized DiagramEventBroker getInstance(TransactionalEditingDomainImpl domain) {
		return BROKERS.get(domain);
	}

	/**
	 * Makes the broker of the domain (if it has none) and returns it.
	 */
	public static synchronized DiagramEventBroker startListening(TransactionalEditingDomainImpl domain) {
		DiagramEventBroker broker = BROKERS.get(domain);
		if (broker == null) {
			broker = new DiagramEventBroker();
			BROKERS.put(domain, broker);
		}
		return broker;
	}

	/**
	 * Forgets the broker of the domain.
	 */
	public static synchronized void stopListening(TransactionalEditingDomainImpl domain) {
		// Dispatchers already attached to objects stay there and keep delivering.
		BROKERS.remove(domain);
	}

	/**
	 * The broker for the domain of the object (started if needed), or a broker of its own for
	 * objects outside any domain.
	 */
	public static DiagramEventBroker getInstanceFor(TransactionalEditingDomainImpl domain) {
		// All objects without a domain share this one broker. stopListening never touches it.
		return domain == null ? NO_DOMAIN : startListening(domain);
	}

	private static final DiagramEventBroker NO_DOMAIN = new DiagramEventBroker();

	private Dispatcher getDispatcher(EObject target, boolean create) {
		for (Adapter adapter : target.eAdapters()) {
			// An object carries at most one dispatcher per broker; the dispatchers of other
			// brokers are left in place.
			if (adapter instanceof Dispatcher && ((Dispatcher) adapter).broker == this) {
				return (Dispatcher) adapter;
			}
		}
		// Removal passes false here, so it never attaches an adapter just to remove from it.
		if (!create) {
			return null;
		}
		Dispatcher dispatcher = new Dispatcher(this);
		target.eAdapters().add(dispatcher);
		return dispatcher;
	}

	/**
	 * Tells the listener of the changes of the target.
	 */
	public void addNotificationListener(EObject target, NotificationListener listener) {
		if (target == null || listener == null) {
			return;
		}
		Dispatcher dispatcher = getDispatcher(target, true);
		// A listener is held once per object. Repeated adds are ignored, and one remove drops it.
		if (!dispatcher.listeners.contains(listener)) {
			dispatcher.listeners.add(listener);
		}
	}

	/**
	 * Stops telling the listener of the changes of the target.
	 */
	public void removeNotificationListener(EObject target, NotificationListener listener) {
		if (target == null || listener == null) {
			return;
		}
		Dispatcher dispatcher = getDispatcher(target, false);
		if (dispatcher != null) {
			dispatcher.listeners.remove(listener);
			if (dispatcher.listeners.isEmpty()) {
				// The adapter is detached with its last listener, so the object no longer carries
				// it.
				target.eAdapters().remove(dispatcher);
			}
		}
	}
}
