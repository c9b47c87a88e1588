/*
 * Robolectric tests for the utilities, run with external storage mounted. They check that LogUtil
 * writes a log file named by day and cid and removes older ones, that HttpUtils completes a POST
 * round trip and makes the right number of tries against a closed port, and that FileAccess
 * rejects a malformed cid file.
 */
package com.veltefen.messagesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.veltefen.messagesdk.entity.CidInfo;
import com.veltefen.messagesdk.server.CloudPlatformStub;
import com.veltefen.messagesdk.utils.FileAccess;
import com.veltefen.messagesdk.utils.HttpCall;
import com.veltefen.messagesdk.utils.HttpUtils;
import com.veltefen.messagesdk.utils.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private File sd;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
    }

    @Test
    public void logFileIsWrittenAndOldOnesDeleted() throws Exception {
        File dir = new File(sd, "HmMessageSdkLog");
        dir.mkdirs();
        // A file dated far in the past, following the "<date>-<cid>.log" pattern, must be removed
        // by deleteFiles.
        File old = new File(dir, "2000-01-01-c9.log");
        old.createNewFile();
        // Turns on file logging for cid c9, so today's file is named "<today>-c9.log".
        LogUtil.writeLogFile(true, new CidInfo("c9", "t", "s"));
        LogUtil.w("tag", "hello log");
        // Expected to delete the old file but keep today's.
        LogUtil.deleteFiles();
        LogUtil.writeLogFile(false, null);
        File today = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-c9.log");
        // Lines are expected in the form "-<level letter>-<tag>:<message>".
        assertTrue(new String(Files.readAllBytes(today.toPath())).contains("-w-tag:hello log"));
        assertFalse(old.exists());
    }

    @Test
    public void postReachesServerAndAnswerComesBack() throws Exception {
        CloudPlatformStub platform = new CloudPlatformStub();
        platform.start();
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        HttpCall call = new HttpCall();
        call.setMethodType(2);
        call.setUrl(platform.getRegisterUrl());
        // The body has actId 106 and non-empty cpid and cid, so the server answers code 0.
        new HttpUtils() {
            @Override
            public String getRequestData() {
                return "{\"action\":{\"actId\":106},\"data\":{\"cpid\":\"k\",\"cid\":\"c\"}}";
            }

            @Override
            public void onResponse(int code, String response) {
                answers.add(code + " " + response);
            }
        }.execute(call);
        // onResponse runs on the worker thread, and the queue hands the result back to the test
        // thread.
        assertTrue(answers.poll(5, TimeUnit.SECONDS).startsWith("200 {\"code\":0,"));
        platform.stop();
    }

    @Test
    public void refusedConnectionIsRetriedThenAnswersMinusOne() throws Exception {
        int port;
        // The socket is closed right away, so nothing listens on the port and every attempt is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AtomicInteger tries = new AtomicInteger();
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        HttpCall call = new HttpCall();
        // Two retries give three attempts.
        call.maxRetryCount = 2;
        call.setMethodType(2);
        call.setUrl("http://127.0.0.1:" + port + "/");
        new HttpUtils() {
            @Override
            public String getRequestData() {
                // getRequestData runs once per POST attempt, before connecting, so this counts the
                // attempts.
                tries.incrementAndGet();
                return "{}";
            }

            @Override
            public void onResponse(int code, String response) {
                answers.add(code + " " + response);
            }
        }.execute(call);
        // Every attempt failed, so the defaults -1 and null are reported.
        assertEquals("-1 null", answers.poll(10, TimeUnit.SECONDS));
        assertEquals(3, tries.get());
    }

    @Test
    public void cidFileWithoutCommasGivesNull() throws Exception {
        File dir = new File(sd, "hmcp-apkinfos");
        dir.mkdirs();
        // The cid file should hold comma-separated values; without commas, getCidInfo must give
        // null.
        Files.write(new File(dir, "com.example.bad-cid").toPath(), "nocommas".getBytes());
        assertNull(FileAccess.getCidInfo("com.example.bad"));
    }
}
