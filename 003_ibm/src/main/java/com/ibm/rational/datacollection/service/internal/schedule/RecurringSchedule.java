package com.ibm.rational.datacollection.service.internal.schedule;

import java.util.List;

/**
 * A schedule that recurs on the given days of the week.
 */
public interface RecurringSchedule extends Schedule {

    /**
     * The interface sets no order and no uniqueness on these days.
     */
    List<WeekDay> getWeekDays();
}
