/*
 * Receives an IM request's result; IMKit.login relays each SDK outcome to the matching method.
 */
package io.lorlatia.ydw.im;

/**
 * Result of an IM request: a value, the SDK's error code or an exception.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable throwable);
}
