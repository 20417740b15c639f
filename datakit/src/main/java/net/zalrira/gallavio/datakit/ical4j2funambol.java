package net.zalrira.gallavio.datakit;

import com.gallavio.common.pim.calendar.Calendar;
import com.gallavio.common.pim.calendar.CalendarContent;
import com.gallavio.common.pim.calendar.Event;
import com.gallavio.common.pim.calendar.RecurrencePattern;
import com.gallavio.common.pim.calendar.RecurrencePatternException;
import com.gallavio.common.pim.calendar.Task;
import com.gallavio.common.pim.common.Property;

import java.util.ArrayList;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.parameter.Encoding;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Priority;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;

/**
 * Provides a collection of static methods necessary for ical4j to gallavio
 * event conversion
 */
public class ical4j2funambol {

	public static Calendar convertIcal4jToGallavioEvent(
			net.fortuna.ical4j.model.Calendar ical4j, String clientType)
			throws RecurrencePatternException {

		long dstime = 0;
		long detime = 0;

		Calendar fnblcal = new Calendar();
		// Only VEVENT and VTODO create content; a calendar without either fails below, in the search for
		// its first item.
		CalendarContent content = null;

		Component comp = null;

		// only the first calendar item is converted; components before it, such as VTIMEZONE,
		// are passed over
		int item = 0;
		do {
			comp = (Component) ical4j.getComponents().get(item++);
		} while (!comp.getName().equals("VEVENT") && !comp.getName().equals("VTODO"));

		// we need to check to see what type of component this is
		if (comp.getName().equals("VEVENT")) {
			content = new Event();
			fnblcal.setEvent((Event) content);
		} else if (comp.getName().equals("VTODO")) {
			content = new Task();
			fnblcal.setTask((Task) content);
		}

		String startDate = "";

		// lets do the required stuff first

		// Uid
		if (comp.getProperty("UID") != null) {
			Uid uid = (Uid) comp.getProperty("UID");
			com.gallavio.common.pim.common.Property uidprop = new com.gallavio.common.pim.common.Property(
					uid.getValue());
			content.setUid(uidprop);
		}

		// DtStart
		DtStart dts = null;
		if (comp.getProperty("DTSTART") != null) {
			dts = (DtStart) comp.getProperty("DTSTART");
			// if there is a VALUE=DATE in the property parameters this is an
			// all day event; the date gets a client specific time appended so
			// that all day events stay the same value regardless of what
			// timezone the server is in.
			Parameter valueParam = dts.getParameter(Parameter.VALUE);
			// The check for all day only looks at VALUE=DATE. A DATE-valued start without that
			// parameter goes through the UTC branch.
			if (valueParam != null && valueParam.getValue().equals("DATE")) {
				//newValue is YYYYMMDD, the time string is appended later.
				String newValue = dts.getValue();
				attachAllDayDtStart(content, newValue, clientType);
			} else {
				// otherwise the start is converted to UTC and AllDay is false
				dts.setUtc(true);
				com.gallavio.common.pim.common.Property dtsprop = new com.gallavio.common.pim.common.Property(
						dts.getValue());
				content.setDtStart(dtsprop);
				dstime = dts.getDate().getTime();
				content.setAllDay(false);
			}

			// we need this separated out to be more flexible on how the
			// gallavio end is generated.
			startDate = content.getDtStart().getPropertyValueAsString();
		}

		// DtEnd
		if (comp.getProperty("DTEND") != null) {
			DtEnd dte = (DtEnd) comp.getProperty("DTEND");

			// this is slightly redundant because I did this in the DTSTART
			// code, we do this because if there is no dtstart
			// we still must compute the allday boolean
			Parameter valueParam = dte.getParameter(Parameter.VALUE);
			if (valueParam != null && valueParam.getValue().equals("DATE")) {
				String newValue = dte.getValue();
				attachAllDayDtEnd(content, newValue, clientType);
			} else {
				dte.setUtc(true);
				com.gallavio.common.pim.common.Property dteprop = new com.gallavio.common.pim.common.Property(
						dte.getValue());
				content.setDtEnd(dteprop);
				detime = dte.getDate().getTime();
				content.setAllDay(false);
			}
		}

		// this is a way of checking for when there isn't a VALUE=DATE in the
		// property
		// basically if the start time and end time are separated by 23 hours
		// 59 minutes or 23 hours 59 minutes 59 seconds
		if ((detime - dstime) == 86340000 || (detime - dstime) == 86399000) {

			content.setAllDay(true);

			// End Time Generation
			DtEnd dte = (DtEnd) comp.getProperty("DTEND");
			// Replacing the DateTime with a plain Date makes getValue() return only YYYYMMDD,
			// which is the form the attachAllDay methods expect before they append a client time.
			dte.setUtc(false);
			Date dt = new Date(dte.getDate().getTime());
			dte.setDate(dt);

			// dts is only set when DTSTART exists, so a DTEND-only component cannot reach this
			// point unless detime alone equals one of the two spans.
			Date ds = new Date(dts.getDate().getTime());
			dts.setDate(ds);

			attachAllDayDtStart(content, dts.getValue(), clientType);

			attachAllDayDtEnd(content, dte.getValue(), clientType);
		}

		// Summary
		if (comp.getProperty("SUMMARY") != null) {
			Summary summ = (Summary) comp.getProperty("SUMMARY");
			com.gallavio.common.pim.common.Property summprop = new com.gallavio.common.pim.common.Property();

			// The encoding name is carried over as given, and the text is not decoded here.
			if (summ.getParameter(Parameter.ENCODING) != null) {
				Encoding enc = (Encoding) summ.getParameter(Parameter.ENCODING);
				summprop.setEncoding(enc.getValue());
			}

			summprop.setPropertyValue(summ.getValue());
			content.setSummary(summprop);
		}

		// Description
		if (comp.getProperty("DESCRIPTION") != null) {
			Description des = (Description) comp
					.getProperty("DESCRIPTION");
			com.gallavio.common.pim.common.Property desprop = new com.gallavio.common.pim.common.Property();

			if (des.getParameter(Parameter.ENCODING) != null) {
				Encoding enc = (Encoding) des.getParameter(Parameter.ENCODING);
				desprop.setEncoding(enc.getValue());
			}
			desprop.setPropertyValue(des.getValue());
			content.setDescription(desprop);
		}

		// Location - an ALTREP marks the location as a vcard URL
		if (comp.getProperty("LOCATION") != null) {
			Location loc = (Location) comp.getProperty("LOCATION");
			com.gallavio.common.pim.common.Property locprop = new com.gallavio.common.pim.common.Property();
			// The ALTREP value itself is not copied. It only marks the location value as type
			// VCARD with value URL.
			if (loc.getParameter(Parameter.ALTREP) != null) {
				locprop.setValue("URL");
				locprop.setType("VCARD");
			}
			locprop.setPropertyValue(loc.getValue());
			content.setLocation(locprop);
		}

		// Priority
		if (comp.getProperty("PRIORITY") != null) {
			Priority pri = (Priority) comp.getProperty("PRIORITY");
			com.gallavio.common.pim.common.Property priprop = new com.gallavio.common.pim.common.Property(
					pri.getValue());
			content.setPriority(priprop);
		} else if (comp.getName().equals("VTODO")) {
			com.gallavio.common.pim.common.Property priprop = new com.gallavio.common.pim.common.Property(
					"1"); // Normal priority default
			content.setPriority(priprop);
		}

		// TRANSP is Busy/Free for Events
		if (comp.getProperty("TRANSP") != null && content instanceof Event) {
			Transp tsp = (Transp) comp.getProperty("TRANSP");
			com.gallavio.common.pim.common.Property tspprop = new com.gallavio.common.pim.common.Property();
			// OPAQUE maps to "0" and any other TRANSP value maps to "1". Tasks never get this
			// property.
			if (tsp.getValue().equals(Transp.OPAQUE.getValue())) {
				tspprop.setPropertyValue("0");
			} else {
				tspprop.setPropertyValue("1");
			}
			Event e = (Event) content;
			e.setTransp(tspprop);
		}

		// now that we've handled the required stuff let's handle the optional
		// stuff

		// Recurrence
		if (comp.getProperty("RRULE") != null) {
			RRule rr = (RRule) comp.getProperty("RRULE");
			Recur r = rr.getRecur();
			String freq = r.getFrequency();
			if(r.getInterval() < 0){
				r.setInterval(1);
			}
			int interval = r.getInterval();
			int count = r.getCount();
			boolean noEndDate = false;
			String endDate = "";
			if (r.getUntil() == null) {
				noEndDate = true;
			} else {
				Date eDate = r.getUntil();
				endDate = eDate.toString();
			}
			short dayOfWeekMask = 0;

			if (freq.equals(Recur.DAILY)) {
				try {
					RecurrencePattern rp = RecurrencePattern
							.getDailyRecurrencePattern(interval, startDate,
									endDate, noEndDate, count, dayOfWeekMask);
					content.setRecurrencePattern(rp);
				} catch (RecurrencePatternException re) {
					// The failure is printed and passed on to the caller.
					re.printStackTrace();
					throw re;
				}
			} else if (freq.equals(Recur.HOURLY)) {
				// we don't support HOURLY recurrence currently
			} else if (freq.equals(Recur.WEEKLY)) {
				// be sure to check for byday or byweek to identify the days as
				// an integer

				try {
					ArrayList wkdaylist = r.getDayList();
					for (int i = 0; i < wkdaylist.size(); i++) {
						WeekDay wday = (WeekDay) wkdaylist.get(i);
						String day = wday.getDay();
						// we are checking for the day and dynamically adding it
						// to the weekofdaymask int
						// probably use a switch statement?
						if (day.equals("SU")) {
							// Each day adds its own bit: SU=1, MO=2, TU=4, WE=8, TH=16, FR=32,
							// SA=64. For example, MO,WE,FR gives 42. Unknown codes add nothing,
							// and a repeated day is added twice.
							dayOfWeekMask += 1;
						} else if (day.equals("MO")) {
							dayOfWeekMask += 2;
						} else if (day.equals("TU")) {
							dayOfWeekMask += 4;
						} else if (day.equals("WE")) {
							dayOfWeekMask += 8;
						} else if (day.equals("TH")) {
							dayOfWeekMask += 16;
						} else if (day.equals("FR")) {
							dayOfWeekMask += 32;
						} else if (day.equals("SA")) {
							dayOfWeekMask += 64;
						}
					}

					RecurrencePattern rp = RecurrencePattern
							.getWeeklyRecurrencePattern(interval, dayOfWeekMask,
									startDate, endDate, noEndDate, count);
					content.setRecurrencePattern(rp);
				} catch (RecurrencePatternException re) {
					re.printStackTrace();
					throw re;
				}
			} else if (freq.equals(Recur.MONTHLY)) {
				// we support monthly by nth day of week (2nd tuesday)
				// and monthly by the start date's day of month
				if (r.getDayList().size() > 0) {
					WeekDay wd = (WeekDay) r.getDayList().get(0);
					String day = wd.getDay();
					// The offset is the ordinal in front of the day. For example, 2TU gives week
					// offset 2 and mask 4.
					int week = wd.getOffset();
					// we are checking for the day and dynamically adding it to
					// the weekofdaymask int
					// probably use a switch statement?
					if (day.equals("SU")) {
						dayOfWeekMask += 1;
					} else if (day.equals("MO")) {
						dayOfWeekMask += 2;
					} else if (day.equals("TU")) {
						dayOfWeekMask += 4;
					} else if (day.equals("WE")) {
						dayOfWeekMask += 8;
					} else if (day.equals("TH")) {
						dayOfWeekMask += 16;
					} else if (day.equals("FR")) {
						dayOfWeekMask += 32;
					} else if (day.equals("SA")) {
						dayOfWeekMask += 64;
					}
					// This branch and both yearly branches are not inside a try, so a
					// RecurrencePatternException propagates to the caller.
					RecurrencePattern rp = RecurrencePattern
							.getMonthNthRecurrencePattern(r.getInterval(),
									dayOfWeekMask, (short) week,
									startDate, endDate, noEndDate,
									r.getCount());
					content.setRecurrencePattern(rp);

				} else {
					try {
						java.util.Calendar mcal = java.util.Calendar.getInstance();
						// The day of month comes from DTSTART in the JVM's default time zone. It
						// needs a DTSTART, otherwise dts is null. For example, a start on the 15th
						// stores 15 in dayOfWeekMask.
						mcal.setTime(dts.getDate());

						dayOfWeekMask = (short) mcal.get(java.util.Calendar.DAY_OF_MONTH);
						RecurrencePattern rp = RecurrencePattern
								.getMonthlyRecurrencePattern(interval,
										dayOfWeekMask, startDate, endDate,
										noEndDate, count);
						content.setRecurrencePattern(rp);
					} catch (RecurrencePatternException re) {
						re.printStackTrace();
						throw re;
					}
				}

			} else if (freq.equals(Recur.YEARLY)) {
				// yearly by nth day of week of a month, or by day of month
				// and month
				if (r.getDayList().size() > 0) {
					// we have a year nth event
					WeekDay wd = (WeekDay) r.getDayList().get(0);
					String day = wd.getDay();
					int week = wd.getOffset();
					// Only the first BYDAY and first BYMONTH entries are used. A rule without
					// BYMONTH throws IndexOutOfBoundsException here.
					Integer month = (Integer) r.getMonthList().get(0);

					// we are checking for the day and dynamically adding it
					// to the weekofdaymask int
					// probably use a switch statement?
					if (day.equals("SU")) {
						dayOfWeekMask += 1;
					} else if (day.equals("MO")) {
						dayOfWeekMask += 2;
					} else if (day.equals("TU")) {
						dayOfWeekMask += 4;
					} else if (day.equals("WE")) {
						dayOfWeekMask += 8;
					} else if (day.equals("TH")) {
						dayOfWeekMask += 16;
					} else if (day.equals("FR")) {
						dayOfWeekMask += 32;
					} else if (day.equals("SA")) {
						dayOfWeekMask += 64;
					}

					RecurrencePattern rp = RecurrencePattern
							.getYearNthRecurrencePattern(r.getInterval(),
									dayOfWeekMask, month.shortValue(),
									(short) week, startDate,
									endDate, noEndDate, count);
					content.setRecurrencePattern(rp);

				} else {
					// no byday so we've got a dayofMonth Bymonth year pattern
					// Without BYMONTHDAY or BYMONTH, as in a plain birthday rule, the day or month
					// comes from DTSTART, taken in UTC like the start value above.
					java.util.Calendar ycal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
					if (r.getMonthDayList().isEmpty() || r.getMonthList().isEmpty()) {
						ycal.setTime(dts.getDate());
					}
					Integer dayOfMonth = r.getMonthDayList().isEmpty() ? Integer.valueOf(ycal.get(java.util.Calendar.DAY_OF_MONTH)) : (Integer) r.getMonthDayList().get(0);
					Integer monthOfYear = r.getMonthList().isEmpty() ? Integer.valueOf(ycal.get(java.util.Calendar.MONTH) + 1) : (Integer) r.getMonthList().get(0);
					RecurrencePattern rp = RecurrencePattern.getYearlyRecurrencePattern(r.getInterval(), dayOfMonth.shortValue(), monthOfYear.shortValue(), startDate, endDate, noEndDate, count);
					content.setRecurrencePattern(rp);
				}

			}
		}

		// prodid
		com.gallavio.common.pim.common.Property prodid = new com.gallavio.common.pim.common.Property(
				"-//ZalriRa Gallavio Connector//ical4jFunambolconvert//EN");
		fnblcal.setProdId(prodid);

		// version
		com.gallavio.common.pim.common.Property ver = new com.gallavio.common.pim.common.Property(
				"1.0");
		fnblcal.setVersion(ver);

		return fnblcal;
	}

	/**
	 * Method that handles attaching the AllDay End Time into the
	 * CalendarContent object
	 * 
	 * @param content
	 *            The CalendarContent object that we need to attach the end
	 *            value into
	 * @param newValue
	 *            the YYYYMMDD date string
	 * @param clientType
	 *            is the client type string that identifies what the client is
	 */
	public static void attachAllDayDtEnd(CalendarContent content, String newValue,
			String clientType) {
		// The value is written into the DtEnd property already held by content, not a new one. Client
		// types other than these two leave DtEnd and AllDay unchanged.
		if (clientType.equals("text/x-vcalendar")) {
			// vcal needs a floating end of day time appended
			newValue = newValue + "T240000";
			content.setAllDay(true);
			content.getDtEnd().setPropertyValue(newValue);
		} else if (clientType.equals("text/x-s4j-sife")) {

			content.getDtEnd().setPropertyValue(
					newValue);

			content.setAllDay(true);
		}
	}


	/**
	 * This method handles the Generation of the AllDay Start Time for Events
	 * 
	 * @param content
	 *            is the CalendarContent object that we will attach start
	 *            time into
	 * @param newValue
	 *            is the YYYYMMDD date string.
	 * @param clientType
	 *            is the client type string that identifies what the client is
	 *            so we can identify what the appended time string should be
	 */
	public static void attachAllDayDtStart(CalendarContent content, String newValue, String clientType) {
		// Same rule as attachAllDayDtEnd. For example, 20240301 becomes 20240301T000000 for
		// vcalendar and stays 20240301 for sife.
		if (clientType.equals("text/x-vcalendar")) {
			// vcal needs a floating 000000 time as its "Time" and
			// it is stored as a string
			newValue = newValue + "T000000";
			content.setAllDay(true);
			content.getDtStart().setPropertyValue(newValue);

		} else if (clientType.equals("text/x-s4j-sife")) {
			// the sync4j client takes the date as it is
			content.getDtStart().setPropertyValue(newValue);
			content.setAllDay(true);
		}
	}

}
