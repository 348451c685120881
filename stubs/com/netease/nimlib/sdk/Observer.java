// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk;

/** Receives events the SDK observes. */
public interface Observer<T> {
    /**
     * This interface does not extend Serializable, unlike the SDK's Observer, which does.
     */
    void onEvent(T event);
}
