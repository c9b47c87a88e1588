/*
 * Robolectric tests of MessageSDK against CloudPlatformStub. They cover registration and
 * connection, sends with acks and resends, mid uniqueness, incoming messages, reconnecting with a
 * new user id, refused registration, running outside the cloud, values from device files and debug
 * logging. SendListener results go into a queue as "ok:mid" strings, so the asynchronous callbacks
 * can be awaited with poll timeouts. The SDK singleton and the Constants and LogUtil statics
 * outlive a test, so tearDown resets them.
 */
package com.veltefen.messagesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.veltefen.messagesdk.entity.Message;
import com.veltefen.messagesdk.entity.MessageInfo;
import com.veltefen.messagesdk.server.CloudPlatformStub;
import com.veltefen.messagesdk.utils.LogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MessageSDKTest {
    private static final String PKG = "com.example.game";
    private static final String CID = "c1";
    private final CloudPlatformStub platform = new CloudPlatformStub();
    /**
     * Holds entries such as "true:<mid>" or "false:<mid>" in arrival order.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final SendListener listener = (ok, mid) -> results.add(ok + ":" + mid);

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // JUnit makes a new instance for each test, so each test gets its own platform on fresh
        // free ports.
        platform.start();
    }

    @After
    public void tearDown() throws Exception {
        // Reflection reaches the private static messageSdk; it is disconnected and set to null so
        // the next test's init starts without a previous instance.
        Field field = MessageSDK.class.getDeclaredField("messageSdk");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((MessageSDK) field.get(null)).disConnect();
        }
        field.set(null, null);
        // Restores statics that the SDK or a test may have changed.
        Constants.SAASAUTH_URL = "";
        LogUtil.TEST = false;
        platform.stop();
        // The marker written by writeDevice sits at an absolute path; notInCloudSendsNothing
        // relies on it being gone.
        new File("/system/hmcp-info").delete();
    }

    private MessageSDK startInCloud(String accessKeyId) throws Exception {
        // Client type 2 and pay string "pay-1" are what payAndConfigInfoComeFromDeviceFiles
        // checks.
        CloudPlatformStub.writeDevice(Environment.getExternalStorageDirectory(), PKG, CID,
                "{\"authUrl\":\"" + platform.getRegisterUrl() + "\",\"clientType\":2,\"payStr\":\"pay-1\"}");
        return MessageSDK.init(PKG, accessKeyId);
    }

    private MessageSDK connected() throws Exception {
        MessageSDK sdk = startInCloud("key");
        // The SDK's connection is expected under "m_" plus the device cid.
        await(() -> platform.isConnected("m_" + CID));
        return sdk;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, up to 200 times (about 10 s). The assertion checks once more, so it
        // fails only if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsInCloudRegistersConnectsAndSends() throws Exception {
        MessageSDK sdk = connected();
        assertTrue(sdk.isRunningCloud());
        CloudPlatformStub.Player player = platform.connectPlayer(CID);
        // A null listener is accepted when the caller does not need the result.
        MessageInfo info = sdk.sendMessage("hello", null);
        Message message = player.received.poll(5, TimeUnit.SECONDS);
        // The player sees the SDK's connection key as the sender, and the mid returned by
        // sendMessage.
        assertEquals("m_" + CID, message.getFrom());
        assertEquals(info.getMid(), message.getMid());
        assertEquals("hello", message.getPayload());
    }

    @Test
    public void ackGivesTrueAndNoAckGivesFalseAfterResend() throws Exception {
        MessageSDK sdk = connected();
        MessageInfo acked = sdk.sendMessage("one", listener);
        // The platform acknowledges every type-1 message, so the first send reports true.
        assertEquals("true:" + acked.getMid(), results.poll(5, TimeUnit.SECONDS));

        // With the servers stopped, no acknowledgement can come back.
        platform.stop();
        long start = System.currentTimeMillis();
        MessageInfo lost = sdk.sendMessage("two", listener);
        assertEquals("false:" + lost.getMid(), results.poll(10, TimeUnit.SECONDS));
        // At least 3.5 s must pass before the false result, so the SDK is expected to wait and
        // resend rather than fail on the first miss.
        assertTrue(System.currentTimeMillis() - start >= 3500);
    }

    @Test
    public void messagesSentTogetherKeepTheirOwnIdsAndResults() throws Exception {
        MessageSDK sdk = connected();
        Set<String> mids = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // Twenty quick sends must all get distinct mids.
            mids.add(sdk.sendMessage("m" + i, listener).getMid());
        }
        assertEquals(20, mids.size());
        for (int i = 0; i < 20; i++) {
            // Each result must be "true:" plus one of the collected mids; remove makes sure each
            // mid is reported only once, in any order.
            assertTrue(mids.remove(results.poll(5, TimeUnit.SECONDS).substring("true:".length())));
        }
    }

    @Test
    public void messageFromPlayerReachesHandler() throws Exception {
        MessageSDK sdk = connected();
        BlockingQueue<MessageInfo> received = new LinkedBlockingQueue<>();
        sdk.setMessageHandler(received::add);
        // The player sends mid "P1" to the SDK's connection key, and the handler must see that
        // same mid and payload.
        platform.connectPlayer(CID).send("P1", "hi", "m_" + CID);
        MessageInfo info = received.poll(5, TimeUnit.SECONDS);
        assertEquals("P1", info.getMid());
        assertEquals("hi", info.getPayload());
    }

    @Test
    public void setUserIdReconnectsWithNewUidAndDisConnectCloses() throws Exception {
        MessageSDK sdk = connected();
        CloudPlatformStub.Player player = platform.connectPlayer(CID);
        sdk.setUserID("u2");
        Thread.sleep(1000); // reconnected by now: the next send goes out at once, not with the resend
        sdk.sendMessage("after", null);
        // The relayed message itself must carry uid "u2", which shows the new connection uses the
        // new user id.
        assertEquals("u2", player.received.poll(1500, TimeUnit.MILLISECONDS).getUid());
        sdk.disConnect();
        // Closing the connection makes the server drop it from its table.
        await(() -> !platform.isConnected("m_" + CID));
    }

    @Test
    public void refusedRegistrationIsTriedOnceMoreThenSendsFail() throws Exception {
        // An empty access key is expected to be refused by the registration server.
        MessageSDK sdk = startInCloud("");
        await(() -> platform.registrations.get() == 2);
        // The extra half second shows that no third registration follows the two.
        Thread.sleep(500);
        assertEquals(2, platform.registrations.get());
        assertFalse(platform.isConnected("m_" + CID));
        MessageInfo info = sdk.sendMessage("x", listener);
        // Without a connection, a send must report false within 10 s.
        assertEquals("false:" + info.getMid(), results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void notInCloudSendsNothing() {
        // No device files were written and tearDown removed the marker, so the SDK must not run in
        // the cloud, and sendMessage returns null.
        MessageSDK sdk = MessageSDK.init(PKG, "key");
        assertFalse(sdk.isRunningCloud());
        assertNull(sdk.sendMessage("x", listener));
    }

    @Test
    public void payAndConfigInfoComeFromDeviceFiles() throws Exception {
        MessageSDK sdk = startInCloud("key");
        assertEquals("pay-1", sdk.getPayStr());
        assertEquals(2, sdk.getClientType());
        // The config text comes from the "<pkg>.info" file that writeDevice wrote.
        assertEquals("{\"gameServer\":\"config of " + PKG + "\"}", sdk.getConfigInfo());
    }

    @Test
    public void withoutAuthInfoClientTypeIsMinusOne() throws Exception {
        // Passing null authInfo leaves out the AuthInfo file, so the client type falls back to -1
        // and the pay string to null.
        CloudPlatformStub.writeDevice(Environment.getExternalStorageDirectory(), "com.example.other", "c2", null);
        MessageSDK sdk = MessageSDK.init("com.example.other", "key");
        assertEquals(-1, sdk.getClientType());
        assertNull(sdk.getPayStr());
    }

    @Test
    public void debugSendsLogsToLogcat() {
        MessageSDK sdk = MessageSDK.init(PKG, "key");
        // Before setDebug(true), LogUtil.v must not reach logcat; afterwards it must, so exactly
        // one "loud" entry is expected.
        LogUtil.v("T", "quiet");
        sdk.setDebug(true);
        LogUtil.v("T", "loud");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("loud", ShadowLog.getLogsForTag("T").get(0).msg);
    }
}
