/*
 * Sends e-mail through a remote mailer REST endpoint. Messages are built locally as MIME messages,
 * serialized to bytes and POSTed as a UTF-8 body to the mailer URL. Before each send, a GET of the
 * mailer's description document is made, and mail goes out only if that document reports the
 * status "running". The same document supplies the default sender, which is cached in an atomic
 * reference with a configurable expiry and cleared on activation. Raw message streams skip MIME
 * construction and go straight to the POST step.
 */
package com.ibm.team.repository.service.compatibility.internal.mailer;

import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.InvalidMailSenderException;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.NotOnWhitelistException;
import com.ibm.team.repository.service.compatibility.AbstractCompatibilityService;
import com.ibm.team.repository.service.compatibility.internal.mailer.nls.Messages;
import com.ibm.team.repository.service.internal.ContributorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class MailerService extends AbstractCompatibilityService implements ICompatibilityMailerService {
    /**
     * Path appended directly to the base URL from getJtsUrl, with no separator added; the
     * description GET and the send POST both target this URL.
     */
    public static final String MAILER_REST_SVC = "service/com.ibm.team.jfs.mail.service.IMailerRestService";
	
    private static Log LOGGER = LogFactory.getLog(MailerService.class);
    /**
     * Created lazily and guarded by synchronized(this) in getSession.
     */
    private Session m_session = null;
    /**
     * Configuration key whose integer value is read as seconds and converted to milliseconds by
     * getSenderCacheTimeoutValue.
     */
    private static String DEFAULT_MAIL_SENDER_CACHE_TIMEOUT_PROP_KEY = "defaultMailSenderCacheTimeout"; //$NON-NLS-1$ 

    /**
     * Copies the multipart's own content type, including its boundary parameter, into the
     * Content-Type header so the header matches the body parts.
     */
    private static IMailBodySetter<Multipart> multipartSetter = new IMailBodySetter<Multipart>() {
        @Override
        public void setContent(MimeMessage msg, Multipart body) throws MessagingException {
            msg.setContent(body);
            msg.setHeader("Content-Type", body.getContentType()); //$NON-NLS-1$
        }
    };
	
    /**
     * Plain-text bodies are always stored with the UTF-8 charset.
     */
    private static IMailBodySetter<String> stringSetter = new IMailBodySetter<String>() {
        @Override
        public void setContent(MimeMessage msg, String body) throws MessagingException {
            msg.setText(body, "UTF-8"); //$NON-NLS-1$
        }
    };
	
	
    /**
     * Holds the last fetched default sender with its expiry, or null when nothing is cached;
     * compare-and-set lets concurrent callers refresh it without a lock.
     */
    private AtomicReference<MailSenderCacheEntry> mailSenderCache = new AtomicReference<MailSenderCacheEntry>();
	private static final long SECOND = 1000;

    @Override
    protected void activate() {
        super.activate();
        // Clearing the cache forces the next getDefaultSender call to fetch the description again.
        mailSenderCache.set(null);
    }

    /**
     * Returns the cached sender until it expires, and otherwise fetches the description, splits
     * From into personal name and address, and caches the result; the returned value may be null.
     */
    public MailSender getDefaultSender() {
        MailSender defaultSender = null;
        boolean set = false;

        do {
            // Reset on each pass so a failed parse in a retry does not return the sender built in
            // an earlier pass.
            defaultSender = null;
            MailSenderCacheEntry entry = mailSenderCache.get();
            if (entry == null || entry.expiration.before(new Date())) {
                MailServiceDescriptionDocument mailDoc = getMailServiceDescription();
                if(mailDoc != null) {
                    String replyTo = mailDoc.getDefaultSender_ReplyTo();
                    String from = mailDoc.getDefaultSender_From();
		
                    try {
			        String fromName = null;
			        String fromAddress = null;			
                        if(from != null) {
                            InternetAddress address = new InternetAddress(from);
                            fromName = address.getPersonal();
                            fromAddress = address.getAddress();
                        }
                        // An empty reply-to becomes null, and a null From leaves both name and
                        // address null.
                        defaultSender = new MailSender(("".equals(replyTo))?null:replyTo, fromName, fromAddress); //$NON-NLS-1$
                    } catch(AddressException ex) {
                        LOGGER.error(Messages.getClientString("MailerService.AddressException"), ex); //$NON-NLS-1$
                    } catch (UnsupportedEncodingException ex) {
                        LOGGER.error(Messages.getClientString("MailerService.UnsupportedEncodingException"), ex); //$NON-NLS-1$
                    } catch (MessagingException ex) {
                        LOGGER.error(Messages.getClientString("MailerService.MessagingException"), ex);			 //$NON-NLS-1$
                    }
                }
                // A null sender is cached too, so after a failed lookup null is returned until the
                // entry expires instead of issuing a GET on every call.
                MailSenderCacheEntry newEntry = new MailSenderCacheEntry(defaultSender);
                // This succeeds only if no other thread replaced the entry since it was read;
                // otherwise the loop reads the newer entry and normally returns its sender.
                set = mailSenderCache.compareAndSet(entry, newEntry);
            } else {
                return entry.sender; 
            }
        } while(!set);
        return defaultSender;
    }
	
	private long getSenderCacheTimeoutValue() {
		// For example, a property value of 300 gives 300 * 1000 = 300000 ms.
		return (long)(getIntegerConfigProperty(DEFAULT_MAIL_SENDER_CACHE_TIMEOUT_PROP_KEY) * SECOND);
	}

    private MessagingException createMessagingException(String message, Exception cause) {
    	return new MessagingException(message, cause);
    }
	
    /**
     * Issues a fresh GET on every call and returns null when the request fails, the status is not
     * 200 or the body cannot be bound; all of these are logged, not thrown.
     */
    private MailServiceDescriptionDocument getMailServiceDescription() {
        MailServiceDescriptionDocument mailDoc = null;
        HttpGet get = new HttpGet(getMailerUrl());
        HttpResponse response;
        try {
            response = send(get);
        } catch (TeamRepositoryException e) {
            LOGGER.error(Messages.getClientString("MailerService.NoDefaultSenderException"), e);			 //$NON-NLS-1$
            return mailDoc;
        }
        try {
            int rc = response.getStatusLine().getStatusCode();
            if(rc != 200) {
                // Thrown only to reach the catch below, which logs it and leaves mailDoc null.
                throw new TeamRepositoryException(response.getStatusLine().getReasonPhrase());
            }
            InputStream in = response.getEntity().getContent();
			
            BindingFactory bindingFactory = new BindingFactory();
            mailDoc = (MailServiceDescriptionDocument)bindingFactory.createBinding(MailServiceDescriptionDocument.class, in);
            in.close();
        } catch (Exception ex) {
            LOGGER.error(Messages.getClientString("MailerService.MailerException"), ex); //$NON-NLS-1$
        } finally {
            // Releases the response whether binding succeeded or failed.
            HttpResponseUtil.finalize(response);
        }
        return mailDoc;
    }
    
	/**
	 * True only when the status is exactly "running"; a missing document or status counts as
	 * disabled.
	 */
	public boolean isMailEnabled() {
		boolean enabled = false;
		MailServiceDescriptionDocument mailDoc = getMailServiceDescription();
		if (mailDoc != null) {
			String status = mailDoc.getStatus();
			if (status != null) {
				enabled = status.equals("running"); //$NON-NLS-1$
			}
		}
		return enabled;
	}
	
    /**
     * When mail is disabled this returns without sending or raising an error; otherwise the sender
     * must have a From address.
     */
    public <T> void sendMail(MailSender sender, String toAddress, String subject, T msg, IMailBodySetter<T> setter, String cc)
    throws MessagingException {
		if (!isMailEnabled()) {
			return;
		}
        Log log = getLog();
        if(sender == null || sender.getFrom() == null) {  // no default sender given
            String errorMsg = Messages.getClientString("MailerService.InvalidMailSender");  //$NON-NLS-1$
            log.error(errorMsg);
            throw new InvalidMailSenderException(errorMsg);
        } else {
            InternetAddress to = null;
            InternetAddress[] ccAddresses = null;

            try {
                // The text is MIME-encoded before parsing so non-ASCII display names survive as
                // encoded words; cc is parsed strictly as a comma-separated list.
                to = new InternetAddress(MimeUtility.encodeText(toAddress, "UTF-8", null));
                if (cc != null) {
                    ccAddresses = InternetAddress.parse(MimeUtility.encodeText(cc, "UTF-8", null), true);
                }
            } catch (UnsupportedEncodingException e2) {
                throw createMessagingException(NLS.bind(Messages.getServerString("MailerService.FailedToEncodeAddress"), "UTF-8"), e2); 
            }
            MimeMessage mimeMsg = new MimeMessage(getSession());
            // The caller's setter decides whether the body is set as text or as a multipart.
            setter.setContent(mimeMsg, msg);
            mimeMsg.setFrom(sender.getFrom());
            mimeMsg.addRecipient(Message.RecipientType.TO, to);
            
            if (cc != null) mimeMsg.addRecipients(Message.RecipientType.CC, ccAddresses);

            InternetAddress replyToAddress = sender.getReplyTo();
            if(replyToAddress != null) {
                mimeMsg.setReplyTo(new Address[] {replyToAddress});
            }
            // replace CR/LF in the subject with spaces
            subject = subject.replace("\r", " "); //$NON-NLS-1$ //$NON-NLS-2$
            // Keeps the subject on one header line; for example "Re:\r\nHi" becomes "Re:  Hi" with
            // two spaces.
            subject = subject.replace("\n", " "); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                // encode subject
                mimeMsg.setHeader("Subject", MimeUtility.encodeText(subject, "UTF-8", null));  //$NON-NLS-1$ //$NON-NLS-2$
            } catch (UnsupportedEncodingException ex) {
                throw createMessagingException(Messages.getServerString("MailerService.UnsupportedEncodingException"), ex); 
            }
            // Updates the derived headers before serialization, so the written bytes reflect the
            // final message.
            mimeMsg.saveChanges();
			
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                mimeMsg.writeTo(out);
            } catch (IOException e) {
                throw createMessagingException(Messages.getClientString("MailerService.FailedToSerializeMimeMessage"), e);
            }
            // The serialized message goes through the same POST path as raw mail, which checks the
            // enabled status a second time, so each send makes two description GETs.
            sendMail(out.toByteArray()); 
        }
    }
	
	/**
	 * Returns silently when mail is disabled, and raises a MessagingException carrying the reason
	 * phrase when the mailer answers with a status other than 200.
	 */
	private void sendMail(byte[] msg) throws MessagingException {
		if (!isMailEnabled()) {
			return;
		}
        HttpPost post = new HttpPost(getMailerUrl());
        HttpResponse response = null;
		try {
			// Serialized bytes are decoded as UTF-8 and sent as a UTF-8 request body.
			post.setEntity(new StringEntity(new String(msg, "UTF-8"), "UTF-8"));
			response = send(post);
		} catch (UnsupportedEncodingException ex) {
			throw new MessagingException(Messages.getClientString("MailerService.ErrorEncodingMessage"), ex); 
		} catch (TeamRepositoryException ex) {
			Throwable t = ex.getCause();
			// A whitelist rejection wrapped as a cause is rethrown as its own exception type so
			// callers can tell it apart from general send failures.
			if(t != null && t instanceof NotOnWhitelistException) {
				throw new NotOnWhitelistException(t.getMessage(), true);
			} else {
				throw createMessagingException(Messages.getClientString("MailerService.ErrorSendingMessage"), ex); 
			}
		}
		try {
			int rc = response.getStatusLine().getStatusCode();
			if(rc != 200) {
				throw new MessagingException(response.getStatusLine().getReasonPhrase());
			}
		} finally {
            // Runs only after send returned a response, so the response is non-null here.
            HttpResponseUtil.finalize(response);
		}
	}
		
    /**
     * Plain-text variant that uses the UTF-8 text setter.
     */
    public void sendMail(MailSender sender, String toAddress, String subject, String msg, String cc) throws MessagingException {
        sendMail(sender, toAddress, subject, msg, stringSetter, cc);
    }
	
    public void sendMailToContributor(MailSender sender, IContributorHandle toContributor, String subject, String msg, String cc) throws MessagingException {
        // The contributor handle is resolved to an address string before the normal text path is
        // taken.
        String toAddress = ContributorUtils.contributorToEmailAddress(toContributor, this);
        sendMail(sender, toAddress, subject, msg, cc);
    }

    /**
     * Multipart variant whose setter also copies the multipart content type into the header.
     */
    public void sendMultipartMail(MailSender sender, String toAddress, String subject, Multipart msg, String cc) throws MessagingException {
        sendMail(sender, toAddress, subject, msg, multipartSetter, cc);
    }		

	/**
	 * Sends a fully formed message stream unchanged through the shared raw-send routine.
	 */
	public void sendRawMail(InputStream mailMessage)
			throws MessagingException, IOException {
			internalSendRawMail(mailMessage);
		}

	/**
	 * Takes the same route as sendRawMail.
	 */
	public void sendRawMailAllOrNone(InputStream mailMessage)
			throws MessagingException, IOException {
			internalSendRawMail(mailMessage);
		}
		

	/**
	 * internal method to send an email containing the message given by a raw input stream.
	 *
	 * @param mailMessage
	 * @throws MessagingException
	 * @throws IOException
	 */
	private void internalSendRawMail(InputStream mailMessage)
		throws MessagingException, IOException
	{
		// Reads the whole stream into memory in 500-byte chunks until end of stream; the stream is
		// not closed here.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = new byte[500];
		int count;
		while ((count = mailMessage.read(bytes)) != -1){
			out.write(bytes, 0, count);
		}
	
		sendMail(out.toByteArray());
	}


    private String getMailerUrl() {
    	return getJtsUrl() + MAILER_REST_SVC;
    }
    
    /**
     * One Session with empty properties is shared by every message built here and is used only to
     * construct MimeMessages.
     */
    private Session getSession() {
    	synchronized (this) {
    		if (m_session == null) {
    			m_session = Session.getInstance(new Properties());
    		}
			return m_session;
    	}
    }
	
    interface IMailBodySetter<T> {
        void setContent(MimeMessage msg, T body) throws MessagingException;
    }
	
    /**
     * Computes the expiry when the entry is built, so a changed timeout setting applies from the
     * next refresh onward.
     */
    class MailSenderCacheEntry {
		public MailSender sender = null;
		public Date expiration;
    	
        public MailSenderCacheEntry(MailSender sender) {
        	expiration = new Date(System.currentTimeMillis() + getSenderCacheTimeoutValue());
        	this.sender = sender;
    	}        	
    }
}
