package com.veltefen.messagesdk.entity;

/**
 * Message server address, taken from a successful registration answer.
 */
public class MsgServInfo {
    private String serverIp;
    private int serverPort;

    public MsgServInfo(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }
}
