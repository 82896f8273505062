/*
 * Sends e-mail over SMTP using settings that activate reads from component configuration: server,
 * port, credentials, default sender, STARTTLS and an optional recipient whitelist. Public send
 * methods pick a body setter (plain UTF-8 text or multipart) and pass it to the generic sendMail,
 * which checks the whitelist, builds a MimeMessage and hands it to sendMessage. Raw-mail methods
 * parse a complete message from a stream and drop blocked recipients instead. One Transport is
 * shared under the instance lock and reused across sends. A TimerTask closes it one second after
 * the last send, and the transport, timer and pending task fields are only touched while holding
 * that lock.
 */
package com.ibm.team.repository.service.jts.internal.mailer;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.InvalidMailSenderException;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.NotOnWhitelistException;
import com.ibm.team.repository.service.internal.ContributorUtils;
import com.ibm.team.repository.service.internal.WildcardMatcher;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.jts.internal.mailer.nls.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.logging.Log;

/**
 * Implementation of the Mailer service.
 */
public class MailerService extends AbstractService implements IInternalMailerService {

    private static final String TRANSPORT_SMTP = "smtp"; //$NON-NLS-1$
    /**
     * Milliseconds, applied to both the SMTP connection timeout and the socket read timeout in
     * createSession.
     */
    private static final String TIMEOUT = "60000"; //$NON-NLS-1$

    /**
     * Message keys for the whitelist error: the first takes one blocked address, the second is
     * used when several are blocked and takes none.
     */
    private static final String NotOnWhitelist = "MailerService.NotOnWhitelist"; //$NON-NLS-1$
    private static final String NotOnWhitelist2 = "MailerService.NotOnWhitelist2"; //$NON-NLS-1$

    private static final String MAIL_SMTP_TIMEOUT = "mail.smtp.timeout"; //$NON-NLS-1$
    private static final String MAIL_SMTP_CONNECTIONTIMEOUT = "mail.smtp.connectiontimeout";  //$NON-NLS-1$
    private static final String MAIL_SMTP_PORT = "mail.smtp.port";  //$NON-NLS-1$
    private static final String MAIL_SMTP_AUTH = "mail.smtp.auth";  //$NON-NLS-1$
    private static final String MAIL_SMTP_HOST = "mail.smtp.host";  //$NON-NLS-1$
    private static final String MAIL_SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable"; //$NON-NLS-1$
    private static final String MAIL_SMTP_SEND_PARTIAL = "mail.smtp.sendpartial"; //$NON-NLS-1$


    private static final boolean DEBUG = false;

    /**
     * SMTP port from configuration; createSession calls toString on it, so it must be set before a
     * session is built.
     */
    private Integer port;

    private String fSMTP;
    private String fUSER;
    private String fPASSWORD;

    /**
     * When true, canSend accepts only addresses matching an entry of fWhiteList; when false, every
     * address passes.
     */
    private boolean fRestrictToWhitelist;
    private WildcardMatcher[] fWhiteList;

    /**
     * Set by activate when required settings are missing or invalid; while true, isMailEnabled
     * reports false and every send method returns without sending.
     */
    boolean initFailed;

    private Session session;
    private Transport transport;
    /**
     * Counts connection probes since the transport was last opened; isTransportConnected compares
     * it with the reuse_transport_noop limit, and initializeTransport resets it to zero.
     */
    private int transportIsConnectedCallCount = 0;

    // keep the transport open for a short time between two emails
    // so that it can be reused instead of reconnecting for every mail
    private Timer transportCloseTimer;
    /**
     * The single pending closer; a newer send cancels and replaces it, and TransportCloser
     * compares itself with this field to tell whether it has been superseded.
     */
    private TimerTask closeTransportTask;

    /**
     * Sender used by internalSendRawMail when a parsed message has no From header; built once in
     * activate and returned by getDefaultSender.
     */
    private MailSender fDefaultSender;

    @Override
    protected void activate() {
        // Reads the mail configuration once, records in initFailed whether it is usable, and
        // builds the session only when it is.
        super.activate();

        Boolean enabled = getBooleanConfigProperty("notification.mail.enabled"); //$NON-NLS-1$
        // With mail disabled the method stops here, so no session, whitelist or default sender is
        // created.
        if (!enabled) {
            return;
        }
        initFailed = false;
        Log log = getLog();

        boolean requiredOk = true;
        this.fSMTP = getStringConfigProperty("notification.mail.smtp.server"); //$NON-NLS-1$
        // An empty or missing server name only fails initialization while mail is enabled; the
        // port, credentials and sender are still read so that the debug output below shows them.
        if (!isOK(this.fSMTP)) {
            //No SMTP server defined. The service is not available
            if (isMailEnabled()) {
                log.warn(NLS.bind(Messages.getServerString("MailerService.SmtpServerNotSet"), //$NON-NLS-1$
                        getQualifiedPropertyName("notification.mail.smtp.server"))); //$NON-NLS-1$
                requiredOk = false;
            }
        }
        this.port = this.getIntegerConfigProperty("notification.mail.smtp.server.port"); //$NON-NLS-1$
        this.fUSER = getStringConfigProperty("notification.mail.smtp.user"); //$NON-NLS-1$
        this.fPASSWORD = getStringConfigProperty("notification.mail.smtp.password"); //$NON-NLS-1$

        String fromAddress = getStringConfigProperty("notification.mail.from"); //$NON-NLS-1$
        String fromName = getStringConfigProperty("notification.mail.from_name"); //$NON-NLS-1$
        String replyToAddress = getStringConfigProperty("notification.mail.reply"); //$NON-NLS-1$

        this.initFailed = false;
        if (!requiredOk) {
            this.initFailed = true;
        }
        // Create the default sender
        try {
            // Empty reply-to and from-name values become null so MailSender treats them as absent;
            // a constructor failure, such as an unusable from address, marks initialization failed
            // without stopping activation.
            this.fDefaultSender = new MailSender("".equals(replyToAddress) ? null : replyToAddress, "".equals(fromName) ? null : fromName, fromAddress); //$NON-NLS-1$ $NON-NLS-2$
        } catch (Exception e) {
            this.initFailed = true;
            log.error(Messages.getServerString("MailerService.FailedToCreateDefaultSender"), e);  //$NON-NLS-1$
        }

        // Initialize other configuration options ...

        Boolean b = null;
        try {
            // A failure to read this flag is logged and the code falls through to the default of
            // no whitelist.
            b = getBooleanConfigProperty("notification.mail.restrict_to_whitelist"); //$NON-NLS-1$
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        if (b != null) {
            this.fRestrictToWhitelist = b;
        } else {
            // Default to NO
            this.fRestrictToWhitelist = false;
        }

        // Set up an empty array by default
        this.fWhiteList = new WildcardMatcher[]{};
        // With restriction on, the list is a comma-separated string; for example "*@example.com,
        // admin@host" becomes two matchers, "*@example.com" and "admin@host", after trimming each
        // piece.
        if (this.fRestrictToWhitelist) {
            // Only need to initialize the white list if
            // we are restricting to a white list
            String wl = getStringConfigProperty("notification.mail.whitelist"); //$NON-NLS-1$
            if (wl != null && wl.length() != 0) {
                String[] components = wl.split(","); //$NON-NLS-1$
                this.fWhiteList = new WildcardMatcher[components.length];
                for (int i = 0; i < components.length; ++i) {
                    this.fWhiteList[i] = new WildcardMatcher(components[i].trim());
                }
            }

            // With restriction on and no entries, canSend would reject every address, so
            // initialization is marked failed instead.
            if (this.fWhiteList.length == 0) {
                // There was nothing specified in the config entry so we can
                // never send anything out
                log.warn(NLS.bind(Messages.getServerString("MailerService.WhitelistIsEmpty"), //$NON-NLS-1$ 
                        getQualifiedPropertyName("notification.mail.whitelist"))); //$NON-NLS-1$
                this.initFailed = true;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(NLS.bind(Messages.getServerString("_NoId.MailerService.DebugInitializationStatus"), !this.initFailed)); //$NON-NLS-1$
            StringBuffer txt = new StringBuffer();
            txt.append(Messages.getServerString("_NoId.MailerService.DebugMailConfiguration")); //$NON-NLS-1$
            txt.append('\n');
            txt.append(NLS.bind(Messages.getServerString("_NoId.MailerService.DebugSmtp"), this.fSMTP)); //$NON-NLS-1$
            txt.append('\n');
            txt.append(NLS.bind(Messages.getServerString("_NoId.MailerService.DebugUser"), this.fUSER)); //$NON-NLS-1$
            txt.append('\n');
            // never write the password itself to the log
            txt.append(NLS.bind(Messages.getServerString("_NoId.MailerService.DebugPassword"), this.fPASSWORD != null ? "********" : null)); //$NON-NLS-1$ //$NON-NLS-2$
            txt.append('\n');
            txt.append(NLS.bind(Messages.getServerString("_NoId.MailerService.DebugRestrictToWhitelist"), this.fRestrictToWhitelist)); //$NON-NLS-1$
            txt.append('\n');
            txt.append(NLS.bind(Messages.getServerString("_NoId.MailerService.DebugWhitelist"), this.fWhiteList.toString())); //$NON-NLS-1$
            log.debug(txt.toString());
        }

        if (!this.initFailed) {
            // A null server is passed as an empty string; the session is built only after all
            // checks passed, so a failed init leaves it null.
            session = createSession((this.fSMTP != null ? this.fSMTP : ""), this.port, this.useTLS()); //$NON-NLS-1$
            session.setDebug(getBooleanConfigProperty("notification.mail.debug")); //$NON-NLS-1$
        }
    }

    /**
     * Wraps a lower-level exception in the MessagingException type that the send methods declare;
     * sendMail uses it when UTF-8 encoding of an address fails.
     */
    private MessagingException createMessagingException(String message, Exception e) {
        MessagingException me = new MessagingException(message, e);
        me.initCause(e);
        return me;
    }

    /**
     * Builds the full property name shown in warnings, the component id, a dot, then the short
     * name, e.g. "<componentId>.notification.mail.whitelist".
     */
    private String getQualifiedPropertyName(String propertyName) {
        return new StringBuilder().append(getComponentId()).append('.').append(propertyName).toString();
    }

    /**
     * The SMTP settings are written into the object returned by System.getProperties, so they are
     * set for the whole JVM, and Session.getDefaultInstance returns the JVM-wide default session
     * built from them. Auth starts as false and getConnectedTransport switches it per connection.
     * sendpartial lets the send go on to the valid recipients when some addresses are rejected.
     */
    static Session createSession(String server, Integer port, boolean useTLS) {
        Properties props = System.getProperties();
        props.put(MAIL_SMTP_HOST, server);
        props.put(MAIL_SMTP_AUTH, Boolean.FALSE.toString());
        props.put(MAIL_SMTP_PORT, port.toString());
        props.put(MAIL_SMTP_CONNECTIONTIMEOUT, TIMEOUT);
        props.put(MAIL_SMTP_TIMEOUT, TIMEOUT);
        props.put(MAIL_SMTP_SEND_PARTIAL, Boolean.TRUE.toString());
        if (useTLS) {
            props.put(MAIL_SMTP_STARTTLS_ENABLE, Boolean.TRUE.toString());
        } else {
            props.put(MAIL_SMTP_STARTTLS_ENABLE, Boolean.FALSE.toString());
        }
        return Session.getDefaultInstance(props, null);
    }

    @Override
    protected void deactivate() {
        // Clears the connection and configuration state so a later activate starts from scratch;
        // the default sender and port keep their values until activate sets them again.
        this.initFailed = false;
        session = null;
        transport = null;
        fSMTP = null;
        fUSER = null;
        fPASSWORD = null;
        fRestrictToWhitelist = false;
        fWhiteList = null;
        super.deactivate();
    }

    /**
     * Only an explicit true enables STARTTLS; a null or false property both give false.
     */
    private boolean useTLS() {
        Boolean useTLS = getBooleanConfigProperty("notification.mail.smtp.starttls"); //$NON-NLS-1$
        if (useTLS != null && useTLS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for a non-null, non-empty string; used both for the server name and for the
     * credential pair.
     */
    private static boolean isOK(String toCheck) {
        if (toCheck == null || toCheck.length() == 0) {
            return false;
        }
        return true;
    }

    public MailSender getDefaultSender() {
        return this.fDefaultSender;
    }

    /**
     * Plain-text entry point; the null check runs before isMailEnabled, so a null body is rejected
     * even when mail is disabled.
     */
    public void sendMail(final MailSender aSender, final String toAddress, final String aSubject, final String aMsg, String cc) throws MessagingException {
        if (aMsg == null) {
            throw new IllegalArgumentException("The message must not be null");  //$NON-NLS-1$
        }
        sendMail(aSender, toAddress, aSubject, stringSetter, aMsg, cc);
    }

    public void sendMailToContributor(MailSender fromSender, IContributorHandle toContributor, String subject, String msg, String cc) throws MessagingException {
        // Resolves the contributor to an address through ContributorUtils and then follows the
        // same path as a plain text mail.
        String toAddress = ContributorUtils.contributorToEmailAddress(toContributor, this);
        sendMail(fromSender, toAddress, subject, msg, cc);
    }

    /**
     * Unlike the text variant, this also rejects a null address up front rather than failing later
     * while the address is parsed.
     */
    public void sendMultipartMail(MailSender aSender, String aAddress, String aSubject, Multipart aMsg, String cc) throws MessagingException {
        if (aMsg == null) {
            throw new IllegalArgumentException("The message must not be null");  //$NON-NLS-1$
        }
        if (aAddress == null) {
            throw new IllegalArgumentException("The address must not be null"); //$NON-NLS-1$
        }
        sendMail(aSender, aAddress, aSubject, multipartSetter, aMsg, cc);
    }

    /**
     * Stateless, so one shared instance serves every call; the Content-Type header is copied from
     * the multipart so the header carries its type and boundary.
     */
    private static IMailMessageSetter<Multipart> multipartSetter = new IMailMessageSetter<Multipart>() {
        public void setMailBody(MimeMessage message, Multipart body) throws MessagingException {
            // Setup the content of the mail
            message.setContent(body);
            message.setHeader("Content-Type", body.getContentType()); //$NON-NLS-1$
        }
    };

    private static IMailMessageSetter<String> stringSetter = new IMailMessageSetter<String>() {
        // Sets the body as text with the UTF-8 charset, so non-ASCII characters in the body are
        // kept.
        public void setMailBody(MimeMessage message, String body) throws MessagingException {
            message.setText(body, "UTF-8"); //$NON-NLS-1$
        }
    };

    /**
     * Strategy for putting a body of type T into a message, letting one sendMail serve both text
     * and multipart bodies.
     */
    interface IMailMessageSetter<T> {
        public void setMailBody(MimeMessage msg, T body) throws MessagingException;
    }

    /**
     * Returns quietly when mail is disabled, but throws on a missing sender or a blocked address.
     * Checks run in order: sender, To address, CC addresses, then message building, so nothing is
     * sent when any recipient is blocked.
     */
    private <T> void sendMail(MailSender sender, String toAddress, String subject, IMailMessageSetter<T> setter, T msg, String cc) throws MessagingException{
        if (!isMailEnabled()) {
            return;
        }
        Log log = getLog();
        if (sender == null || sender.getFrom() == null) {
            String errorMsg = Messages.getClientString("MailerService.InvalidMailSender"); //$NON-NLS-1$
            log.error(errorMsg);
            throw new InvalidMailSenderException(errorMsg);
        }

        // if the config property restricts the recipients
        // to a white list, then fail if the toAddress is not on it
        if (!canSend(toAddress)) {
            // Passing true makes the helper throw, so control never goes past this point for a
            // blocked address.
            handleCannotSendToAddress(true, NotOnWhitelist, toAddress);
        }

        InternetAddress to = null;
        InternetAddress[] ccAddresses = null;
        try {
            to = new InternetAddress(MimeUtility.encodeText(toAddress, "UTF-8", null)); //$NON-NLS-1$
            if (cc != null) {
                // cc may list several addresses separated by commas; parse is called in strict
                // mode, so a malformed list raises an AddressException.
                ccAddresses = InternetAddress.parse(MimeUtility.encodeText(cc, "UTF-8", null), true); //$NON-NLS-1$
            }
        } catch (UnsupportedEncodingException e) {
            throw createMessagingException(NLS.bind(Messages.getServerString("MailerService.FailedToEncodeAddress"), "UTF-8"), e); //$NON-NLS-1$  //$NON-NLS-2$
        }

        // the CC addresses are subject to the same white list as the toAddress
        if (ccAddresses != null) {
            for (InternetAddress ccAddress : ccAddresses) {
                // The whitelist is matched against the bare address without any display name, the
                // same form internalSendRawMail uses.
                String ccAddr = getAddress(ccAddress);
                if (!canSend(ccAddr)) {
                    handleCannotSendToAddress(true, NotOnWhitelist, ccAddr);
                }
            }
        }

        // Built on the session from activate; the send methods are only meant to run after a
        // successful activation.
        MimeMessage message = new MimeMessage(this.session);
        // Set the FROM
        message.setFrom(sender.getFrom());

        // Set the TO addresses
        message.addRecipient(Message.RecipientType.TO, to);

        if (cc != null) {
            message.addRecipients(Message.RecipientType.CC, ccAddresses);
        }

        // Set the Reply-To
        InternetAddress replyToAddress = sender.getReplyTo();
        if (replyToAddress != null) {
            InternetAddress[] replyTo = new InternetAddress[]{replyToAddress};
            message.setReplyTo(replyTo);
        }

        // Set a subject
        // Need to remove any newlines and returns or it will fail
        subject = subject.replace("\r", " "); //$NON-NLS-1$ $NON-NLS-2$
        // For example "Build\r\nfailed" becomes "Build  failed", with one space for each removed
        // character.
        subject = subject.replace("\n", " "); //$NON-NLS-1$ $NON-NLS-2$

        message.setSubject(subject, "UTF-8"); //$NON-NLS-1$

        // The body goes in after the headers, and saveChanges below then updates the headers from
        // the content.
        setter.setMailBody(message, msg);

        // Force a recompute of messageID as attaching the
        // parts may change it.
        message.saveChanges();
        if (log.isDebugEnabled()) {
            log.debug(NLS.bind(Messages.getServerString("_NoId.MailerService.DebugSendingMail"), subject, new Object[]{toAddress})); //$NON-NLS-1$
        }
        if (log.isDebugEnabled()) {
            log.debug(msg);
            log.debug(Messages.getServerString("_NoId.MailerService.DebugEndMail")); //$NON-NLS-1$
        }
        // Sending is delegated to the locked, retrying path shared with the raw-mail methods.
        sendMessage(message);
    }

    /**
     * Builds the whitelist exception and logs its text at debug level. With dothrow true it
     * throws; otherwise it returns the exception so the caller can attach more blocked addresses.
     * A null address selects the message text without a bound argument.
     */
    private NotOnWhitelistException handleCannotSendToAddress(boolean dothrow, final String key, final String toAddress) throws NotOnWhitelistException {
        String message = (toAddress == null ? Messages.getServerString(key) : NLS.bind(Messages.getServerString(key), toAddress));
        if (getLog().isDebugEnabled()) {
            getLog().debug(message);
        }
        // * we only do the throw if dothrow is true 
        // * otherwise, we create the exception and let the
        //   caller add blocked addresses
        NotOnWhitelistException e = new NotOnWhitelistException(message, toAddress);
        if (dothrow) {
            throw e;
        } else {
            return e;
        }
    }

    private void sendMessage(Message message) throws MessagingException {
        sendMessage(message, true);
    }

    /**
     * The limit read here sets how many times an open transport is probed: -1 means always probe,
     * 0 means never probe and reconnect for every send.
     */
    private int getReuseTransportNoopProperty() {
        return getIntegerConfigProperty("notification.mail.reuse_transport_noop"); //$NON-NLS-1$
    }

    /**
     * Decides whether the cached transport may be reused. For example, with a limit of 3, the
     * first three calls after a connect probe the transport and return its real state. The fourth
     * returns false, which makes sendMessage close it and reconnect, and the reconnect resets the
     * count.
     */
    private boolean isTransportConnected() {
        synchronized (this) {
            int reuseTransportNoopProperty = getReuseTransportNoopProperty();
            if (transportIsConnectedCallCount < reuseTransportNoopProperty ||
                    reuseTransportNoopProperty == -1) {
                transportIsConnectedCallCount++;
                return this.transport.isConnected();
            }
            return false;
        }
    }

    private void initializeTransport() throws MessagingException {
        // Opens a fresh connection and restarts the probe count, so the reuse limit is counted per
        // connection.
        this.transport = getConnectedTransport(session, fSMTP, fUSER, fPASSWORD);
        transportIsConnectedCallCount = 0;
    }

    /**
     * Must run under the instance lock because the transport, timer and closer task are shared
     * with TransportCloser. It drops a stale transport, connects lazily, sends, and on failure may
     * retry once through handleSendFailure. It then re-arms the closer so the connection stays
     * open for one second after the most recent send.
     */
    private void sendMessage(Message message, boolean retry) throws MessagingException {
        Log log = getLog();

        synchronized (this) {
            // A transport the probe rejects is closed and discarded; an error while closing is
            // ignored since a new connection follows.
            if (this.transport != null && !isTransportConnected()) {
                try {
                    this.transport.close();
                } catch (MessagingException me) {
                    // ignored
                } finally {
                    this.transport = null;
                }
            }

            if (this.transport == null) {
                initializeTransport();
            }

            try {
                this.transport.sendMessage(message, message.getAllRecipients());
            } catch (SendFailedException exp) {
                // When the server named invalid recipients, the failure is only logged and not
                // thrown; with sendpartial set, the valid recipients may already have been sent.
                // Other send failures go to the retry logic.
                Address[] invalid = exp.getInvalidAddresses();
                if (invalid != null && invalid.length > 0) {
                    StringBuffer addresses = new StringBuffer();
                    for (Address add : invalid) {
                        addresses.append(add.toString()).append(","); //$NON-NLS-1$
                    }
                    // The trailing comma of the joined address list is cut off before it is placed
                    // in the message.
                    log.error(String.format(
                            NLS.bind(Messages.getClientString("MailerService.MsgContainsInvalidAddresses"), addresses.substring(0, addresses.length() - 1)))); //$NON-NLS-1$
                } else {
                    handleSendFailure(exp, message, retry, this.transport);
                }
            } catch (MessagingException exp) {
                // the connection state may be bad even though the above call
                // to isTransportConnected() did not notice it, so retry once
                handleSendFailure(exp, message, retry, this.transport);
            } catch (Exception exp) {
                // log unexpected failures such as a NullPointerException
                getLog().error("Unexpected exception while sending e-mail", exp); //$NON-NLS-1$
            }


            // The timer is created lazily because TransportCloser cancels it and sets it to null
            // after each close.
            if (this.transportCloseTimer == null) {
                this.transportCloseTimer = newConnectionCloseTimer();
            }
            // Cancelling the older task keeps the connection open, since only the newest task may
            // close it.
            if (this.closeTransportTask != null) {
                this.closeTransportTask.cancel();
            }
            this.closeTransportTask = new TransportCloser();
            try {
                this.transportCloseTimer.schedule(this.closeTransportTask, 1000);
            } catch (IllegalStateException e) {
                // in case the timer has been cancelled by the TransportCloser
                this.transportCloseTimer.cancel();
                // A cancelled Timer rejects new tasks, so a fresh timer is created and the same
                // task is scheduled on it.
                this.transportCloseTimer = newConnectionCloseTimer();
                this.transportCloseTimer.schedule(this.closeTransportTask, 1000);
            }
        }
    }

    /**
     * With retry true, it closes the given transport and resends once with retry false, so the
     * second attempt opens a new connection. A second failure is rethrown to the caller. The
     * nested call happens while the lock is already held, which Java's reentrant monitors allow.
     */
    private void handleSendFailure(MessagingException exp,
            Message message, boolean retry, Transport parmTransport) throws MessagingException {
        Log log = getLog();
        if (retry) {
            // close the transport and try again once
            log.debug("About to retry mail sending because of exception during first send attempt.", exp); //$NON-NLS-1$
            parmTransport.close();
            sendMessage(message, false);
        } else {
            // just re-throw
            throw exp;
        }
    }

    private Timer newConnectionCloseTimer() {
        // The timer thread gets a name built from the server description through ThreadHelper.
        return new Timer(ThreadHelper.getThreadNameForURIRoot("SMTP connection closer", getServerDescriptionService())); //$NON-NLS-1$
    }

    private IServerDescriptionService getServerDescriptionService() {
        return (IServerDescriptionService) getService(IServerDescriptionService.class);
    }

    class TransportCloser extends TimerTask {

        public TransportCloser() {
        }

        /**
         * Closes the shared connection when no send has happened for one second. It also cancels
         * and clears its timer so the timer thread ends, and the next send creates a new one.
         */
        @Override
        public void run() {
            //synchronize so no sends occur during the shutdown
            synchronized (MailerService.this) {
                // A task that was cancelled after it had already started, but before it got the
                // lock, sees a different task in the field and returns without closing.
                if (MailerService.this.closeTransportTask != this) {
                    return; // task was cancelled, after having run() be invoked, by another thread
                }
                MailerService.this.closeTransportTask = null;
                try {
                    MailerService.this.transport.close();
                    MailerService.this.transport = null;
                } catch (MessagingException ex) {
                    MailerService.this.getLog().warn(
                            Messages.getServerString("MailerService.FailedToCloseConnection"), ex); //$NON-NLS-1$
                } finally {
                    try {
                        // The timer may already have been cancelled elsewhere, and that case is
                        // ignored.
                        MailerService.this.transportCloseTimer.cancel();
                    } catch (IllegalStateException ignore) {
                        // someone else has beaten us to it.
                    }
                    MailerService.this.transportCloseTimer = null;
                }
            }
        }
    }

    /**
     * Turns on SMTP auth only when both user and password are non-empty. The auth flag is written
     * into the session properties before connecting; otherwise connect() uses the host and port
     * already set in those properties.
     */
    static Transport getConnectedTransport(Session session, String server, String user, String password) throws NoSuchProviderException, MessagingException {
        Transport transport = session.getTransport(TRANSPORT_SMTP);

        // If a user and password were specified, we need to authenticate with the mail server
        if (isOK(user) && isOK(password)) {
            session.getProperties().put(MAIL_SMTP_AUTH, Boolean.TRUE.toString());
            transport.connect(server, user, password);
        } else {
            session.getProperties().put(MAIL_SMTP_AUTH, Boolean.FALSE.toString());
            transport.connect();
        }
        return transport;
    }

    /**
     * With restriction off, every address passes. With it on, the list is scanned and the first
     * matching entry accepts the address; no match rejects it.
     */
    private boolean canSend(String toAddress) {
        if (this.fRestrictToWhitelist) {
            boolean isOnWhiteList = false;
            // Config specifies to white list mode
            for (int i = 0; i < this.fWhiteList.length; ++i) {
                if (this.fWhiteList[i].match(toAddress)) {
                    isOnWhiteList = true;
                    break;
                }
            }
            return isOnWhiteList;
        }

        // Not restricting to the white list
        return true;
    }

    /**
     * initFailed takes priority; otherwise the enabled property is re-read on every call, and a
     * missing value counts as disabled.
     */
    public boolean isMailEnabled() {
        if (this.initFailed) {
            return false;
        }
        Boolean b = getBooleanConfigProperty("notification.mail.enabled"); //$NON-NLS-1$
        if (b != null) {
            return b.booleanValue();
        }
        return false;
    }

    /**
     * Non-Internet address types are compared by their string form.
     */
    private String getAddress(Address address) {
        return address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString();
    }

    /**
     * Parses a full MIME message, fills in the default From, and splits the To, CC and BCC
     * recipients into allowed and blocked lists by whitelist. For example, with To a@x allowed and
     * b@y blocked: without allOrNone, a@x is sent the mail and an exception naming b@y is then
     * thrown. With allOrNone, nothing is sent and the exception is thrown.
     */
    private void internalSendRawMail(InputStream aSourceStream, boolean allOrNone) throws MessagingException {
        if (aSourceStream == null) {
            throw new IllegalArgumentException("The input stream must not be null"); //$NON-NLS-1$
        }
        if (!isMailEnabled()) {
            return;
        }
        MimeMessage message = new MimeMessage(session, aSourceStream);
        // Only the From header is defaulted; Reply-To and the from name of the default sender are
        // not applied.
        if (message.getFrom() == null) {
            message.setFrom(this.getDefaultSender().getFrom());
        }
        if (message.getAllRecipients() == null) {
            // A message with no recipient headers at all is rejected before any whitelist checks.
            throw new ParseException("The recipients list must not be null"); //$NON-NLS-1$
        }
        //now want to check them if allowed, but not throw from here
        //instead we used the dothrow = false and collect the list of blocked addresses

        NotOnWhitelistException blockedAddressesEx = null;
        ArrayList<Address> valid = new ArrayList<Address>();
        ArrayList<Address> invalid = new ArrayList<Address>();
        Address[] all = message.getRecipients(MimeMessage.RecipientType.TO);
        if (all != null) {
            for (Address address : all) {
                String toAddress = getAddress(address);
                // keep only the addresses allowed by the white list
                if (canSend(toAddress)) {
                    valid.add(address);
                } else {
                    invalid.add(address);
                }
            }
            // Setting null removes the To header entirely when every To address was blocked; valid
            // is cleared so it can be reused for the next recipient type.
            message.setRecipients(MimeMessage.RecipientType.TO, valid.isEmpty() ? null : valid.toArray(new InternetAddress[valid.size()]));
            valid.clear();
        }

        all = message.getRecipients(MimeMessage.RecipientType.CC);
        if (all != null) {
            for (Address address : all) {
                String toAddress = getAddress(address);
                // keep only the addresses allowed by the white list
                if (canSend(toAddress)) {
                    valid.add(address);
                } else {
                    invalid.add(address);
                }
            }
            message.setRecipients(MimeMessage.RecipientType.CC, valid.isEmpty() ? null : valid.toArray(new InternetAddress[valid.size()]));
            valid.clear();
        }

        all = message.getRecipients(MimeMessage.RecipientType.BCC);
        if (all != null) {
            for (Address address : all) {
                String toAddress = getAddress(address);
                // keep only the addresses allowed by the white list
                if (canSend(toAddress)) {
                    valid.add(address);
                } else {
                    invalid.add(address);
                }
            }
            message.setRecipients(MimeMessage.RecipientType.BCC, valid.isEmpty() ? null : valid.toArray(new InternetAddress[valid.size()]));
            valid.clear();
        }
        // The blocked addresses of all three types are gathered into one exception, or null when
        // none were blocked.
        blockedAddressesEx = handleCannotSendToAddressMultiple(invalid);

        // The send is skipped when every recipient was removed, and in all-or-none mode when any
        // address was blocked.
        if ((!allOrNone || blockedAddressesEx == null) && message.getAllRecipients() != null) {
            sendMessage(message);
        }

        // The exception is thrown after any partial send, so callers learn about blocked addresses
        // even when the others got the mail.
        if (blockedAddressesEx != null) {
            throw blockedAddressesEx;
        }
    }

    /**
     * Sends only if every recipient passes the whitelist; otherwise it sends nothing and throws.
     */
    public void sendRawMailAllOrNone(InputStream aSourceStream) throws MessagingException, IOException {
        internalSendRawMail(aSourceStream, true);
    }

    /**
     * Sends to the allowed recipients and then throws if any were removed.
     */
    public void sendRawMail(InputStream aSourceStream) throws MessagingException, IOException {
        internalSendRawMail(aSourceStream, false);
    }

    /**
     * Returns rather than throws: null when nothing was blocked. For one blocked address, the
     * single-address message is used. For several, the plural message is used and the whole list
     * is attached to the exception.
     */
    private NotOnWhitelistException handleCannotSendToAddressMultiple(ArrayList<Address> invalid) throws NotOnWhitelistException {

        if (invalid.isEmpty()) {
            return null;
        }

        if (invalid.size() == 1) {
            // use the existing code for a singleton

            return handleCannotSendToAddress(false, NotOnWhitelist, invalid.get(0).toString());
        }

        NotOnWhitelistException e = handleCannotSendToAddress(false, NotOnWhitelist2, null);
        e.setBlockedAddress(invalid);
        return e;

    }
}
