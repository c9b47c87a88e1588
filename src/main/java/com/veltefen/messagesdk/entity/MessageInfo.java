/*
 * Immutable mid and payload pair, which sendMessage returns and the handler receives; for incoming
 * messages it holds the sender's mid.
 */
package com.veltefen.messagesdk.entity;

public class MessageInfo {
    private String mid;
    private String payload;

    public MessageInfo(String mid, String payload) {
        this.mid = mid;
        this.payload = payload;
    }

    public String getMid() {
        return mid;
    }

    public String getPayload() {
        return payload;
    }
}
