package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * The part of a component that receives its moved items in the target repository.
 */
public interface IProjectMoveTargetHandler {

    void setNamespaceURI(String namespaceURI);

    String getNamespaceURI();

    void setName(String name);

    String getName();

    /**
     * Called on every target handler before any items arrive. A null status is left out of the
     * result.
     */
    IStatus preProjectMove() throws TeamRepositoryException;

    /**
     * Called on every target handler once the move ends. Data handlers get no such call.
     */
    void postProjectMove() throws TeamRepositoryException;

    /**
     * @param mayCommit element 0 tells (and may be set to tell) whether the item may be committed
     * @return the item to save in place of the received one, or null to save nothing
     */
    IItem preSaveItemInTarget(IItem item, boolean isCurrent, InputStream additionalContent, boolean[] mayCommit, ItemCopyStatus itemCopyStatus)
            throws TeamRepositoryException;
}
