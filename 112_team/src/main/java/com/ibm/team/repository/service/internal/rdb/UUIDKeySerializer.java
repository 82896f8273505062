/*
 * Converts UUID cache keys to and from strings for a distributed map: serialize writes
 * getUuidValue, and deserialize reads it back with UUID.valueOf.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

public class UUIDKeySerializer implements IDistributedMap.Serializer<UUID, String> {

    @Override
    public UUID deserialize(String string) {
        return UUID.valueOf(string);
    }

    @Override
    public String serialize(UUID key) {
        return key.getUuidValue();
    }
}
