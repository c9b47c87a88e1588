/*
 * Registration answer: code 0 with data on success. CloudPlatformStub answers code 1 with null
 * data when it refuses. On success, Data holds the message-server address and a sign, which the
 * stub fills with a random UUID string.
 */
package com.veltefen.messagesdk.entity;

public class RegistResult {
    private int code;
    private Data data;

    public RegistResult(int code, Data data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private MsgServInfo msgServInfo;
        private String sign;

        public Data(MsgServInfo msgServInfo, String sign) {
            this.msgServInfo = msgServInfo;
            this.sign = sign;
        }

        public MsgServInfo getMsgServInfo() {
            return msgServInfo;
        }

        public String getSign() {
            return sign;
        }
    }
}
