package com.ibm.team.repository.service.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds contents outside the database by their content id (the text form of the UUID), such as in
 * the archive of a repository being imported.
 */
public interface IContentLocator {

    /**
     * @return whether the locator has the content
     */
    boolean contentExists(String contentId) throws IOException;

    /**
     * @return the bytes of the content
     * @throws IOException when the locator does not have it or it cannot be read
     */
    InputStream getInputStream(String contentId) throws IOException;
}
