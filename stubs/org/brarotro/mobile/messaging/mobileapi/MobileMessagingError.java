/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.mobileapi;

import android.util.Log;

import java.io.Serializable;

public class MobileMessagingError implements Serializable {
    public enum Type {SERVER_ERROR}

    private final String code;
    private final String message;
    private final Type type;
    private final String stacktrace;

    public MobileMessagingError(String code, String message, Type type, Throwable cause) {
        this.code = code;
        this.message = message;
        this.type = type;
        this.stacktrace = cause == null ? "" : Log.getStackTraceString(cause);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Type getType() {
        return type;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    @Override
    public String toString() {
        return "MobileMessagingError{code='" + code + "', message='" + message + "', type=" + type + "}";
    }
}
