package com.ibm.rdm.ui.gef.editmodel;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.util.EContentAdapter;

/**
 * Passes the changes made anywhere in a resource on to the domain listeners of an edit model.
 * As an EContentAdapter it attaches itself to every object below the resource it is added to.
 */
public class DomainNotifier extends EContentAdapter {

	/**
	 * Compared by identity, so adding the same listener twice keeps one entry.
	 */
	ListenerList listeners = new ListenerList(ListenerList.IDENTITY);

	/**
	 * Synchronized like notifyChanged, so listeners are added or removed only between
	 * notifications.
	 */
	synchronized void addListener(DomainListener listener) {
		listeners.add(listener);
	}

	/**
	 * The super call always runs, even for touch notifications, so adapters stay attached to the
	 * whole content tree.
	 */
	public synchronized void notifyChanged(Notification notification) {
		// The super call attaches the adapter to added objects and detaches it from removed ones.
		super.notifyChanged(notification);
		// Touch notifications change no value and are not passed on.
		if (notification.isTouch()) {
			return;
		}
		// getListeners returns a copy, so a listener may add or remove listeners without
		// disturbing this loop.
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++) {
			((DomainListener) list[i]).notifyChanged(notification);
		}
	}

	synchronized void removeListener(DomainListener listener) {
		listeners.remove(listener);
	}
}
