/*
 * Callback that receives each incoming message's mid and payload.
 */
package com.veltefen.messagesdk;

import com.veltefen.messagesdk.entity.MessageInfo;

public interface MessageHandler {
    void onReceiveMessage(MessageInfo messageInfo);
}
