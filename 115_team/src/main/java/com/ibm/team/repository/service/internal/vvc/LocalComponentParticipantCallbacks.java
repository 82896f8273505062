/*
 * Runs the local component participants around one change of a component, once before the change
 * and once after it. The caller takes an instance from one of the four factory methods (create,
 * update, archive, unarchive), then calls preActionCallbacks and later postActionCallbacks with
 * the component. Each anonymous subclass maps the two hooks onto the matching pair of participant
 * methods, passing along any extra argument captured by the factory.
 */
package com.ibm.team.repository.service.internal.vvc;

import java.util.Map;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.ILocalComponentParticipant;
import com.ibm.team.repository.service.vvc.model.IComponent;

/**
 * Calls the local component participants around one change of a component: the pre-action
 * callbacks before the change (a participant vetoes it by throwing) and the post-action callbacks
 * in the transaction that made it. The first participant that throws stops the calls.
 */
public abstract class LocalComponentParticipantCallbacks {

    /**
     * Being private, it can be called only from inside this class, so the anonymous subclasses in
     * the factory methods are the only implementations.
     */
    private LocalComponentParticipantCallbacks() {
        super();
    }

    /**
     * Called once for each participant before the change; an exception thrown here propagates out
     * of preActionCallbacks.
     */
    protected abstract void pre(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException;

    /**
     * Called once for each participant after the change, in registry order.
     */
    protected abstract void post(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException;

    /**
     * Iterates the registry's list as it is at the start of the loop; a TeamRepositoryException
     * from one participant leaves the later ones uncalled.
     */
    public void preActionCallbacks(IComponent component) throws TeamRepositoryException {
        for (ILocalComponentParticipant participant : LocalComponentParticipantRegistry.INSTANCE.getParticipants()) {
            pre(participant, component);
        }
    }

    /**
     * Same loop as the pre-action one, but with the post hook.
     */
    public void postActionCallbacks(IComponent component) throws TeamRepositoryException {
        for (ILocalComponentParticipant participant : LocalComponentParticipantRegistry.INSTANCE.getParticipants()) {
            post(participant, component);
        }
    }

    /**
     * The same properties map object is handed to both the before and after calls, so a
     * participant sees in componentCreated whatever it or others put there in
     * beforeCreateComponent.
     */
    public static LocalComponentParticipantCallbacks forCreateComponent(final Map<String, Object> customAppProperties) {
        return new LocalComponentParticipantCallbacks() {
            protected void pre(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException {
                participant.beforeCreateComponent(component, customAppProperties);
            }

            protected void post(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException {
                participant.componentCreated(component, customAppProperties);
            }
        };
    }

    /**
     * Takes no extra argument; only the component is passed to the participant.
     */
    public static LocalComponentParticipantCallbacks forComponentUpdate() {
        return new LocalComponentParticipantCallbacks() {
            protected void pre(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException {
                participant.beforeUpdateComponent(component);
            }

            protected void post(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException {
                participant.componentUpdated(component);
            }
        };
    }

    /**
     * The force flag is captured once and passed unchanged to both beforeArchiveComponent and
     * componentArchived.
     */
    public static LocalComponentParticipantCallbacks forComponentArchive(final boolean force) {
        return new LocalComponentParticipantCallbacks() {
            protected void pre(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException {
                participant.beforeArchiveComponent(component, force);
            }

            protected void post(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException {
                participant.componentArchived(component, force);
            }
        };
    }

    /**
     * Mirrors the update callbacks, with only the component passed.
     */
    public static LocalComponentParticipantCallbacks forComponentUnarchive() {
        return new LocalComponentParticipantCallbacks() {
            protected void pre(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException {
                participant.beforeUnarchiveComponent(component);
            }

            protected void post(ILocalComponentParticipant participant, IComponent component) throws TeamRepositoryException {
                participant.componentUnarchived(component);
            }
        };
    }
}
