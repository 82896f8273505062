package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.service.internal.IContentLocator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the migration handlers the contents of the repository being imported: they come from the
 * content locator of the import (the archive), set when the import starts.
 */
public final class MigrationContentManager {

    public static final MigrationContentManager INSTANCE = new MigrationContentManager();

    /**
     * Volatile, so a locator set by the thread starting the import is seen by the threads fetching
     * content.
     */
    private volatile IContentLocator contentLocator;

    private MigrationContentManager() {
    }

    /**
     * Sets where the contents of the import come from (null: nowhere).
     */
    public void setContentLocator(IContentLocator contentLocator) {
        this.contentLocator = contentLocator;
    }

    /**
     * @return the bytes of the content
     * @throws IOException when no import is running or its archive does not have the content
     */
    public InputStream fetchContent(IContent content) throws IOException {
        // Read once, so a reset to null after the check cannot reach the calls below.
        IContentLocator locator = contentLocator;
        if (locator == null) {
            throw new IOException("No content source is set for the migration"); //$NON-NLS-1$
        }
        String contentId = content.getContentId().getUuidValue();
        // Absent content is reported as an IOException, never as a null stream.
        if (!locator.contentExists(contentId)) {
            throw new IOException("The content " + contentId + " is not in the migration's content source"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return locator.getInputStream(contentId);
    }
}
