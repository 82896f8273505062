package com.ibm.rational.datacollection.service.internal.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * Times are minutes after midnight. getNextTime returns epoch milliseconds, or -1 when no run is
 * due.
 */
class RecurringScheduleTest {

	/** Saturday 2026-12-12 at the given local time. */
	private static long saturday(int hour, int minute) {
		// The default time zone is used, so the expected values are local times, as the schedule
		// computes them.
		return new GregorianCalendar(2026, Calendar.DECEMBER, 12, hour, minute, 0).getTimeInMillis();
	}

	/**
	 * Adds calendar days rather than 24 hours, so the wall-clock time holds across a
	 * daylight-saving change.
	 */
	private static long plusDays(long time, int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	private static DayTimesRecurringSchedule dayTimes(Integer... minutes) {
		DayTimesRecurringSchedule schedule = new DayTimesRecurringSchedule();
		schedule.enabled = true;
		schedule.times = new ArrayList<Integer>(Arrays.asList(minutes));
		schedule.weekDays = new ArrayList<WeekDay>(Arrays.asList(WeekDay.values()));
		return schedule;
	}

	@Test
	void aDataCollectionRunsAtTheNextTimeOfDayOnAnAllowedDay() {
		// collect at 09:00 and 17:00
		DayTimesRecurringSchedule schedule = dayTimes(17 * 60, 9 * 60);
		// Times are listed as 17:00 then 9:00, so this also checks that the earliest later time is
		// picked, not the first listed one.
		assertEquals(saturday(17, 0), schedule.getNextTime(saturday(12, 30)));
		// after the last slot of the day: tomorrow's first
		assertEquals(plusDays(saturday(9, 0), 1), schedule.getNextTime(saturday(18, 0)));
		// weekdays only: Saturday evening -> Monday 09:00
		schedule.weekDays = new ArrayList<WeekDay>(Arrays.asList(WeekDay.MONDAY, WeekDay.TUESDAY, WeekDay.WEDNESDAY,
				WeekDay.THURSDAY, WeekDay.FRIDAY));
		// Saturday plus two days is Monday.
		assertEquals(plusDays(saturday(9, 0), 2), schedule.getNextTime(saturday(18, 0)));
	}

	@Test
	void aDisallowedDayAfterItsFirstSlotMovesToTheFirstSlotOfTheNextAllowedDay() {
		DayTimesRecurringSchedule schedule = dayTimes(9 * 60, 17 * 60);
		schedule.weekDays = new ArrayList<WeekDay>(Arrays.asList(WeekDay.MONDAY));
		// Saturday 12:30, between the two slots: Monday 09:00, not Monday 17:00
		assertEquals(plusDays(saturday(9, 0), 2), schedule.getNextTime(saturday(12, 30)));
	}

	@Test
	void anIntervalScheduleRunsOneIntervalLaterOnAllowedDays() {
		IntervalRecurringSchedule schedule = new IntervalRecurringSchedule();
		schedule.enabled = true;
		// The interval is in minutes: 9:00 plus 90 gives 10:30.
		schedule.interval = 90;
		schedule.weekDays = new ArrayList<WeekDay>(Arrays.asList(WeekDay.SATURDAY));
		assertEquals(saturday(10, 30), schedule.getNextTime(saturday(9, 0)));
		// the next step would fall on Sunday: steps on by the interval until Saturday comes again
		long next = schedule.getNextTime(saturday(23, 0));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(next);
		assertEquals(Calendar.SATURDAY, c.get(Calendar.DAY_OF_WEEK));
		// 23:00 plus 90 minutes is Sunday 00:30. The result must be a whole number of 5,400,000 ms
		// steps after the start.
		assertEquals(0, (next - saturday(23, 0)) % (90 * 60 * 1000L));
	}

	@Test
	void noRunIsScheduledWhenDisabledOrWithoutDaysTimesOrInterval() {
		DayTimesRecurringSchedule disabled = dayTimes(9 * 60);
		disabled.enabled = false;
		assertEquals(-1, disabled.getNextTime(saturday(8, 0)));
		// An empty times list gives -1.
		assertEquals(-1, dayTimes().getNextTime(saturday(8, 0)));
		DayTimesRecurringSchedule noDays = dayTimes(9 * 60);
		noDays.weekDays.clear();
		assertEquals(-1, noDays.getNextTime(saturday(8, 0)));
		IntervalRecurringSchedule noInterval = new IntervalRecurringSchedule();
		noInterval.enabled = true;
		noInterval.weekDays = new ArrayList<WeekDay>(Arrays.asList(WeekDay.values()));
		// An interval that was never set gives -1.
		assertEquals(-1, noInterval.getNextTime(saturday(8, 0)));
	}

	@Test
	void timesReadAsHoursAndMinutesAreSortedWithoutDuplicatesAndClonesAreIndependent() {
		DayTimesRecurringSchedule schedule = dayTimes();
		schedule.setHoursMinutes(Arrays.asList(new DayTimesRecurringSchedule.HoursMinutes(17, 0),
				new DayTimesRecurringSchedule.HoursMinutes(9, 15), new DayTimesRecurringSchedule.HoursMinutes(17, 0)));
		// 9:15 gives 9*60+15 = 555, and 17:00 gives 1020. The duplicate 17:00 is kept once, and
		// the list is sorted.
		assertEquals(Arrays.asList(555, 1020), schedule.times);
		// Adding to or clearing the copy's lists must leave the original's lists untouched.
		DayTimesRecurringSchedule copy = schedule.clone();
		copy.times.add(1200);
		copy.weekDays.clear();
		assertEquals(2, schedule.times.size());
		assertEquals(7, schedule.weekDays.size());
		assertEquals(9, schedule.getHoursMinutes().get(0).hour);
		assertEquals(15, schedule.getHoursMinutes().get(0).minute);
	}
}
