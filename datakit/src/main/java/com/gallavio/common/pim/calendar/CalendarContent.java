/*
 * Holds what an event and a task share: Property fields for the item's values, an all-day flag and
 * an optional recurrence pattern, all read and written through plain getters and setters. Event
 * and Task extend it and add their own fields. Start and end begin as empty Property objects,
 * while every other Property field stays null until set, so readers must null-check those before
 * taking a value.
 */
package com.gallavio.common.pim.calendar;

import com.gallavio.common.pim.common.Property;

/**
 * What an event and a task have in common.
 */
public class CalendarContent {

    /**
     * Null until set, as are summary, description, location and priority; the example printer
     * guards each of them with a null check.
     */
    private Property uid;
    // start and end exist from the beginning: the all-day conversion writes into them
    private Property dtStart = new Property();
    private Property dtEnd = new Property();
    private Property summary;
    private Property description;
    private Property location;
    private Property priority;
    /**
     * False by default; an all-day item keeps its dates in dtStart and dtEnd in a day-based form
     * chosen by the converter.
     */
    private boolean allDay;
    /**
     * Null means the item does not repeat; the converter tests expect null for an event without an
     * RRULE line.
     */
    private RecurrencePattern recurrencePattern;

    public Property getUid() {
        return uid;
    }

    public void setUid(Property uid) {
        this.uid = uid;
    }

    public Property getDtStart() {
        return dtStart;
    }

    /**
     * Passing null replaces the pre-made property, after which getDtStart returns null.
     */
    public void setDtStart(Property dtStart) {
        this.dtStart = dtStart;
    }

    public Property getDtEnd() {
        return dtEnd;
    }

    public void setDtEnd(Property dtEnd) {
        this.dtEnd = dtEnd;
    }

    public Property getSummary() {
        return summary;
    }

    public void setSummary(Property summary) {
        this.summary = summary;
    }

    public Property getDescription() {
        return description;
    }

    public void setDescription(Property description) {
        this.description = description;
    }

    public Property getLocation() {
        return location;
    }

    public void setLocation(Property location) {
        this.location = location;
    }

    public Property getPriority() {
        return priority;
    }

    public void setPriority(Property priority) {
        this.priority = priority;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public RecurrencePattern getRecurrencePattern() {
        return recurrencePattern;
    }

    public void setRecurrencePattern(RecurrencePattern recurrencePattern) {
        this.recurrencePattern = recurrencePattern;
    }
}
