/*
 * Singleton messaging client that only becomes active when FileAccess reports the environment as
 * "cloud". It registers over HTTP, keeps the returned server address and sign, and uses them to
 * open a websocket. Connecting starts a 20-second ping and disconnecting cancels it. Outgoing
 * messages get time-based ids and are resent every 2 seconds by a single-thread scheduler until a
 * server ack arrives or the third send has gone out; then any SendListener gets the result.
 * Incoming data messages go to the MessageHandler. Caller threads, websocket callbacks and the
 * scheduler thread all read and write flags such as connected and the two id-keyed maps.
 */
package com.veltefen.messagesdk;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.veltefen.messagesdk.entity.Action;
import com.veltefen.messagesdk.entity.CidInfo;
import com.veltefen.messagesdk.entity.ClientInfo;
import com.veltefen.messagesdk.entity.DeviceInfo;
import com.veltefen.messagesdk.entity.FutureCount;
import com.veltefen.messagesdk.entity.Message;
import com.veltefen.messagesdk.entity.MessageInfo;
import com.veltefen.messagesdk.entity.MsgServInfo;
import com.veltefen.messagesdk.entity.PayStrInfo;
import com.veltefen.messagesdk.entity.RegistRequest;
import com.veltefen.messagesdk.entity.RegistRequestData;
import com.veltefen.messagesdk.entity.RegistResult;
import com.veltefen.messagesdk.socket.OnWebSocketListener;
import com.veltefen.messagesdk.socket.WebSocketClient;
import com.veltefen.messagesdk.utils.FileAccess;
import com.veltefen.messagesdk.utils.HttpCall;
import com.veltefen.messagesdk.utils.HttpUtils;
import com.veltefen.messagesdk.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessageSDK {
    private static final String TAG = MessageSDK.class.getName();
    /**
     * Created once by getInstance; arguments passed on any later call are ignored.
     */
    private static MessageSDK messageSdk;
    private String cpid;
    private String pkgName;
    private CidInfo cidInfo;
    private PayStrInfo payInfo;
    private MsgServInfo msgServInfo;
    private String sign;
    /**
     * Set and cleared only by the websocket callbacks; sendMessage sends over the socket only
     * while it is true.
     */
    private boolean connected;
    /**
     * Marks that setUserID dropped a live socket on purpose, so onDisConnect should reconnect with
     * the new uid.
     */
    private boolean setUid;

    private Gson mGson;
    /**
     * Never reset. It only limits the retries started from onResponse, so after two counted
     * responses no further automatic retry comes from there.
     */
    private int registerAttempts;
    protected MessageHandler messageHandler;
    /**
     * Keyed by message id; an entry is removed as soon as its result has been delivered.
     */
    private ConcurrentHashMap<String, SendListener> sendListenerList = new ConcurrentHashMap<>();
    /**
     * Holds, per message id, the pending resend future and how many sends have been made.
     */
    private ConcurrentHashMap<String, FutureCount> messageFutureMap = new ConcurrentHashMap<>();
    /**
     * One thread runs both resend tasks and pings, so those tasks never overlap each other.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private Future futureSendPing;
    private String uid;
    private boolean isRunningCloud = false;
    /**
     * True while a registration request is in flight, so overlapping requests are refused.
     */
    private boolean isRegister = false;
    private long lastMessageTime;

    @Deprecated
    public static synchronized MessageSDK init(String pkgName, String userId, String accessKeyId) {
        return getInstance(pkgName, userId, accessKeyId);
    }

    public static synchronized MessageSDK init(String pkgName, String accessKeyId) {
        return getInstance(pkgName, accessKeyId);
    }

    public boolean isRunningCloud() {
        return isRunningCloud;
    }

    /**
     * 监听收到的消息
     *
     * @param messageHandler
     */
    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Deprecated
    public static synchronized MessageSDK getInstance(String pkgName, String userId, String accessKeyId) {
        return getInstance(pkgName, accessKeyId);
    }

    /**
     * Being synchronized keeps concurrent first calls from building two instances.
     */
    public static synchronized MessageSDK getInstance(String pkgName, String accessKeyId) {
        if (null == messageSdk) {
            messageSdk = new MessageSDK(pkgName, accessKeyId);
        }
        return messageSdk;
    }

    /**
     * true 为测试模式
     */
    public void setDebug(boolean debugMode) {
        // LogUtil.TEST is static, so this switch applies to the whole process, not only to this
        // instance.
        LogUtil.TEST = debugMode;
    }

    private MessageSDK(String pkgName, String accessKeyId) {
        // Field initializers, including the listener, webSocketClient and executorService, run
        // before this body, so registration here can already connect.
        initSDK(pkgName, accessKeyId);
    }

    private OnWebSocketListener onWebSocketListener = new OnWebSocketListener() {
        @Override
        public void onConnect() {
            connected = true;
            // Called on every connect; shcheduleSendPing cancels any earlier ping task first.
            shcheduleSendPing();
        }

        @Override
        public void onDisConnect() {
            connected = false;
            cancelFutureSendPing();
            // Reconnecting here puts the uid set by setUserID into the new auth token. Clearing
            // the flag afterwards stops later, unrelated disconnects from reconnecting.
            if (setUid) {
                socketConnect();
                setUid = false;
            }
        }

        @Override
        public void onError() {
            // Only the flag is cleared here; the ping task keeps running until a disconnect
            // cancels it.
            connected = false;
        }

        @Override
        public void onMessage(String message) {
            try {
                Message messageObj = mGson.fromJson(message, Message.class);
                // The ack check comes first, so an ack is never delivered to the handler. Other
                // types are ignored. Any exception, such as a failed parse, is logged and the
                // message dropped.
                if (messageObj.getAck() == 1) {// 收到服务器发回来的ack，说明消息发送成功
                    removeSendMessage(true, messageObj);
                } else if (messageObj.getType() == 1) {// 收到数据消息
                    MessageInfo messageInfo = new MessageInfo(messageObj.getMid(), messageObj.getPayload());
                    if (messageHandler != null) {
                        messageHandler.onReceiveMessage(messageInfo);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e.toString());
            }
        }
    };

    private WebSocketClient webSocketClient = new WebSocketClient(onWebSocketListener);

    private void initSDK(String pkgName, String accessKeyId) {
        uid = "";
        this.pkgName = pkgName;
        this.cpid = accessKeyId;
        isRunningCloud = false;
        String systemInfo = FileAccess.getSystemInfo();
        // Outside cloud this returns before mGson, cidInfo and payInfo are set; sendMessage then
        // refuses to send because isRunningCloud stays false.
        if (!"cloud".equals(systemInfo)) {
            Log.w(TAG, "isRunningCloud = false");
            return;
        }
        isRunningCloud = true;
        cidInfo = FileAccess.getCidInfo(pkgName);
        if (cidInfo == null) {
            LogUtil.e(TAG, "cidInfo can not be null, make sure get cidInfo correctly!");
            return;
        }

        // mGson is assigned only here, after cidInfo has been found.
        mGson = new Gson();
        // getPayStr and getClientType read this value and return null or -1 when it is missing.
        payInfo = FileAccess.getOtherInfo(cidInfo.getCid());// paystr只在初始化时获取一次
        requestRegister();
    }


    /**
     * @param userId 用户id
     */
    @Deprecated
    public void setUserID(String userId) {
        // uid goes into both the registration body and the socket auth token, so it only takes
        // effect after a reconnect.
        uid = userId;
        if (connected) {
            disConnect();
            setUid = true;
        } else {
            // When not connected, socketConnect first registers if no server info is held yet.
            socketConnect();
        }
    }


    /**
     * @return 支付串
     */
    public String getPayStr() {
        if (payInfo != null) {
            return payInfo.getPayStr();
        }
        return null;
    }

    public String getConfigInfo() {
        return FileAccess.getConfigInfo(pkgName);
    }

    /**
     * @return 客户端类型, 没有支付信息时返回-1
     */
    public int getClientType() {
        if (payInfo != null) {
            return payInfo.getClientType();
        }
        return -1;
    }

    /**
     * 必须设置accessKeyId才能注册 注册失败时最多重试1次
     */
    private synchronized void requestRegister() {
        // The synchronized method plus the isRegister flag drop a second call while one request is
        // still pending.
        if (isRegister) {
            LogUtil.e(TAG, "isRegistering------");
            return;
        }
        // cidInfo is read again here, so registration can still succeed if it was missing at init.
        if (cidInfo == null) {
            cidInfo = FileAccess.getCidInfo(pkgName);
        }
        if (cidInfo == null) {
            LogUtil.e(TAG, "cidInfo can not be null, make sure get cidInfo correctly!");
            return;
        }

        if (cpid == null) {
            LogUtil.e(TAG, "accessKeyId can not be null,please init MessageSdk with accessKeyId!");
            return;
        }
        isRegister = true;

        //*注册* 在http连接模块中创建连接的Call对象
        HttpCall httpCallPost = new HttpCall();
        // This is the HTTP layer's own retry setting, separate from registerAttempts.
        httpCallPost.maxRetryCount = 2;
        httpCallPost.setMethodType(2);
        httpCallPost.setUrl(Constants.SAASAUTH_URL);

        //创建HttpUtils的组件，并通过execute方法执行，将httpCallPost作为参数传递
        new HttpUtils() {
            @Override
            public String getRequestData() {
                RegistRequest registRequest = new RegistRequest();
                RegistRequestData registRequestData = new RegistRequestData();
                registRequestData.setCpid(cpid);
                registRequestData.setCid(cidInfo.getCid());
                registRequestData.setServiceId(cidInfo.getServiceId());
                registRequestData.setUid(uid);
                registRequestData.setPackageName(pkgName);
                registRequestData.setMtoken(cidInfo.getMtoken());
                Action action = new Action();
                action.setActId(106);
                registRequest.setAction(action);
                registRequest.setDeviceInfo(new DeviceInfo());
                registRequest.setClientInfo(new ClientInfo());
                registRequest.setData(registRequestData);
                return mGson.toJson(registRequest);
            }

            @Override
            public void onResponse(int code, String response) {
                super.onResponse(code, response);
                // Cleared before the retry logic below; otherwise the recursive requestRegister
                // would be refused as still registering.
                isRegister = false;
                if (code == 200 && !TextUtils.isEmpty(response)) {
                    RegistResult registResult = null;
                    try {
                        registResult = mGson.fromJson(response, RegistResult.class);
                    } catch (Exception e) {
                        LogUtil.w(TAG, e.toString());
                    }
                    // Counted on every 200 reply, including successes. Trace: the first reply
                    // fails, giving 1, so it retries; the second fails, giving 2, so it stops.
                    registerAttempts++;
                    if (registResult != null && registResult.getCode() == 0) {
                        // The server info and sign stored here are what socketConnect needs to
                        // build its URL.
                        msgServInfo = registResult.getData().getMsgServInfo();
                        sign = registResult.getData().getSign();
                        socketConnect();
                    } else {
                        if (registerAttempts < 2) { // 最多注册2次
                            requestRegister();
                        }
                    }
                } else {
                    LogUtil.e(TAG, "requestRegister-onError:code =" + code + ";response = " + response);
                    registerAttempts++;
                    if (registerAttempts < 2) { // 最多注册2次
                        requestRegister();
                    }
                }
            }
        }.execute(httpCallPost);
    }

    /**
     * 创建socket链接
     */
    private void socketConnect() {
        // Without server info this registers instead, and a successful registration calls
        // socketConnect again.
        if (msgServInfo == null) {
            requestRegister();
            return;
        }
        if (cidInfo == null) {
            LogUtil.e(TAG, "cidInfo can not be null, make sure get cidInfo correctly!");
            return;
        }
        // Arguments fill the slots in order. For uid "u1", cid "123" and service id "9" it gives
        // "uid=u1&cid=m_123&did=9&appId=…". The values are not URL-encoded.
        String authToken = String.format("uid=%s&cid=%s%s&did=%s&appId=%s&packageName=%s&sign=%s", uid, "m_",
                cidInfo.getCid(), cidInfo.getServiceId(), cpid, pkgName, sign);
        String connectUrl = String.format("ws://%s:%s/websocket?%s", msgServInfo.getServerIp(), msgServInfo.getServerPort(),
                authToken);
        try {
            LogUtil.w(TAG, "socket connect server: " + msgServInfo.getServerIp() + ":" + msgServInfo.getServerPort());
            webSocketClient.connect(connectUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 断线
     */
    public void disConnect() {
        // The field is set at construction, so this check always passes. The listener's
        // onDisConnect handles state and ping cleanup.
        if (webSocketClient != null) {
            webSocketClient.disconnect();
        }
    }


    /**
     * @return 发送消息
     */
    public MessageInfo sendMessage(String payload, SendListener sendListener) {
        // Returns null when inactive or when cidInfo is missing. Otherwise it returns right away,
        // before delivery is confirmed.
        if (!isRunningCloud) {
            LogUtil.e(TAG, "isRunningCloud is false");
            return null;
        }
        if (cidInfo == null) {
            LogUtil.e(TAG, "cidInfo can not be null, make sure get cidInfo correctly!");
            return null;
        }
        Message message = new Message();
        long messageTime;
        synchronized (this) {// 同一毫秒内发送的消息也不能同id
            // Ids strictly increase even within one millisecond. With the last time 999 and two
            // sends at clock 1000, the first gets max(1000,1000)=1000 and the second
            // max(1001,1000)=1001, giving "M1000" and "M1001".
            messageTime = lastMessageTime = Math.max(lastMessageTime + 1, System.currentTimeMillis());
        }
        String messegeId = "M" + messageTime;
        message.setMid(messegeId);
        message.setPayload(payload);
        message.setFrom("m_" + cidInfo.getCid());
        message.setTo(cidInfo.getCid());
        message.setType(1);
        message.setUid(uid);
        message.setAck(0);
        MessageInfo messageInfo = new MessageInfo(messegeId, payload);
        // Once 100 messages are pending, the message is still sent but its listener is not stored,
        // so the caller never hears the result.
        if (messageFutureMap.size() < 100) { // 不能超过100个任务
            if (sendListener != null) {
                sendListenerList.put(messegeId, sendListener);
            }
        }
        sendMessage(message);
        return messageInfo;
    }

    /**
     * 发送消息
     */
    private void sendMessage(Message message) {
        // When not registered or not connected, this call starts registration or a reconnect
        // instead of sending. The resend scheduled below tries again 2 seconds later.
        if (msgServInfo == null) { // 如果没有注册成功再次尝试注册
            LogUtil.e(TAG, "try to register again...");
            requestRegister();
        } else {
            if (!connected) {// 未连接上重试
                LogUtil.e(TAG, "try to connect socket again...");
                socketConnect();
            } else {
                try {
                    String messageStr = mGson.toJson(message);
                    webSocketClient.sendMessage(messageStr);
                    LogUtil.w(TAG, "socket send message-" + messageStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The count check comes after the send attempt. Trace: the first call stores count 1, the
        // resend raises it to 2, and the next resend sends again and then reports failure, so
        // there are three sends in total.
        FutureCount futureCount = messageFutureMap.get(message.getMid());
        if (futureCount != null) {
            if (futureCount.getCount() >= 2) {// 如果已重发满两次
                removeSendMessage(false, message);
                return;
            } else {
                futureCount.setCount(futureCount.getCount() + 1);
            }
        } else {
            futureCount = new FutureCount();
            futureCount.setCount(1);
        }
        // A new id is tracked only while fewer than 100 are pending, but an id already in the map
        // is always rescheduled.
        if (messageFutureMap.size() < 100 || messageFutureMap.containsKey(message.getMid())) { // 不能超过100个任务
            Future f = resendMessage(message);
            futureCount.setFuture(f);
            messageFutureMap.put(message.getMid(), futureCount);
        }
    }

    /**
     * 2秒后未收到ack则重发
     */
    private Future resendMessage(final Message message) {
        return executorService.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs on the scheduler thread, so sendMessage can run there at the same time as
                // on caller threads.
                sendMessage(message);
            }
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * @param sendMessageResult 判断是否发送成功或失败 收到ack或发送失败后移除发送消息队列
     */
    private void removeSendMessage(boolean sendMessageResult, Message message) {
        LogUtil.w(TAG, "sendMessageResult-" + sendMessageResult + "-" + message.getMid() + "-" + message.getPayload());
        // Cancelling the pending resend and dropping the entry stop further retries for this id.
        if (messageFutureMap.containsKey(message.getMid())) {
            FutureCount futureCount = messageFutureMap.get(message.getMid());
            Future f = futureCount.getFuture();
            if (f != null) {
                f.cancel(true);
                messageFutureMap.remove(message.getMid());
            }
        }
        // The listener is called once and then removed, so a later duplicate ack for the same id
        // does nothing.
        if (sendListenerList.containsKey(message.getMid())) {
            SendListener sendListener = sendListenerList.get(message.getMid());
            sendListener.sendResult(sendMessageResult, message.getMid());
            sendListenerList.remove(message.getMid());
        }
    }

    /**
     * 定时发送ping
     */
    private void shcheduleSendPing() {
        cancelFutureSendPing();
        // The first ping goes 20 seconds after connect and then every 20 seconds. With
        // scheduleAtFixedRate, an exception thrown by sendPing stops all later runs.
        futureSendPing = executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                webSocketClient.sendPing();
            }
        }, 20, 20, TimeUnit.SECONDS);
    }

    /**
     * 取消定时发送ping
     */
    private void cancelFutureSendPing() {
        if (futureSendPing != null) {
            // Passing true can interrupt a ping that is running at that moment.
            futureSendPing.cancel(true);
        }
    }

}
