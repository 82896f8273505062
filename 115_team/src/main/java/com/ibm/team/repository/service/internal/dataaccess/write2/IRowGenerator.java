package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes the row of one entry of a collection (and the rows nested in the entry).
 */
public interface IRowGenerator {

    /**
     * @param position the entry's position in the collection (stored where the table keeps
     *            positions)
     */
    void generateSaveRows(EObject entry, UUID parentId, UUID rootUUID, int position, IRowReceiver rr) throws TeamRepositoryException;
}
