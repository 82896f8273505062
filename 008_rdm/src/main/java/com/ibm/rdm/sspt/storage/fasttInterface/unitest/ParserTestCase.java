/*
 * Parses each of several saved command-output files into a fresh in-memory storage system using
 * the FAStT parser, so a run shows whether parsing completes for each file. The helper wires a new
 * connection, FAStT helper and storage system together before parsing. It logs parse and read
 * failures instead of rethrowing them, so the test fails only on unchecked exceptions. suite runs
 * the single test method by name.
 */
package com.ibm.rdm.sspt.storage.fasttInterface.unitest;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageConnection;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.ibm.rdm.sspt.storage.fasttInterface.FAStTStorage;
import com.ibm.rdm.sspt.storage.fasttInterface.Parser;
import com.ibm.rdm.sspt.storage.fasttInterface.ParserException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.commons.logging.Log;

public class ParserTestCase extends TestCase {

    private static Log log = SSPTLogFactory.getLog(ParserTestCase.class
            .getName());

    private final StorageSystem parseStorageSystemFromFile(String systemName,
            String fileName) {
        log.trace("parseStorageSystemFromFile - enter, systemName="
                + systemName + ", fileName=" + fileName);
        log.debug("parseStorageSystemFromFile - creating the parser");

        Parser parser = new Parser();
        StorageConnection myConnection = new StorageConnection(systemName,
                null, null, null, null, null);
        FAStTStorage myStorageHelper = new FAStTStorage(null);
        // The storage comes from the SANStorage singleton's factory, with a connection carrying
        // only the system name; its other five fields are null.
        StorageSystem myStorage = SANStorage.getInstance().createStorageSystem(
                null, myConnection);

        // The helper must point at the storage before parsing, because parseBuffer receives the
        // helper, not the storage.
        myStorageHelper.setStorageSystem(myStorage);
        // -- hard code the system type
        myStorage.setType("FAStT");
        myStorage.setHostPortRequirement(true);

        // Failures are logged and swallowed: the partly filled storage is still returned, and the
        // exit message is logged either way.
        try {
            log.debug("parseStorageSystemFromFile - loading and parsing the file");
            parser.parseBuffer(new BufferedReader(new FileReader(fileName)),
                    myStorageHelper);
        } catch (ParserException e) {
            log.error("parseStorageSystemFromFile - failed to prse the buffer",
                            e);
            // A ParserException may wrap a lower-level cause, which is logged separately so its
            // stack trace is kept.
            java.lang.Throwable cause = e.getCause();
            if (cause != null) {
                log.error("the causing execption was:", cause);
            }
        } catch (IOException e) {
            log
                    .error("parseStorageSystemFromFile - failed to prse the buffer",
                            e);
        }
        log.debug("parseStorageSystemFromFile - exit succesfully");
        return myStorage;
    }

    public void testParseFile() {
        // Each call uses a distinct system name, and the returned storage is discarded, so nothing
        // is asserted beyond parsing finishing.
        parseStorageSystemFromFile("TheBank",
                "d:\\rdm\\work\\defects\\10649\\TheBank1.txt");

parseStorageSystemFromFile("f600p1",
"d:\\rdm\\work\\defects\\10649\\profile600.txt");

parseStorageSystemFromFile("humptyDumpty1",
"d:\\rdm\\work\\defects\\10649\\profile.txt");

parseStorageSystemFromFile("humptyDumpty2",
"d:\\rdm\\work\\defects\\10649\\profile200.txt");

parseStorageSystemFromFile("mick",
"d:\\rdm\\work\\defects\\10649\\profile700.txt");

parseStorageSystemFromFile("f900p1",
"d:\\rdm\\work\\defects\\10649\\profile900.txt");

parseStorageSystemFromFile("f700p1",
"d:\\rdm\\work\\defects\\10649\\CMD1_FAStT700.txt");

parseStorageSystemFromFile("f600p2",
"d:\\rdm\\work\\defects\\10649\\CMD1_FAStT600.txt");

parseStorageSystemFromFile("f700p2",
"d:\\rdm\\work\\defects\\10649\\CMD2_FAStT700.txt");

parseStorageSystemFromFile("f600p3",
"d:\\rdm\\work\\defects\\10649\\CMD2_FAStT600.txt");
    }

    public static Test suite() {
        TestSuite suite = new TestSuite();
        // The string must match the test method's name, since a JUnit 3 TestCase runs the method
        // named in its constructor.
        suite.addTest(new ParserTestCase("testParseFile"));
        return suite;
    }

    public ParserTestCase(String name) {
        super(name);
    }
}
