package com.ibm.team.repository.jdbcdriver.internal.db2;

import com.ibm.team.repository.common.util.NLS;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A deadlock as the database's deadlock event monitor recorded it: when it happened and the
 * participants (agents) that waited on each other.
 */
public class DeadlockEvent {
    private final int deadlockId;
    private final Timestamp startTime;
    private final List<DeadlockParticipant> participants = new ArrayList<DeadlockParticipant>();

    public DeadlockEvent(int deadlockId, Timestamp startTime) {
        this.deadlockId = deadlockId;
        this.startTime = startTime;
    }

    public int getDeadlockId() {
        return deadlockId;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void addParticipant(DeadlockParticipant participant) {
        participants.add(participant);
    }

    /**
     * @return the participant of the given number, or null
     */
    public DeadlockParticipant getParticipant(int participantNum) {
        // Returns the first participant added with this number, so a later duplicate number is
        // never found; the list is searched in full each call.
        for (DeadlockParticipant each : participants) {
            if (each.getParticipantNum() == participantNum) {
                return each;
            }
        }
        return null;
    }

    public List<DeadlockParticipant> getParticipants() {
        // A read-only view, not a copy: participants added later show up in it.
        return Collections.unmodifiableList(participants);
    }

    /**
     * A header line, then each participant's details.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(NLS.bind("Deadlock {0} at {1} between {2} participants:", deadlockId, new Object[] { startTime, participants.size() })); //$NON-NLS-1$
        for (DeadlockParticipant each : participants) {
            // One line per participant after the header, in the order they were added.
            b.append('\n').append(each);
        }
        return b.toString();
    }
}
