/*
 * Checks the addresses MailSender builds from its arguments. The first argument is the reply
 * address, the second is the sender's display name and the third is the sender's address.
 */
package com.ibm.team.repository.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MailSenderTest {

    @Test
    void carriesTheSendersAddressWithItsNameAndTheReplyAddress() {
        MailSender sender = new MailSender("replies@example.com", "Team Server", "server@example.com");
        assertEquals("server@example.com", sender.getFrom().getAddress());
        assertEquals("Team Server", sender.getFrom().getPersonal());
        assertEquals("replies@example.com", sender.getReplyTo().getAddress());
    }

    @Test
    void addressesNotGivenOrUnreadableAreNull() {
        // An empty reply address and a sender value that cannot be parsed each give null, not an
        // exception.
        MailSender sender = new MailSender("", "Team Server", "not an <address");
        assertNull(sender.getFrom());
        assertNull(sender.getReplyTo());
    }
}
