/*
 * Tests two per-thread holders: one collects audit events and an e-signature record, the other
 * holds an e-signature alone. Setting a holder lets the static setters write into it. getInfo
 * returns null when the holder is unset or empty, and unSet clears it.
 */
package com.ibm.rqm.planning.service.internal.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApprovalAuditEventsInfoTest {

    @AfterEach
    void clear() {
        // Both holders are cleared after each test because they stay bound to the thread, which
        // may run the next test.
        ApprovalAuditEventsInfo.unSet();
        ApprovalESignatureRecordsInfo.unSet();
    }

    @Test
    void holderOfTheThreadCollectsEventsAndSignature() {
        ApprovalAuditEventsInfo.setInfo(new ApprovalAuditEventsInfo(null));
        // A holder with null events and no signature reads back as null, yet stays set: the
        // setters below write into it.
        assertNull(ApprovalAuditEventsInfo.getInfo(), "a holder with neither events nor signature counts as absent");

        ApprovalESignatureRecordsInfo esign = new ApprovalESignatureRecordsInfo("approve", "ok", "reviewed", 42L);
        ApprovalAuditEventsInfo.setAuditEventsList(List.of("approved"));
        ApprovalAuditEventsInfo.setEsignInfo(esign);
        ApprovalAuditEventsInfo info = ApprovalAuditEventsInfo.getInfo();
        assertEquals(List.of("approved"), info.getAuditEvents());
        assertSame(esign, info.getEsignInfo());

        ApprovalAuditEventsInfo.unSet();
        assertNull(ApprovalAuditEventsInfo.getInfo());
    }

    @Test
    void settersWithoutAHolderAreIgnored() throws Exception {
        // No holder is set yet, so these events are dropped and getInfo stays null.
        ApprovalAuditEventsInfo.setAuditEventsList(List.of("lost"));
        assertNull(ApprovalAuditEventsInfo.getInfo());

        ApprovalAuditEventsInfo.setInfo(new ApprovalAuditEventsInfo(List.of("mine")));
        // The other thread's setter must not reach this thread's holder; join makes sure it has
        // run before the check.
        Thread other = new Thread(() -> ApprovalAuditEventsInfo.setAuditEventsList(List.of("other thread")));
        other.start();
        other.join();
        assertEquals(List.of("mine"), ApprovalAuditEventsInfo.getInfo().getAuditEvents());
    }

    @Test
    void signatureWithoutActionCountsAsAbsent() {
        // A null action makes getInfo report no signature even though one was set.
        ApprovalESignatureRecordsInfo.setInfo(new ApprovalESignatureRecordsInfo(null, "c", "r"));
        assertNull(ApprovalESignatureRecordsInfo.getInfo());

        ApprovalESignatureRecordsInfo esign = new ApprovalESignatureRecordsInfo("reject", "c", "r");
        ApprovalESignatureRecordsInfo.setInfo(esign);
        assertSame(esign, ApprovalESignatureRecordsInfo.getInfo());
        // The three-argument constructor leaves signed at -1, whereas the four-argument one takes
        // it, such as 42 above.
        assertEquals(-1L, esign.getSigned());
    }
}
