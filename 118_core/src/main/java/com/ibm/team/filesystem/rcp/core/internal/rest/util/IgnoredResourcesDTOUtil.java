/*
 * Registers a listener on every ignore-manager event and turns each batch into at most one refresh
 * notification on the given channel. The notification carries the local paths of the roots of all
 * the ignore events in the batch.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest.util;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreEvent;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;

import java.util.ArrayList;
import java.util.List;

public class IgnoredResourcesDTOUtil {

    /**
     * Each call adds another listener, and nothing here ever removes it.
     */
    public static void startIgnoredResourcesNotification(final IServerNotificationChannel notifier) {
        IListener listener = new IListener() {

            public void handleEvents(@SuppressWarnings("rawtypes") List events) {
                // Stays null until an ignore event is seen, so a batch without one sends nothing.
                // For example, two ignore events with 2 and 3 roots send one notification with 5
                // paths.
                List<String> roots = null;
                for (Object obj : events) {
                    IEvent event = (IEvent) obj;
                    if (!(event instanceof IIgnoreEvent))
                        continue;

                    IIgnoreEvent ignoreEvent = (IIgnoreEvent) event;
                    if (roots == null) {
                        // Capacity is sized from the first event only; the list grows as later
                        // events add roots.
                        roots = new ArrayList<String>(ignoreEvent.getRoots().size());
                    }

                    for (IShareable root : ignoreEvent.getRoots()) {
                        // Paths are appended without removing duplicates, so a root shared by two
                        // events appears twice.
                        roots.add(root.getLocalPath().toString());
                    }
                }

                if (roots != null) {
                    notifier.queueNotification("IgnoredResourcesDTORefreshNotification", IFilesystemRestClient.IgnoredResourcesDTORefreshEvent.TYPE, //$NON-NLS-1$
                            new IFilesystemRestClient.IgnoredResourcesDTORefreshEvent(roots.toArray(new String[roots.size()])));
                }

            }
        };
        SharingManager.getInstance().getIgnoreManager().addGenericListener(IIgnoreEvent.ALL_EVENTS, listener);

    }
}
