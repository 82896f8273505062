package com.ibm.rdm.ba.infra.ui.notification;

import org.eclipse.emf.common.notify.Notification;

/**
 * Told of the changes of the model objects it listens to through the {@link DiagramEventBroker}.
 */
public interface NotificationListener {

	/**
	 * This is called for every value change and resolve of the object, in the order the listeners
	 * were added.
	 */
	void notifyChanged(Notification notification);
}
