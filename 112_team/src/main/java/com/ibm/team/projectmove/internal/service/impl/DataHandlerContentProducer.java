package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.entity.ContentProducer;

/**
 * Writes one portion of a data handler's data as the body of the request that takes it to the
 * target server, and keeps the marker the next portion starts at.
 */
public class DataHandlerContentProducer implements ContentProducer {

    private final IProjectMoveDataHandler dataHandler;
    private final List<IItemHandle> projectAreasMoved;
    private final String startMarker;
    /**
     * Stays null until writeTo has run, so getEndMarker only means something after the request
     * body was written.
     */
    private String endMarker;

    public DataHandlerContentProducer(IProjectMoveDataHandler dataHandler, List<IItemHandle> projectAreasMoved, String startMarker) {
        this.dataHandler = dataHandler;
        this.projectAreasMoved = projectAreasMoved;
        this.startMarker = startMarker;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        try {
            // The marker writeData returns is kept as where the next portion starts.
            endMarker = dataHandler.writeData(projectAreasMoved, startMarker, outstream);
        } catch (TeamRepositoryException e) {
            // writeTo may throw only IOException, so the repository exception travels on as its
            // cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return where the next portion starts, or null when the handler wrote all its data
     */
    public String getEndMarker() {
        return endMarker;
    }
}
