/*
 * Carries one value of an item as a string, with three optional descriptive strings: encoding,
 * value kind and type. Each is null until set, including the value itself when the no-argument
 * constructor is used.
 */
package com.gallavio.common.pim.common;

/**
 * A value of a PIM item, with the encoding, value kind and type that may
 * describe it.
 */
public class Property {

    private String propertyValue;
    private String encoding;
    private String value;
    private String type;

    public Property() {
    }

    public Property(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    /**
     * Returns the stored string as it is, or null if it was never set.
     */
    public String getPropertyValueAsString() {
        return propertyValue;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
