/*
 * Immutable pair of an int client type and its pay string.
 */
package com.veltefen.messagesdk.entity;

public class PayStrInfo {
    private int clientType;
    private String payStr;

    public PayStrInfo(int clientType, String payStr) {
        this.clientType = clientType;
        this.payStr = payStr;
    }

    public int getClientType() {
        return clientType;
    }

    public String getPayStr() {
        return payStr;
    }
}
