/*
 * Collects finalize-migration participants declared as extensions and keeps each one as an id plus
 * an unstarted service descriptor in a copy-on-write list. handleExtensionAdded checks an element
 * and appends it. handleExtensionRemoved takes it out of the list and stops its service if that
 * service is running. getFinalizeApplicationMigrationParticipants starts any descriptor not yet
 * started, hands each implementation its id and returns the implementations in list order,
 * skipping any that fail to start. Starting and stopping one descriptor both lock on that
 * descriptor.
 */
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.finalize.IFinalizeApplicationMigrationParticipant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The participants in finalizing a hybrid application migration, from the extension point
 * <code>com.ibm.team.repository.service.finalizeHybridApplicationMigrationParticipants</code> (id
 * chosen here; no schema exists in the parts): an element
 * <code>finalizeApplicationMigrationParticipant</code> with the attribute <code>id</code> and one
 * <code>extensionService</code> child that provides the
 * {@link IFinalizeApplicationMigrationParticipant}. The participants are started when they are first
 * asked for and are handed out in the order they were read, each told its id.
 */
public class FinalizeHybridApplicationMigrationHandlerRegistry extends ExtensionRegistryReader<FinalizeHybridApplicationMigrationHandlerRegistry.Participant> {

    /**
     * The plug-in id and the extension point name are passed to the base reader by the
     * constructor.
     */
    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "finalizeHybridApplicationMigrationParticipants"; //$NON-NLS-1$
    /**
     * Only configuration elements with this name are taken; elements with any other name are
     * ignored.
     */
    private static final String ELEMENT_PARTICIPANT = "finalizeApplicationMigrationParticipant"; //$NON-NLS-1$
    private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    /**
     * Shared instance; the constructor is public, so any other instance has its own separate list.
     */
    public static final FinalizeHybridApplicationMigrationHandlerRegistry INSTANCE = new FinalizeHybridApplicationMigrationHandlerRegistry();

    private static final Log LOGGER = LogFactory.getLog(FinalizeHybridApplicationMigrationHandlerRegistry.class);

    /**
     * What the registry keeps of a participant element.
     */
    static final class Participant {
        final String id;
        /**
         * Descriptor of the single extensionService child; it is started lazily by the getter, not
         * when the element is read.
         */
        final ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationParticipant> service;

        Participant(String id, ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationParticipant> service) {
            this.id = id;
            this.service = service;
        }
    }

    /**
     * Copy-on-write, so the getter's loop walks a snapshot while extensions are added or removed,
     * with no ConcurrentModificationException.
     */
    private final List<Participant> participants = new CopyOnWriteArrayList<Participant>();

    public FinalizeHybridApplicationMigrationHandlerRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected Participant handleExtensionAdded(IConfigurationElement element) {
        // An element with another name returns null and records nothing.
        if (!ELEMENT_PARTICIPANT.equals(element.getName())) {
            return null;
        }
        String id = element.getAttribute(ATTRIBUTE_ID);
        IConfigurationElement[] services = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // An element without an id, or with zero children or two or more (e.g. length 2), is
        // logged with its contributor's name and skipped.
        if (id == null || services.length != 1) {
            LOGGER.error(NLS.bind("The finalize application migration participant of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_ID, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        Participant participant = new Participant(id,
                new ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationParticipant>(services[0], IFinalizeApplicationMigrationParticipant.class));
        // Appended in reading order; ids are not checked for duplicates, so two elements with the
        // same id are both kept and both returned.
        participants.add(participant);
        return participant;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, Participant participant) throws Exception {
        // Removed from the list before it is stopped, so a getter whose snapshot is taken
        // afterwards no longer reaches it. The lock is the same one the getter uses, so start and
        // stop cannot interleave.
        participants.remove(participant);
        synchronized (participant.service) {
            if (participant.service.isStarted()) {
                participant.service.stop();
            }
        }
    }

    /**
     * @return the participants registered now; one that cannot be started is logged and left out
     */
    public List<IFinalizeApplicationMigrationParticipant> getFinalizeApplicationMigrationParticipants() {
        // Sized from the current count; the result can be shorter, because failed starts and null
        // implementations are left out.
        List<IFinalizeApplicationMigrationParticipant> result = new ArrayList<IFinalizeApplicationMigrationParticipant>(participants.size());
        for (Participant participant : participants) {
            try {
                // Checking and starting under the descriptor's lock means that two concurrent
                // callers start it only once.
                synchronized (participant.service) {
                    if (!participant.service.isStarted()) {
                        participant.service.start();
                    }
                }
                IFinalizeApplicationMigrationParticipant implementation = participant.service.getImplementation();
                // A null implementation is skipped without any log entry.
                if (implementation != null) {
                    // The id is set on every call, on whatever object the descriptor returns.
                    implementation.setId(participant.id);
                    result.add(implementation);
                }
            } catch (TeamServiceRegistryException e) {
                LOGGER.error(NLS.bind("The finalize application migration participant {0} could not be started", participant.id), e); //$NON-NLS-1$
            }
        }
        return result;
    }
}
