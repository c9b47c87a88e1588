/*
 * Holds the registration URL as shared, mutable static state; tests reset it to empty.
 */
package com.veltefen.messagesdk;

public class Constants {
    // 注册地址, 由AuthInfo文件中的authUrl设置
    public static String SAASAUTH_URL = "";
}
