/*
 * Tests the conversion from ical4j calendars to Calendar items. Each test builds small iCalendar
 * texts, parses them with CalendarBuilder and passes the result, with a client type, to
 * ical4j2funambol.convertIcal4jToGallavioEvent. The helpers wrap given property lines in a
 * calendar holding one component with a fixed UID, so each test lists only the lines it varies.
 * The tests cover timed, zoned and all-day events, to-dos, each recurrence type, unsupported
 * frequencies and refused patterns.
 */
package net.zalrira.gallavio.datakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.common.pim.calendar.Calendar;
import com.gallavio.common.pim.calendar.Event;
import com.gallavio.common.pim.calendar.RecurrencePattern;
import com.gallavio.common.pim.calendar.RecurrencePatternException;
import com.gallavio.common.pim.calendar.Task;

import java.io.StringReader;

import net.fortuna.ical4j.data.CalendarBuilder;

import org.junit.Test;

public class ical4j2funambolTest {

    /**
     * The client type decides the form of all-day dates: with VCAL a time is appended, and with
     * SIFE they stay plain dates, as allDayEvents checks.
     */
    private static final String VCAL = "text/x-vcalendar";
    private static final String SIFE = "text/x-s4j-sife";

    private static Calendar convert(String clientType, String component, String... lines) throws Exception {
        // Lines are joined with CRLF, the iCalendar line ending.
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nPRODID:-//Test//EN\r\nVERSION:2.0\r\n");
        // Every component gets UID uid-1, which timedEvent reads back.
        ics.append("BEGIN:").append(component).append("\r\nUID:uid-1\r\n");
        for (String line : lines) {
            ics.append(line).append("\r\n");
        }
        ics.append("END:").append(component).append("\r\nEND:VCALENDAR\r\n");
        // Parse and conversion exceptions propagate, which lets refusedPatterns catch
        // RecurrencePatternException through this helper.
        return ical4j2funambol.convertIcal4jToGallavioEvent(
                new CalendarBuilder().build(new StringReader(ics.toString())), clientType);
    }

    private static Event event(String clientType, String... lines) throws Exception {
        return convert(clientType, "VEVENT", lines).getEvent();
    }

    /**
     * Always converts for the VCAL client type.
     */
    private static RecurrencePattern recurrence(String... lines) throws Exception {
        return event(VCAL, lines).getRecurrencePattern();
    }

    @Test
    public void timedEvent() throws Exception {
        // Exercises parameters: ENCODING is copied to the summary's encoding, and the location
        // with an ALTREP parameter comes out with value kind URL and type VCARD.
        Calendar calendar = convert(VCAL, "VEVENT", "DTSTART:20240304T090000Z", "DTEND:20240304T100000Z",
                "SUMMARY;ENCODING=QUOTED-PRINTABLE:Team meeting", "DESCRIPTION:Weekly sync",
                "LOCATION;ALTREP=\"http://example.test/room4.vcf\":Room 4", "PRIORITY:5", "TRANSP:OPAQUE");
        Event event = calendar.getEvent();
        assertNull(calendar.getTask());
        assertEquals("uid-1", event.getUid().getPropertyValueAsString());
        assertEquals("20240304T090000Z", event.getDtStart().getPropertyValueAsString());
        assertEquals("20240304T100000Z", event.getDtEnd().getPropertyValueAsString());
        assertFalse(event.isAllDay());
        assertEquals("Team meeting", event.getSummary().getPropertyValueAsString());
        assertEquals("QUOTED-PRINTABLE", event.getSummary().getEncoding());
        assertEquals("Weekly sync", event.getDescription().getPropertyValueAsString());
        assertNull(event.getDescription().getEncoding());
        assertEquals("Room 4", event.getLocation().getPropertyValueAsString());
        assertEquals("URL", event.getLocation().getValue());
        assertEquals("VCARD", event.getLocation().getType());
        assertEquals("5", event.getPriority().getPropertyValueAsString());
        // OPAQUE becomes "0" (busy); the free event below checks that TRANSPARENT becomes "1".
        assertEquals("0", event.getTransp().getPropertyValueAsString());
        assertNull(event.getRecurrencePattern());
        // The converter writes its own product id and version 1.0 in place of the source's PRODID
        // and VERSION:2.0.
        assertEquals("-//ZalriRa Gallavio Connector//ical4jFunambolconvert//EN",
                     calendar.getProdId().getPropertyValueAsString());
        assertEquals("1.0", calendar.getVersion().getPropertyValueAsString());

        // exports put the time zone first; the event after it is converted
        String exported = "BEGIN:VCALENDAR\r\nPRODID:-//Test//EN\r\nVERSION:2.0\r\nBEGIN:VTIMEZONE\r\n"
                + "TZID:Europe/Berlin\r\nBEGIN:STANDARD\r\nDTSTART:19701025T030000\r\nTZOFFSETFROM:+0200\r\n"
                + "TZOFFSETTO:+0100\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\nBEGIN:VEVENT\r\nUID:uid-2\r\n"
                + "DTSTART;TZID=Europe/Berlin:20240304T090000\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        Event zoned = ical4j2funambol.convertIcal4jToGallavioEvent(
                new CalendarBuilder().build(new StringReader(exported)), VCAL).getEvent();
        assertEquals("uid-2", zoned.getUid().getPropertyValueAsString());
        // 09:00 in the zone's +0100 standard offset becomes 08:00 UTC, written with a Z suffix.
        assertEquals("20240304T080000Z", zoned.getDtStart().getPropertyValueAsString());

        Event free = event(VCAL, "DTSTART:20240304T090000Z", "LOCATION:Room 5", "TRANSP:TRANSPARENT");
        assertEquals("1", free.getTransp().getPropertyValueAsString());
        // Without ALTREP the type stays null, and without PRIORITY an event's priority stays null,
        // whereas a to-do gets "1".
        assertNull(free.getLocation().getType());
        assertNull(free.getPriority());
    }

    @Test
    public void allDayEvents() throws Exception {
        String[] dates = {"DTSTART;VALUE=DATE:20240315", "DTEND;VALUE=DATE:20240316"};
        Event vcal = event(VCAL, dates);
        assertTrue(vcal.isAllDay());
        // VCAL keeps each date and appends a time: the start gets T000000 and the end gets T240000
        // on the DTEND date itself, so 20240316 becomes 20240316T240000.
        assertEquals("20240315T000000", vcal.getDtStart().getPropertyValueAsString());
        assertEquals("20240316T240000", vcal.getDtEnd().getPropertyValueAsString());
        Event sife = event(SIFE, dates);
        assertTrue(sife.isAllDay());
        assertEquals("20240315", sife.getDtStart().getPropertyValueAsString());
        assertEquals("20240316", sife.getDtEnd().getPropertyValueAsString());

        // A timed event from midnight to 23:59 or 23:59:59 on the same day counts as all day; both
        // cases come out as T000000 and T240000 on the 15th, without the Z.
        for (String end : new String[] {"DTEND:20240315T235900Z", "DTEND:20240315T235959Z"}) {
            Event span = event(VCAL, "DTSTART:20240315T000000Z", end);
            assertTrue(end, span.isAllDay());
            assertEquals("20240315T000000", span.getDtStart().getPropertyValueAsString());
            assertEquals("20240315T240000", span.getDtEnd().getPropertyValueAsString());
        }
        // An end at 23:58 is not treated as all day, so the cutoff lies between 23:58 and 23:59.
        assertFalse(event(SIFE, "DTSTART:20240315T000000Z", "DTEND:20240315T235800Z").isAllDay());
    }

    @Test
    public void todoBecomesATask() throws Exception {
        Calendar calendar = convert(VCAL, "VTODO", "DTSTART:20240110T080000Z", "SUMMARY:Report");
        Task task = calendar.getTask();
        assertNull(calendar.getEvent());
        assertEquals("Report", task.getSummary().getPropertyValueAsString());
        // A to-do without PRIORITY gets "1", while an explicit PRIORITY:3 is kept.
        assertEquals("1", task.getPriority().getPropertyValueAsString());
        assertEquals("3", convert(VCAL, "VTODO", "PRIORITY:3").getTask().getPriority().getPropertyValueAsString());
    }

    @Test
    public void recurrences() throws Exception {
        String start = "DTSTART:20240315T090000Z";
        RecurrencePattern daily = recurrence(start, "RRULE:FREQ=DAILY;INTERVAL=2;COUNT=5");
        assertEquals(RecurrencePattern.TYPE_DAILY, daily.getType());
        assertEquals(2, daily.getInterval());
        assertEquals(5, daily.getOccurrences());
        // The start pattern is the DTSTART value exactly as written, Z included.
        assertEquals("20240315T090000Z", daily.getStartDatePattern());
        // With COUNT and no UNTIL, noEndDate is true and the count goes to occurrences.
        assertTrue(daily.isNoEndDate());

        RecurrencePattern weekly = recurrence(start, "RRULE:FREQ=WEEKLY;INTERVAL=3;BYDAY=SU,MO,TU,WE,TH,FR,SA;UNTIL=20241231T000000Z");
        assertEquals(RecurrencePattern.TYPE_WEEKLY, weekly.getType());
        assertEquals(3, weekly.getInterval());
        assertEquals(127, weekly.getDayOfWeekMask());
        assertFalse(weekly.isNoEndDate());
        assertEquals("20241231T000000Z", weekly.getEndDatePattern());
        RecurrencePattern noInterval = recurrence(start, "RRULE:FREQ=WEEKLY;BYDAY=MO,WE,FR");
        // MO, WE and FR give 2 + 8 + 32 = 42, and a rule without INTERVAL gets interval 1.
        assertEquals(42, noInterval.getDayOfWeekMask());
        assertEquals(1, noInterval.getInterval());

        RecurrencePattern monthly = recurrence(start, "RRULE:FREQ=MONTHLY;INTERVAL=2");
        assertEquals(RecurrencePattern.TYPE_MONTHLY, monthly.getType());
        assertEquals(2, monthly.getInterval());
        // Without BYMONTHDAY the day of month comes from DTSTART, the 15th.
        assertEquals(15, monthly.getDayOfMonth());

        RecurrencePattern monthNth = recurrence(start, "RRULE:FREQ=MONTHLY;BYDAY=2TU;COUNT=4");
        assertEquals(RecurrencePattern.TYPE_MONTH_NTH, monthNth.getType());
        // 2TU splits into the Tuesday bit 4 and instance 2.
        assertEquals(4, monthNth.getDayOfWeekMask());
        assertEquals(2, monthNth.getInstance());
        assertEquals(4, monthNth.getOccurrences());
        assertEquals(1, monthNth.getInterval());

        RecurrencePattern yearly = recurrence(start, "RRULE:FREQ=YEARLY;BYMONTHDAY=15;BYMONTH=3");
        assertEquals(RecurrencePattern.TYPE_YEARLY, yearly.getType());
        assertEquals(1, yearly.getInterval());
        assertEquals(15, yearly.getDayOfMonth());
        assertEquals(3, yearly.getMonthOfYear());
        // A date-only start supplies day 29 and month 2 when the yearly rule names neither.
        RecurrencePattern birthday = recurrence("DTSTART;VALUE=DATE:19800229", "RRULE:FREQ=YEARLY");
        assertEquals(RecurrencePattern.TYPE_YEARLY, birthday.getType());
        assertEquals(29, birthday.getDayOfMonth());
        assertEquals(2, birthday.getMonthOfYear());

        RecurrencePattern yearNth = recurrence(start, "RRULE:FREQ=YEARLY;BYDAY=-1SU;BYMONTH=10");
        assertEquals(RecurrencePattern.TYPE_YEAR_NTH, yearNth.getType());
        // -1SU splits into the Sunday bit 1 and instance -1.
        assertEquals(1, yearNth.getDayOfWeekMask());
        assertEquals(10, yearNth.getMonthOfYear());
        assertEquals(-1, yearNth.getInstance());

        // An unsupported frequency gives no pattern rather than an exception.
        assertNull(recurrence(start, "RRULE:FREQ=HOURLY"));
    }

    @Test
    public void refusedPatterns() throws Exception {
        // Without a DTSTART line, each rule must end in RecurrencePatternException, which is what
        // the constructor throws for a missing start date.
        for (String rule : new String[] {"RRULE:FREQ=DAILY;COUNT=5", "RRULE:FREQ=MONTHLY;BYDAY=2TU"}) {
            try {
                recurrence(rule);
                fail(rule + " without a start is refused");
            } catch (RecurrencePatternException expected) {
            }
        }
        try {
            // Month 13 is one above the upper bound 12, while day 15 passes its own check.
            RecurrencePattern.getYearlyRecurrencePattern(1, (short) 15, (short) 13, "20240315", "", true, 1);
            fail("month 13 is refused");
        } catch (RecurrencePatternException expected) {
        }
        try {
            // 128 is one above the largest seven-bit mask, 127.
            RecurrencePattern.getWeeklyRecurrencePattern(1, (short) 128, "20240315", "", true, 1);
            fail("a mask above 127 is refused");
        } catch (RecurrencePatternException expected) {
        }
        try {
            // Day 0 is below the lower bound 1.
            RecurrencePattern.getMonthlyRecurrencePattern(1, (short) 0, "20240315", "", true, 1);
            fail("day of month 0 is refused");
        } catch (RecurrencePatternException expected) {
        }
    }
}
