/*
 * Contract for schedules: getNextTime maps a millisecond instant to the next firing instant, and
 * both listed implementations return -1 when there is none.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.PersistentTypesList;

@PersistentTypesList(types = {IntervalRecurringSchedule.class,DayTimesRecurringSchedule.class})
public interface Schedule extends Cloneable {

    long getNextTime(final long time);

    Schedule clone();
}
