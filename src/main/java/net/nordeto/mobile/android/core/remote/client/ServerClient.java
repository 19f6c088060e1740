/*
 * Singleton HTTP client for the chat server. enqueue appends requests to the outbox, which a
 * sender thread drains in order through sendRequest; a separate heartbeat thread sends heartbeats
 * directly while the session is active. Each send posts the request's name-value pairs as a form
 * to the path ROUTES gives for its code. A 200 body becomes a ServerResponse whose type
 * toResponseType derives from that code, and it is passed to every registered Listener. Both
 * threads start when the instance is first created.
 */
package net.nordeto.mobile.android.core.remote.client;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.nordeto.mobile.android.core.remote.Listener;
import net.nordeto.mobile.android.core.request.Request;
import net.nordeto.mobile.android.core.response.ServerResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 可重用请求客户端
 * 基于队列实现，按请求进入队列的先后顺序发送,
 * 服务端的返回通知已注册的listener。
 */
public class ServerClient {
    static final String TAG = ServerClient.class.getSimpleName();
    /**
     * Maps each request code to its server path, which sendRequest appends to the base URL.
     */
    private static final HashMap ROUTES = new HashMap();
    private static ServerClient instance;
    /**
     * Shared with SenderTask and used as its monitor: enqueue notifies it, and the sender waits on
     * it while it is empty.
     */
    final LinkedList outbox = new LinkedList();
    /**
     * Also serves as the monitor that HeartbeatTask waits on while the session is inactive.
     */
    final Thread heartbeatThread = new Thread(new HeartbeatTask(this));
    /**
     * Copy-on-write, so notifyListeners iterates a snapshot and listeners may add or remove
     * themselves during a callback.
     */
    private final List listeners = new CopyOnWriteArrayList();
    /**
     * Written by the heartbeat thread; wakeHeartbeatThread skips the notify while it is true.
     */
    boolean connected = false;

    static {
        ROUTES.put((short) 101, "/json/statistics");
        ROUTES.put((short) 102, "/json/token");
        ROUTES.put((short) 103, "/json/hb");
        ROUTES.put((short) 1, "/json/connect");
        ROUTES.put((short) 104, "/json/say");
        ROUTES.put((short) 106, "/json/typing");
        ROUTES.put((short) -1, "/json/disconnect");
        ROUTES.put((short) 107, "/json/location");
        ROUTES.put((short) 108, "/json/distance");
    }

    /**
     * Private, so the two threads start once, when getInstance first builds the client.
     */
    private ServerClient() {
        Thread sender = new Thread(new SenderTask(this));
        sender.start();
        this.heartbeatThread.start();
    }

    public static ServerClient getInstance() {
        if (instance == null) {
            synchronized (ServerClient.class) {
                if (instance == null) {
                    instance = new ServerClient();
                }
            }
        }
        return instance;
    }

    /**
     * Translates request codes to response types; for example, request 104 gives response 103 and
     * request 1 gives 102. Codes outside the switch return null.
     */
    private ServerResponse toResponseType(short msgType) {
        ServerResponse response = null;
        switch (msgType) {
            case -1:
                response = new ServerResponse(-1);
                break;
            case 101:
                response = new ServerResponse(100);
                break;
            case 102:
                response = new ServerResponse(101);
                break;
            case 103:
                response = new ServerResponse(105);
                break;
            case 104:
                response = new ServerResponse(103);
                break;
            case 1:
                response = new ServerResponse(102);
                break;
            case 106:
                response = new ServerResponse(106);
                break;
            case 107:
                response = new ServerResponse(107);
                break;
            case 108:
                response = new ServerResponse(108);
                break;
        }
        return response;
    }

    private void notifyListeners(ServerResponse response) {
        for (Object listener : listeners) {
            ((Listener) listener).onMessage(response);
        }
    }

    /**
     * Builds a new HTTP client for each call, with a 10 second connect timeout and a 16 second
     * read timeout. The base URL comes from the chat.server system property and falls back to a
     * built-in default.
     */
    final void sendRequest(Request request) throws IOException {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 16000);
        String path = System.getProperty("chat.server", "http://chat-server.example") + ROUTES.get(request.getCode());
        HttpPost post = new HttpPost(path);
        List pairs = request.toNameValuePairs();
        // the query string carries the access token, so only the request code is logged
        Log.d(TAG, "Request to Server:" + request.getCode());
        post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
        HttpClient client = new DefaultHttpClient(httpParams);
        HttpResponse response = client.execute(post);
        int responseCode = response.getStatusLine().getStatusCode();
        // Any status other than 200 becomes an IOException, which SenderTask treats as a failed
        // send and retries.
        if (responseCode == 200) {
            String responseBody = EntityUtils.toString(response.getEntity());
            Log.w(TAG, "server response:" + responseBody);
            ServerResponse srvResp = toResponseType(request.getCode());
            srvResp.setBody(responseBody);
            // Listeners run on the calling thread, so the sender or heartbeat thread blocks until
            // they return.
            notifyListeners(srvResp);
        } else {
            throw new IOException("server error,response code:" + responseCode);
        }
    }

    final void wakeHeartbeatThread() {
        // Notifies only while the heartbeat thread has marked itself disconnected, so an active
        // loop is left alone.
        if (!connected) {
            synchronized (heartbeatThread) {
                heartbeatThread.notify();
            }
        }
    }

    public void addListener(Listener listener) {
        // Duplicates are ignored, so each listener is called at most once per response.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void enqueue(Request request) {
        Log.d(TAG, "adding new request:" + request.getCode());
        synchronized (outbox) {
            outbox.addLast(request);
            // Wakes the sender thread if it is waiting on an empty outbox.
            outbox.notify();
            Log.d(TAG, "add new request done, notify thread.");
        }
    }
}
