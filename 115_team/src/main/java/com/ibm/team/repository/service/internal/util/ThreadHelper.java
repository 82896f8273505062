package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.service.IBaseServerDescriptionService;

/**
 * Creates the server's own threads (not started); the thread name tells which server (public URI
 * root) the thread works for, so threads of several servers in one JVM can be told apart.
 */
public final class ThreadHelper {

    private ThreadHelper() {
    }

    public static Thread createThread(Runnable runnable, String name, IBaseServerDescriptionService descriptionService) {
        // Not started; the new thread takes its daemon flag and priority from the creating thread.
        return new Thread(runnable, threadName(name, descriptionService));
    }

    public static Thread createThread(ThreadGroup group, Runnable runnable, String name, IBaseServerDescriptionService descriptionService) {
        return new Thread(group, runnable, threadName(name, descriptionService));
    }

    private static String threadName(String name, IBaseServerDescriptionService descriptionService) {
        String root = descriptionService == null ? null : descriptionService.getPublicUriRoot();
        // A null or empty root keeps the plain name; "Scrubber" with root "/app" gives "Scrubber
        // [/app]".
        return root == null || root.length() == 0 ? name : name + " [" + root + ']'; //$NON-NLS-1$
    }
}
