package com.gallavio.common.pim.calendar;

/**
 * A task (to-do).
 */
public class Task extends CalendarContent {
}
