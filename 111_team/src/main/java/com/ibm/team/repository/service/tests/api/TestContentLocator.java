/*
 * Serves content from an in-memory map keyed by the UUID's string value. addContent replaces any
 * bytes already stored under that id. Lookups take the string form, so callers must pass
 * getUuidValue of the same UUID.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.IContentLocator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class TestContentLocator implements IContentLocator {
    private Map<String, byte[]> contents = new HashMap<String, byte[]>();
    
    public void addContent(UUID contentId, byte[] bytes) {
        contents.put(contentId.getUuidValue(), bytes); 
    }

    public boolean contentExists(String contentId) {
        return contents.containsKey(contentId);
    }

    public InputStream getInputStream(String contentId) throws IOException {
        byte[] bytes = getContentBytes(contentId);
        return new ByteArrayInputStream(bytes);
    }
    
    /**
     * A missing id raises IOException instead of returning null, so getInputStream never wraps a
     * null array.
     */
    private byte[] getContentBytes(String contentId) throws IOException {
        byte[] bytes = contents.get(contentId);
        if (bytes == null){
            throw new IOException("The content " + contentId + " was not found"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return bytes;
    }
}
