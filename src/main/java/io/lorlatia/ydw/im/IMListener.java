/*
 * Receives each batch of received messages that IMKit passes on, in the order the SDK delivers
 * them.
 */
package io.lorlatia.ydw.im;

import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

/**
 * Receives each batch of incoming IM messages.
 */
public interface IMListener {
    void onMessages(List<IMMessage> messages);
}
