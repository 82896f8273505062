package com.ibm.team.repository.service.internal;

import java.io.IOException;

import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;

/**
 * Takes what it needs from a content read from the content storage, while its stream is open.
 */
public interface IStoredContentExtractor {

    /**
     * Read the content's stream only during this call.
     */
    void extract(StoredContent content) throws IOException;
}
