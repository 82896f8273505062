/*
 * Round-trip tests for TransactionalCollection.TransactionalCollectionSerializer wrapped around a
 * LimitedTypeSerializer of java.util.UUID. Each test builds a collection (empty, grown by adds, or
 * with one added element removed), serializes it to bytes and deserializes it. It then checks that
 * the two collections are equal and that their element sets match. The UUIDs are random, so every
 * run uses fresh values.
 */
package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.jfs.app.distributed.LimitedTypeSerializer;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TransactionalCollectionSerializerTests extends TestCase {

    public void test_empty() throws Exception {
        Collection<UUID> empty = Collections.emptySet();
        // Covers the case of no elements, where the serialized form must still come back as an
        // equal collection.
        TransactionalCollection<UUID> coll = TransactionalCollection.newCollection(empty);
        LimitedTypeSerializer<UUID> baseSerializer = new LimitedTypeSerializer<UUID>();
        com.ibm.team.repository.service.internal.rdb.TransactionalCollection.TransactionalCollectionSerializer<UUID> serializer = new TransactionalCollection.TransactionalCollectionSerializer<UUID>(
                baseSerializer);
        byte[] serialized = serializer.serialize(coll);
        TransactionalCollection<UUID> actual = serializer.deserialize(serialized);
        Assert.assertEquals(coll, actual);
        // Elements are compared as HashSets, so a different iteration order after deserialization
        // does not fail the test; equality of the collections themselves is asserted separately
        // above.
        Set<UUID> collElements = new HashSet<UUID>(coll.elements());
        Set<UUID> actualElements = new HashSet<UUID>(actual.elements());
        assertEquals("elements after serialization", collElements, actualElements);
    }

    public void test_added() throws Exception {
        Collection<UUID> first = Collections.singleton(UUID.randomUUID());
        TransactionalCollection<UUID> coll = TransactionalCollection.newCollection(first);
        // add returns the collection to keep using, so each result is reassigned; the collection
        // then holds the starting singleton plus three more random UUIDs.
        coll = coll.add(UUID.randomUUID());
        coll = coll.add(UUID.randomUUID());
        coll = coll.add(UUID.randomUUID());
        LimitedTypeSerializer<UUID> baseSerializer = new LimitedTypeSerializer<UUID>();
        com.ibm.team.repository.service.internal.rdb.TransactionalCollection.TransactionalCollectionSerializer<UUID> serializer = new TransactionalCollection.TransactionalCollectionSerializer<UUID>(
                baseSerializer);
        byte[] serialized = serializer.serialize(coll);
        TransactionalCollection<UUID> actual = serializer.deserialize(serialized);
        Assert.assertEquals(coll, actual);
        Set<UUID> collElements = new HashSet<UUID>(coll.elements());
        Set<UUID> actualElements = new HashSet<UUID>(actual.elements());
        assertEquals("elements after serialization", collElements, actualElements);
    }

    public void test_removed() throws Exception {
        Collection<UUID> first = Collections.singleton(UUID.randomUUID());
        TransactionalCollection<UUID> coll = TransactionalCollection.newCollection(first);
        UUID appended = UUID.randomUUID();
        coll = coll.add(appended);
        coll = coll.add(UUID.randomUUID());
        coll = coll.add(UUID.randomUUID());
        // Removes an element added after creation rather than the initial one, so the round trip
        // must preserve a removal applied on top of earlier additions.
        coll = coll.remove(appended);
        LimitedTypeSerializer<UUID> baseSerializer = new LimitedTypeSerializer<UUID>();
        com.ibm.team.repository.service.internal.rdb.TransactionalCollection.TransactionalCollectionSerializer<UUID> serializer = new TransactionalCollection.TransactionalCollectionSerializer<UUID>(
                baseSerializer);
        byte[] serialized = serializer.serialize(coll);
        TransactionalCollection<UUID> actual = serializer.deserialize(serialized);
        Assert.assertEquals(coll, actual);
        Set<UUID> collElements = new HashSet<UUID>(coll.elements());
        Set<UUID> actualElements = new HashSet<UUID>(actual.elements());
        // This check catches a deserialized collection that compares equal to the original yet
        // yields different elements.
        assertEquals("elements after serialization", collElements, actualElements);
    }

}
