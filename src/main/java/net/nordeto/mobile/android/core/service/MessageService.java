/*
 * Receives ServerResponse objects through onMessage and queues them; one MessageDispatcher thread,
 * started in onCreate, takes them in arrival order and routes each by its integer type to a
 * handler. Handlers parse the JSON body, update the ChatSession and store chat messages in it,
 * broadcast a Serializable event or a MessagesResponse to the UI in an intent, and post
 * notifications; some also enqueue a new Request on the ServerClient. The queue, guarded by its
 * own monitor, and the running flag are the state shared with the dispatcher thread. onCreate
 * restores the session before registering as listener, and onDestroy unregisters before stopping
 * the dispatcher.
 */
package net.nordeto.mobile.android.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import java.io.Serializable;
import java.util.LinkedList;

import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.activity.MoChatActivity;
import net.nordeto.mobile.android.core.ChatSession;
import net.nordeto.mobile.android.core.model.ChatMessage;
import net.nordeto.mobile.android.core.remote.Listener;
import net.nordeto.mobile.android.core.remote.client.ServerClient;
import net.nordeto.mobile.android.core.request.Request;
import net.nordeto.mobile.android.core.response.ConnectedEvent;
import net.nordeto.mobile.android.core.response.DisconnectedEvent;
import net.nordeto.mobile.android.core.response.HeartbeatEvent;
import net.nordeto.mobile.android.core.response.MessagesResponse;
import net.nordeto.mobile.android.core.response.ServerResponse;
import net.nordeto.mobile.android.core.response.StatisticsEvent;
import net.nordeto.mobile.android.core.response.TokenEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * presentation layer for UI
 */
public class MessageService extends Service implements Listener {

  static final String TAG = MessageService.class.getSimpleName();
  /**
   * FIFO of ServerResponse objects: onMessage appends at the tail and the dispatcher removes from
   * the head, both while holding this list's monitor. The dispatcher also runs dispatchResponse
   * under that monitor, so onMessage blocks until the current handler returns.
   */
  final LinkedList messageQueue = new LinkedList();
  /**
   * Read by the dispatcher thread without synchronization, so volatile.
   */
  volatile boolean running = true;
  private NotificationManager notificationManager;
  private ServerClient connection;
  private ChatSession session;

  /**
   * ServerClient is obtained at construction; session stays null until onCreate, so responses
   * must not be dispatched earlier.
   */
  public MessageService() {
    connection = ServerClient.getInstance();
  }

  /**
   * Receivers must match this exact action string and read the payload from the "__MESSAGE__"
   * extra; the payload travels by serialization, so it must be Serializable.
   */
  private void broadcastMessage(final Serializable message) {
    Log.d(TAG, "broadcasting message to UI:" + message);
    Intent intent = new Intent();
    intent.setAction("__message_from_Server__");
    intent.putExtra("__MESSAGE__", message);
    sendBroadcast(intent);
  }

  /**
   * Throttles notifications. In normal chat mode one is shown only when the session says a
   * heartbeat is due; in other modes, only after the session reports a long idle time. Each shown
   * notification is followed by markHeartbeat.
   */
  private void notifyUser(final String text) {
    if (session.isChatModeNormal()) {
      if (session.isHeartbeatDue()) {
        showNotification(text);
        session.markHeartbeat();
      }
    } else {
      if (session.isIdleLongTime()) {
        showNotification(text);
        session.markHeartbeat();
      }
    }
  }

  private void storeMessage(final ChatMessage message) {
    session.addMessage(message);
  }

  /**
   * save all messages for restoring UI
   */
  private void storeMessages(final MessagesResponse message) {
    // Adds the batch to the session, then empties the response's own list in place.
    session.addMessages(message.getMessages());
    message.getMessages().clear();
  }

  /**
   * parse all the receive messages and notify UI.
   */
  private void parseNewMessages(final JSONArray array) {

    // Each element must be an object with a string "c"; the first element that fails stops the
    // loop, but messages parsed before it are still stored and broadcast. For example, with three
    // elements where the second lacks "c", only the first is kept. notifyUser runs once per
    // message, so its throttle decides how many notifications appear. An empty array stores and
    // broadcasts nothing.
    int len = array.length();
    if (len > 0) {
      MessagesResponse msgResponse = new MessagesResponse();
      ChatMessage message;
      JSONObject obj;
      String text;
      for (int i = 0; i < len; i++) {
        try {
          obj = array.getJSONObject(i);
          text = obj.getString("c");
          message = new ChatMessage((short) 2, text);
          Log.d(TAG, "parsing message to UI:" + message);
          msgResponse.getMessages().add(message);
          notifyUser(message.getText());
        } catch (JSONException e) {
          Log.w(TAG, "error while handling parseNewMessage json data.", e);
          break;
        }
      }// end of for
      // save all messages
      storeMessages(msgResponse);
      broadcastMessage(msgResponse);
    }// end of if

  }

  /**
   * Unlike showDisconnected, this goes through notifyUser, so its notification is throttled.
   */
  private void showDisconnectNotice() {
    String disconnect = getString(R.string.mo_chat_message_disconnect);
    ChatMessage message = new ChatMessage((short) 0, disconnect);
    storeMessage(message);
    broadcastMessage(new DisconnectedEvent());
    notifyUser(message.getText());
  }

  /**
   * Every call uses id 0, so each notification replaces the previous one. Sound, lights and a
   * green LED blinking 300 ms on and 1000 ms off are set in every case. Ticker, icon, title, text
   * and the tap intent that opens MoChatActivity are added only in normal chat mode.
   */
  private void showNotification(final String msg) {

    Notification notification = new Notification();
    Intent notificationIntent = new Intent(this, MoChatActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_LIGHTS;
    notification.ledARGB = Color.GREEN;
    notification.ledOnMS = 300; // Set led blink
    notification.ledOffMS = 1000; // Set led blink
    notification.flags |= Notification.FLAG_SHOW_LIGHTS;

    if (session.isChatModeNormal()) {
      notification.tickerText = getText(R.string.notification_ticker_text);
      notification.icon = R.drawable.icon_notifaction;
      notification.extras.putCharSequence(Notification.EXTRA_TITLE, getText(R.string.notification_title_text));
      notification.extras.putCharSequence(Notification.EXTRA_TEXT, msg);
      notification.contentIntent = contentIntent;
    }

    notificationManager.notify(0, notification);
  }

  /**
   * Runs on the dispatcher thread, and types not listed are ignored. Type 107 does not read the
   * body but answers with a request of code 108, and type 108 is routed to handleDistanceResponse.
   */
  void dispatchResponse(final ServerResponse response) {
    Log.d(TAG, "handle response data:" + response.getBody());
    switch (response.getType()) {
      case 102:
        handleConnectResponse(response);
        break;
      case 101:
        handleTokenResponse(response);
        break;
      case 105:
        handleHeartbeatResponse(response);
        break;
      case -1:
        handleDisconnectResponse(response);
        break;
      case 103:
        handleSaySentResponse(response);
        break;
      case 100:
        handleStatisticsResponse(response);
        break;
      case 107:
        sendDistanceRequest(response);
        break;
      case 108:
        handleDistanceResponse(response);
        break;
      default:
        break;
    }
  }

  /**
   * Calls showNotification directly, skipping the notifyUser throttle.
   */
  private void showDisconnected() {
    String disconnect = getString(R.string.mo_chat_message_disconnected);
    ChatMessage message = new ChatMessage((short) 0, disconnect);
    storeMessage(message);
    broadcastMessage(new DisconnectedEvent());
    showNotification(message.getText());
  }

  /**
   * A missing or non-boolean "connect" value is logged as a JSONException and leaves connected
   * false, so the session is untouched.
   */
  private void handleConnectResponse(final ServerResponse response) {
    JSONTokener json = new JSONTokener(response.getBody());
    boolean connected = false;
    try {
      JSONObject jobj = (JSONObject) json.nextValue();
      connected = jobj.getBoolean("connect");
    } catch (JSONException e) {
      Log.w(TAG, "error while parsing handleConnectResponse json data.", e);
    }

    if (connected) {
      session.setOnline();
      showConnected();
    }
  }

  private void showConnected() {
    String connected = getString(R.string.mo_chat_message_connected);
    ChatMessage message = new ChatMessage((short) 0, connected);
    storeMessage(message);
    broadcastMessage(new ConnectedEvent());
    notifyUser(message.getText());
  }

  /**
   * Only a non-empty token changes anything: the connection state is set to 0, the token is saved
   * in the private "application" preferences and a TokenEvent is broadcast.
   */
  private void handleTokenResponse(final ServerResponse response) {
    JSONTokener json = new JSONTokener(response.getBody());
    String token = null;
    try {
      JSONObject jobj = (JSONObject) json.nextValue();
      token = jobj.getString("token");
    } catch (JSONException e) {
      Log.w(TAG, "error while parsing handleTokenResponse json data.", e);
    }

    if (token != null && token.length() > 0) {
      session.setConnectionState((short) 0);
      session.saveUserKey(getSharedPreferences("application", MODE_PRIVATE), token);
      broadcastMessage(new TokenEvent());
    }
  }

  /**
   * Reads the nested object "s" and its ints "a" and "c" as the online and chatting counts; if any
   * of them is missing, nothing is broadcast.
   */
  private void handleStatisticsResponse(final ServerResponse response) {
    JSONTokener json = new JSONTokener(response.getBody());
    try {
      JSONObject jobj = (JSONObject) json.nextValue();
      jobj = jobj.getJSONObject("s");
      int online = jobj.getInt("a");
      int chatting = jobj.getInt("c");
      broadcastMessage(new StatisticsEvent(online, chatting));
    } catch (JSONException e) {
      Log.w(TAG, "error while parsing handleStatisticsResponse json data.", e);
    }
  }

  /**
   * replaceAll treats "%" as a literal in the regex, so every "%" in the template becomes the
   * distance; for example, 2.5 gives "2.5". A distance of zero or less, or a session that is not
   * online, adds no message.
   */
  private void handleDistanceResponse(final ServerResponse response) {
    JSONTokener json = new JSONTokener(response.getBody());
    double dist = 0;
    try {
      JSONObject jobj = (JSONObject) json.nextValue();
      dist = jobj.getDouble("distance");

      if (dist > 0 && session.isOnline()) {
        MessagesResponse msgResponse = new MessagesResponse();
        String text = getString(R.string.mo_chat_message_distance);
        text = text.replaceAll("%", "" + dist);
        ChatMessage message = new ChatMessage((short) 0, text);
        msgResponse.getMessages().add(message);
        storeMessages(msgResponse);
        broadcastMessage(msgResponse);
      }
    } catch (JSONException e) {
      Log.w(TAG, "error while parsing handleDistanceResponse json data.", e);
    }
  }

  /**
   * The incoming body is not read; the request carries only the stored user key.
   */
  private void sendDistanceRequest(final ServerResponse response) {
    Request request = new Request((short) 108);
    request.put("_token_id_", session.getUserKey());
    connection.enqueue(request);
  }

  private void handleSaySentResponse(final ServerResponse response) {
    JSONTokener json = new JSONTokener(response.getBody());
    int sayId = 0;
    try {
      JSONObject jobj = (JSONObject) json.nextValue();
      sayId = jobj.getInt("say");
    } catch (JSONException e) {
      Log.w(TAG, "error while parsing handleSaySentResponse json data.", e);
    }
  }

  /**
   * The fields "pt", "conn", "pol" and "msgs" are all required; if one is missing, the
   * JSONException drops the whole heartbeat, including its messages.
   */
  private void handleHeartbeatResponse(final ServerResponse response) {
    JSONTokener json = new JSONTokener(response.getBody());
    try {
      JSONObject jobj = (JSONObject) json.nextValue();
      jobj = jobj.getJSONObject("hb");
      boolean partnerTyping = jobj.getBoolean("pt");
      boolean paired = jobj.getBoolean("conn");
      boolean partnerSilent = jobj.getBoolean("pol");
      JSONArray array = jobj.getJSONArray("msgs");
      // The branches are exclusive: pending goes online first, then the poll warning, then the
      // typing event; new messages are parsed in every connected case.
      if (paired) {
        if (session.isPending()) {
          session.setOnline();
          showConnected();
        } else if (session.isOnline() && partnerSilent) { // peer seems offline
          ChatMessage message = new ChatMessage((short) 0, getString(R.string.mo_chat_message_seems_offline));
          MessagesResponse msgResponse = new MessagesResponse();
          msgResponse.getMessages().add(message);
          storeMessages(msgResponse);
          broadcastMessage(msgResponse);
        } else if (partnerTyping) {
          broadcastMessage(new HeartbeatEvent());
        }
        parseNewMessages(array);

      } else {// server disconnect me
        if (session.isPending()) {
          // While the session is still pending, an unpaired heartbeat resends a request of code 1
          // with the user key.
          Request request = new Request((short) 1);
          request.put("_token_id_", session.getUserKey());
          connection.enqueue(request);
          Log.w(TAG, "fail to connect, send connect request again ... ");
        }

        // Parsed before the disconnect notice, so leftover messages are stored ahead of it.
        parseNewMessages(array); // maybe some messages left

        if (session.isOnline() || session.isClosing()) {
          session.setUnset();
          showDisconnected();
          Log.w(TAG, "Disconnected. Notify UI.");
        }
      }

    } catch (JSONException e) {
      Log.w(TAG, "error while parsing handleHeartbeatResponse json data.", e);
    }
  }

  /**
   * Only an explicit true "disconnect" resets the session; a parse failure is logged and changes
   * nothing.
   */
  private void handleDisconnectResponse(final ServerResponse response) {
    JSONTokener json = new JSONTokener(response.getBody());
    boolean disconnected = false;
    try {
      JSONObject jobj = (JSONObject) json.nextValue();
      disconnected = jobj.getBoolean("disconnect");
    } catch (JSONException e) {
      Log.w(TAG, "error while parsing handleDisconnectResponse json data.", e);
    }

    if (disconnected) {
      session.setUnset();
      showDisconnectNotice();
    }
  }

  /**
   * Does no handling on the caller's thread: it only appends and wakes the single dispatcher
   * waiting on the queue.
   */
  @Override
  public void onMessage(final ServerResponse response) {
    synchronized (messageQueue) {
      messageQueue.addLast(response);
      messageQueue.notify();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind to this service.
    return null;
  }

  @Override
  public void onCreate() {
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Must come before addListener, or a response could reach handlers while session is null.
    session = ChatSession.restore(getSharedPreferences("application", MODE_PRIVATE));

    connection.addListener(this);

    // Each onCreate starts one dispatcher thread, which runs until onDestroy clears running.
    MessageDispatcher dispatcher = new MessageDispatcher(this);
    new Thread(dispatcher).start();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering first stops new responses; any that are still queued once running is false are
    // not dispatched.
    connection.removeListener(this);
    // Wakes a dispatcher that waits on an empty queue, so that it sees the stop.
    running = false;
    synchronized (messageQueue) {
      messageQueue.notify();
    }
  }
}
