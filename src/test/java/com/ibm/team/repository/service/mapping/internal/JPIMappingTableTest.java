/*
 * Checks JPIMappingTable, which records server renames as pairs from a permanent identifier URI
 * (the JPI) to the server's current URL and rewrites URIs under either prefix. Each add or
 * addMappings call answers with the table operations to persist (ADD, UPDATE or REMOVE of a JPI
 * row) plus the URL mappings it derived, and successive renames fold into one row per JPI. JUnit
 * builds a new test instance for each test, so every test starts from an empty table.
 */
package com.ibm.team.repository.service.mapping.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.jfs.app.util.jpimapping.JPIMappingException;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.IPersistentUriPairOperations;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.URIPairOperation;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.URIPairOperation.OperationAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class JPIMappingTableTest {

    /**
     * A and B differ only in host, and C has no port, so the mappings show that host and port are
     * both part of the prefix.
     */
    private static final String A = "https://a.example:9443/jts";
    private static final String B = "https://b.example:9443/jts";
    private static final String C = "https://c.example/jts";

    private final JPIMappingTable service = new JPIMappingTable(Collections.<String, String> emptyMap());

    /**
     * In each operation sourceUri carries the JPI and targetUri the current URL.
     */
    private static void assertOperation(URIPairOperation operation, OperationAction action, String jpi, String url) {
        assertEquals(action, operation.action);
        assertEquals(jpi, operation.sourceUri);
        assertEquals(url, operation.targetUri);
    }

    @Test
    void renameMapsUrisUnderTheOldUrlBothWays() throws Exception {
        IPersistentUriPairOperations operations = service.add(A, B);
        assertEquals(1, operations.getJpiTableOperations().size());
        assertOperation(operations.getJpiTableOperations().get(0), OperationAction.ADD, A, B);
        // The rest of the path and the query are carried over unchanged, and urlToJpi maps the
        // other way.
        assertEquals(B + "/resource/1?x=1", service.jpiToUrl(A + "/resource/1?x=1"));
        assertEquals(A + "/resource/1", service.urlToJpi(B + "/resource/1"));
        // "/jtsx" only shares leading characters with A's "/jts", so nothing is mapped: a prefix
        // matches at a path boundary.
        assertEquals(A + "x/resource", service.jpiToUrl(A + "x/resource"));
        // Port 9444 differs from A's 9443, so the URI is answered as given.
        assertEquals("https://a.example:9444/jts/1", service.jpiToUrl("https://a.example:9444/jts/1"));
    }

    @Test
    void secondRenameMovesTheJpiAndReportsTheDerivedMapping() throws Exception {
        service.add(A, B);
        IPersistentUriPairOperations operations = service.add(B, C);
        assertEquals(1, operations.getJpiTableOperations().size());
        // Renaming B to C rewrites A's existing row to point at C instead of adding a row for B.
        assertOperation(operations.getJpiTableOperations().get(0), OperationAction.UPDATE, A, C);
        // The URL mappings hold the requested B to C pair and the derived A to C pair, the latter
        // built with the third argument true.
        assertEquals(Arrays.asList(new URIPair(B, C), new URIPair(A, C, true)), operations.getUrlMappings());
        assertEquals(C + "/r", service.jpiToUrl(A + "/r"));
    }

    @Test
    void renamingBackRemovesTheMapping() throws Exception {
        service.add(A, B);
        IPersistentUriPairOperations operations = service.add(B, A);
        // Going back to A would map A to itself, so the row is removed and the table is left
        // empty.
        assertOperation(operations.getJpiTableOperations().get(0), OperationAction.REMOVE, A, B);
        assertFalse(service.hasMappings());
    }

    @Test
    void renameWithinARenamedServerMapsTheJpiOfTheOldUrl() throws Exception {
        service.add(A, B);
        // B/sub lies under the renamed server, so its JPI is A/sub; only that subtree moves to C
        // while the rest of A still maps to B.
        service.add(B + "/sub", C);
        List<URIPair> mappings = service.getAllInternalMappings();
        assertTrue(mappings.contains(new URIPair(A + "/sub", C)));
        assertEquals(C + "/1", service.jpiToUrl(A + "/sub/1"));
        assertEquals(B + "/other", service.jpiToUrl(A + "/other"));
    }

    @Test
    void batchReportsOneOperationPerChangedJpi() throws Exception {
        // A to B then B to C in one batch collapse to a single ADD of A to C, not an ADD followed
        // by an UPDATE.
        IPersistentUriPairOperations operations = service.addMappings(Arrays.asList(new URIPair(A, B), new URIPair(B, C)));
        assertEquals(1, operations.getJpiTableOperations().size());
        assertOperation(operations.getJpiTableOperations().get(0), OperationAction.ADD, A, C);
    }

    @Test
    void invalidOrMissingUrisAreRefusedWithoutChange() throws Exception {
        // A URI that does not parse, a null target and a relative path are each refused with
        // JPIMappingException.
        assertThrows(JPIMappingException.class, () -> service.add("%sdw46423ege", B));
        assertThrows(JPIMappingException.class, () -> service.add(A, null));
        assertThrows(JPIMappingException.class, () -> service.addMappings(Arrays.asList(new URIPair(A, B), new URIPair("relative/path", C))));
        // The batch holding one bad pair left no mapping at all, not even its valid A to B pair.
        assertFalse(service.hasMappings());
    }
}
