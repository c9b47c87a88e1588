/*
 * Mutable request description that HttpUtils.execute reads on its worker thread.
 */
package com.veltefen.messagesdk.utils;

/**
 * 一次http请求: 地址, 方法(2为POST, 其他为GET), 连接失败后的重试次数
 */
public class HttpCall {
    /**
     * Defaults to 0, which gives one attempt; n gives up to n+1 attempts, so 2 gives three.
     */
    public int maxRetryCount;
    private int methodType;
    private String url;

    public int getMethodType() {
        return methodType;
    }

    public void setMethodType(int methodType) {
        this.methodType = methodType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
