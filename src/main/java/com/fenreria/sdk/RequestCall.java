/*
 * Wraps an RxJava Disposable; cancel disposes it, and calling cancel again has no further effect.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

/**
 * 一次请求，cancel后不再回调
 */
public class RequestCall {
    private final Disposable disposable;

    RequestCall(Disposable disposable) {
        this.disposable = disposable;
    }

    public void cancel() {
        disposable.dispose();
    }
}
