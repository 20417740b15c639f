package com.gallavio.common.pim.calendar;

import com.gallavio.common.pim.common.Property;

/**
 * A calendar item: an event or a task, with the product and version that
 * made it.
 */
public class Calendar {

    private Event event;
    private Task task;
    private Property prodId;
    private Property version;

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Property getProdId() {
        return prodId;
    }

    public void setProdId(Property prodId) {
        this.prodId = prodId;
    }

    public Property getVersion() {
        return version;
    }

    public void setVersion(Property version) {
        this.version = version;
    }
}
