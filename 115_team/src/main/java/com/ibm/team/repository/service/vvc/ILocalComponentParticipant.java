package com.ibm.team.repository.service.vvc;

import java.util.Map;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

/**
 * An application that takes part in the life of the local configuration management's components:
 * it may check (and veto, by throwing) a change before it is made, store its own data in the
 * transaction that makes the change, and act once a new component is committed. Participants are
 * contributed through the extension point
 * <code>com.ibm.team.repository.service.localComponentParticipants</code>.
 */
public interface ILocalComponentParticipant {

    /** Before a component is created; customAppProperties are the application's creation properties. */
    void beforeCreateComponent(IComponent component, Map<String, Object> customAppProperties) throws TeamRepositoryException;

    /** In the transaction that created the component, after it was saved. */
    void componentCreated(IComponent component, Map<String, Object> customAppProperties) throws TeamRepositoryException;

    /** Before a component's name or description is changed. */
    void beforeUpdateComponent(IComponent component) throws TeamRepositoryException;

    /** In the transaction that saved the changed component. */
    void componentUpdated(IComponent component) throws TeamRepositoryException;

    /** Before a component is archived (force: even if its configurations are in use). */
    void beforeArchiveComponent(IComponent component, boolean force) throws TeamRepositoryException;

    /** In the transaction that archived the component. */
    void componentArchived(IComponent component, boolean force) throws TeamRepositoryException;

    /** Before an archived component is restored. */
    void beforeUnarchiveComponent(IComponent component) throws TeamRepositoryException;

    /** In the transaction that restored the component. */
    void componentUnarchived(IComponent component) throws TeamRepositoryException;

    /**
     * After the transaction that created a component (and its root stream, if one was asked for;
     * else null) has committed.
     */
    void componentWasCreatedPostOutermostTransaction(IComponent component, IConfiguration rootStream, Map<String, Object> customAppProperties)
            throws TeamRepositoryException;
}
