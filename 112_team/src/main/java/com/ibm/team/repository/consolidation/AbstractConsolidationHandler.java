package com.ibm.team.repository.consolidation;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/**
 * Base of the consolidation handlers: no item is a duplicate, new items are saved as they are, and
 * an item this repository has already keeps its repository form.
 */
public abstract class AbstractConsolidationHandler extends AbstractService implements IConsolidationHandler {

    /**
     * The registry sets this field each time it hands the handler out, possibly from another
     * thread than the one reading it.
     */
    private volatile String component;

    public String getComponent() {
        return component;
    }

    public void setComponent(String componentId) {
        this.component = componentId;
    }

    /**
     * Null means no item is treated as a duplicate.
     */
    public IItemHandle getReplacementForDuplicateItem(IItem itemInArchive) throws TeamRepositoryException {
        return null;
    }

    public IItem preSave(IItem itemInArchive, boolean current) throws TeamRepositoryException {
        return itemInArchive;
    }

    /**
     * The repository's item is kept, and the archive's item with the same id is dropped.
     */
    public IItem resolve(IItem itemInArchive, IItem itemInRepository) throws TeamRepositoryException {
        return itemInRepository;
    }

    public void postConsolidate(String namespaceURI) throws TeamRepositoryException {
        // nothing to do by default
    }
}
