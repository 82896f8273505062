package com.ibm.team.repository.common;

import java.net.URI;

/**
 * Thrown when requested content has moved to another location.
 */
public class ContentMovedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Null unless the URI constructor set it; every other constructor leaves the location unknown.
     */
    private URI contentURI;

    public ContentMovedException() {
        super();
    }

    public ContentMovedException(String message) {
        super(message);
    }

    public ContentMovedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContentMovedException(Throwable cause) {
        super(cause);
    }

    /**
     * @param contentURI where the content is now (sent to the client as the Location header)
     */
    public ContentMovedException(String message, URI contentURI) {
        super(message);
        // The URI may be null, in which case getContentURI reports the location as unknown.
        this.contentURI = contentURI;
    }

    /**
     * Where the content is now; <code>null</code> when not known.
     */
    public URI getContentURI() {
        return contentURI;
    }
}
