package com.ibm.rational.datacollection.service.internal.schedule;

/**
 * The days of the week a recurring schedule may run on.
 */
public enum WeekDay {
    /**
     * Declaration order gives ordinal() values from SUNDAY 0 to SATURDAY 6.
     */
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
}
