/*
 * Fires at fixed times of day on allowed weekdays. Times are stored as minutes since midnight and
 * converted to hour and minute pairs for JSON through the annotated getter and setter. getNextTime
 * finds the first slot at or after the given instant and rolls to the next day when every slot has
 * passed. It then skips whole days until the weekday is allowed.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.PersistentType;
import com.ibm.rational.datacollection.common.serialization.json.JsonLoadPropertyMethod;
import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.json.JsonSerializePropertyMethod;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

@PersistentType(value = "http://galbenia.net/ns/dcc/schedule#DayTimesRecurringSchedule")
public class DayTimesRecurringSchedule extends AbstractRecurringSchedule {

    // Times of day, in minutes since midnight
    @RdfPersistent("http://galbenia.net/ns/dcc/schedule#times")
    public List<Integer>            times;

    public static class HoursMinutes {

        public HoursMinutes() {
        }

        public HoursMinutes(final int h,final int m) {
            hour=h;
            minute=m;
        }

        @JsonPersistent("hour")
        public int hour;

        @JsonPersistent("minute")
        public int minute;
    }

    /**
     * Sorts times in place before converting, so serializing also reorders the field; 615 becomes
     * hour 10, minute 15.
     */
    @JsonSerializePropertyMethod(property = "times", contentType = HoursMinutes.class)
    public List<HoursMinutes> getHoursMinutes() {
        if(times==null)
            return null;
        Collections.sort(times);
        List<HoursMinutes> hms = new ArrayList<HoursMinutes>(times.size());
        for(final int minutes : times) {
            final HoursMinutes hm = new HoursMinutes();
            hm.hour = minutes/MINUTES_IN_HOUR;
            hm.minute = minutes%MINUTES_IN_HOUR;
            hms.add(hm);
        }
        return hms;
    }

    /**
     * A null list leaves times unchanged; otherwise times is rebuilt, sorted and stripped of
     * duplicates, e.g. 10:15, 9:00, 10:15 gives [540, 615].
     */
    @JsonLoadPropertyMethod(property = "times", contentType = HoursMinutes.class)
    public void setHoursMinutes(final List<HoursMinutes> hms) {
        if(hms==null)
            return;
        times = new ArrayList<Integer>();
        for(final HoursMinutes hm : hms) {
            times.add(hm.hour*MINUTES_IN_HOUR+hm.minute);
        }
        Collections.sort(times);
        // Removing equal neighbours is enough because the list was sorted just above.
        Integer previous = null;
        final ListIterator<Integer> itr = times.listIterator();
        while (itr.hasNext()) {
            final Integer current = itr.next();
            if ((previous != null) && previous.equals(current)) {
                itr.remove();
            } else {
                previous = current;
            }
        }
    }

    @Override
    public long getNextTime(final long time) {
        if (!isEnabled()) {
            return -1;
        }
        Calendar nextTime = Calendar.getInstance();
        nextTime.setTimeInMillis(time);
        // Milliseconds since midnight for hours and minutes, e.g. 09:30 gives 34,200,000, which
        // equals the 570-minute slot times MINUTE.
        long current = nextTime.get(Calendar.HOUR_OF_DAY) * HOUR + nextTime.get(Calendar.MINUTE) * MINUTE + nextTime.get(Calendar.SECOND);

        if (!times.isEmpty()) {
            Collections.sort(times);
            int idx = 0;
            // Strict > keeps a slot equal to the current minute, so that slot is returned rather
            // than the next. With slots 540 and 1080, 10:15 lands on 18:00 today, while 19:00 runs
            // past both slots.
            while ((idx < times.size()) && (current > times.get(idx) * MINUTE)) {
                idx++;
            }
            // Past every slot: move to tomorrow's earliest one.
            if (idx == times.size()) {
                nextTime.add(Calendar.DAY_OF_MONTH, 1);
                idx = 0;
            }
            int time_minutes = times.get(idx);
            int hour = time_minutes / MINUTES_IN_HOUR;
            int minutes = time_minutes % MINUTES_IN_HOUR;
            nextTime.set(Calendar.HOUR_OF_DAY, hour);
            nextTime.set(Calendar.MINUTE, minutes);
            nextTime.set(Calendar.SECOND, 0);
        } else {
            // No times configured means no next run.
            nextTime = null;
        }
        if (nextTime != null) {
            if (!weekDays.isEmpty()) {
                // Steps whole days, moving to the day's earliest slot, until the weekday is allowed; it
                // terminates only because weekDays is non-empty and holds real weekdays.
                while (!weekDays.contains(getWeekDay(nextTime))) {
                    nextTime.add(Calendar.DAY_OF_MONTH, 1);
                    nextTime.set(Calendar.HOUR_OF_DAY, times.get(0) / MINUTES_IN_HOUR);
                    nextTime.set(Calendar.MINUTE, times.get(0) % MINUTES_IN_HOUR);
                }
            } else {
                nextTime = null;
            }
        }

        return nextTime == null ? -1 : nextTime.getTimeInMillis();
    }

    /**
     * Copies times into a new list so the copy's slots can change apart from this one.
     */
    @Override
    public DayTimesRecurringSchedule clone() {
        final DayTimesRecurringSchedule schedule = (DayTimesRecurringSchedule) super.clone();
        if (this.times != null) {
            schedule.times = new ArrayList<Integer>(times);
        }
        return schedule;
    }
}
