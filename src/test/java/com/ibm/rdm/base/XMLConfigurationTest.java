/*
 * Runs XMLConfiguration and RunDbAction against an in-memory H2 database that is found through a
 * properties file under a temporary root. The one-time setup writes the settings file, points the
 * twg.root system property at the root, creates two tables and inserts one row into each. The
 * first test reads the generated XML and checks escaping and columns per list; the second checks
 * that a failing query gives an empty result and a return code. Teardown closes the connection and
 * clears the property so other tests do not see it.
 */
package com.ibm.rdm.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLConfigurationTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database for the life of the JVM instead of
	 * dropping it when the last connection closes, so connections opened by the code under test
	 * see these tables.
	 */
	static final String URL = "jdbc:h2:mem:rdm;DB_CLOSE_DELAY=-1";

	@TempDir
	static Path root;

	static Connection db;

	@BeforeAll
	static void database() throws Exception {
		// the RDM database settings of a server installed at root
		Path settings = root.resolve("data").resolve("RDM");
		Files.createDirectories(settings);
		Files.writeString(settings.resolve("RDMDbAccess.properties"),
				"rdm.database.jdbc.driver=org.h2.Driver\nrdm.database.jdbc.url=" + URL + "\nrdm.database.jdbc.user=sa\nrdm.database.jdbc.password=\n");
		// The settings file is written under data/RDM below this root before the property is set,
		// so the code under test finds them in place when it reads the property.
		System.setProperty("twg.root", root.toString());
		db = DriverManager.getConnection(URL, "sa", "");
		try (Statement s = db.createStatement()) {
			for (String t : new String[] { "SSPTSwitchConfiguration", "SSPTStorageConfiguration" })
				s.execute("CREATE TABLE " + t + " (Name VARCHAR(40), IPAddress1 VARCHAR(20), IPAddress2 VARCHAR(20), UserID VARCHAR(20), Password VARCHAR(20), Type VARCHAR(20))");
			// The switch name and password contain <, > and &, so the test can see them escaped in
			// the XML; the empty second address covers a blank column.
			s.execute("INSERT INTO SSPTSwitchConfiguration VALUES ('sw<1>', '127.0.0.2', '', 'admin', 'pw&1', 'Brocade')");
			s.execute("INSERT INTO SSPTStorageConfiguration VALUES ('ds4000', '127.0.0.3', '127.0.0.4', 'root', 'pw', 'FAStT')");
		}
	}

	@AfterAll
	static void close() throws Exception {
		db.close();
		System.clearProperty("twg.root");
	}

	@Test
	void switchesAndStorageFromTheDatabaseBecomeTheConfigurationDocument() throws Exception {
		String xml;
		try (InputStream in = new XMLConfiguration().getXMLConfiguration()) {
			xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Each list is cut out on its own so the assertions also prove which list a value landed
		// in.
		String fabric = xml.substring(xml.indexOf("<fabricList>"), xml.indexOf("</fabricList>"));
		String storage = xml.substring(xml.indexOf("<storageList>"), xml.indexOf("</storageList>"));
		assertTrue(fabric.contains("<name>sw&lt;1&gt;</name>"), fabric);
		assertTrue(fabric.contains("<password>pw&amp;1</password>"), fabric);
		assertTrue(storage.contains("<ip2>127.0.0.4</ip2>"), storage);
		assertTrue(storage.contains("<type>FAStT</type>"), storage);
	}

	@Test
	void failedQueryGivesAnEmptyListAndTheFailureCode() {
		RunDbAction action = new RunDbAction();
		// Querying a table that does not exist is expected to return an empty list rather than
		// throw, and the action keeps a return code that is checked next.
		assertEquals(0, action.queryDb("SELECT Name FROM NoSuchTable", "com.ibm.rdm.base.DbColumnReturnSixStrings", true).size());
		assertEquals(16386, action.getReturnCode());
	}
}
