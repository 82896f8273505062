package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.InputStream;
import java.io.OutputStream;
/**
 * Adds text storing, retrieval into a stream and delta-based storing to the transport-level
 * content services it extends.
 */
public interface IContentService extends ITeamContentService, IDirectWritingContentService {

    /**
     * predecessorId names the content this text follows.
     */
    IContent storeText(String contentType, String content, UUID predecessorId) throws TeamRepositoryException;

    /**
     * Writes the bytes of the content to the stream given by the caller.
     */
    void retrieveContent(IContent content, OutputStream outStream) throws TeamRepositoryException;

    /**
     * Stores the bytes of the stream as new content.
     *
     * @param characterEncoding the encoding of text content, or null
     * @param lineDelimiter the line delimiter of text content
     * @param length the number of bytes
     * @param parentContent the content this one is a new version of (stored as a delta), or null
     * @param contentHashCode the hash code of the bytes, or null to compute it
     */
    IContent storeContent3(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream inStream,
            long length, UUID parentContent, HashCode contentHashCode) throws TeamRepositoryException;

    /**
     * Where the service keeps temporary files.
     */
    String getTemporaryDirectoryPath();
}
