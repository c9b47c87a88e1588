/*
 * Reads configuration text files from fixed places, either the system partition or an
 * "hmcp-apkinfos" folder on external storage, and turns some of them into CidInfo and PayStrInfo
 * objects. Every reader goes through readSDFile, which returns null for a missing file, and the
 * external-storage paths start from getSDPath. getOtherInfo also stores the decoded auth URL in
 * Constants.SAASAUTH_URL, which is shared state. Parse failures are printed and give a null result
 * instead of an exception.
 */
package com.veltefen.messagesdk.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.veltefen.messagesdk.Constants;
import com.veltefen.messagesdk.entity.CidInfo;
import com.veltefen.messagesdk.entity.PayStrInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;

public class FileAccess {

    private static String Tag = "FileAccess";

    /**
     * 获取系统注册参数信息
     *
     * @return
     */
    public static String getSystemInfo() {
        return readSDFile("/system/hmcp-info");
    }

    /**
     * 获取CID和Token信息
     *
     * @param apkid
     * @return
     */
    public static CidInfo getCidInfo(String apkid) {
        String sdPath = getSDPath();
        String insFile = sdPath
                + String.format("/hmcp-apkinfos/%s-cid", apkid);
        String cidinfo = readSDFile(insFile);
        CidInfo mCidInfo = null;
        // File content is expected as "cid,token,serviceId", so "a,b,c" gives cid "a", token "b"
        // and serviceId "c". Extra commas stay in the token, so "a,b,c,d" gives token "b,c". With
        // a single comma the token is empty. With no comma, substring(0, -1) throws and the method
        // returns null.
        if (cidinfo != null && !cidinfo.equals("")) {
            try {
                String cid = cidinfo.substring(0, cidinfo.indexOf(","));
                String mtoken = cidinfo.substring(cidinfo.indexOf(",") + 1,
                        cidinfo.lastIndexOf(","));
                String serviceId = cidinfo.substring(cidinfo.lastIndexOf(",") + 1);
                mCidInfo = new CidInfo(cid, mtoken, serviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mCidInfo;
    }

    /**
     * 获取游戏服务器和消息服务器信息
     *
     * @param apkid
     * @return
     */
    public static String getConfigInfo(String apkid) {
        String sdPath = getSDPath();
        String insFile = sdPath
                + String.format("/hmcp-apkinfos/%s.info", apkid);
        return readSDFile(insFile);
    }

    /**
     * 获取鉴权地址/支付类型
     *
     * @param cid
     * @return
     */
    public static PayStrInfo getOtherInfo(String cid) {
        String sdPath = getSDPath();
        String insFile = sdPath
                + String.format("/hmcp-apkinfos/AuthInfo/%s-AuthInfo.info", cid);
        String authinfo = readSDFile(insFile);
        PayStrInfo payStrInfo = null;
        if (!TextUtils.isEmpty(authinfo)) {
            try {
                // The content is Base64 text wrapping a JSON object. A decode or JSON error is
                // caught and leaves payStrInfo null. Missing keys give empty strings and a client
                // type of 0.
                authinfo = new String(Base64.decode(authinfo.getBytes(), Base64.DEFAULT));
                JSONObject jobj = new JSONObject(authinfo);
                String authurl = jobj.optString("authUrl");
                int client_type = jobj.optInt("clientType", 0);
                String payStr = jobj.optString("payStr");
                payStrInfo = new PayStrInfo(client_type, payStr);
                // An empty authUrl keeps whatever SAASAUTH_URL already held.
                if (!TextUtils.isEmpty(authurl)) {
                    Constants.SAASAUTH_URL = authurl;
                }
                Log.d(Tag, authinfo + ":" + Constants.SAASAUTH_URL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return payStrInfo;
    }

    /**
     * 读取指定的配置文件内容，返回字符串
     *
     * @param configName 文件名称
     * @return
     */
    public static String readSDFile(String configName) {
        File inputFile = new File(configName);

        if (!inputFile.exists()) {
            Log.e(Tag, configName + " no exists");
            return null;
        }

        BufferedReader reader = null;
        StringBuffer strBuffer = new StringBuffer();
        // readLine drops line terminators, so a multi-line file comes back as one string with its
        // lines joined directly. On an IOException the lines read so far are still returned, not
        // null.
        try {
            reader = new BufferedReader(new FileReader(inputFile));
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                strBuffer.append(tempString);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return strBuffer.toString();
    }

    /**
     * 获取SD卡路径
     *
     * @return
     */
    public static String getSDPath() {
        String sdcardpath = null;
        // 判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        // Returns null when external storage is not mounted.
        if (sdCardExist) {
            sdcardpath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }
        return sdcardpath;
    }

}
