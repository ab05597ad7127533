/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.mobileapi;

public class Result<T, E> {
    private final T data;
    private final E error;

    public Result(T data) {
        this(data, null);
    }

    public Result(T data, E error) {
        this.data = data;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public E getError() {
        return error;
    }
}
