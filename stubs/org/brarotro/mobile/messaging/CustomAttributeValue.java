/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import java.math.BigDecimal;
import java.util.Date;

import org.brarotro.mobile.messaging.util.DateTimeUtil;

public class CustomAttributeValue {
    public enum Type {String, Number, Date, Boolean}

    private final Object value;
    private final Type type;

    public CustomAttributeValue(Date value) {
        this.value = value;
        this.type = Type.Date;
    }

    /** Parses the text as the given type; text that is not of that type throws with a message. */
    public CustomAttributeValue(String text, Type type) {
        if (text == null || type == null) {
            throw new IllegalArgumentException("A value and its type are required");
        }
        this.type = type;
        try {
            switch (type) {
                case Number:
                    value = new BigDecimal(text.trim());
                    break;
                case Date:
                    value = DateTimeUtil.parse(text.trim());
                    break;
                case Boolean:
                    if (!"true".equalsIgnoreCase(text.trim()) && !"false".equalsIgnoreCase(text.trim())) {
                        throw new IllegalArgumentException();
                    }
                    value = java.lang.Boolean.valueOf(text.trim());
                    break;
                default:
                    value = text;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("'" + text + "' is not a valid " + type.name(), e);
        }
    }

    public Type getType() {
        return type;
    }

    public boolean booleanValue() {
        return (java.lang.Boolean) value;
    }

    public Date dateValue() {
        return (Date) value;
    }

    /** The value as JSON takes it: a date as yyyy-MM-dd. */
    Object rawValue() {
        return type == Type.Date ? DateTimeUtil.dateToYMDString((Date) value) : value;
    }

    @Override
    public java.lang.String toString() {
        return java.lang.String.valueOf(rawValue());
    }
}
