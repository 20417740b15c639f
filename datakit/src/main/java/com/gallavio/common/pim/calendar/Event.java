package com.gallavio.common.pim.calendar;

import com.gallavio.common.pim.common.Property;

/**
 * A calendar event; transp tells busy ("0") from free ("1").
 */
public class Event extends CalendarContent {

    private Property transp;

    public Property getTransp() {
        return transp;
    }

    public void setTransp(Property transp) {
        this.transp = transp;
    }
}
