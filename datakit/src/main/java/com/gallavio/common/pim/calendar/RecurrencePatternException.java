package com.gallavio.common.pim.calendar;

/**
 * Thrown when a recurrence pattern can't be built from the given values.
 */
public class RecurrencePatternException extends Exception {

    public RecurrencePatternException(String message) {
        super(message);
    }
}
