/*
 * Base for schedules that fire on chosen weekdays. It keeps the persisted weekDays list and gives
 * subclasses millisecond constants. It copies that list on clone so a copy can be edited on its
 * own. It also maps a Calendar's day of week to a WeekDay, which lets a subclass's getNextTime
 * test whether a candidate instant falls on an allowed day.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AbstractRecurringSchedule extends AbstractSchedule implements RecurringSchedule {

    /**
     * Millisecond units for comparing against Calendar times; MINUTES_IN_HOUR instead splits a
     * minute count, e.g. 615 into 10 h 15 min.
     */
    static protected final long SECOND = 1000;
    static protected final long MINUTE = 60 * SECOND;
    static protected final long HOUR = 60 * MINUTE;
    static protected final int MINUTES_IN_HOUR = 60;

    /**
     * Both subclasses read this without a null check in getNextTime and return -1 when it is
     * empty.
     */
    @RdfPersistent("http://galbenia.net/ns/dcc/schedule#weekDays")
    @JsonPersistent("weekDays")
    public List<WeekDay> weekDays;

    public List<WeekDay> getWeekDays() {
        return weekDays;
    }

    @Override
    public AbstractSchedule clone() {
        final AbstractRecurringSchedule schedule = (AbstractRecurringSchedule) super.clone();
        schedule.enabled = this.enabled;
        if (this.weekDays != null) {
            schedule.weekDays = new ArrayList<WeekDay>(weekDays);
        }
        return schedule;
    }

    /**
     * Returns null only when DAY_OF_WEEK matches none of the seven Calendar constants.
     */
    protected static WeekDay getWeekDay(final Calendar calendar) {
        final int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        WeekDay dayOfWeek = null;
        switch (currentDayOfWeek) {
            case Calendar.SUNDAY:
                dayOfWeek = WeekDay.SUNDAY;
                break;
            case Calendar.MONDAY:
                dayOfWeek = WeekDay.MONDAY;
                break;
            case Calendar.TUESDAY:
                dayOfWeek = WeekDay.TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = WeekDay.WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                dayOfWeek = WeekDay.THURSDAY;
                break;
            case Calendar.FRIDAY:
                dayOfWeek = WeekDay.FRIDAY;
                break;
            case Calendar.SATURDAY:
                dayOfWeek = WeekDay.SATURDAY;
                break;
        }
        return dayOfWeek;
    }
}
