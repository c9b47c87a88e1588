/*
 * Meant to be subclassed: getRequestData supplies the POST body and onResponse receives the
 * outcome. execute runs one request on a new thread and retries it within the same loop. Only an
 * IOException leads to another attempt, so any HTTP status, even 500, ends the loop. onResponse
 * then runs on that worker thread, not the caller's.
 */
package com.veltefen.messagesdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 在后台线程执行http请求, 结果通过onResponse返回
 */
public class HttpUtils {
    private static final String TAG = HttpUtils.class.getName();

    /**
     * @return POST请求的json内容
     */
    public String getRequestData() {
        // The default null is sent as an empty POST body.
        return null;
    }

    /**
     * @param code     http状态码, 没有应答时为-1
     * @param response 应答内容
     */
    public void onResponse(int code, String response) {
        // The default only logs, so callers override it to use the result.
        LogUtil.d(TAG, "onResponse:code =" + code + ";response = " + response);
    }

    public void execute(final HttpCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These stay -1 and null when no attempt got a status; if an attempt got a status
                // but failed while reading the body, that status is kept with a null body.
                int code = -1;
                String response = null;
                // Using <= gives maxRetryCount+1 tries: 0 gives one and 2 gives three, as
                // UtilsTest counts.
                for (int i = 0; i <= call.maxRetryCount; i++) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(call.getUrl()).openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        // Only 2 means POST; any other value keeps HttpURLConnection's default
                        // GET.
                        if (call.getMethodType() == 2) {
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                            // Called anew on every POST attempt, before connecting, so an override
                            // sees one call per try.
                            String data = getRequestData();
                            OutputStream out = conn.getOutputStream();
                            out.write((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
                            out.close();
                        }
                        code = conn.getResponseCode();
                        // getInputStream throws for statuses of 400 and above, so those bodies
                        // come from getErrorStream, which can be null when there is no body.
                        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                        response = in == null ? null : read(in);
                        conn.disconnect();
                        // Any status counts as an answer and stops the retries.
                        break;
                    } catch (IOException e) {
                        // The next attempt starts at once, with no delay between tries.
                        LogUtil.e(TAG, "request " + call.getUrl() + " failed: " + e);
                    }
                }
                onResponse(code, response);
            }
        }).start();
    }

    /**
     * Reads the stream to its end, decodes it as UTF-8 and closes the stream once reading
     * succeeds.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
