package com.fenreria.sdk;

/**
 * Success or failure of a request, both delivered on the main thread by RequestExecutor.
 */
public interface ResponseCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
