package com.ibm.team.repository.common;

/**
 * Thrown when stored content is requested that the content store does not hold.
 */
public class ContentNotFound extends ContentStorageException {

    private static final long serialVersionUID = 1L;

    public ContentNotFound() {
        super();
    }

    public ContentNotFound(String message) {
        super(message);
    }

    public ContentNotFound(String message, Throwable cause) {
        super(message, cause);
    }

    public ContentNotFound(Throwable cause) {
        super(cause);
    }

    /**
     * @param contentId the content that is not stored
     */
    public ContentNotFound(UUID contentId) {
        // The id is joined by string concatenation, so a null id gives "Content not found: null"
        // instead of throwing.
        super("Content not found: " + contentId); //$NON-NLS-1$
    }
}
