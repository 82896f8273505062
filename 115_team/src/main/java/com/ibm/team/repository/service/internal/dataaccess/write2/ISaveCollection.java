package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes the rows of one multi-valued feature (a child table) of an object.
 */
public interface ISaveCollection {

    /**
     * Inserts one row per entry of the parent's collection.
     * 
     * @param parentId the value of the child rows' parent key
     * @param rootUUID the value of the child rows' root key (where the table has one)
     */
    void generateSaveRows(EObject parent, UUID parentId, UUID rootUUID, IRowReceiver rr) throws TeamRepositoryException;
}
