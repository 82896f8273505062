/*
 * Checks that the diagnostic email service sends admin mail to each address in a configured list,
 * and that a background-task email to one address is not delivered a second time on the same day.
 * Each test picks a free local port, points the mailer settings at localhost on that port and
 * starts a Dumbster SimpleSmtpServer on its own thread. It then calls the service, stops the
 * server and reads the captured messages by their To header. The ModifiedProperty annotation on
 * each test supplies the admin address list the service reads.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.dumbster.smtp.SimpleSmtpServer;
import com.dumbster.smtp.SmtpMessage;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.ModifiedProperty;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.service.internal.diagnostic.DiagnosticEmailService;
import com.ibm.team.repository.service.internal.diagnostic.IDiagnosticEmailService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class IDiagnosticEmailServiceTest extends AbstractRemoteServiceTestCase
{
    /**
     * How many times the second test tries to restart the SMTP server on the same port; each
     * failed try sleeps 5 seconds, so up to about 25 seconds can pass before the test gives up.
     */
    private static final int NUM_SMTP_SERVER_START_TRIES = 5;

    public IDiagnosticEmailServiceTest(String aName)
    {
        super(aName);
    }

    @ModifiedProperty(serviceClass = DiagnosticEmailService.class, propertyName = "diagnostics.adminEmailList", propertyValue="diagnostic.email.one@example.org, diagnostic.email.two@example.org")
    public void testSendEmail() throws Exception
    {
        // The mailer settings are written for this port before the server starts, so the service's
        // mail goes to this in-process server.
        SimpleSmtpServer smtpServer = startServer();
        try
        {
            getService(IDiagnosticEmailService.class).sendUserInitiatedAdminEmail();
        } finally
        {
            // Stopping in finally frees the port even when the send throws; the captured messages
            // are still read from the stopped server below.
            smtpServer.stop();
        }
        
        boolean foundOne = false;
        boolean foundTwo = false;
        // The iterator is assigned to a typed variable, so the unchecked warning is suppressed.
        @SuppressWarnings("unchecked")
        Iterator<SmtpMessage> msgIter = smtpServer.getReceivedEmail();
        while (msgIter.hasNext())
        {
            SmtpMessage msg = msgIter.next();
            String toAddress = msg.getHeaderValue("To");
            // The To header must equal one address exactly, so the two-address list only passes if
            // each recipient got its own message rather than one message listing both.
            if ("diagnostic.email.one@example.org".equals(toAddress))
            {
                foundOne = true;
            }
            else
               if ("diagnostic.email.two@example.org".equals(toAddress))
               {
                   foundTwo = true;
               }
        }
        // Both flags must be set; messages to any other address are ignored.
        assertTrue("Did not find address diagnostic.email.one@example.org", foundOne);
        assertTrue("Did not find address diagnostic.email.two@example.org", foundTwo);
    }

    @ModifiedProperty(serviceClass = DiagnosticEmailService.class, propertyName = "diagnostics.adminEmailList", propertyValue="diagnostic.email.three@example.org")
    public void testDontSendMultipleEmailsOnSameDay() throws Exception
    {
        // Both sends must fall on the same calendar day, because a send on a new day would be
        // expected to go out again.
        ensureTestWillNotCrossMidnightBoundary();
        
        // The port is chosen and configured once and reused for the restarted server, because the
        // mailer settings name this exact port.
        int localPort = getOpenPort();
        setEmailProperties(localPort);

        SimpleSmtpServer smtpServer = doStartServer(localPort);
        try
        {
            // First background-task send; whether it arrives is not asserted, only that the later
            // one does not.
            getService(IDiagnosticEmailService.class).sendBackgroundTaskAdminEmail();
        } finally
        {
            smtpServer.stop();
        }
        boolean serverStarted = false;
        // Binding the same port right after stop can fail, which doStartServer reports as
        // TeamRepositoryException; each failure waits 5 seconds before the next try.
        for (int i = 0; i < NUM_SMTP_SERVER_START_TRIES; i++)
        {
            try
            {
                smtpServer = doStartServer(localPort);
                serverStarted = true;
                break;
            } catch (TeamRepositoryException e)
            {
                // ignore, try again
                Thread.sleep(5000);
            }
        }
        assertTrue("SimpleSmtpServer failed to restart", serverStarted);
        
        try
        {
            // Second send on the same day, expected to produce no message for the configured
            // address.
            getService(IDiagnosticEmailService.class).sendBackgroundTaskAdminEmail();
        } finally
        {
            smtpServer.stop();
        }
        
        // Only the restarted server's inbox is checked; any message to address three fails the
        // test, and an empty inbox passes.
        @SuppressWarnings("unchecked")
        Iterator<SmtpMessage> msgIter = smtpServer.getReceivedEmail();
        while (msgIter.hasNext())
        {
            SmtpMessage msg = msgIter.next();
            String toAddress = msg.getHeaderValue("To");
            assertNotEquals("diagnostic.email.three@example.org", toAddress);
        }
    }

    /**
     * Writes the mailer settings before starting the server, so they are in place before any send.
     */
    private SimpleSmtpServer startServer() throws Exception
    {
        int localPort = getOpenPort();
        setEmailProperties(localPort);

        return doStartServer(localPort);
    }

    /**
     * Binding to a null address lets the OS choose a free ephemeral port; the socket is closed
     * before returning so the SMTP server can bind that port, though another process could take it
     * in between.
     */
    private int getOpenPort() throws Exception
    {
        ServerSocket sSocket = new ServerSocket();
        try
        {
            sSocket.bind(null);
            return sSocket.getLocalPort();
        } finally
        {
            sSocket.close();
        }
    }

    /**
     * Enables mail and directs it to localhost on the given port; all seven settings go to the
     * mailer service in one updateConfig call.
     */
    private void setEmailProperties(int port) throws Exception
    {
        List<ConfigUpdate> updates = new ArrayList<ConfigUpdate>();
        updates.add(createUpdate("notification.mail.smtp.password", ""));
        updates.add(createUpdate("notification.mail.smtp.server", "localhost"));
        updates.add(createUpdate("notification.mail.smtp.user", ""));
        updates.add(createUpdate("notification.mail.from", "from@test.com"));
        updates.add(createUpdate("notification.mail.from_name", ""));
        updates.add(createUpdate("notification.mail.enabled", Boolean.TRUE.toString()));
        updates.add(createUpdate("notification.mail.smtp.server.port", String.valueOf(port)));
        updateConfig(updates.toArray(new ConfigUpdate[updates.size()]));
    }

    /**
     * The server runs on its own thread while this thread waits on the server's monitor; the loop
     * leaves only once isStarted is true, so it needs the server to notify on itself, and it
     * re-checks after every wake-up.
     */
    private SimpleSmtpServer doStartServer(int port) throws Exception
    {
        SimpleSmtpServer server = new SimpleSmtpServer(port);
        Thread serverThread = new Thread(server, "Mail server");
        synchronized (server)
        {
            serverThread.start();

            while (!server.isStarted())
            {
                server.wait();
            }
        }
        // A dead server thread after the wait means its run ended, taken here as a failed start
        // such as a busy port, which lets callers retry.
        if (!serverThread.isAlive())
        {
            throw new TeamRepositoryException("Error attempting to start SimpleSmtpServer on port " + port);
        }
        return server;
    }

    /**
     * Polls every 5 seconds while local time is 23:59; started at 23:59:30, it loops until 00:00
     * and then returns. Interrupts are swallowed, so the wait continues.
     */
    private void ensureTestWillNotCrossMidnightBoundary()
    {
        Calendar c = Calendar.getInstance();
        while ((c.get(Calendar.HOUR_OF_DAY) == 23) && (c.get(Calendar.MINUTE) == 59))
        {
            try
            {
                Thread.sleep(5000);
            } catch (InterruptedException e)
            {
                // ignore
            }
            c = Calendar.getInstance();
        }
        
    }
    
    /**
     * Every setting is applied to the named mailer service class.
     */
    private ConfigUpdate createUpdate(String name, String value)
    {
        return new ConfigUpdate(name, value,
                "com.ibm.team.repository.service.jts.internal.mailer.MailerService");
    }
}
