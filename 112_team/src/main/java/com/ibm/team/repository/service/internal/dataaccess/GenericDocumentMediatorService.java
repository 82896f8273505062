/*
 * Fetches, in one query per call, the stored states of items whose documents share the common item
 * states table, by each one's key: a state id for auditables, an item id for simple items.
 * fetchStates takes keys straight from the handles, while fetchItems first resolves each auditable
 * handle to its current state id through a separate query.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The generic mediator of the item types whose documents are kept in the common item states table
 * ({@link DocumentMediatorService}): fetches states of any of those types in one query, by their
 * keys (the state id of an auditable, the item id of a simple item).
 */
public class GenericDocumentMediatorService extends AbstractDocumentMediatorService implements IGenericMediatorService {

    /**
     * Each registered mediator is kept once; the copy-on-write set lets registration and reads
     * happen on different threads without locking.
     */
    private final Set<DocumentMediatorService> mediators = new CopyOnWriteArraySet<DocumentMediatorService>();

    public GenericDocumentMediatorService(MediatorDependencies dependencies) {
        super(dependencies);
    }

    /**
     * Registers a mediator service this generic mediator fetches for.
     */
    void addDMS(DocumentMediatorService mediator) {
        mediators.add(mediator);
    }

    public List<Item> fetchStates(Connection connection, List<IItemHandle> stateHandles) throws InternalRepositoryException {
        String[] keys = new String[stateHandles.size()];
        for (int i = 0; i < keys.length; i++) {
            IItemHandle handle = stateHandles.get(i);
            // A handle with a state id is keyed by it; one without, such as a simple item's
            // handle, falls back to its item id.
            keys[i] = (handle.getStateId() != null ? handle.getStateId() : handle.getItemId()).getUuidValue();
        }
        // An empty handle list is answered with a new, modifiable empty list, and no statement is
        // run.
        if (keys.length == 0) {
            return new ArrayList<Item>();
        }
        return DocumentMediatorService.fetchMultipleByKeyId(getProvider(), connection, getQueryRewriter(), keys, IMediatorService.COMPLETE, true);
    }

    public List<Item> fetchItems(Connection connection, List<? extends IManagedItemHandle> itemHandles) throws InternalRepositoryException {
        List<String> keys = new ArrayList<String>(itemHandles.size());
        List<UUID> auditables = new ArrayList<UUID>();
        for (IManagedItemHandle handle : itemHandles) {
            // Auditables are gathered for a batch current-state lookup; a simple item's key is its
            // item id as is.
            if (handle.getItemType().isAuditable()) {
                auditables.add(handle.getItemId());
            } else {
                keys.add(handle.getItemId().getUuidValue());
            }
        }
        if (!auditables.isEmpty()) {
            // The resolved state ids are appended after the simple items' keys.
            keys.addAll(DocumentMediatorService.fetchMultipleCurrentStateIds(connection, getQueryRewriter(), auditables.toArray(new UUID[auditables.size()])));
        }
        // Reached on empty input, or when the state lookup adds no keys for the auditables given.
        if (keys.isEmpty()) {
            return new ArrayList<Item>();
        }
        return DocumentMediatorService.fetchMultipleByKeyId(getProvider(), connection, getQueryRewriter(), keys.toArray(new String[keys.size()]),
                IMediatorService.COMPLETE, false);
    }
}
