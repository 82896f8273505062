/*
 * Keeps the registered local component participants in a list that changes as extensions come and
 * go. An added participant element is instantiated from its class attribute and appended. A
 * removed extension takes out the participant recorded for it. The callback class reads the list
 * through getParticipants on the singleton.
 */
package com.ibm.team.repository.service.internal.vvc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.vvc.ILocalComponentParticipant;

/**
 * The local component participants contributed through the extension point
 * <code>com.ibm.team.repository.service.localComponentParticipants</code> (elements
 * <code>participant</code> with the implementation in attribute <code>class</code>), in the order
 * they were added.
 */
public class LocalComponentParticipantRegistry extends ExtensionRegistryReader<ILocalComponentParticipant> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "localComponentParticipants"; //$NON-NLS-1$
    private static final String ELEMENT_PARTICIPANT = "participant"; //$NON-NLS-1$
    private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$

    public static final LocalComponentParticipantRegistry INSTANCE = new LocalComponentParticipantRegistry();

    /**
     * Copy-on-write, so a callback loop iterating the list is not disturbed when an extension is
     * added or removed during the loop.
     */
    private final List<ILocalComponentParticipant> participants = new CopyOnWriteArrayList<ILocalComponentParticipant>();

    private LocalComponentParticipantRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
        // Starts reading the extension point as soon as the singleton is built, so participants
        // are loaded before the first getParticipants call.
        start();
    }

    @Override
    protected ILocalComponentParticipant handleExtensionAdded(IConfigurationElement element) throws Exception {
        // Any element not named participant is refused by throwing instead of being ignored.
        if (!ELEMENT_PARTICIPANT.equals(element.getName())) {
            throw new IllegalArgumentException("The configuration element was not named \"" + ELEMENT_PARTICIPANT + "\" as expected"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Instantiates the class named in the attribute; the cast throws ClassCastException if
        // that class is not a participant.
        ILocalComponentParticipant participant = (ILocalComponentParticipant) element.createExecutableExtension(ATTRIBUTE_CLASS);
        participants.add(participant);
        return participant;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, ILocalComponentParticipant participant) throws Exception {
        // A null participant has nothing to remove, so the list is left unchanged.
        if (participant != null) {
            participants.remove(participant);
        }
    }

    /**
     * The participants; an iteration sees them as they were when it started.
     */
    public List<ILocalComponentParticipant> getParticipants() {
        // Returns the live list itself, not a copy.
        return participants;
    }
}
