/*
 * Integration tests for the repository mailer service, run against an in-process SimpleSmtpServer
 * that records each message it receives. setUp gives every test a baseline mail configuration
 * whose SMTP host cannot be reached, so tests that only call isMailEnabled never deliver anything.
 * Tests that do send call startServer first, which points the configuration at the local server's
 * free port and waits until the server is listening. They then send through getMailerService, stop
 * the server in a finally block, and inspect the headers and bodies it recorded. Configuration
 * written by updateConfig carries over between calls, so the order of the updates inside a test
 * matters.
 */
package com.ibm.team.repository.service.tests.internal;

import com.dumbster.smtp.SimpleSmtpServer;
import com.dumbster.smtp.SmtpMessage;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.ModifiedRepositoryServiceProperty;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.InvalidMailSenderException;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.NotOnWhitelistException;
import com.ibm.team.repository.service.internal.AbstractQueryService;
import com.ibm.team.repository.service.internal.rdb.CachedItemCopier;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * JUnit 3 style test case; getService, updateConfig, updateLocalConfig and getRepoItemService come
 * from the remote service test base class.
 */
public class MailerServiceTests extends AbstractRemoteServiceTestCase {

	public MailerServiceTests(String name) {
		super(name);
	}

	/**
	 * Builds a ConfigUpdate for one mailer key, always passing the same fully qualified mailer
	 * service class name as the third argument, so every test writes to one configuration target.
	 */
	private ConfigUpdate createUpdate(String name, String value) {
	   return new ConfigUpdate(name, value, "com.ibm.team.repository.service.jts.internal.mailer.MailerService");
	}

	private IMailerService getMailerService() {
	   return getMailerService(true);
	}

	/**
	 * Polls the service registry because the mailer may be re-registered after a configuration
	 * change. With waitForService true, each miss sleeps one second; tries reaches 11 on the
	 * eleventh miss and fail() throws, so the wait is about ten seconds. With false, the first
	 * miss returns null at once, which callers such as testServerMissing treat as a valid outcome.
	 */
	private IMailerService getMailerService(boolean waitForService) {
		int tries = 0;
		for (;;) {
			IMailerService mailerService = this.getService(IMailerService.class);
			if (mailerService != null) 
				return mailerService;
			if (!waitForService)
				return null;
			// Pre-increment: misses 1 to 10 fall through to the sleep, and the eleventh miss fails
			// the test.
			if (++tries > 10) {
				this.fail("Could not get IMailer service in " + tries + " tries");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// ThreadDeath is an Error, so interruption is not swallowed by callers that catch
				// Exception or MessagingException.
				throw new ThreadDeath();
			}
		}
	}

	/**
	 * Baseline for every test: whitelist restriction on, a two-entry whitelist, mail enabled, and
	 * an SMTP host and port that no test server listens on. Tests that send mail override the host
	 * and port through startServer.
	 */
	protected void setUp() throws Exception {
		super.setUp();
		List<ConfigUpdate> updates = new ArrayList<ConfigUpdate>();
		updates.add(createUpdate("notification.mail.restrict_to_whitelist", Boolean.TRUE.toString()));
		updates.add(createUpdate("notification.mail.smtp.password", "pwd"));
		updates.add(createUpdate("notification.mail.smtp.server", "bla.server.ch"));
		updates.add(createUpdate("notification.mail.smtp.user", "user"));
		updates.add(createUpdate("notification.mail.from", "from@test.com"));
		updates.add(createUpdate("notification.mail.from_name", ""));
		updates.add(createUpdate("notification.mail.whitelist", "john@doe.com, jane@doe.com"));
		updates.add(createUpdate("notification.mail.enabled", Boolean.TRUE.toString()));
		updates.add(createUpdate("notification.mail.smtp.server.port", "25"));
		// Collecting the updates and applying them in one call sets every key in the baseline
		// before any test reads the mailer state.
		updateConfig(updates.toArray(new ConfigUpdate[updates.size()]));
		// Disable caching of the default mail sender in the compatibility mailer service.
		updateLocalConfig(new ConfigUpdate("defaultMailSenderCacheTimeout", "0", "com.ibm.team.repository.service.compatibility.internal.mailer.MailerService"));
	}
	
	/*
	 * Test that the mailer is disabled when it is restricted to a whitelist that is empty.
	 */
	public void testRestrictedWithoutWhitelistAndAllIBM() throws Exception {
		// Clear the whitelist.
		updateConfig(createUpdate("notification.mail.whitelist", ""));
		// Restriction enabled with an empty whitelist should disable the mailer.
		assertMailerEnabled(false);
	}

	/*
	 * Test that mail is enabled when the whitelist restriction is disabled and the whitelist is blank.
	 */
	public void testMinimal() throws Exception {
		// Disable the mail restriction and blank the whitelist
		updateConfig(
			createUpdate("notification.mail.restrict_to_whitelist", Boolean.FALSE.toString()),
			createUpdate("notification.mail.whitelist", "")
		);
		// With restriction off, an empty whitelist does not disable the mailer, unlike
		// testRestrictedWithoutWhitelistAndAllIBM where the same blank list with restriction on
		// does.
		assertMailerEnabled(true);
	}

	/*
	 * Test that reply-to is not required for the mailer to be enabled.
	 */
	public void testEmptyReply() throws Exception {
		// The baseline from setUp has no reply key, so the mailer must already be enabled before
		// any reply update.
		assertEquals("pre update; mailer enabled", true, getMailerService().isMailEnabled());
		// Blank out the reply value and check that the mailer is still enabled.
		ConfigUpdate replyUpdate = createUpdate("notification.mail.reply", "");
		updateConfig(replyUpdate);
		assertEquals("post update 1; mailer enable", true, getMailerService().isMailEnabled());
		// A whitespace-only reply value must be treated the same as an empty one.
		ConfigUpdate replyUpdate2 = createUpdate("notification.mail.reply", "  ");
		updateConfig(replyUpdate2);
		assertEquals("post update 2; mailer enable", true, getMailerService().isMailEnabled());
	}
	
	/*
	 * Ensure that when mail is enabled the SMTP server must be valid.
	 */
	public void testServerMissing() throws Exception {
		// Remove the mail server
		updateConfig(createUpdate("notification.mail.smtp.server", ""));
		// Mailer service may or may not be null at this point. If it isn't null,
		// then false via isMailEnabled() indicates that mail has been disabled.
		IMailerService mailerService = getMailerService(false);
		// getMailerService(true) would fail after about ten seconds if the service were
		// unregistered, so the non-waiting form is used and a null result counts as disabled.
		assertTrue("Mailer service should not be enabled", mailerService == null || mailerService.isMailEnabled() == false);
	}

	/*
	 * Ensure that the user and password are not required.
	 */
	public void testUserAndPwdMissing() throws Exception {
		// Remove user and password
		updateConfig(
			createUpdate("notification.mail.smtp.user", ""),
			createUpdate("notification.mail.smtp.password", "")
		);
		// The lack of a user and/or password should not disable the mailer.
		assertMailerEnabled(true);
	}
	
	/*
	 * Test that a wildcard whitelist entry of the form "*@domain" allows any address at that domain.
	 */
	public void testWildcardWhitelistEntry() throws Exception {
		
		String whitelist = "john@doe.com, *@testytest.org";
    	SimpleSmtpServer server = startServer(true, whitelist);
        try {
        	// ensure the mailer is enabled first
        	assertMailerEnabled(true);
        	sendMail("john@doe.com", null );
        	sendMail("jane_doe@testytest.org", null );
        } finally {
            server.stop();
        }
	}
	
	/**
	 * Fetches the service with waiting, so a missing service fails the test rather than passing as
	 * disabled.
	 */
	private void assertMailerEnabled(boolean isEnabled) throws Exception {
		assertTrue(getMailerService().isMailEnabled() == isEnabled);
	}

	/*
	 * Test that mail is not sent when mail restriction is enabled and a recipient is not on the whitelist.
	 */
	@TestRunMode(mode=TestMode.JTS)
	public void testNotSendWhenRestrictedAndNotOnWhitelist() throws Exception {
    	// Restriction on with one exact address and one domain wildcard; both rejected addresses
    	// below match neither entry, since doe.org and foobar.com differ from the listed domains.
    	SimpleSmtpServer server = startServer(true, "john@doe.com, *@testytest.org");
        try {
        	// ensure the mailer is enabled first
        	assertMailerEnabled(true);
        	try {
	    		sendMail("someone@doe.org", null );
	    		fail("Send should have failed because someone@doe.org is not on the whitelist.");
	    	} catch ( NotOnWhitelistException ex ) {
	    		// expected
	    	}
	    	
	    	try {
	    		sendMail("someone@foobar.com", null );
	    		fail("Send should have failed because someone@foobar.com is not on the whitelist.");
	    	} catch ( NotOnWhitelistException ex ) {
	    		// expected
	    	}
	    	
	    	// The raw message is assembled from separate header blocks so that the last case can
	    	// drop the To line and reuse the rest unchanged.
	    	String msg, headers, to, from, subjectAndBody;
	    	
	    	headers = "Content-Type: text/html; charset=\"us-ascii\"\r\n"+
	    			"MIME-Version: 1.0\r\n"+
	    			"Content-Transfer-Encoding: 7bit\r\n";
	    	from = "From: admin@notify.mail.example\r\n";
	    	subjectAndBody =
	    			"Subject: JFS Change Event [/jazz/resources/MailTest/target\r\n"+
	    			"Content-Type: text/html\r\n"+
	    			"\r\n"+
	    			"<html></html>";
	    	to = "To: mailadmin <raw@doe.com>, <john@doe.com>, somebody <somebody.else@elsewhere.net>\r\n";
	    	
	    	msg = headers + from + to + subjectAndBody;
	    	
	    	try {
	    		// purgeMail empties the server store, so the received count checked in the catch
	    		// block reflects only this send.
	    		server.purgeMail();
	    		InputStream inputStream = new ByteArrayInputStream(msg.getBytes());
		        getMailerService().sendRawMail(inputStream);
	    		fail("Send raw mail should have failed because only john@doe.com is on the whitelist.");
	    	} catch ( NotOnWhitelistException ex ) {
	    		// expected
	    		List<String> blocked = ex.getBlockedAddresses();
	    		boolean containsValidEntry = blocked.contains("john@doe.com");
	    		boolean containsInvalidEntry1 = blocked.contains("raw@doe.com");
	    		boolean containsInvalidEntry2 = blocked.contains("somebody.else@elsewhere.net");
	    		assertTrue(
	    				"Only john@doe.com address is valid: " + blocked.toString(), 
	    				!containsValidEntry && containsInvalidEntry1 && containsInvalidEntry2
	    			);
	    		// In non-strict mode one mail should have been sent
	    		assertEquals("Only one email message should have been sent", 1, server.getReceivedEmailSize());
	    	} 

	    	try {
	    		server.purgeMail();
	    		InputStream inputStream = new ByteArrayInputStream(msg.getBytes());
		        // The all-or-none variant rejects the whole message when any recipient is blocked,
		        // so the count checked in the catch block is 0.
		        getMailerService().sendRawMailAllOrNone(inputStream);
	    		fail("Send raw mail should have failed because some of the addresses are not on the whitelist.");
	    	} catch ( NotOnWhitelistException ex ) {
	    		// expected
	    		assertEquals("No mail should have been sent", 0, server.getReceivedEmailSize());
	    	} 
	    	
	    	// Simulate failing because sendRawMail requires at least one recipient
	    	try{
		    	// Same message without a To line; the service must reject it with a ParseException
		    	// before any whitelist check.
		    	msg = headers + from + subjectAndBody;
		    	InputStream inputStream = new ByteArrayInputStream(msg.getBytes());
		        getMailerService().sendRawMail(inputStream);
		        fail("The recipients list must not be null -- this should have failed");
	    	} catch ( ParseException ex ) {
	    		// expected 
	    	}
      
        } finally {
            server.stop();
        }
	}
	
	/*
	 * Test that addresses not on the whitelist are rejected while whitelisted ones still get through.
	 */
	@TestRunMode(mode=TestMode.JTS)
	public void testAllIBMDisabled() throws Exception {
		// Same whitelist as the wildcard test, but here the senders use addresses on domains that
		// match no entry.
		String whitelist = "john@doe.com, *@testytest.org";
    	SimpleSmtpServer server = startServer(true, whitelist);
        try {
	    	// ensure the mailer is enabled first
            assertMailerEnabled(true);
	    	// If the first send is rejected, the exception leaves this block before the second
	    	// send runs.
	    	try {
	    		sendMail("someone@ch.corp.example", null );
	    		sendMail("other@ca.corp.example", null );
	    	} catch ( NotOnWhitelistException ex ) {
	    		// expected
	    	} 
	    	// a whitelisted address should still get through.
	    	sendMail("john@doe.com", null );
        } finally {
            // Stopping in finally frees the test server's thread and port even when an assertion
            // above fails.
            server.stop();
        }
	}

	// End whitelist and restriction tests

	
	/*
	 * Test that the mailer is disabled when mail is turned off.
	 */
	public void testMailerDisabled() throws Exception {
		// Turning the enabled flag off must disable the mailer even though the rest of the
		// baseline configuration stays valid.
		updateConfig(createUpdate("notification.mail.enabled", Boolean.FALSE.toString()));
		assertMailerEnabled(false);
	}
    
    /**
     * Convenience overload: no restriction, and the whitelist left as setUp configured it.
     */
    private SimpleSmtpServer startServer() throws Exception {
        return startServer(false, null);
    }
	
	/**
	 * Starts the recording server and points the mailer at it. Port 0 lets the server pick a free
	 * port; getLocalPort is polled until it is nonzero. The first pass never sleeps because port
	 * starts at -1; later passes sleep 500 ms. After the configuration update, the method waits on
	 * the server's monitor until isStarted reports true, so sends issued by the caller find a
	 * listening server.
	 */
	private SimpleSmtpServer startServer(boolean restrictToWhiteList, String whiteList) throws Exception {
		SimpleSmtpServer server = new SimpleSmtpServer(0);
		Thread serverThread = new Thread(server, "Mail server");
		int port;
		synchronized (server) {
			serverThread.start();
			port = -1;
		}
		// Wait until the server has bound its port
		do {
			if (port == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					
				}
			}
			port = server.getLocalPort();
		} while (port == 0);
		List<ConfigUpdate> updates = new ArrayList<ConfigUpdate>();
		// User and password are blanked because the local server takes no login; the from address
		// is reset to the setUp value so raw mail without a From header gets a known default.
		updates.add(createUpdate("notification.mail.restrict_to_whitelist", Boolean.toString(restrictToWhiteList)));
		updates.add(createUpdate("notification.mail.smtp.password", ""));
		updates.add(createUpdate("notification.mail.smtp.server", "localhost"));
		updates.add(createUpdate("notification.mail.smtp.user", ""));
		updates.add(createUpdate("notification.mail.from", "from@test.com"));
		updates.add(createUpdate("notification.mail.from_name", ""));
		// A null or empty whitelist argument writes no whitelist key, so the list set earlier in
		// setUp or the test stays in effect.
		if (whiteList != null && !"".equals(whiteList)) {
			updates.add(createUpdate("notification.mail.whitelist", whiteList));
		}
		updates.add(createUpdate("notification.mail.enabled", Boolean.TRUE.toString()));
		// The discovered port must be written here, or the mailer would keep the baseline port 25
		// from setUp.
		updates.add(createUpdate("notification.mail.smtp.server.port", String.valueOf(port)));
		updateConfig(updates.toArray(new ConfigUpdate[updates.size()]));
		synchronized (server) {
			// wait() releases the monitor while blocked; this relies on the server notifying on
			// its own monitor once it has started.
			while (!server.isStarted()) {
				server.wait();
			}
			return server;
		}
	}
	
	/**
	 * Sends one fixed subject and body to a plain address string; fromRandom overrides the default
	 * from address when not null. The reply-to and display name are constants that the header
	 * assertions in the tests depend on.
	 */
	private void sendMail(String targetEmail, String fromRandom) throws MessagingException, UnsupportedEncodingException {
		MailSender sender = new MailSender("replyTo@does-not.exist", "Sender", fromRandom != null ? fromRandom : "from@does-not.exist");
		getMailerService().sendMail(sender, targetEmail, "Test Subject", "Test Message", null);
	}
	
	/**
	 * Unrestricted server, so the recipient needs no whitelist entry.
	 */
	public void testSendMail() throws Exception {
		SimpleSmtpServer server = startServer(false, null);
		try {
			sendMail("random@does-not.exist", "from@does-not.exist" );
		} finally {
			server.stop();
		}
		
		// The recorded messages stay readable after stop(), which is why all assertions follow the
		// finally block.
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		// The display name and address from MailSender are combined into a From header such as
		// "Sender <from@does-not.exist>".
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		assertEquals("Reply-To", "replyTo@does-not.exist", message.getHeaderValue("Reply-To"));
		assertEquals("To", "random@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}
	
	/**
	 * Both strings carry the same address; only the quoted display name keeps the comma from
	 * splitting it into two recipients.
	 */
	public void testSendMailToNameWithComma() throws Exception {
		String toCommaGood = "\"Name, LastName\" <random@does-not.exist>";
		String toCommaBad = "Name, LastName <random@does-not.exist>";
		String from = "random@does-not.exist";
		SimpleSmtpServer server = startServer(false, null);
		try {
			sendMail(toCommaGood, from);
			try {
				// Unquoted names containing commas must not be sent
				sendMail(toCommaBad, from);
				fail("Should not be able to send mail to unquoted names containing commas");
			}
			catch(Throwable t) {}
		}
		finally {
			server.stop();
		}
		
		// Exactly one message confirms the unquoted form never reached the server.
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertTrue("from", message.getHeaderValue("From").contains(from));
		// The quoted display name must reach the To header intact, quotes included.
		assertTrue("To", message.getHeaderValue("To").contains(toCommaGood));
	}

	/**
	 * Overload that addresses a contributor instead of a string; the service must resolve the
	 * recipient address itself.
	 */
	private void sendMail(IContributorHandle valueToContributor, String fromRandom) throws MessagingException, UnsupportedEncodingException {
		MailSender sender = new MailSender("replyTo@does-not.exist", "Sender", fromRandom != null ? fromRandom : "from@does-not.exist");
		getMailerService().sendMailToContributor(sender, valueToContributor, "Test Subject", "Test Message", null);
	}
	
	/**
	 * Given as postSetRunnable: after the annotation changes the redaction property, run() resets
	 * both classes through their static reinitialize methods so the new value applies to the test.
	 */
	public static class ReinitializeRedaction implements Runnable {
		public void run() {
			AbstractQueryService.reinitialize();
			CachedItemCopier.reinitialize();
		}
	}
	
	@Secure(userid="TestJazzUser1")
	@ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active",
			propertyValue="false", postSetRunnable=ReinitializeRedaction.class)
	public void testSendMailToContributorAsUserRedactOff() throws Exception {
		// Runs as the same user it mails, with redaction off; the contributor's address must still
		// appear in the To header.
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib = contributorService.fetchContributorByUserId("TestJazzUser1");
		
		SimpleSmtpServer server = startServer(false, null);
		try {
			sendMail(contrib, "from@does-not.exist" );
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		assertEquals("Reply-To", "replyTo@does-not.exist", message.getHeaderValue("Reply-To"));
		// The expected address is the one stored for the test user, taken from the test repository
		// setup.
		assertEquals("To", "TestJazzUser1@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}
	
	@Secure(userid="TestJazzUser1")
	@ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active",
			propertyValue="true", postSetRunnable=ReinitializeRedaction.class)
	public void testSendMailToContributorAsUserRedactOn() throws Exception {
		// Same as the redaction-off case, but with redaction on; the To header must still carry
		// the real address, since the mail is sent by the service.
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib = contributorService.fetchContributorByUserId("TestJazzUser1");
		
		SimpleSmtpServer server = startServer(false, null);
		try {
			sendMail(contrib, "from@does-not.exist" );
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		assertEquals("Reply-To", "replyTo@does-not.exist", message.getHeaderValue("Reply-To"));
		assertEquals("To", "TestJazzUser1@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}
	
	@Secure(userid="TestJazzUser2")
	@ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active",
			propertyValue="false", postSetRunnable=ReinitializeRedaction.class)
	public void testSendMailToContributorAsOtherUserRedactOff() throws Exception {
		// The caller differs from the recipient, which is the case where redaction could hide the
		// address; with redaction off it must be visible.
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib = contributorService.fetchContributorByUserId("TestJazzUser1");
		
		SimpleSmtpServer server = startServer(false, null);
		try {
			sendMail(contrib, "from@does-not.exist" );
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		assertEquals("Reply-To", "replyTo@does-not.exist", message.getHeaderValue("Reply-To"));
		assertEquals("To", "TestJazzUser1@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}
	
	@Secure(userid="TestJazzUser2")
	@ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active",
			propertyValue="true", postSetRunnable=ReinitializeRedaction.class)
	public void testSendMailToContributorAsOtherUserRedactOn() throws Exception {
		// Other-user caller with redaction on; the expectation is unchanged, so the recipient
		// address must be resolved regardless of the caller's view.
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib = contributorService.fetchContributorByUserId("TestJazzUser1");
		
		SimpleSmtpServer server = startServer(false, null);
		try {
			sendMail(contrib, "from@does-not.exist" );
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		assertEquals("Reply-To", "replyTo@does-not.exist", message.getHeaderValue("Reply-To"));
		assertEquals("To", "TestJazzUser1@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}
	
	@Secure(userid="TestJazzUser2")
	@ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active",
			propertyValue="false", postSetRunnable=ReinitializeRedaction.class)
	public void testSendMailToContributorAsOtherUserRedactOff2() throws Exception {
		// Unlike the handle-based variants, this passes a fully fetched IContributor; it binds to
		// the IContributorHandle overload of sendMail, so IContributor must be assignable to that
		// type.
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contribHandle = contributorService.fetchContributorByUserId("TestJazzUser1");
		IRepositoryItemService repoItemService = getRepoItemService();
		// COMPLETE asks for the full item, so the copy carries every field the caller may see
		// before it is handed to the mailer.
		IContributor contrib = (IContributor)repoItemService.fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
		
		SimpleSmtpServer server = startServer(false, null);
		try {
			sendMail(contrib, "from@does-not.exist" );
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		assertEquals("Reply-To", "replyTo@does-not.exist", message.getHeaderValue("Reply-To"));
		assertEquals("To", "TestJazzUser1@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}
	
	@Secure(userid="TestJazzUser2")
	@ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active",
			propertyValue="true", postSetRunnable=ReinitializeRedaction.class)
	public void testSendMailToContributorAsOtherUserRedactOn2() throws Exception {
		// Fetched-item variant with redaction on; the item the caller fetched may have redacted
		// fields, yet the To header must still hold the real address.
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contribHandle = contributorService.fetchContributorByUserId("TestJazzUser1");
		IRepositoryItemService repoItemService = getRepoItemService();
		IContributor contrib = (IContributor)repoItemService.fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
		
		SimpleSmtpServer server = startServer(false, null);
		try {
			sendMail(contrib, "from@does-not.exist" );
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		assertEquals("Reply-To", "replyTo@does-not.exist", message.getHeaderValue("Reply-To"));
		assertEquals("To", "TestJazzUser1@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}

	/**
	 * Raw mail is sent as given; From, To, Subject and body must arrive unchanged.
	 */
	public void testSendRawMail() throws Exception {
		SimpleSmtpServer server = startServer(false, null);
		try {
	        String rawMail =
	        	"Content-Type: text/html; charset=\"us-ascii\"\r\n" +
	        	"MIME-Version: 1.0\r\n" +
	        	"Content-Transfer-Encoding: 7bit\r\n" +
	        	"From: admin@notify.mail.example\r\n" +
	        	"To: mailadmin <test@mail.example>\r\n" +
	        	"Subject: JFS Change Event [/jazz/resources/MailTest/target\r\n" +
	        	"Content-Type: text/html\r\n" +
	        	"\r\n" +
	        	"<html></html>";
	        // getBytes uses the platform default charset; the message is plain ASCII, so the bytes
	        // are the same under any common default.
	        InputStream inputStream = new ByteArrayInputStream(rawMail.getBytes());
	        getMailerService().sendRawMail(inputStream);
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "admin@notify.mail.example", message.getHeaderValue("From"));
		assertEquals("To", "mailadmin <test@mail.example>", message.getHeaderValue("To"));
		assertEquals("Subject", "JFS Change Event [/jazz/resources/MailTest/target", message.getHeaderValue("Subject"));
		assertEquals("Body", "<html></html>", message.getBody());
	}

	/**
	 * Uses one template for To and CC so that the unquoted and quoted forms are tested under
	 * identical headers.
	 */
	public void testSendRawMailwithCommas() throws Exception {
		SimpleSmtpServer server = startServer(false, null);
		String toCommaGood = "\"User with, Comma\" <test1@mail.example>";
		String toCommaBad = "User with, Comma <test1@mail.example>";
		String toCommaGood2 = "\"User2 with, Comma\" <test2@mail.example>";
		String toCommaBad2 = "User2 with, Comma<test2@mail.example>";
		
		String mask = 
		        	"Content-Type: text/html; charset=\"us-ascii\"\r\n" +
		        	"MIME-Version: 1.0\r\n" +
		        	"Content-Transfer-Encoding: 7bit\r\n" +
		        	"From: From User<admin@notify.mail.example>\r\n" +
		        	"To: %s\r\n" +
		        	"CC: %s\r\n" +
		        	"Subject: JFS Change Event [/jazz/resources/MailTest/target\r\n" +
		        	"Content-Type: text/html\r\n" +
		        	"\r\n" +
		        	"<html></html>";
		try {
			
			// Unquoted names with commas in both To and CC; the send is expected to throw, and the
			// catch below absorbs it.
			String rawMail = String.format(mask, toCommaBad, toCommaBad2);
			InputStream inputStream = new ByteArrayInputStream(rawMail.getBytes());
			
			try {
				// Unquoted names containing commas must not be sent
		        getMailerService().sendRawMail(inputStream);
		        fail("Should be able to send mail to unquoted names containing commas");
			}
			catch(Throwable t) {
			}

			// Quoted forms of the same recipients must be accepted and delivered.
			rawMail = String.format(mask, toCommaGood, toCommaGood2);
	        inputStream = new ByteArrayInputStream(rawMail.getBytes());
	        getMailerService().sendRawMail(inputStream);
	        
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertEquals("from", "From User<admin@notify.mail.example>", message.getHeaderValue("From"));
		assertEquals("To", toCommaGood, message.getHeaderValue("To"));
		assertEquals("CC", toCommaGood2, message.getHeaderValue("CC"));
		
		// Only one message may be recorded, which shows the unquoted attempt delivered nothing.
		assertFalse("Has two messages", messages.hasNext());
		
	}
	
	public void testSendRawMailNoFromName() throws Exception {
		SimpleSmtpServer server = startServer();
		try {
	        String rawMail =
	        	"Content-Type: text/html; charset=\"us-ascii\"\r\n" +
	        	"MIME-Version: 1.0\r\n" +
	        	"Content-Transfer-Encoding: 7bit\r\n" +
	        	"To: mailadmin <test@mail.example>\r\n" +
	        	"Subject: JFS Change Event [/jazz/resources/MailTest/target\r\n" +
	        	"Content-Type: text/html\r\n" +
	        	"\r\n" +
	        	"<html></html>";
	        InputStream inputStream = new ByteArrayInputStream(rawMail.getBytes());
		        getMailerService().sendRawMail(
		            inputStream
	        );
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		// from_name is empty in the configuration, so the inserted From header is the bare address
		// with no display name.
		assertEquals("from", "from@test.com", message.getHeaderValue("From"));
		assertEquals("To", "mailadmin <test@mail.example>", message.getHeaderValue("To"));
		assertEquals("Subject", "JFS Change Event [/jazz/resources/MailTest/target", message.getHeaderValue("Subject"));
		assertEquals("Body", "<html></html>", message.getBody());
	}
	
	public void testSendMailDefault() throws Exception {
		SimpleSmtpServer server = startServer(false, null);
		try {
			// The cache timeout set to 0 in setUp makes getDefaultSender build its sender from
			// these values at once.
			updateConfig(
				createUpdate("notification.mail.from", "from@does-not.exist"),
				createUpdate("notification.mail.from_name", "Sender"),
				createUpdate("notification.mail.reply", "replyTo@does-not.exist")
			);
			// getDefaultSender combines the from, from_name and reply keys into a sender, giving
			// the same headers as an explicit MailSender.
			getMailerService().sendMail(getMailerService().getDefaultSender(), "random@does-not.exist", "Test Subject", "Test Message", null);
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		assertEquals("Reply-To", "replyTo@does-not.exist", message.getHeaderValue("Reply-To"));
		assertEquals("To", "random@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}
	
	public void testSendMailNoFromName() throws Exception {
		SimpleSmtpServer server = startServer();
		// Checks that a reply address is still applied when the display name is empty.
		String REPLY_TO_ADDY = "do-not-reply@does-not.exist";
		try {
			updateConfig(
				createUpdate("notification.mail.from", "from@does-not.exist"),
				createUpdate("notification.mail.from_name", ""),
				createUpdate("notification.mail.reply", REPLY_TO_ADDY)
			);
			getMailerService().sendMail(getMailerService().getDefaultSender(), "random@does-not.exist", "Test Subject", "Test Message", null);
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		// An empty from_name gives a bare From address rather than a quoted empty name.
		assertEquals("from", "from@does-not.exist", message.getHeaderValue("From"));
		assertEquals("To", "random@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
		assertEquals("Reply-To", REPLY_TO_ADDY, message.getHeaderValue("Reply-To"));
	}
	
	/**
	 * Compatibility mode only, where the default sender may be cached; the timeout value is in
	 * seconds per the comment below.
	 */
	@TestRunMode(mode=TestMode.COMPATIBILITY)
	public void testMailSenderCache() throws Exception {
		// Set the caching time to 3 seconds
		updateLocalConfig(new ConfigUpdate("defaultMailSenderCacheTimeout", "3", "com.ibm.team.repository.service.compatibility.internal.mailer.MailerService"));
		SimpleSmtpServer server = startServer();
		String ORIGINAL_FROM = "from@does-not.exist";
		String MODIFIED_FROM = "another@does-not.exist";
		try {
			updateConfig(
				createUpdate("notification.mail.from", ORIGINAL_FROM),
				createUpdate("notification.mail.from_name", "")
			);
			// First send: the cache is filled with the original from address.
			getMailerService().sendMail(getMailerService().getDefaultSender(), "random@does-not.exist", "Test Subject", "Test Message", null);

			Iterator<SmtpMessage> messages = server.getReceivedEmail();
			assertTrue("Has one message", messages.hasNext());
			
			SmtpMessage message = messages.next();
			assertFalse("Has more messages", messages.hasNext());
			assertEquals("from", ORIGINAL_FROM, message.getHeaderValue("From"));
			
			// Changing the from key here does not affect the next send while the cached sender is
			// still valid.
			updateConfig(
				createUpdate("notification.mail.from", MODIFIED_FROM)
			);
			getMailerService().sendMail(getMailerService().getDefaultSender(), "random@does-not.exist", "Test Subject", "Test Message", null);
			assertEquals("Should have 2 messages", 2, server.getReceivedEmailSize());
			messages = server.getReceivedEmail();
			// Two next() calls reach the second recorded message; the first call skips the earlier
			// one.
			message = messages.next();
			message = messages.next();
		    // Within the 3 second cache timeout, the from address should be the original one.
			assertEquals("from", ORIGINAL_FROM, message.getHeaderValue("From"));
			// Sleeping the full 3000 ms lets the 3 second cache entry expire, so the next
			// getDefaultSender rebuilds from the new configuration.
			Thread.sleep(3000);
			getMailerService().sendMail(getMailerService().getDefaultSender(), "random@does-not.exist", "Test Subject", "Test Message", null);
			assertEquals("Should have 3 messages", 3, server.getReceivedEmailSize());
			messages = server.getReceivedEmail();
			message = messages.next();
			message = messages.next();
			message = messages.next();
		    // After the cache timeout has passed, the from address should be the modified one.
			assertEquals("from", MODIFIED_FROM, message.getHeaderValue("From"));

		} finally {
			server.stop();
			// Restored in finally so later tests see configuration changes immediately, as setUp
			// expects.
			updateLocalConfig(new ConfigUpdate("defaultMailSenderCacheTimeout", "0", "com.ibm.team.repository.service.compatibility.internal.mailer.MailerService"));
		}
	}

	/**
	 * An empty reply key is accepted (see testEmptyReply) and must produce no Reply-To header at
	 * all.
	 */
	public void testSendMailNoReplyTo() throws Exception {
		SimpleSmtpServer server = startServer();
		try {
			updateConfig(
				createUpdate("notification.mail.from", "from@does-not.exist"),
				createUpdate("notification.mail.from_name", "Sender"),
				createUpdate("notification.mail.reply", "")
			);
			getMailerService().sendMail(getMailerService().getDefaultSender(), "random@does-not.exist", "Test Subject", "Test Message", null);
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "Sender <from@does-not.exist>", message.getHeaderValue("From"));
		// getHeaderValue returns null for a header the message does not have, so null here means
		// it was omitted.
		assertEquals("Reply-To", null, message.getHeaderValue("Reply-To"));
		assertEquals("To", "random@does-not.exist", message.getHeaderValue("To"));
		assertEquals("Subject", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Body", "Test Message", message.getBody());
	}
	
	public void testSendMailWithUnicode() throws Exception {
		SimpleSmtpServer server = startServer();
		// Every value gets the same two non-ASCII characters inserted, so each header and the body
		// must survive encoding.
		String replyEmail = "replyTo@does-no" + '\u0DB8' + '\u0DAB' + "t.exist";
		String senderName = "Sen" + '\u0DB8' + '\u0DAB' + "der";
		String toEmail = "rand" + '\u0DB8' + '\u0DAB' + "om@does-not.exist";
		String subject = "Test Su" + '\u0DB8' + '\u0DAB' + "bject";
		String messageText = "Te" + '\u0DB8' + '\u0DAB' + "st Message";
		String fromEmail = "from@do" + '\u0DB8' + '\u0DAB' + "es-not.exist";
		try {
			MailSender sender = new MailSender(replyEmail, senderName, fromEmail);
			getMailerService().sendMail(sender, toEmail, subject, messageText, null);
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		String fromHeader = message.getHeaderValue("From");
		
		// The From header is parsed as an address list to separate the display name from the
		// address before comparing.
		InternetAddress[] fromAddress = InternetAddress.parse(fromHeader);
		assertEquals("Number of from addresses", 1, fromAddress.length);
		
		assertEquals("from name", senderName, fromAddress[0].getPersonal());
		// The address part may arrive as an encoded word, so it is decoded before comparing.
		assertEquals("from address", fromEmail, MimeUtility.decodeText(fromAddress[0].getAddress()));
		
		// decodeText turns the encoded words in each header back into the original Unicode string.
		assertEquals("Reply-To", replyEmail, MimeUtility.decodeText(message.getHeaderValue("Reply-To")));
		assertEquals("To", toEmail, MimeUtility.decodeText(message.getHeaderValue("To")));
		assertEquals("Subject", subject, MimeUtility.decodeText(message.getHeaderValue("Subject")));
		
		String retievedBody = message.getBody();
		// The body is decoded with the transfer encoding named in the message's own header, giving
		// raw bytes that are read fully below.
		InputStream input = MimeUtility.decode(new ByteArrayInputStream(retievedBody.getBytes()), message.getHeaderValue("Content-Transfer-Encoding"));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte buffer[] = new byte[500];
		int count = 0;
		// Reads in 500-byte chunks until read returns -1, so a body of any length is collected.
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		
		// The decoded body is expected to be UTF-8.
		assertEquals("Body", messageText, new String(output.toByteArray(), "UTF-8"));
	}

	/**
	 * Runs as an ordinary user; the test passes only if sendMail raises no permission error, and
	 * the message content is not checked.
	 */
	@Secure(userid="TestJazzUser1")
	public void testMailerPermissions_sendMail() throws Exception {
		SimpleSmtpServer server = startServer();
		try {
			MailSender sender = new MailSender("replyTo@does-not.exist", "Sender", "from@does-not.exist");
			getMailerService().sendMail(sender, "random@does-not.exist", "Test Subject", "Test Message", null);
		} finally {
			server.stop();
		}
	}
	
	/**
	 * Same permission check for multipart mail: a plain text part and an HTML part in an
	 * "alternative" multipart.
	 */
	@Secure(userid="TestJazzUser1")
	public void testMailerPermissions_sendMail2() throws Exception {
		SimpleSmtpServer server = startServer();
		try {
			MailSender sender = new MailSender("replyTo@does-not.exist", "Sender", "from@does-not.exist");
			MimeBodyPart body1 = new MimeBodyPart();
			body1.setText("Test", "UTF-8");
			MimeBodyPart body2 = new MimeBodyPart();
			body2.setText("<b>Test<b>", "UTF-8");
			// The header sets the HTML part's content type after setText, which would otherwise
			// label it as plain text.
			body2.setHeader("Content-type","text/html; charset=UTF-8");
			MimeMultipart multipart = new MimeMultipart("alternative");
			multipart.addBodyPart(body1);
			multipart.addBodyPart(body2);
			getMailerService().sendMultipartMail(sender, "random@does-not.exist", "Test Subject", multipart, null);
		} finally {
			server.stop();
		}
	}

	/**
	 * Same permission check for raw mail sent by an ordinary user.
	 */
	@Secure(userid="TestJazzUser1")
	public void testMailerPermissions_sendRawMail() throws Exception {
		SimpleSmtpServer server = startServer(false, null);
		try {
	        String rawMail =
	        	"Content-Type: text/html; charset=\"us-ascii\"\r\n" +
	        	"MIME-Version: 1.0\r\n" +
	        	"Content-Transfer-Encoding: 7bit\r\n" +
	        	"From: admin@notify.mail.example\r\n" +
	        	"To: mailadmin <test@mail.example>\r\n" +
	        	"Subject: JFS Change Event [/jazz/resources/MailTest/target\r\n" +
	        	"Content-Type: text/html\r\n" +
	        	"\r\n" +
	        	"<html></html>";
	        InputStream inputStream = new ByteArrayInputStream(rawMail.getBytes());
	        getMailerService().sendRawMail(inputStream);
		} finally {
			server.stop();
		}
	}

	/**
	 * Two sends three seconds apart over the same sender; both must be recorded and in the order
	 * sent.
	 */
	public void testSendMailTwice() throws Exception {
		SimpleSmtpServer server = startServer();
		try {
			MailSender sender = new MailSender("replyTo@does-not.exist", "Sender", "from@does-not.exist");
			getMailerService().sendMail(sender, "random@does-not.exist", "Test Subject", "Test Message", null);
			Thread.sleep(3000);
			getMailerService().sendMail(sender, "random@does-not.exist", "Test Subject 2", "Test Message 2", null);
		} finally {
			server.stop();
		}

		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		SmtpMessage message = messages.next();
		assertTrue("Has two messages", messages.hasNext());
		SmtpMessage message2 = messages.next();
		assertFalse("Has more messages", messages.hasNext());

		assertEquals("Subject 1", "Test Subject", message.getHeaderValue("Subject"));
		assertEquals("Subject 2", "Test Subject 2", message2.getHeaderValue("Subject"));		
	}
	
	/**
	 * Configures a default sender, then checks that newlines in the recipient and subject cannot
	 * add headers.
	 */
	public void testSendMailWithMaliciousContent() throws Exception {
		SimpleSmtpServer server = startServer();
		try {
			updateConfig(
				createUpdate("notification.mail.from", "from@does-not.exist"),
				createUpdate("notification.mail.from_name", "Sender"),
				createUpdate("notification.mail.reply", "replyTo@does-not.exist")
			);
			try { 
				// A newline in the recipient string must be rejected with AddressException, so
				// this send delivers nothing.
				getMailerService().sendMail(getMailerService().getDefaultSender(), "random@does-not.exist\ntest: test", "Test Subject", "Test Message", null);
				fail("A e-mail address with a newline character should not be allowed");
			} catch(AddressException e){}
			// A newline in the subject is accepted but flattened; the assertion below expects
			// "Test Subject Subject2:test" as one header value, so no Subject2 header is added.
			getMailerService().sendMail(getMailerService().getDefaultSender(), "random@does-not.exist", "Test Subject\nSubject2:test", "Test Message", null);
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("Subject 1", "Test Subject Subject2:test", message.getHeaderValue("Subject"));
	}

	
	public void testSendMailWithBadAddress() throws Exception {
		// One valid recipient and one address with no @; the valid one must still be delivered.
		String RECIPIENTS = "mailadmin <test@mail.example>,test.mail.example";
		SimpleSmtpServer server = startServer(false, null);
		try {
			String rawMail = String.format(
				"Content-Type: text/html; charset=\"us-ascii\"\r\n" +
				"MIME-Version: 1.0\r\n" +
				"Content-Transfer-Encoding: 7bit\r\n" +
				"From: admin@notify.mail.example\r\n" +
				"To: %s\r\n" +
				"Subject: JFS Change Event [/jazz/resources/MailTest/target\r\n" +
				"Content-Type: text/html\r\n" +
				"\r\n" +
				"<html></html>",
				RECIPIENTS);
	        InputStream inputStream = new ByteArrayInputStream(rawMail.getBytes());
		    getMailerService().sendRawMail (inputStream);
		} finally {
			server.stop();
		}
		
		Iterator<SmtpMessage> messages = server.getReceivedEmail();
		assertTrue("Has one message", messages.hasNext());
		
		SmtpMessage message = messages.next();
		assertFalse("Has more messages", messages.hasNext());
		
		assertEquals("from", "admin@notify.mail.example", message.getHeaderValue("From"));
		// The server may put a space after the comma, so ", " is normalized to "," before
		// comparing with the original list.
		assertEquals("To", RECIPIENTS , message.getHeaderValue("To").replaceAll(", ", ","));
		assertEquals("Subject", "JFS Change Event [/jazz/resources/MailTest/target", message.getHeaderValue("Subject"));
		assertEquals("Body", "<html></html>", message.getBody());
	}
	
	public void testSendMailWithAllBadAddresses() throws Exception {
		// Both recipients lack an @, so no message may reach the server; sendRawMail is expected
		// to return without throwing.
		String RECIPIENTS = "test.mail.example,test2.mail.example";
		SimpleSmtpServer server = startServer(false, null);
		try {
			String rawMail = String.format(
				"Content-Type: text/html; charset=\"us-ascii\"\r\n" +
				"MIME-Version: 1.0\r\n" +
				"Content-Transfer-Encoding: 7bit\r\n" +
				"From: admin@notify.mail.example\r\n" +
				"To: %s\r\n" +
				"Subject: JFS Change Event [/jazz/resources/MailTest/target\r\n" +
				"Content-Type: text/html\r\n" +
				"\r\n" +
				"<html></html>",
				RECIPIENTS);
	        InputStream inputStream = new ByteArrayInputStream(rawMail.getBytes());
		    getMailerService().sendRawMail (inputStream);
		} finally {
			server.stop();
		}
		
		// Counts rather than reads messages, since nothing should have been recorded.
		assertEquals("Message should not have been delivered", 0, server.getReceivedEmailSize());
	}
	
	public void testInvalidMailSender() throws Exception {
		SimpleSmtpServer server = startServer();
		try {
			// A null sender must be rejected as InvalidMailSenderException before any connection
			// to the server.
			getMailerService().sendMail(null, "random@does-not.exist", "Test Subject", "Test Message", null);
			fail("Expected to recieve an InvalidMailSenderException");
		} catch(InvalidMailSenderException e) {
			
		} finally {
			server.stop();
		}
	}
	
	public void testInvalidMailSender_NoDomain() throws Exception {
		SimpleSmtpServer server = startServer();
		try {
			// The from address "admin" has no domain part, so sending must fail with a
			// MessagingException.
			MailSender sender = new MailSender("someone@example.com", "admin", "admin");
			getMailerService().sendMail(sender, "random@does-not.exist", "Test Subject", "Test Message", null);
			fail("Expected to recieve an InvalidMailSenderException");
		} catch(MessagingException e) {
			
		} finally {
			server.stop();
		}
	}
}
