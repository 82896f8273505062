package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * The part of a component that moves data kept outside items (its own tables) from the source to
 * the target repository. The data goes in portions: each portion starts at a marker the handler
 * gave at the end of the previous one, so a move can go on where it stopped.
 */
public interface IProjectMoveDataHandler {

    void setName(String name);

    String getName();

    /**
     * The dispatcher's storeData picks this handler by the component id given here. A portion sent
     * for an id that has no handler fails.
     */
    String getComponentId();

    /**
     * Nothing in the dispatcher calls this.
     */
    void start();

    /**
     * Called in the target together with the target handlers. A null status is left out, and the
     * others are gathered into one result.
     */
    IStatus preProjectMove() throws TeamRepositoryException;

    /**
     * Writes the next portion of the data of the moved projects (in the source).
     * 
     * @param startMarker where the portion starts; null for the first one
     * @return where the next portion starts, or null when all data was written
     */
    String writeData(List<IItemHandle> projectAreasMoved, String startMarker, OutputStream out) throws TeamRepositoryException;

    /**
     * Stores a portion the source handler wrote (in the target).
     */
    void storeData(InputStream in) throws TeamRepositoryException;

    /**
     * Deletes the data of the moved projects (in the source, once they are moved).
     */
    void deleteData(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException;
}
