package com.veltefen.messagesdk.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.veltefen.messagesdk.entity.Message;
import com.veltefen.messagesdk.entity.MsgServInfo;
import com.veltefen.messagesdk.entity.RegistRequest;
import com.veltefen.messagesdk.entity.RegistResult;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the cloud platform: its registration server (HTTP) and message
 * server (WebSocket at /websocket) on 127.0.0.1 at free ports, the device files
 * that the host writes for a game, and the player's side of a conversation.
 */
public class CloudPlatformStub {
    private static final Gson GSON = new Gson();
    public final AtomicInteger registrations = new AtomicInteger();
    private final Map<String, WebSocket> connections = new ConcurrentHashMap<>();
    private final CountDownLatch wsStarted = new CountDownLatch(1);
    private HttpServer http;
    private WebSocketServer ws;

    public void start() throws IOException, InterruptedException {
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                URI uri = URI.create(handshake.getResourceDescriptor());
                String cid = null;
                for (String param : String.valueOf(uri.getQuery()).split("&")) {
                    if (param.startsWith("cid=")) {
                        cid = param.substring(4);
                    }
                }
                if (!"/websocket".equals(uri.getPath()) || cid == null) {
                    conn.close();
                    return;
                }
                conn.setAttachment(cid);
                connections.put(cid, conn);
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                Message message = GSON.fromJson(text, Message.class);
                if (message.getType() != 1) {
                    return;
                }
                Message ack = new Message();
                ack.setMid(message.getMid());
                ack.setAck(1);
                conn.send(GSON.toJson(ack));
                WebSocket to = message.getTo() == null ? null : connections.get(message.getTo());
                if (to != null && to.isOpen()) {
                    to.send(text);
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                if (conn.getAttachment() != null) {
                    connections.remove((String) conn.getAttachment(), conn);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                wsStarted.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        wsStarted.await();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/register", exchange -> {
            registrations.incrementAndGet();
            RegistResult result = new RegistResult(1, null);
            try {
                RegistRequest request = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8), RegistRequest.class);
                if (request.getAction().getActId() == 106 && !isEmpty(request.getData().getCpid())
                        && !isEmpty(request.getData().getCid())) {
                    result = new RegistResult(0, new RegistResult.Data(
                            new MsgServInfo("127.0.0.1", ws.getPort()), UUID.randomUUID().toString()));
                }
            } catch (RuntimeException e) {
                // not a register request: refused
            }
            byte[] body = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop();
    }

    public String getRegisterUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/register";
    }

    public boolean isConnected(String cid) {
        return connections.containsKey(cid);
    }

    /**
     * Connects the player's side, known by cid, to the message server.
     */
    public Player connectPlayer(String cid) throws InterruptedException {
        Player player = new Player(URI.create("ws://127.0.0.1:" + ws.getPort() + "/websocket?cid=" + cid));
        player.connectBlocking();
        return player;
    }

    /**
     * Writes what the host gives a game on the device: /system/hmcp-info, the
     * cid file, the config file and, where authInfo is not null, the AuthInfo
     * file that holds it in Base64.
     */
    public static void writeDevice(File sd, String pkg, String cid, String authInfo) throws IOException {
        File dir = new File(sd, "hmcp-apkinfos/AuthInfo");
        dir.mkdirs();
        new File("/system").mkdirs();
        write(new File("/system/hmcp-info"), "cloud");
        write(new File(dir.getParentFile(), pkg + "-cid"), cid + ",mtoken-" + cid + ",service-" + cid);
        write(new File(dir.getParentFile(), pkg + ".info"), "{\"gameServer\":\"config of " + pkg + "\"}");
        if (authInfo != null) {
            write(new File(dir, cid + "-AuthInfo.info"),
                    Base64.getEncoder().encodeToString(authInfo.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static class Player extends WebSocketClient {
        public final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

        Player(URI uri) {
            super(uri);
        }

        public void send(String mid, String payload, String to) {
            Message message = new Message();
            message.setMid(mid);
            message.setPayload(payload);
            message.setTo(to);
            message.setType(1);
            send(GSON.toJson(message));
        }

        @Override
        public void onMessage(String text) {
            Message message = GSON.fromJson(text, Message.class);
            if (message.getAck() == 0) {
                received.add(message);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
