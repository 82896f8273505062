/*
 * Checks that an event sent while the notifier is queuing, then held back by disabling
 * notification before the queue is flushed, is handed back by enableNotify.
 */
package com.ibm.rdm.repository.client.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ResourceChangeNotifierTest {

	@Test
	void eventsQueuedBeforeNotificationIsDisabledComeBackWhenItIsEnabled() throws Exception {
		ResourceChangeNotifier notifier = ResourceChangeNotifier.getInstance();
		ResourceEvent saved = new ResourceEvent(new URL("http://host/rm/resources/REQ1"), "text/plain", 0); //$NON-NLS-1$ //$NON-NLS-2$
		notifier.queueEvents();
		notifier.notifyListeners(saved);
		// Disabling between queuing and flushing means the flush delivers nothing, and
		// enableNotify returns exactly the one saved event.
		ResourceChangeNotifier.disableNotify();
		notifier.notifyQueuedEventListeners(ResourceChangeNotifier.ROOT_EVENT_POSITION.FIRST);

		assertEquals(Collections.singletonList(saved), ResourceChangeNotifier.enableNotify());
	}
}
