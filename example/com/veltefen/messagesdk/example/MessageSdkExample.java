/*
 * Runs the SDK end to end in a Robolectric test: the host side starts CloudPlatformStub and writes
 * the device files, and the game side calls init, sets a handler and waits until the platform
 * lists its connection. Two payloads then go to a player client, and the player sends one message
 * back. A latch gathers the three expected callbacks before the SDK and the servers are shut down.
 */
package com.veltefen.messagesdk.example;

import android.os.Environment;

import com.veltefen.messagesdk.MessageSDK;
import com.veltefen.messagesdk.entity.Message;
import com.veltefen.messagesdk.server.CloudPlatformStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A game using the SDK on a cloud phone, run with: mvn -B test -Dtest=MessageSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSdkExample {

    @Test
    public void run() throws Exception {
        // the host's part: the device's files and the cloud platform's servers
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CloudPlatformStub platform = new CloudPlatformStub();
        platform.start();
        // The AuthInfo JSON gives the register URL of the local HTTP server, client type 1 and the
        // pay string that getPayStr is expected to report.
        CloudPlatformStub.writeDevice(Environment.getExternalStorageDirectory(), "com.example.game", "cid42",
                "{\"authUrl\":\"" + platform.getRegisterUrl() + "\",\"clientType\":1,\"payStr\":\"pay-for-cid42\"}");

        // the game's part
        MessageSDK sdk = MessageSDK.init("com.example.game", "my-access-key");
        // Three counts: one send result for each of the two payloads, plus the player's one
        // message reaching the handler.
        CountDownLatch done = new CountDownLatch(3);
        sdk.setMessageHandler(info -> {
            System.out.println("game received " + info.getMid() + ": " + info.getPayload());
            done.countDown();
        });
        System.out.println("payStr=" + sdk.getPayStr() + " clientType=" + sdk.getClientType()
                + " configInfo=" + sdk.getConfigInfo());
        // The SDK's connection shows up under "m_" plus the device cid; this loop has no time
        // limit.
        while (!platform.isConnected("m_cid42")) {
            Thread.sleep(50);
        }

        // the player's side, known by the cid that the game sends to
        CloudPlatformStub.Player player = platform.connectPlayer("cid42");
        // Each payload is awaited at the player before the next is sent, so the two sends go out
        // one after the other.
        for (String payload : new String[] {"score=10", "level=2"}) {
            sdk.sendMessage(payload, (result, mid) -> {
                System.out.println("send result of " + mid + ": " + result);
                done.countDown();
            });
            // poll gives up after five seconds and then returns null.
            Message got = player.received.poll(5, TimeUnit.SECONDS);
            System.out.println("player received " + got.getMid() + " from " + got.getFrom() + ": " + got.getPayload());
        }
        // The player addresses the SDK's connection key, and the handler sees the player's mid
        // "P1".
        player.send("P1", "gift=sword", "m_cid42");
        // The await result is ignored, so the run goes on after ten seconds even if fewer than
        // three callbacks came.
        done.await(10, TimeUnit.SECONDS);

        sdk.disConnect();
        platform.stop();
        // Removes the marker that writeDevice put at this absolute path, outside external storage.
        new File("/system/hmcp-info").delete();
    }
}
