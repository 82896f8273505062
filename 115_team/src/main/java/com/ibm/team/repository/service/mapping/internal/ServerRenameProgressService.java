/*
 * Keeps two flags, whether a server rename is in progress and whether the server description
 * service is active, and publishes both as the service's properties. It publishes on activation
 * and again after every change to either flag, so the properties always match the fields. The
 * reader and both setters are synchronized on the instance, so each change and its publish run
 * together.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Tells whether this server's rename is in progress. The state is published as the service
 * properties "inProgress" (services that must not run during a rename require
 * "(inProgress=false)") and "serverDescriptionServiceActive".
 */
public class ServerRenameProgressService extends AbstractService implements IServerRenameProgressService,
        IInternalServerRenameProgressService {

    private static final String IN_PROGRESS_PROPERTY = "inProgress"; //$NON-NLS-1$

    private static final String SERVER_DESCRIPTION_ACTIVE_PROPERTY = "serverDescriptionServiceActive"; //$NON-NLS-1$

    private boolean inProgress = false;

    private boolean serverDescriptionServiceActive = false;

    @Override
    protected void activate() {
        super.activate();
        // Publishing here makes both properties exist, as "false", before any setter has run.
        publish();
    }

    public synchronized boolean isServerRenameInProgress() {
        return inProgress;
    }

    public synchronized void setServerRenameInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        publish();
    }

    public synchronized void setServerDescriptionServiceActivationState(boolean active) {
        this.serverDescriptionServiceActive = active;
        publish();
    }

    private void publish() {
        // A new dictionary holding both flags, as "true" or "false", is built on every call, so
        // each publish replaces the whole property set rather than changing one entry.
        Dictionary<String, String> properties = new Hashtable<String, String>();
        properties.put(IN_PROGRESS_PROPERTY, Boolean.toString(inProgress));
        properties.put(SERVER_DESCRIPTION_ACTIVE_PROPERTY, Boolean.toString(serverDescriptionServiceActive));
        setProvidedServiceProperties(IServerRenameProgressService.class, properties);
    }
}
