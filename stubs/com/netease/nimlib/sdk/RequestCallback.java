// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk;

/** Result of an SDK request, called on the main thread. */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
