/*
 * Exercises the server message REST resource end to end through Juno REST clients. It covers
 * creating, reading, updating, cancelling, filtering and deleting messages, and the active-message
 * list with its expiry time. setup builds the clients once from the server URI and credentials,
 * and every test uses the shared collection URL. Before and after each test, a DELETE on the
 * collection clears all messages, so each test starts from none. Dates are fixed at class load
 * relative to the local clock, and returned dates are compared with a three-minute tolerance.
 */
package com.ibm.team.repository.service.tests.servermsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.juno.client.DateHeader;
import com.ibm.juno.client.RestClient;
import com.ibm.juno.client.jazz.JazzRestClient;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.xml.XmlParser;
import com.ibm.juno.core.xml.XmlSerializer;
import com.ibm.team.repository.service.RestClientUtils;
import com.ibm.team.repository.service.servermsg.ServerMessageLevel;
import com.ibm.team.repository.service.servermsg.dto.ActiveServerMessages;
import com.ibm.team.repository.service.servermsg.dto.CreateServerMessage;
import com.ibm.team.repository.service.servermsg.dto.ServerMessage;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests ServerMessageService through the juno REST API client.
 * 
 */

public class CT_ServerMessage {
    /**
     * Computed once when the class loads, so now is already in the past when later requests run;
     * yesterday and tomorrow are one calendar day either side of it.
     */
    static Date now = getDate(Calendar.DAY_OF_MONTH, 0);
    static Date yesterday = getDate(Calendar.DAY_OF_MONTH, -1);
    static Date tomorrow = getDate(Calendar.DAY_OF_MONTH, 1);
    /**
     * Sends and parses request and response bodies as JSON.
     */
    static RestClient jsonClient;
    static RestClient xmlClient;
    static String publicURI;
    static String url;
    static String username, password;

    @BeforeClass
    public static void setup() throws Exception {
        publicURI = RestClientUtils.getServerURI();
        username = RestClientUtils.getServerUserId();
        password = RestClientUtils.getServerPassword();
        jsonClient = new JazzRestClient(publicURI, username, password, JsonSerializer.class, JsonParser.class);
        xmlClient = new JazzRestClient(publicURI, username, password, XmlSerializer.class, XmlParser.class);
        // Collection resource: POST creates a message, GET lists messages and DELETE removes all
        // of them; single messages live at the URI each ServerMessage reports.
        url = publicURI + "/serverMessages";
    }

    /**
     * Runs both before and after each test, so messages left by a failed test cannot change
     * another test's counts; the DELETE must answer 200.
     */
    @Before
    @After
    public void beforeAndAfter() throws Exception {
        // Delete all server messages.
        int rc = jsonClient.doDelete(url).execute();
        assertEquals(200, rc);
    }

    /**
     * Walks one message through create, read, list filters, update and delete. It first spans
     * yesterday to now, and now has passed when the list is fetched, so activeOnly returns none;
     * after the update it spans now to tomorrow and becomes active.
     */
    @Test
    public void testBasic() throws Exception {
        // Add a server message.
        CreateServerMessage csm = new CreateServerMessage(ServerMessageLevel.INFO, "Test message #1", "subTypeFoo",
                yesterday, now);
        ServerMessage sm = jsonClient.doPost(url, csm).getResponse(ServerMessage.class);
        assertEquals("Test message #1", sm.getDescription());
        assertEquals("subTypeFoo", sm.getSubType());
        assertEqualDates(yesterday, sm.getStartDate());
        assertEqualDates(now, sm.getEndDate());
        assertEquals("ADMIN", sm.getContributorUserId());

        // Get it again.
        sm = jsonClient.doGet(sm.getUri()).getResponse(ServerMessage.class);
        assertEquals("Test message #1", sm.getDescription());
        assertEquals("subTypeFoo", sm.getSubType());
        assertEqualDates(yesterday, sm.getStartDate());
        assertEqualDates(now, sm.getEndDate());
        assertEquals("ADMIN", sm.getContributorUserId());

        // Get all server messages.
        ServerMessage[] messages = jsonClient.doGet(url + "?subType=subTypeFoo").getResponse(ServerMessage[].class);
        assertEquals(1, messages.length);
        messages = jsonClient.doGet(url + "?subType=subTypeBar").getResponse(ServerMessage[].class);
        assertEquals(0, messages.length);
        messages = jsonClient.doGet(url).getResponse(ServerMessage[].class);
        assertEquals(1, messages.length);
        messages = jsonClient.doGet(url + "?activeOnly").getResponse(ServerMessage[].class);
        assertEquals(0, messages.length);

        // Update server message.
        csm = new CreateServerMessage(ServerMessageLevel.INFO, "Test message #2", "subTypeBar", now, tomorrow);
        sm = jsonClient.doPut(sm.getUri(), csm).getResponse(ServerMessage.class);
        assertEquals("Test message #2", sm.getDescription());
        assertEquals("subTypeBar", sm.getSubType());
        assertEqualDates(now, sm.getStartDate());
        assertEqualDates(tomorrow, sm.getEndDate());
        assertEquals("ADMIN", sm.getContributorUserId());

        // Get it again.
        sm = jsonClient.doGet(sm.getUri()).getResponse(ServerMessage.class);
        assertEquals("Test message #2", sm.getDescription());
        assertEquals("subTypeBar", sm.getSubType());
        assertEqualDates(now, sm.getStartDate());
        assertEqualDates(tomorrow, sm.getEndDate());
        assertEquals("ADMIN", sm.getContributorUserId());

        // Get all server messages - should have updated.
        messages = jsonClient.doGet(url).getResponse(ServerMessage[].class);
        assertEquals(1, messages.length);
        messages = jsonClient.doGet(url + "?activeOnly").getResponse(ServerMessage[].class);
        assertEquals(1, messages.length);
        messages = jsonClient.doGet(url + "?subType=subTypeFoo").getResponse(ServerMessage[].class);
        assertEquals(0, messages.length);
        messages = jsonClient.doGet(url + "?subType=subTypeBar").getResponse(ServerMessage[].class);
        assertEquals(1, messages.length);

        // Delete it.
        String rs = jsonClient.doDelete(sm.getUri()).getResponseAsString();
        // A single-message DELETE answers with the JSON string OK, quotes included.
        assertEquals("\"OK\"", rs);
        messages = jsonClient.doGet(url).getResponse(ServerMessage[].class);
        assertEquals(0, messages.length);
    }

    @Test
    public void testDeleteAllMessages() throws Exception {
        // Add 10 server messages.
        for (int i = 0; i < 10; i++) {
            CreateServerMessage csm = new CreateServerMessage(ServerMessageLevel.INFO, "Test message #" + i,
                    "subTypeFoo", yesterday, now);
            int rc = jsonClient.doPost(url, csm).execute();
            assertEquals(200, rc);
        }

        // Get all server messages.
        ServerMessage[] messages = jsonClient.doGet(url).getResponse(ServerMessage[].class);
        assertEquals(10, messages.length);

        // Delete all server messages.
        String rs = jsonClient.doDelete(url).getResponseAsString();
        assertEquals("\"OK\"", rs);
        messages = jsonClient.doGet(url).getResponse(ServerMessage[].class);
        assertEquals(0, messages.length);
    }

    @Test
    public void testCancel() throws Exception {
        // Add a server message.
        CreateServerMessage csm = new CreateServerMessage(ServerMessageLevel.INFO, "Test message #1", "subTypeFoo",
                yesterday, tomorrow);
        ServerMessage sm = jsonClient.doPost(url, csm).getResponse(ServerMessage.class);

        // Cancel it.
        int rc = jsonClient.doGet(sm.getUri() + "?method=cancel").execute();
        assertEquals(200, rc);

        // Verify that it was canceled.
        sm = jsonClient.doGet(sm.getUri()).getResponse(ServerMessage.class);
        assertEqualDates(now, sm.getEndDate());
    }

    @Test
    public void testGetActive() throws Exception {
        // Add three server messages.
        jsonClient
                .doPost(url, new CreateServerMessage(ServerMessageLevel.INFO, "Expired message", "", yesterday, yesterday))
                .execute();
        jsonClient
                .doPost(url, new CreateServerMessage(ServerMessageLevel.INFO, "Active message", "", yesterday, tomorrow))
                .execute();
        jsonClient
                .doPost(url, new CreateServerMessage(ServerMessageLevel.INFO, "Future message", "", tomorrow, tomorrow))
                .execute();

        // Get the active messages. There should only be one, and the expiration date should
        // be 'tomorrow'.
        ActiveServerMessages asm = jsonClient.doGet(url + "/active").getResponse(ActiveServerMessages.class);
        assertEquals(1, asm.getItems().length);
        assertEquals("Active message", asm.getItems()[0].getDescription());
        // As these checks show, the expire time is the earliest of an active message's end and a
        // future message's start; here both are tomorrow.
        assertEqualDates(tomorrow, asm.getExpireTime());

        // Create a future message.
        ServerMessage sm = jsonClient.doPost(url,
                new CreateServerMessage(ServerMessageLevel.INFO, "Future message 2", "", getDate(Calendar.MINUTE, 10),
                        tomorrow)).getResponse(ServerMessage.class);
        assertEqualDates(getDate(Calendar.MINUTE, 10), sm.getStartDate());

        // Make sure the expiration date of active message list is now the start of the future message.
        asm = jsonClient.doGet(url + "/active").getResponse(ActiveServerMessages.class);
        assertEquals(1, asm.getItems().length);
        // A message starting in ten minutes comes before tomorrow, so its start becomes the new
        // expire time, while the active count stays at one.
        assertEqualDates(sm.getStartDate(), asm.getExpireTime());

        // Update the active message.
        sm = asm.getItems()[0];
        URI uri = sm.getUri();
        sm = jsonClient.doPut(uri,
                new CreateServerMessage(ServerMessageLevel.INFO, "Updated active message", "", yesterday, getDate(
                        Calendar.MINUTE, 5))).getResponse(ServerMessage.class);
        asm = jsonClient.doGet(url + "/active").getResponse(ActiveServerMessages.class);
        assertEquals(1, asm.getItems().length);
        // Ending the active message in five minutes comes before the ten-minute start, so the
        // expire time drops to now plus five minutes.
        assertEqualDates(getDate(Calendar.MINUTE, 5), asm.getExpireTime());

        // Test modified-since.
        int rc = jsonClient.doGet(url + "/active").setHeader(new DateHeader("If-Modified-Since", new Date(0))).execute();
        assertEquals(200, rc);
        rc = jsonClient.doGet(url + "/active").setHeader(new DateHeader("If-Modified-Since", yesterday)).execute();
        assertEquals(200, rc);
        rc = jsonClient.doGet(url + "/active").setHeader(new DateHeader("If-Modified-Since", getDate(Calendar.MINUTE, 1))).execute();
        assertEquals(304, rc);
        rc = jsonClient.doGet(url + "/active").setHeader(new DateHeader("If-Modified-Since", tomorrow)).execute();
        assertEquals(304, rc);

        // Test deletion.
        jsonClient.doDelete(url).execute();
        asm = jsonClient.doGet(url + "/active").getResponse(ActiveServerMessages.class);
        assertEquals(0, asm.getItems().length);
        // With no messages left, the expire time is a far-future date whose year is 3000; the
        // calendar is set to GMT so the local time zone cannot shift the year.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.setTime(asm.getExpireTime());
        assertEquals(3000,c.get(Calendar.YEAR));
    }

    /*
     * Test that dates are formatted differently to older clients (pre-4.0.3).
     */
    @Test
    public void testPre403() throws Exception {
        // The configuration-versions header declares a foundation level of 4.0.2, and the
        // assertions below expect dates in the older numeric form for such a client.
        RestClient jsonRestClient = new JazzRestClient(publicURI, username, password, JsonSerializer.class,
                JsonParser.class).setHeader("X-com-ibm-team-configuration-versions",
                        "com.ibm.team.jazz.foundation=4.0.2");

        // Add a server message.
        jsonRestClient
                .doPost(url, new CreateServerMessage(ServerMessageLevel.INFO, "Active message", "", yesterday, tomorrow))
                .execute();

        // Get message as raw JSON Object.
        String rs = jsonRestClient.doGet(url + "?active=true").getResponseAsString();
        // Each date field must be a bare run of digits followed by a comma, not a quoted string;
        // matches() needs the whole body to match, hence the leading and trailing .* in each
        // pattern.
        assertTrue(rs.matches(".*\"createTime\"\\:\\d+,.*"));
        assertTrue(rs.matches(".*\"expireTime\"\\:\\d+,.*"));
        assertTrue(rs.matches(".*\"startDate\"\\:\\d+,.*"));
        assertTrue(rs.matches(".*\"endDate\"\\:\\d+,.*"));

        // Get message as a parsed Java object.
        ActiveServerMessages.Pre403 asm = jsonRestClient.doGet(url + "?active=true").getResponse(
                ActiveServerMessages.Pre403.class);
        assertEquals(1, asm.getItems().length);
        ServerMessage sm = asm.getItems()[0];
        assertEqualDates(yesterday, sm.getStartDate());
        assertEqualDates(tomorrow, sm.getEndDate());
    }

    /*
     * Test null values for optional properties (subType, startDate, endDate).
     */
    @Test
    public void testNullValues() throws Exception {
        // Add server message without optional properties.
        ServerMessage sm = jsonClient.doPost(url,
                new CreateServerMessage(ServerMessageLevel.INFO, "Sample message", null, null, null)).getResponse(ServerMessage.class);
        assertEquals("Sample message", sm.getDescription());
        assertNull(sm.getSubType());
        assertNull(sm.getStartDate());
        assertNull(sm.getEndDate());

        // Get all active messages - should be none.
        ActiveServerMessages asm = jsonClient.doGet(url + "/active").getResponse(ActiveServerMessages.class);
        assertEquals(0, asm.getItems().length);

        // Update the same message again.
        URI uri = sm.getUri();
        sm = jsonClient.doPut(uri,
                new CreateServerMessage(ServerMessageLevel.INFO, "Sample message", null, null, null)).getResponse(ServerMessage.class);
        assertEquals("Sample message", sm.getDescription());
        assertNull(sm.getSubType());
        assertNull(sm.getStartDate());
        assertNull(sm.getEndDate());

        // Update the message again, and add a subType and start date.
        sm = jsonClient.doPut(uri,
                new CreateServerMessage(ServerMessageLevel.INFO, "Sample message 2", "foo", yesterday, null)).getResponse(
                ServerMessage.class);
        assertEquals("Sample message 2", sm.getDescription());
        assertEquals("foo", sm.getSubType());
        assertEqualDates(yesterday, sm.getStartDate());
        assertNull(sm.getEndDate());

        // Get all active messages - should be one (message has a start date, but no end date).
        asm = jsonClient.doGet(url + "/active").getResponse(ActiveServerMessages.class);
        // With a start date of yesterday and no end date, the message counts as active.
        assertEquals(1, asm.getItems().length);

        // Update the message again, and set the end date to 'yesterday'.
        sm = jsonClient.doPut(uri,
                new CreateServerMessage(ServerMessageLevel.INFO, "Sample message 2", "foo", yesterday, yesterday)).getResponse(
                ServerMessage.class);
        assertEqualDates(yesterday, sm.getEndDate());

        // Get all active messages - should be zero (message has expired).
        asm = jsonClient.doGet(url + "/active").getResponse(ActiveServerMessages.class);
        assertEquals(0, asm.getItems().length);

    }

    /**
     * Throws a RuntimeException rather than a JUnit assertion failure when the dates differ by
     * more than 180000 ms, which is 3 × 60 × 1000; dates 2 minutes apart pass and dates 4 minutes
     * apart fail.
     */
    private static void assertEqualDates(Date d1, Date d2) {
        long l = Math.abs(d1.getTime() - d2.getTime());
        if (l > 180000) // 3 minutes
            throw new RuntimeException("Dates are not equivalent: '" + d1.toString() + "' <> '" + d2.toString() + "'");
    }

    /**
     * Shifts the current local time by offset units of the Calendar field, with Calendar.add
     * carrying into larger fields; getDate(Calendar.MINUTE, 10) gives ten minutes from now.
     */
    private static Date getDate(int field, int offset) {
        Calendar c = new GregorianCalendar();
        c.add(field, offset);
        return c.getTime();
    }
}
