/*
 * Parses the iCalendar file named by the first argument with ical4j, converts it with
 * ical4j2funambol for the client type given as the second, and prints one labelled line per field
 * of the resulting item. It uses the event when there is one, otherwise the task, and reads the
 * shared fields through CalendarContent. Transp is printed only for events, and the recurrence
 * line only when a pattern exists. Property fields the conversion left unset print as null.
 */
import com.gallavio.common.pim.calendar.Calendar;
import com.gallavio.common.pim.calendar.CalendarContent;
import com.gallavio.common.pim.calendar.RecurrencePattern;
import com.gallavio.common.pim.common.Property;

import java.io.FileInputStream;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.zalrira.gallavio.datakit.ical4j2funambol;

/**
 * Reads the .ics file named by the first argument, converts it for the
 * client type given as the second (text/x-vcalendar or text/x-s4j-sife) and
 * prints the result.
 */
public class ConvertIcs {

    public static void main(String[] args) throws Exception {
        net.fortuna.ical4j.model.Calendar ical;
        // try-with-resources closes the file as soon as parsing ends, before the conversion runs.
        try (FileInputStream in = new FileInputStream(args[0])) {
            ical = new CalendarBuilder().build(in);
        }
        Calendar calendar = ical4j2funambol.convertIcal4jToGallavioEvent(ical, args[1]);

        // The event takes precedence; the task is used only when getEvent returns null.
        CalendarContent item = calendar.getEvent() != null ? calendar.getEvent() : calendar.getTask();
        System.out.println("type:        " + (calendar.getEvent() != null ? "event" : "task"));
        System.out.println("uid:         " + value(item.getUid()));
        System.out.println("start:       " + value(item.getDtStart()));
        System.out.println("end:         " + value(item.getDtEnd()));
        System.out.println("all day:     " + item.isAllDay());
        System.out.println("summary:     " + value(item.getSummary()));
        System.out.println("location:    " + value(item.getLocation()));
        System.out.println("priority:    " + value(item.getPriority()));
        if (calendar.getEvent() != null) {
            System.out.println("transp:      " + value(calendar.getEvent().getTransp()));
        }
        RecurrencePattern rp = item.getRecurrencePattern();
        if (rp != null) {
            // Fields a type does not use hold the factories' zero, so, for example, a weekly
            // pattern prints day 0 and month 0; the instance is not printed, and the end reads
            // none whenever noEndDate is set, whatever the end pattern holds.
            System.out.println("recurrence:  " + rp.getType() + ", interval " + rp.getInterval()
                               + ", mask " + rp.getDayOfWeekMask() + ", day " + rp.getDayOfMonth()
                               + ", month " + rp.getMonthOfYear() + ", occurrences " + rp.getOccurrences()
                               + ", end " + (rp.isNoEndDate() ? "none" : rp.getEndDatePattern()));
        }
    }

    /**
     * Turns an unset property into null, which string concatenation prints as "null".
     */
    private static String value(Property property) {
        return property == null ? null : property.getPropertyValueAsString();
    }
}
