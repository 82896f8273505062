package com.ibm.team.repository.service;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The sender of the mails the server sends: the from address (with the sender's name) and the
 * address replies go to. An address that is not given, or cannot be parsed, is null.
 */
public class MailSender {

    private final InternetAddress from;
    private final InternetAddress replyTo;

    /**
     * @param replyTo the address replies go to (null: the from address)
     * @param fromName the name shown for the sender
     * @param fromAddress the from address
     */
    public MailSender(String replyTo, String fromName, String fromAddress) {
        this.from = address(fromAddress, fromName);
        // The reply-to address takes no display name.
        this.replyTo = address(replyTo, null);
    }

    private static InternetAddress address(String address, String name) {
        // A blank value counts as not given and gives null rather than a parse error.
        if (address == null || address.trim().length() == 0) {
            return null;
        }
        try {
            InternetAddress internetAddress = new InternetAddress(address.trim());
            if (name != null && name.length() > 0) {
                // UTF-8, so a name with non-ASCII characters is encoded for the mail header.
                internetAddress.setPersonal(name, "UTF-8"); //$NON-NLS-1$
            }
            return internetAddress;
        } catch (AddressException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this cannot be reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the from address, or null when none (valid) was given
     */
    public InternetAddress getFrom() {
        return from;
    }

    /**
     * @return the address replies go to, or null when none (valid) was given
     */
    public InternetAddress getReplyTo() {
        return replyTo;
    }
}
