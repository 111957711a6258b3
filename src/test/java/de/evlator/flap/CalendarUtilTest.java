package de.evlator.flap;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

import de.evlator.utils.CalendarUtil;

/**
 * The flap's clock arithmetic on a device that is not in the train's time zone (here UTC): times show on the
 * device's clock face, and "now" is taken as the same clock face in Europe/Berlin.
 */
public class CalendarUtilTest
{
	static
	{
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	private static int at(final String instant)
	{
		return (int) Instant.parse(instant).getEpochSecond();
	}

	@Test
	public void formatsHoursAndMinutesOfTheDevice()
	{
		assertEquals("09:05", CalendarUtil.formatTimeToHoursAndMin(at("2024-01-15T09:05:59Z")));
		assertEquals("23:59", CalendarUtil.formatTimeToHoursAndMin(at("2024-07-15T23:59:00Z")));
	}

	@Test
	public void countsTheDaysBetweenTwoDatesAcrossYears()
	{
		final Calendar first = new GregorianCalendar(2023, Calendar.JANUARY, 1);
		final Calendar last = new GregorianCalendar(2025, Calendar.JANUARY, 3);
		assertEquals(1, CalendarUtil.daysDiff(new GregorianCalendar(2023, Calendar.DECEMBER, 31), new GregorianCalendar(2024, Calendar.JANUARY, 1)));
		// 365 days of 2023, 366 of 2024 and two more
		assertEquals(733, CalendarUtil.daysDiff(first, last));
		assertEquals(-733, CalendarUtil.daysDiff(last, first));
	}

	@Test
	public void mapsTheDevicesClockFaceToTheTrainsTimeZone()
	{
		// 12:00 on the device is 12:00 in Berlin: an hour earlier in winter, two in summer
		assertEquals(at("2024-07-15T10:00:30Z"), CalendarUtil.mapTimeByFieldsFromLocalToRemote(at("2024-07-15T12:00:30Z")));
		assertEquals(at("2024-01-15T11:00:00Z"), CalendarUtil.mapTimeByFieldsFromLocalToRemote(at("2024-01-15T12:00:00Z")));
		// across midnight and the change to summer time (31 March 2024, 02:00 -> 03:00 in Berlin)
		assertEquals(at("2024-03-30T23:30:00Z"), CalendarUtil.mapTimeByFieldsFromLocalToRemote(at("2024-03-31T00:30:00Z")));
		assertEquals(at("2024-03-31T02:00:00Z"), CalendarUtil.mapTimeByFieldsFromLocalToRemote(at("2024-03-31T04:00:00Z")));
	}
}
