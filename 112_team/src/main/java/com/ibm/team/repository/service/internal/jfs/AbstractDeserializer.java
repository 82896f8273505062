/*
 * Base deserializer that requires a non-null media type, rejecting null with
 * IllegalArgumentException, and reports it through getMediaType.
 */
package com.ibm.team.repository.service.internal.jfs;

public abstract class AbstractDeserializer implements IUserDeserializer {
    private final String mediaType;
    
    AbstractDeserializer(String mediaType) {
        if (mediaType == null) {
            throw new IllegalArgumentException("mediaType must not be null");
        }
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }
}
