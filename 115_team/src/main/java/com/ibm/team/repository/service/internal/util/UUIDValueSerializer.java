/*
 * Stores UUID values in a distributed map as the UTF-8 bytes of their string form and parses those
 * bytes back into UUIDs.
 */
package com.ibm.team.repository.service.internal.util;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

import java.nio.charset.StandardCharsets;

/**
 * Converts UUID values to the bytes of their string form and back for the distributed map.
 */
public class UUIDValueSerializer implements IDistributedMap.Serializer<UUID, byte[]> {

    @Override
    public UUID deserialize(byte[] bytes) throws DistributedOperationException {
        try {
            return UUID.valueOf(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            // Bytes that do not parse as a UUID string reach callers as the map's own checked
            // exception instead of an IllegalArgumentException.
            throw new DistributedOperationException(e);
        }
    }

    @Override
    public byte[] serialize(UUID value) {
        return value.getUuidValue().getBytes(StandardCharsets.UTF_8);
    }
}
