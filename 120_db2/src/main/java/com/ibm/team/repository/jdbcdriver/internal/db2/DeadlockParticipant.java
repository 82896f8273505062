package com.ibm.team.repository.jdbcdriver.internal.db2;

import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Represents an individual participant (or agent) in a deadlock event.
 * </p>
 * <p>
 * The intended use for instances of this class is to gather information for an individual participant in a
 * deadlock event, and then create a formatted String for this participant. The details for a deadlock event often
 * contain information for many participants, and a complete deadlock event is formatted by creating a string with the
 * details for all participants.
 * </p>
 *
 */
public class DeadlockParticipant {
    /**
     * Not used by equals or hashCode, so participants from different events with the same numbers
     * compare equal.
     */
    private DeadlockEvent event;
    /**
     * The participant number of the participant that this agent is blocked by.
     */
    private int blockedByParticipant;
    /**
     * The participant number for this agent.
     */
    private int participantNum;
    /**
     * Historic statements executing on this participant (oldest at start of list).
     */
    private List<String> historicStatements = new ArrayList<String>();
    /**
     * The locks held by this participant.
     */
    private List<Lock> heldLocks = new ArrayList<Lock>();
    /**
     * The lock that is blocking this participant.
     */
    private Lock blockingLock;

    /**
     * Construct an instance of <code>DeadlockParticipant</code> with the fields supplied.
     *
     * @param event
     * @param num
     * @param numBlocking
     * @param blockingLock
     */
    public DeadlockParticipant(DeadlockEvent event, int num, int numBlocking, Lock blockingLock) {
        // Fields are stored as given with no null checks; a null blockingLock is printed as "null"
        // by toString.
        this.event = event;
        this.participantNum = num;
        this.blockedByParticipant = numBlocking;
        this.blockingLock = blockingLock;

    }

    /**
     * Record the fact that a statement, as described in the <code>String</code> argument <code>statement</code> is
     * currently executing as part of this participant. Note that statements must be added in the order they started
     * executing (oldest first).
     *
     * @param statement
     *            a <code>String</code> describing a historic statement associated with this participant.
     */
    public void appendHistoricStatement(String statement){
        // Insertion order is what toString prints as oldest to newest, so callers must append in
        // start order.
        historicStatements.add(statement);
    }

    /**
     * Record the fact that this participant is holding the lock <code>lock</code>.
     *
     * @param lock
     */
    public void addHeldLock(Lock lock){
        // Duplicates are kept and printed once each.
        heldLocks.add(lock);
    }

    /**
     * Format the details for this participant in a deadlock event as a String and return this string.
     *
     */
    @Override
    public String toString() {

        // The header and requested lock are always written; the statement and lock sections are
        // added only when their lists are non-empty, each entry on its own tab-indented line.
        StringBuffer buffer = new StringBuffer();

        //format the details of the participant
        buffer.append(NLS.bind(
            "The participant number {0} is blocked by {1}:", participantNum, //$NON-NLS-1$
            new Object[] { blockedByParticipant }));
        buffer.append('\n');
        buffer.append(NLS.bind("The requested lock is: {0}", blockingLock,//$NON-NLS-1$
            new Object[] {}));
        //format the historic statements (if any) for this participant
        if (this.historicStatements.size() > 0) {
            buffer.append('\n');
            buffer
                .append("The historic statements for this participant are (from oldest to newest):");//$NON-NLS-1$
            for (String statement : this.historicStatements) {
                buffer.append("\n\t"); //$NON-NLS-1$
                buffer.append(statement);
            }
        }
        //format the held locks (if any) for this participant
        if (this.heldLocks.size() > 0) {
            buffer.append('\n');
            buffer.append("The locks held by this participant are:"); //$NON-NLS-1$
            for (Lock lock : this.heldLocks) {
                buffer.append("\n\t"); //$NON-NLS-1$
                buffer.append(lock);
            }
        }

        return buffer.toString();
    }

    /**
     * Return the number of the participant that this participant is blocked by.
     *
     * @return
     */
    public int getBlockedByParticipant() {
        return blockedByParticipant;
    }

    /**
     * Return the number of this participant.
     *
     * @return
     */
    public int getParticipantNum() {
        return participantNum;
    }

    /**
     * Return the <code>DeadlockEvent</code> that this participant is reported in.
     *
     * @return a <code>DeadlockEvent</code> instance.
     */
    public DeadlockEvent getDeadlockEvent() {
        return event;
    }

    /**
     * Only the two participant numbers are hashed, matching equals, so the lists and the lock can
     * change without moving the instance in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + blockedByParticipant;
        result = prime * result + participantNum;
        return result;
    }

    /**
     * Equality depends only on participantNum and blockedByParticipant. Statements, held locks,
     * blocking lock and event are ignored. The getClass check keeps subclasses from equalling this
     * class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeadlockParticipant other = (DeadlockParticipant)obj;
        if (blockedByParticipant != other.blockedByParticipant) {
            return false;
        }
        if (participantNum != other.participantNum) {
            return false;
        }
        return true;
    }

}
