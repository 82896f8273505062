/*
 * Starts the team server once for the whole class in a separate JVM, on a free port with a
 * temporary folder and a three-user login file, and waits for its ready line before any test runs.
 * Tests then call services over HTTP: each call is marshalled to an XML envelope by
 * WebServicesMarshaller, POSTed with basic authentication in a per-user session whose id is echoed
 * in a forgery-check header, and the answer is demarshalled into the expected return type. The
 * nested Refused tests cover calls the server turns away, and after all tests the shutdown output
 * must hold no error.
 */
package com.ibm.team.repository.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.AuditableLinkUtils;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IFeedService;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

/**
 * The team server as its launcher starts it (framework, tables created on first start, servlet on
 * Jetty; here on a free port in a temporary folder), called over HTTP the way the services' remote
 * callers do: the call's envelope written by the services' own marshaller, signed in with HTTP
 * basic authentication.
 */
class TeamServerLauncherTest {

    /**
     * Temporary folder holding the login file and the server's work directory; it is deleted after
     * all tests.
     */
    private static Path dir;
    private static Process server;
    /**
     * Base URL of the service servlet, to which every request path is appended.
     */
    private static String services;
    private static Thread drain;
    /**
     * Server output after the ready line; a StringBuffer because the drain thread appends while
     * the test thread reads.
     */
    private static final StringBuffer OUTPUT = new StringBuffer();
    /**
     * One cookie store per user name, opened on that user's first POST and reused by every later
     * test for the same user, so sessions span tests.
     */
    private static final Map<String, CookieManager> SESSIONS = new HashMap<String, CookieManager>();

    @BeforeAll
    @Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void startServer() throws Exception {
        dir = Files.createTempDirectory("team-server");
        Path users = dir.resolve("realm.properties");
        // Each line reads user: password, roles, with the password equal to the user name, as
        // open() sends it; bob can sign in but is never saved as a contributor.
        Files.write(users, List.of("ADMIN: ADMIN, JazzAdmins, JazzUsers", "alice: alice, JazzUsers", "bob: bob, JazzUsers"));
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // its own JVM, as the README starts it: the framework's bundles leave state in the classes they load
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dteam.server.port=" + port,
                "-Dteam.server.dir=" + dir.resolve("work"), "-Dteam.server.users=" + users, "-cp", System.getProperty("java.class.path"),
                TeamServerLauncher.class.getName()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Reads output until the ready line; a null line means the stream ended, and the assertion
        // then fails the start.
        for (String line = output.readLine(); line == null || !line.startsWith("Team server serving at"); line = output.readLine()) {
            assertNotNull(line, "the team server ended before it served");
        }
        // Keeps reading output for the rest of the run, so the server cannot stall on a full pipe
        // and its shutdown messages reach OUTPUT.
        drain = new Thread(() -> output.lines().forEach(line -> OUTPUT.append(line).append('\n')));
        drain.setDaemon(true);
        drain.start();
        services = "http://localhost:" + port + "/server/service/";
    }

    /** The server stops (as at the end of its JVM) without errors: the framework first, then the database. */
    @AfterAll
    static void stopServer() throws Exception {
        // Only what the server prints from here on is checked, so errors logged during tests do
        // not fail the shutdown check.
        int before = OUTPUT.length();
        if (server != null) {
            // its output is read to the end (Process.destroy would close it)
            server.toHandle().destroy();
            // After the process exits its stream ends, and the drain thread is given ten seconds
            // to append the last lines.
            server.waitFor();
            drain.join(10000);
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order lists children before their folders, so each folder is empty when its
            // turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        String stop = OUTPUT.substring(before);
        // The whole shutdown output serves as the failure message.
        assertFalse(stop.contains("ERROR") || stop.contains("Exception"), stop);
    }

    @Test
    void contributorSavedByTheAdministratorSignsInAndFindsHerself() throws Exception {
        // The administrator saves; a state id on the answer shows that a stored state was
        // produced.
        IContributor alice = saveContributor("ADMIN", newContributor("alice", "Alice"));
        assertNotNull(alice.getStateId());

        // Alice now signs in as herself, and the call goes to IContributorService.
        IContributorHandle found = (IContributorHandle) call("alice", "fetchContributorByUserId", new Class<?>[] { String.class }, new Object[] { "alice" },
                IContributorHandle.class);

        assertEquals(alice.getItemId(), found.getItemId());
    }

    @Test
    void changeEventSavedShowsInTheEventsFeed() throws Exception {
        // The event is public and expires an hour after now, so it is still live when the feed is
        // read.
        IChangeEvent event = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        event.setCategory("test.builds");
        event.setTitle("Build 7 passed");
        event.setContextId(IContext.PUBLIC);
        event.setExpiration(new Timestamp(System.currentTimeMillis() + 3600000L));
        call("ADMIN", IChangeEventService.class, "save", new Class<?>[] { IChangeEvent.class }, new Object[] { event }, IChangeEvent.class);

        String feed = readFeed("category=test.builds");

        assertTrue(feed.contains("<title type=\"html\">Build 7 passed</title>"), feed);
        assertTrue(feed.contains("<category term=\"test.builds\"/>"), feed);
    }

    @Test
    void statesOfAContributorSavedTwiceAreReadNewestFirst() throws Exception {
        // The second save starts from a working copy of the first saved state, so it makes a newer
        // state of the same item.
        IContributor first = saveContributor("ADMIN", newContributor("hank", "Hank"));
        IContributor workingCopy = (IContributor) first.getWorkingCopy();
        workingCopy.setName("Hank B");
        IContributor second = saveContributor("ADMIN", workingCopy);

        // fetchAllStates answers handles only; the names are read with a second call.
        IAuditableHandle[] states = (IAuditableHandle[]) call("ADMIN", IRepositoryItemService.class, "fetchAllStates",
                new Class<?>[] { IAuditableHandle.class }, new Object[] { second }, IAuditableHandle[].class);
        IAuditable[] read = fetchNames(states);

        assertEquals(2, read.length);
        // Newest first: index 0 is the renamed state and index 1 the first one, whose state id
        // matches.
        assertEquals("Hank B", ((IContributor) read[0]).getName());
        assertEquals("Hank", ((IContributor) read[1]).getName());
        assertEquals(first.getStateId(), read[1].getStateId());
    }

    @Test
    void linkSavedBetweenTwoContributorsIsFoundFromItsSourceAndResolvesToItsTarget() throws Exception {
        IContributor ivan = saveContributor("ADMIN", newContributor("ivan", "Ivan"));
        IContributor judy = saveContributor("ADMIN", newContributor("judy", "Judy"));
        // The link runs from ivan to judy with type test.mentor.
        saveLink(ivan, judy);

        Object[] found = linksFrom(ivan);

        assertEquals(1, found.length);
        ILink link = (ILink) found[0];
        assertEquals("test.mentor", link.getLinkTypeId());
        // The target is an item reference whose referenced item must be judy.
        assertEquals(judy.getItemId(), ((IItemReference) link.getTargetRef()).getReferencedItem().getItemId());
    }

    @Test
    void rootStreamMadeForANewComponentIsReadBack() throws Exception {
        IComponent component = createComponent("test.requirements");
        IConfiguration stream = createRootStream(component, "Requirements stream");

        // With a null property list; the answer is read as IItem and cast.
        IConfiguration read = (IConfiguration) call("ADMIN", IRepositoryItemService.class, "fetchItem", new Class<?>[] { IItemHandle.class, String[].class },
                new Object[] { stream.getItemHandle(), null }, IItem.class);

        assertEquals("Requirements stream", read.getName());
        assertTrue(read.isStream());
        assertEquals(component.getItemId(), read.getComponent().getItemId());
    }

    /** Calls that the server refuses. */
    @Nested
    class Refused {

        @Test
        void unknownService() throws Exception {
            // A service name the server does not know answers 503.
            assertEquals(503, post("ADMIN", "com.example.INoSuchService/anything", new byte[0]).getResponseCode());
        }

        @Test
        void callWithoutSignIn() throws Exception {
            // No Authorization header at all, so the bare service URL answers 401.
            HttpURLConnection connection = (HttpURLConnection) new URL(services).openConnection();
            assertEquals(401, connection.getResponseCode());
        }

        @Test
        void userWhoIsNoContributor() throws Exception {
            // bob passes basic authentication but has no contributor, so the call answers 403.
            assertEquals(403, post("bob", IContributorService.class.getName() + "/fetchContributorByUserId",
                    request("fetchContributorByUserId", new Class<?>[] { String.class }, new Object[] { "bob" })).getResponseCode());
        }

        @Test
        void saveOfAStaleState() throws Exception {
            IContributor carol = saveContributor("ADMIN", newContributor("carol", "Carol"));
            // Both working copies come from the same saved state, so once the first is saved the
            // second still carries the older state.
            IContributor first = (IContributor) carol.getWorkingCopy();
            first.setName("Carol C");
            saveContributor("ADMIN", first);
            IContributor second = (IContributor) carol.getWorkingCopy();
            second.setName("Carol D");

            // call asserts status 200 before demarshalling, so the refusal arrives as a normal
            // response whose fault the marshaller throws as MarshallingException, with the
            // server's exception as its cause.
            MarshallingException refused = assertThrows(MarshallingException.class, () -> saveContributor("ADMIN", second));

            assertTrue(refused.getCause() instanceof StaleDataException, String.valueOf(refused.getCause()));
        }

        @Test
        void fetchOfADeletedContributor() throws Exception {
            IContributor dave = saveContributor("ADMIN", newContributor("dave", "Dave"));
            // The record is found by user id; a handle made from its item id and dave's state id
            // is passed as the only handle in the second argument, with no records to save.
            IContributorRecordHandle record = (IContributorRecordHandle) call("ADMIN", "fetchContributorRecordByUserId",
                    new Class<?>[] { IContributorUserId.class }, new Object[] { IContributorUserId.FACTORY.create("dave") }, IContributorRecordHandle.class);
            IContributorRecordHandle current = (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(record.getItemId(), dave.getStateId());
            call("ADMIN", "updateContributorRecords", new Class<?>[] { IContributorRecord[].class, IContributorRecordHandle[].class },
                    new Object[] { null, new IContributorRecordHandle[] { current } }, IContributorRecord[].class);

            // After that update, looking dave up by user id answers null.
            assertNull(call("ADMIN", "fetchContributorByUserId", new Class<?>[] { String.class }, new Object[] { "dave" }, IContributorHandle.class));
        }

        @Test
        void feedOfACategoryWithoutEventsAndOfAnUnknownProvider() throws Exception {
            // A category without events still answers 200 with a feed, only without entries.
            assertTrue(!readFeed("category=test.nothing").contains("<entry>"));
            // An unknown provider answers 404; get() opens no session for this.
            assertEquals(404, get("ADMIN", IFeedService.class.getName() + "?provider=test.nothing").getResponseCode());
        }

        @Test
        void statesOfAnUnknownItemAndAnUnknownProperty() throws Exception {
            // A handle with a freshly generated id names no stored item.
            MarshallingException unknownItem = assertThrows(MarshallingException.class, () -> call("ADMIN", IRepositoryItemService.class, "fetchAllStates",
                    new Class<?>[] { IAuditableHandle.class }, new Object[] { IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null) },
                    IAuditableHandle[].class));
            IContributor kim = saveContributor("ADMIN", newContributor("kim", "Kim"));
            // kim exists, but shoeSize is no property of a contributor.
            MarshallingException unknownProperty = assertThrows(MarshallingException.class, () -> call("ADMIN", IRepositoryItemService.class,
                    "fetchStates", new Class<?>[] { IAuditableHandle[].class, String[].class },
                    new Object[] { new IAuditableHandle[] { kim }, new String[] { "shoeSize" } }, IAuditable[].class));

            assertTrue(unknownItem.getCause() instanceof ItemNotFoundException, String.valueOf(unknownItem.getCause()));
            assertTrue(unknownProperty.getCause() instanceof IllegalArgumentException, String.valueOf(unknownProperty.getCause()));
        }

        @Test
        void deletedLinkIsNotFoundAndALinkWithoutTypeIsNotSaved() throws Exception {
            IContributor leo = saveContributor("ADMIN", newContributor("leo", "Leo"));
            IContributor mia = saveContributor("ADMIN", newContributor("mia", "Mia"));
            saveLink(leo, mia);
            // The link is found from its source and handed back to deleteAuditableLink.
            call("ADMIN", ILinkService.class, "deleteAuditableLink", new Class<?>[] { ILink.class }, new Object[] { linksFrom(leo)[0] }, void.class);
            ILink untyped = AuditableLinkUtils.INSTANCE.createLink("test.mentor", IReferenceFactory.INSTANCE.createReferenceToItem(leo),
                    IReferenceFactory.INSTANCE.createReferenceToItem(mia));
            ((com.ibm.team.links.internal.links.AuditableLink) untyped).setName(null);

            // Once deleted, the link is no longer found from its source.
            assertEquals(0, linksFrom(leo).length);
            MarshallingException refused = assertThrows(MarshallingException.class,
                    () -> call("ADMIN", ILinkService.class, "saveAuditableLink", new Class<?>[] { ILink.class }, new Object[] { untyped }, void.class));
            // The link whose name was cleared is refused with IllegalArgumentException.
            assertTrue(refused.getCause() instanceof IllegalArgumentException, String.valueOf(refused.getCause()));
        }

        @Test
        void secondRootStreamOfAComponentWithoutProjectAreaAndAnUnknownConfiguration() throws Exception {
            IComponent component = createComponent("test.designs");
            createRootStream(component, "Designs stream");

            // The first root stream succeeded, so a second one for the same component is refused.
            MarshallingException second = assertThrows(MarshallingException.class, () -> createRootStream(component, "Second stream"));
            MarshallingException unknown = assertThrows(MarshallingException.class, () -> call("ADMIN", IRepositoryItemService.class, "fetchItem",
                    new Class<?>[] { IItemHandle.class, String[].class }, new Object[] { IConfiguration.ITEM_TYPE.createItemHandle(UUID.generate(), null), null },
                    IItem.class));

            // MultipleStreamsPerComponentNotSupportedException has no message constructor: it arrives as its supertype
            assertEquals(TeamRepositoryException.class, second.getCause().getClass(), String.valueOf(second.getCause()));
            assertTrue(unknown.getCause() instanceof ItemNotFoundException, String.valueOf(unknown.getCause()));
        }
    }

    private static IContributor newContributor(String userId, String name) {
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        contributor.setUserId(userId);
        contributor.setName(name);
        contributor.setEmailAddress(userId + "@example.org");
        return contributor;
    }

    /**
     * Saves through IContributorService as the given user and answers the saved copy, which
     * carries the new state id.
     */
    private static IContributor saveContributor(String user, IContributor workingCopy) throws Exception {
        return (IContributor) call(user, "saveContributor", new Class<?>[] { IContributor.class }, new Object[] { workingCopy }, IContributor.class);
    }

    private static IComponent createComponent(String id) throws Exception {
        VvcmodelPackage.eINSTANCE.getName(); // the configuration model, registered as its plug-in registers it
        return (IComponent) call("ADMIN", IConfigurationManagementService.class, "createComponent",
                new Class<?>[] { String.class, String.class, String.class, UUID.class }, new Object[] { id, id, null, null }, IComponent.class);
    }

    /**
     * A new public configuration made the root stream of the component.
     */
    private static IConfiguration createRootStream(IComponent component, String name) throws Exception {
        IConfiguration workingCopy = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
        workingCopy.setName(name);
        workingCopy.setContextId(IContext.PUBLIC);
        return (IConfiguration) call("ADMIN", IConfigurationManagementService.class, "createRootStream",
                new Class<?>[] { IConfiguration.class, IComponentHandle.class }, new Object[] { workingCopy, component.getItemHandle() }, IConfiguration.class);
    }

    private static IAuditable[] fetchNames(IAuditableHandle[] states) throws Exception {
        // the property list crosses the wire as a copy: name the properties (COMPLETE is compared by identity)
        return (IAuditable[]) call("ADMIN", IRepositoryItemService.class, "fetchStates", new Class<?>[] { IAuditableHandle[].class, String[].class },
                new Object[] { states, new String[] { IContributor.NAME_PROPERTY } }, IAuditable[].class);
    }

    /**
     * Saves a new link of type test.mentor from source to target, each referenced as an item.
     */
    private static void saveLink(IContributor source, IContributor target) throws Exception {
        ILink link = AuditableLinkUtils.INSTANCE.createLink("test.mentor", IReferenceFactory.INSTANCE.createReferenceToItem(source),
                IReferenceFactory.INSTANCE.createReferenceToItem(target));
        call("ADMIN", ILinkService.class, "saveAuditableLink", new Class<?>[] { ILink.class }, new Object[] { link }, void.class);
    }

    /**
     * Finds links by their source reference; the answer is read as a plain Object array and cast
     * by the caller.
     */
    private static Object[] linksFrom(IContributor source) throws Exception {
        return (Object[]) call("ADMIN", ILinkService.class, "findAuditableLinksBySource", new Class<?>[] { IReference.class },
                new Object[] { IReferenceFactory.INSTANCE.createReferenceToItem(source) }, Object[].class);
    }

    /**
     * Reads a feed as ADMIN; the response must be 200.
     */
    private static String readFeed(String query) throws Exception {
        HttpURLConnection connection = get("ADMIN", IFeedService.class.getName() + '?' + query);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A fresh cookie store per GET, so no session cookie and no forgery-check header are sent.
     */
    private static HttpURLConnection get(String user, String path) throws IOException {
        return open(user, services + path, new CookieManager());
    }

    /**
     * Shorthand for calls to IContributorService.
     */
    private static Object call(String user, String method, Class<?>[] parameterTypes, Object[] arguments, Class<?> returnType) throws Exception {
        return call(user, IContributorService.class, method, parameterTypes, arguments, returnType);
    }

    private static Object call(String user, Class<?> service, String method, Class<?>[] parameterTypes, Object[] arguments, Class<?> returnType)
            throws Exception {
        // The path is the service interface's name plus the method name, and the body is the
        // marshalled request.
        HttpURLConnection connection = post(user, service.getName() + '/' + method, request(service, method, parameterTypes, arguments));
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // A fault in the response makes this demarshalling throw MarshallingException, which
            // the Refused tests catch.
            return WebServicesMarshaller.INSTANCE.demarshalInputStreamToReturnValue(in, StandardCharsets.UTF_8, returnType, WebServicesMarshaller.MARSHAL_XML);
        }
    }

    /**
     * Shorthand for a request to IContributorService.
     */
    private static byte[] request(String method, Class<?>[] parameterTypes, Object[] arguments) throws MarshallingException {
        return request(IContributorService.class, method, parameterTypes, arguments);
    }

    private static byte[] request(Class<?> service, String method, Class<?>[] parameterTypes, Object[] arguments) throws MarshallingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Marshals method name, service name, parameter types and arguments as XML in UTF-8 into
        // the buffer.
        WebServicesMarshaller.INSTANCE.marshalServiceRequest(method, service.getName(), parameterTypes, arguments,
                WebServicesMarshaller.MARSHAL_XML, out, StandardCharsets.UTF_8);
        return out.toByteArray();
    }

    /** A POST in the user's session (opened by a first request), its id in the forgery-check header. */
    private static HttpURLConnection post(String user, String path, byte[] body) throws IOException {
        CookieManager session = SESSIONS.get(user);
        if (session == null) {
            session = new CookieManager();
            // The session opens with a request to the bare service URL; its status is read only to
            // make the request run.
            HttpURLConnection first = open(user, services, session);
            first.getResponseCode();
            // the first request's answer carries the session cookie
            session.put(URI.create(services), first.getHeaderFields());
            SESSIONS.put(user, session);
        }
        HttpURLConnection connection = open(user, services + path, session);
        for (HttpCookie cookie : session.getCookieStore().getCookies()) {
            // The session id cookie's value is echoed in the forgery-check header, which the POST
            // carries along with the cookie.
            if ("JSESSIONID".equals(cookie.getName())) {
                connection.setRequestProperty("X-Jazz-CSRF-Prevent", cookie.getValue());
            }
        }
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // Reading the header fields completes the exchange and stores any new cookies from it, so
        // the next POST sends them.
        session.put(URI.create(services), connection.getHeaderFields());
        return connection;
    }

    private static HttpURLConnection open(String user, String url, CookieManager session) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a refusal shows as its own status code.
        connection.setInstanceFollowRedirects(false);
        // The password sent is the user name, matching the login file.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((user + ':' + user).getBytes(StandardCharsets.UTF_8)));
        StringBuilder cookies = new StringBuilder();
        for (HttpCookie cookie : session.getCookieStore().getCookies()) {
            // Cookies from the store are joined by hand into one Cookie header, separated by "; ";
            // an empty store sends no header.
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
        }
        if (cookies.length() > 0) {
            connection.setRequestProperty("Cookie", cookies.toString());
        }
        return connection;
    }
}
