/*
 * Drives the legacy-data bridge services of the shared started server over HTTP, mostly as alice
 * through the harness, whose calls carry text bodies; the archive restore alone goes out as admin
 * through a plain connection, because its multipart body holds binary zip bytes. The helpers build
 * the RDF bodies for sessions and data locks, and the empty-bodied system lock call, each passing
 * its key in the Name header. All tests share one server and its data, so every resource name and
 * session id gets a random suffix to keep tests apart.
 */
package com.ibm.rdm.fronting.server.services.doors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.fronting.server.start.StartedServer.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The services of the legacy-data bridge on the started server (none checks a licence, so users
 * call them): the data store, the two configuration services, the migration page, the archive
 * restore, sessions, data locks and system locks, with the lock rules: a lock held by a live
 * session blocks another session, a lock of a session that is gone is taken over.
 */
class LegacyBridgeServicesTest {

	/**
	 * Namespace declarations spliced into the rdf:RDF start tag of every RDF body built below; the
	 * doors prefix is the one the lock replies are checked against.
	 */
	private static final String DOORS = "xmlns:doors=\"http://www.ibm.com/xmlns/rrm/doors/10/\"";
	private static final String RDF = "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"";
	/**
	 * get() starts the server on first use and then hands back that same instance, so every test
	 * class of the run shares its data.
	 */
	private static final StartedServer server = StartedServer.get();

	private static String unique(String prefix) {
		// The prefix plus the first 8 characters of a random UUID, e.g. "m" becomes "m3f2a9c1b",
		// so names made by different tests never collide on the shared server.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/** Opens a session of alice on host1 with the id; the response. */
	private static Response openSession(String id) throws Exception {
		// The body names only user and host; the session id travels in the Name header, yet the
		// record read back from the Location carries it as its sessionid.
		return server.alice("POST", server.url("doorssession"), "application/rdf+xml", "<rdf:RDF " + DOORS + " " + RDF
				+ "><doors:session rdf:about=\"\"><doors:userid>alice</doors:userid><doors:hostname>host1</doors:hostname>"
				+ "</doors:session></rdf:RDF>", "Name", id);
	}

	/** Asks for the data lock "name/mode/session" (null: no Name) with the lock identifier; the response. */
	private static Response dataLock(String nameModeSession, String identifier) throws Exception {
		// The key "name/mode/session" goes in the Name header, and identifier and annotation go in
		// the body; with null the empty header array leaves Name out, which the service answers
		// with 400.
		return server.alice("POST", server.url("doorslock"), "application/rdf+xml", "<rdf:RDF " + DOORS + " " + RDF
				+ "><doors:lockparams rdf:about=\"\"><doors:userid>alice</doors:userid><doors:hostname>host1</doors:hostname>"
				+ "<doors:identifier>" + identifier + "</doors:identifier><doors:annotation>editing</doors:annotation>"
				+ "</doors:lockparams></rdf:RDF>", nameModeSession == null ? new String[0] : new String[] { "Name", nameModeSession });
	}

	/**
	 * A system lock needs no body: the Name header "name/mode/session" carries all of it.
	 */
	private static Response sysLock(String nameModeSession) throws Exception {
		return server.alice("POST", server.url("doorssyslock"), "application/rdf+xml", "", "Name", nameModeSession);
	}

	/** Status and body of a call made without the harness. */
	private record Reply(int status, String body) {
	}

	/** POSTs the bytes as admin (the harness's calls carry text bodies). */
	private static Reply postBytes(String url, String contentType, byte[] body) throws Exception {
		// The harness encodes String bodies as UTF-8, which would not carry arbitrary zip bytes,
		// so this call writes the byte array as it is.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Basic credentials of admin, whose password is the user name, as for the harness's users.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
		// Marks the call as a programmatic one, as every harness call does.
		connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		int status = connection.getResponseCode();
		// Below 400 the body comes from the input stream; from 400 up, getInputStream would throw,
		// so it comes from the error stream, which can be null and then gives "".
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new Reply(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void moduleFileIsStoredAndReadBack() throws Exception {
		String name = unique("m") + ".mod";
		// The file name goes in the Name header; the text body is stored as the file's bytes.
		Response stored = server.alice("POST", server.url("doorsdata"), "application/octet-stream", "module data", "Name", name);
		assertEquals(201, stored.status, stored.toString());
		// The created file's address is doorsdata/ followed by the name it was stored under.
		assertEquals(server.url("doorsdata/" + name), stored.location());
		Response read = server.alice("GET", stored.location(), null, null);
		assertEquals(200, read.status, read.toString());
		assertEquals("module data", read.body);
	}

	@Test
	void configurationWrittenByOneServiceIsReadByTheOther() throws Exception {
		// The page service answers before anything has been saved.
		assertEquals(200, server.alice("GET", server.url("doorsconfig"), null, null).status);
		// Saved as a form through the page service, while the record is read below through the
		// other service.
		Response saved = server.alice("POST", server.url("doorsconfig"), "application/x-www-form-urlencoded",
				"SERVERID=00042&MIGRATIONENABLED=enabled");
		assertEquals(200, saved.status, saved.toString());
		// The RDF record shows the form's fields as doors:SERVERID and doors:MIGRATIONENABLED
		// elements.
		Response record = server.alice("GET", server.url("doorsconfiguration"), null, null);
		assertTrue(record.body.contains("<doors:SERVERID>00042</doors:SERVERID>")
				&& record.body.contains("<doors:MIGRATIONENABLED>enabled</doors:MIGRATIONENABLED>"), record.body);
		// The record goes back changed only in its server id, from 00042 to 00043, and the page
		// below must show 00043, so both services read and write the same configuration.
		Response put = server.alice("PUT", server.url("doorsconfiguration"), "application/rdf+xml",
				record.body.replace("00042", "00043"));
		assertEquals(200, put.status, put.toString());
		Response page = server.alice("GET", server.url("doorsconfig"), null, null);
		assertTrue(page.body.contains("name=\"SERVERID\" value=\"00043\""), page.body);
		// The same RDF body sent as text/plain is refused as not acceptable.
		assertEquals(406, server.alice("PUT", server.url("doorsconfiguration"), "text/plain", record.body).status);
	}

	@Test
	void migrationPageOffersTheDatabaseOperations() throws Exception {
		Response page = server.alice("GET", server.url("doorsmigration"), null, null);
		assertEquals(200, page.status, page.toString());
		// Each of the three operations must appear as a field named operation with that value.
		for (String operation : new String[] { "import", "verify", "filelist" }) {
			assertTrue(page.body.contains("name=\"operation\" value=\"" + operation + "\""), page.body);
		}
	}

	@Test
	void projectArchiveIsRestoredIntoTheMappedFolder() throws Exception {
		// Inner archive: the module archive holding m1.mod with text content.
		ByteArrayOutputStream module = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(module)) {
			zip.putNextEntry(new ZipEntry("m1.mod"));
			zip.write("module one".getBytes(StandardCharsets.UTF_8));
		}
		// Outer project archive: the module archive stored whole as entry 1.dac.
		ByteArrayOutputStream project = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(project)) {
			zip.putNextEntry(new ZipEntry("1.dac"));
			zip.write(module.toByteArray());
		}
		String folder = unique("restored");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Multipart form with boundary B: the mapping "1 -> folder" sends what 1.dac holds into
		// the new folder, summary false, then the project archive as the file part.
		body.write(("--B\r\nContent-Disposition: form-data; name=\"mapping\"\r\n\r\n1 -> " + folder + "\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"summary\"\r\n\r\nfalse\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"project.dpa\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// The raw zip bytes sit between the file part's headers and the closing boundary.
		body.write(project.toByteArray());
		// CRLF ends the file part; "--B--" closes the form.
		body.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
		Reply report = postBytes(server.url("doorsarchive"), "multipart/form-data; boundary=B", body.toByteArray());
		assertEquals(201, report.status, report.toString());
		// The reply reports each step, the folder's creation and then the file's creation inside
		// it.
		assertTrue(report.body.contains("Create directory " + folder) && report.body.contains("Create file " + folder + "/m1.mod"),
				report.body);
		Response directory = server.alice("GET", server.url("doorsdata/" + folder), null, null);
		assertEquals(200, directory.status, directory.toString());
		// A folder reads back as a directory listing, marked by the application/doors+dir content
		// type.
		assertTrue(directory.header("Content-Type").startsWith("application/doors+dir"), directory.header("Content-Type"));
		Response file = server.alice("GET", server.url("doorsdata/" + folder + "/m1.mod"), null, null);
		assertEquals(200, file.status, file.toString());
		assertEquals("module one", file.body);
	}

	@Test
	void sessionIsListedWhileOpenAndFrozenOnceClosed() throws Exception {
		String id = unique("s");
		Response opened = openSession(id);
		assertEquals(201, opened.status, opened.toString());
		Response record = server.alice("GET", opened.location(), null, null);
		// A freshly opened session reads back in state OPEN under the id from the Name header.
		assertTrue(record.body.contains("<doors:sessionid>" + id + "</doors:sessionid>")
				&& record.body.contains("<doors:state>OPEN</doors:state>"), record.toString());
		// The session list names each open session in a sessionid attribute.
		assertTrue(server.alice("GET", server.url("doorssession"), null, null).body.contains("sessionid=\"" + id + "\""));
		// A text/plain PUT of CLOSED closes the session, after which the list no longer names it.
		assertEquals(200, server.alice("PUT", opened.location(), "text/plain", "CLOSED").status);
		assertFalse(server.alice("GET", server.url("doorssession"), null, null).body.contains("sessionid=\"" + id + "\""));
		// Once closed, the session takes no further PUT: it answers 403.
		assertEquals(403, server.alice("PUT", opened.location(), "text/plain", "").status);
	}

	@Test
	void dataLockIsShownAsATokenAndReleased() throws Exception {
		String name = unique("lock");
		// No session is opened for this lock's session id, and the lock is still granted.
		Response locked = dataLock(name + "/EXCLUSIVE/" + unique("s"), "id-1");
		assertEquals(201, locked.status, locked.toString());
		// The Location keeps name and mode but puts the lock identifier where the session id was:
		// name/EXCLUSIVE/id-1.
		assertEquals(server.url("doorslock/" + name + "/EXCLUSIVE/id-1"), locked.location());
		Response token = server.alice("GET", server.url("doorslock/" + name), null, null);
		assertEquals(200, token.status, token.toString());
		// The lock shows as a TXTDATA Version:8 token with the user, Shared <0> for an exclusive
		// lock, the identifier, and the annotation as Info.
		assertTrue(token.body.startsWith("TXTDATA Version:8") && token.body.contains("<Username <alice> >")
				&& token.body.contains("<Shared <0> > <Identifier <id-1> > <Info <editing> >"), token.body);
		// Deleting the Location releases the lock, after which the token holds no "<Lock " entry.
		assertEquals(200, server.alice("DELETE", locked.location(), null, null).status);
		assertFalse(server.alice("GET", server.url("doorslock/" + name), null, null).body.contains("<Lock "));
		// Without the Name header the lock request is a bad request.
		assertEquals(400, dataLock(null, "id-2").status);
	}

	@Test
	void dataLockOfALiveSessionBlocksAnotherSession() throws Exception {
		String holder = unique("s");
		// The holder's session is opened, so its lock counts as held by a live session.
		assertEquals(201, openSession(holder).status);
		String name = unique("lock");
		assertEquals(201, dataLock(name + "/EXCLUSIVE/" + holder, "id-1").status);
		// A shared lock asked by another session on the exclusively held name is refused with 409.
		Response blocked = dataLock(name + "/SHARED/" + unique("s"), "id-2");
		assertEquals(409, blocked.status, blocked.toString());
		// The conflict reply names the holding session and its mode; note the space before ">" in
		// the start tags.
		assertTrue(blocked.body.contains("<doors:sessionid >" + holder + "</doors:sessionid>")
				&& blocked.body.contains("<doors:mode >EXCLUSIVE</doors:mode>"), blocked.body);
	}

	@Test
	void dataLockOfASessionThatIsGoneIsTakenOver() throws Exception {
		String name = unique("lock");
		// The "gone" session is never opened, so the server knows no live holder of this lock.
		assertEquals(201, dataLock(name + "/EXCLUSIVE/" + unique("gone"), "id-1").status);
		// A second session's exclusive request is granted, and the token afterwards carries only
		// its identifier id-2.
		assertEquals(201, dataLock(name + "/EXCLUSIVE/" + unique("s"), "id-2").status);
		Response token = server.alice("GET", server.url("doorslock/" + name), null, null);
		assertTrue(token.body.contains("<Identifier <id-2> >") && !token.body.contains("<Identifier <id-1> >"), token.body);
	}

	@Test
	void sysLocksAreListedForTheirSessionAndReleasedWithIt() throws Exception {
		String session = unique("s");
		String name = unique("sys");
		// A write system lock for a session that was never opened is granted.
		assertEquals(201, sysLock(name + "/WRITE/" + session).status);
		// Listing by the session query gives each of its system locks as a Syslock with the
		// address doorssyslock/name.
		Response listed = server.alice("GET", server.url("doorssyslock?session=" + session), null, null);
		assertEquals(200, listed.status, listed.toString());
		assertTrue(listed.body.contains("<Syslock uri=\"" + server.url("doorssyslock/" + name) + "\" />"), listed.body);
		// A DELETE with the same session query releases the session's locks, so the list no longer
		// names this one.
		assertEquals(200, server.alice("DELETE", server.url("doorssyslock?session=" + session), null, null).status);
		assertFalse(server.alice("GET", server.url("doorssyslock?session=" + session), null, null).body.contains(name));
	}

	@Test
	void sysWriteLockOfALiveSessionIsRefusedToAnotherSession() throws Exception {
		String holder = unique("s");
		// The holder's session is opened, so its read lock belongs to a live session.
		assertEquals(201, openSession(holder).status);
		String name = unique("sys");
		assertEquals(201, sysLock(name + "/READ/" + holder).status);
		// A second session's read lock on the same name is granted: read locks from different
		// sessions do not block each other.
		assertEquals(201, sysLock(name + "/READ/" + unique("s")).status);
		// the service keeps trying for ten seconds before it answers
		assertEquals(409, sysLock(name + "/WRITE/" + unique("s")).status);
	}
}
