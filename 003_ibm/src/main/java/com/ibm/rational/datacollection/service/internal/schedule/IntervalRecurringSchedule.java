/*
 * Fires every interval minutes. getNextTime adds interval to the given instant, then keeps adding
 * interval until the weekday is in weekDays. A non-positive interval, an empty weekDays or a
 * disabled schedule gives -1.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.PersistentType;
import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;

import java.util.Calendar;

@PersistentType(value = "http://galbenia.net/ns/dcc/schedule#IntervalRecurringSchedule")
public class IntervalRecurringSchedule extends AbstractRecurringSchedule {

    private static final int INVALID_DELAY = 0;

    @RdfPersistent("http://galbenia.net/ns/dcc/schedule#interval")
    @JsonPersistent("interval")
    public int interval;

    @Override
    public long getNextTime(final long time) {
        if (!isEnabled()) {
            return -1;
        }
        Calendar nextTime = Calendar.getInstance();
        nextTime.setTimeInMillis(time);
        // Snapshot of the start, compared against after the addition.
        final Calendar currentTime = (Calendar) nextTime.clone();
        if (interval > INVALID_DELAY) {
            nextTime.add(Calendar.MINUTE, interval);
        } else {
            nextTime = null;
        }
        if (nextTime != null) {
            // Runs only if the addition left nextTime before the start, pushing it forward a day
            // at a time.
            while (nextTime.before(currentTime)) {
                nextTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (!weekDays.isEmpty()) {
                // With interval 60, only MONDAY allowed and a first sum of Saturday 23:30, this
                // steps hour by hour through Sunday to Monday 00:30.
                while (!weekDays.contains(getWeekDay(nextTime))) {
                    nextTime.add(Calendar.MINUTE, interval);
                }
            } else {
                nextTime = null;
            }
        }
        return nextTime == null ? -1 : nextTime.getTimeInMillis();
    }

    @Override
    public IntervalRecurringSchedule clone() {
        final IntervalRecurringSchedule schedule = (IntervalRecurringSchedule) super.clone();
        schedule.interval = this.interval;
        return schedule;
    }
}
