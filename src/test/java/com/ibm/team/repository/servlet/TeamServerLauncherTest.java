package com.ibm.team.repository.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.service.IContributorService;

/**
 * The team server as its launcher starts it (framework, tables created on first start, servlet on
 * Jetty; here on a free port in a temporary folder), called over HTTP the way the services' remote
 * callers do: the call's envelope written by the services' own marshaller, signed in with HTTP
 * basic authentication.
 */
class TeamServerLauncherTest {

    private static Path dir;
    private static Process server;
    private static String services;
    private static final Map<String, CookieManager> SESSIONS = new HashMap<String, CookieManager>();

    @BeforeAll
    static void startServer() throws Exception {
        dir = Files.createTempDirectory("team-server");
        Path users = dir.resolve("realm.properties");
        Files.write(users, List.of("ADMIN: ADMIN, JazzAdmins, JazzUsers", "alice: alice, JazzUsers", "bob: bob, JazzUsers"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // its own JVM, as the README starts it: the framework's bundles leave state in the classes they load
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dteam.server.port=" + port,
                "-Dteam.server.dir=" + dir.resolve("work"), "-Dteam.server.users=" + users, "-cp", System.getProperty("java.class.path"),
                TeamServerLauncher.class.getName()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        for (String line = output.readLine(); line == null || !line.startsWith("Team server serving at"); line = output.readLine()) {
            assertNotNull(line, "the team server ended before it served");
        }
        Thread drain = new Thread(() -> output.lines().count());
        drain.setDaemon(true);
        drain.start();
        services = "http://localhost:" + port + "/server/service/";
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void contributorSavedByTheAdministratorSignsInAndFindsHerself() throws Exception {
        IContributor alice = saveContributor("ADMIN", newContributor("alice", "Alice"));
        assertNotNull(alice.getStateId());

        IContributorHandle found = (IContributorHandle) call("alice", "fetchContributorByUserId", new Class<?>[] { String.class }, new Object[] { "alice" },
                IContributorHandle.class);

        assertEquals(alice.getItemId(), found.getItemId());
    }

    /** Calls that the server refuses. */
    @Nested
    class Refused {

        @Test
        void unknownService() throws Exception {
            assertEquals(503, post("ADMIN", "com.example.INoSuchService/anything", new byte[0]).getResponseCode());
        }

        @Test
        void callWithoutSignIn() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(services).openConnection();
            assertEquals(401, connection.getResponseCode());
        }

        @Test
        void userWhoIsNoContributor() throws Exception {
            assertEquals(403, post("bob", IContributorService.class.getName() + "/fetchContributorByUserId",
                    request("fetchContributorByUserId", new Class<?>[] { String.class }, new Object[] { "bob" })).getResponseCode());
        }

        @Test
        void saveOfAStaleState() throws Exception {
            IContributor carol = saveContributor("ADMIN", newContributor("carol", "Carol"));
            IContributor first = (IContributor) carol.getWorkingCopy();
            first.setName("Carol C");
            saveContributor("ADMIN", first);
            IContributor second = (IContributor) carol.getWorkingCopy();
            second.setName("Carol D");

            MarshallingException refused = assertThrows(MarshallingException.class, () -> saveContributor("ADMIN", second));

            assertTrue(refused.getCause() instanceof StaleDataException, String.valueOf(refused.getCause()));
        }

        @Test
        void fetchOfADeletedContributor() throws Exception {
            IContributor dave = saveContributor("ADMIN", newContributor("dave", "Dave"));
            IContributorRecordHandle record = (IContributorRecordHandle) call("ADMIN", "fetchContributorRecordByUserId",
                    new Class<?>[] { IContributorUserId.class }, new Object[] { IContributorUserId.FACTORY.create("dave") }, IContributorRecordHandle.class);
            IContributorRecordHandle current = (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(record.getItemId(), dave.getStateId());
            call("ADMIN", "updateContributorRecords", new Class<?>[] { IContributorRecord[].class, IContributorRecordHandle[].class },
                    new Object[] { null, new IContributorRecordHandle[] { current } }, IContributorRecord[].class);

            assertNull(call("ADMIN", "fetchContributorByUserId", new Class<?>[] { String.class }, new Object[] { "dave" }, IContributorHandle.class));
        }
    }

    private static IContributor newContributor(String userId, String name) {
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        contributor.setUserId(userId);
        contributor.setName(name);
        contributor.setEmailAddress(userId + "@example.org");
        return contributor;
    }

    private static IContributor saveContributor(String user, IContributor workingCopy) throws Exception {
        return (IContributor) call(user, "saveContributor", new Class<?>[] { IContributor.class }, new Object[] { workingCopy }, IContributor.class);
    }

    private static Object call(String user, String method, Class<?>[] parameterTypes, Object[] arguments, Class<?> returnType) throws Exception {
        HttpURLConnection connection = post(user, IContributorService.class.getName() + '/' + method, request(method, parameterTypes, arguments));
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return WebServicesMarshaller.INSTANCE.demarshalInputStreamToReturnValue(in, StandardCharsets.UTF_8, returnType, WebServicesMarshaller.MARSHAL_XML);
        }
    }

    private static byte[] request(String method, Class<?>[] parameterTypes, Object[] arguments) throws MarshallingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WebServicesMarshaller.INSTANCE.marshalServiceRequest(method, IContributorService.class.getName(), parameterTypes, arguments,
                WebServicesMarshaller.MARSHAL_XML, out, StandardCharsets.UTF_8);
        return out.toByteArray();
    }

    /** A POST in the user's session (opened by a first request), its id in the forgery-check header. */
    private static HttpURLConnection post(String user, String path, byte[] body) throws IOException {
        CookieManager session = SESSIONS.get(user);
        if (session == null) {
            session = new CookieManager();
            HttpURLConnection first = open(user, services, session);
            first.getResponseCode();
            SESSIONS.put(user, session);
        }
        HttpURLConnection connection = open(user, services + path, session);
        for (HttpCookie cookie : session.getCookieStore().getCookies()) {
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
        session.put(URI.create(services), connection.getHeaderFields());
        return connection;
    }

    private static HttpURLConnection open(String user, String url, CookieManager session) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((user + ':' + user).getBytes(StandardCharsets.UTF_8)));
        StringBuilder cookies = new StringBuilder();
        for (HttpCookie cookie : session.getCookieStore().getCookies()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
        }
        if (cookies.length() > 0) {
            connection.setRequestProperty("Cookie", cookies.toString());
        }
        if (url.equals(services)) {
            // the first request's answer carries the session cookie
            session.put(URI.create(services), connection.getHeaderFields());
        }
        return connection;
    }
}
