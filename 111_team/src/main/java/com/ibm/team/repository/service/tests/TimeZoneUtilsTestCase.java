/*
 * Checks TimeZoneUtils.getTimeZoneWithoutDST against every time zone the JVM reports. Zones that
 * observe daylight saving must come back with the same raw offset and no DST. Zones without it
 * must come back equal to the input.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.internal.util.TimeZoneUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import junit.framework.TestCase;

public class TimeZoneUtilsTestCase extends TestCase {

    public TimeZoneUtilsTestCase() {
        super();
    }

    public void testGetTimeZoneWithoutDST_useDaylightTime_true() {
        for (TimeZone timeZone : getAllTimeZones()) {
            if (timeZone.useDaylightTime()) {
                assertTrue(timeZone.useDaylightTime());
                int rawOffset = timeZone.getRawOffset();

                TimeZone newTimeZone = TimeZoneUtils.getTimeZoneWithoutDST(timeZone);

                // The zone ID is the failure message, so a failing run names the zone that broke.
                assertEquals(timeZone.getID(), rawOffset, newTimeZone.getRawOffset());
                assertFalse(newTimeZone.useDaylightTime());
            }
        }
    }

    public void testGetTimeZoneWithoutDST_useDaylightTime_false() {
        for (TimeZone timeZone : getAllTimeZones()) {
            if (!timeZone.useDaylightTime()) {
                assertFalse(timeZone.useDaylightTime());

                TimeZone newTimeZone = TimeZoneUtils.getTimeZoneWithoutDST(timeZone);

                assertEquals(timeZone, newTimeZone);
            }
        }
    }

    private Set<TimeZone> getAllTimeZones() {
        Set<TimeZone> allTimeZones = new HashSet<TimeZone>();
        for (String timeZoneId : TimeZone.getAvailableIDs()) {
            allTimeZones.add(TimeZone.getTimeZone(timeZoneId));
        }

        // Fails if distinct IDs collapsed into one set element, which would leave some zones
        // untested.
        assertEquals(TimeZone.getAvailableIDs().length, allTimeZones.size());

        return allTimeZones;
    }

}
