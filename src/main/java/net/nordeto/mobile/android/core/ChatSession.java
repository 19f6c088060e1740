/*
 * Holds process-wide chat state in one shared instance: the user key saved in SharedPreferences,
 * location fields, the chat mode, the link state with the time it last changed, and two message
 * lists. addMessage feeds both the bounded recent list and the pending list under one lock, and
 * takeRecentMessages and takePendingMessages copy them out under that lock for the UI. The link
 * state is a short code (-1 unset, 0 offline, 1 online, 2 pending, 3 closing), and each state
 * setter stamps it with the current time for isStalled to read. Send and heartbeat timestamps
 * drive the timeout checks.
 */
package net.nordeto.mobile.android.core;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.nordeto.mobile.android.core.model.ChatMessage;

public final class ChatSession {
    private static final String TAG = ChatSession.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null; restore only refreshes the
     * user key on this same object.
     */
    private static ChatSession INSTANCE = new ChatSession();
    private String city;
    private double latitude;
    private double longitude;
    private String country;
    private byte chatMode = 0; //聊天模式
    private String userKey = ""; //客户端访问凭证
    private short connectionState = -1; //基于服务端的链路状态
    private long stateChangeTime = 0l; //上次状态改变的时间
    private long lastSendTime = 0l; //上次发送消息的时间
    /**
     * Guards both message lists only; the counters and other fields are read and written outside
     * it.
     */
    private final Object lock = new Object();
    /**
     * Keeps at most 300 messages, oldest first; addMessage drops from the head once the size
     * passes 300.
     */
    private final LinkedList recentMessages = new LinkedList();
    /**
     * Messages added since the list was last emptied, with no size bound.
     */
    private final LinkedList pendingMessages = new LinkedList();
    /**
     * Counts every added message and is not trimmed with the list, so getMessageCount caps the
     * value it reports at 300.
     */
    private int messageCount = 0;
    /**
     * Counts only messages added while chatMode is not 3.
     */
    private int newMessageCount = 0;
    private long heartbeatTime = 0l;

    private ChatSession() {
    }

    public static ChatSession getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the saved user key into the shared instance and returns it; when no key is stored it
     * becomes the empty string.
     */
    public static ChatSession restore(final SharedPreferences sharedPreferences) {
        INSTANCE.loadUserKey(sharedPreferences);
        return INSTANCE;
    }

    /**
     * Returns a copy of the recent list, so the caller can iterate it while other threads keep
     * adding.
     */
    public List takeRecentMessages() {
        List<ChatMessage> recentMessages4ui = new ArrayList<ChatMessage>();
        synchronized (lock) {
            recentMessages4ui.addAll(recentMessages);
            pendingMessages.clear();
        }
        return recentMessages4ui;
    }

    /**
     * Copies and empties the pending list inside the same lock addMessage uses, so no message can
     * be added between the copy and the clear.
     */
    public List takePendingMessages() {
        List<ChatMessage> newMessages4ui = new ArrayList<ChatMessage>();
        synchronized (lock) {
            newMessages4ui.addAll(pendingMessages);
            pendingMessages.clear();
        }
        return newMessages4ui;
    }

    public int getMessageCount() {
        // Example: after 350 additions this returns 300, matching the recent list's bound.
        return messageCount > 300 ? 300 : messageCount;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void resetNewMessageCount() {
        newMessageCount = 0;
    }

    public void resetMessageCount() {
        messageCount = 0;
    }

    /**
     * Empties only the recent list and zeroes both counters; the pending list keeps its contents.
     */
    public void clearMessages() {
        synchronized (lock) {
            recentMessages.clear();
        }
        resetNewMessageCount();
        resetMessageCount();
    }

    public void setChatMode(byte chatMode) {
        this.chatMode = chatMode;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    /**
     * Null or empty keys are ignored, leaving both the field and the stored value unchanged;
     * commit writes synchronously.
     */
    public void saveUserKey(SharedPreferences sharedPreferences, String userKey) {
        if (userKey == null || userKey.length() <= 0) return;
        this.userKey = userKey;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userKey", userKey);
        editor.commit();
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void addMessages(Collection cm) {
        for (Object m : cm) {
            addMessage((ChatMessage) m);
        }
    }

    public void addMessage(ChatMessage cm) {
        synchronized (lock) {
            recentMessages.add(cm);
            pendingMessages.add(cm);
            // Trims from the head so the list never exceeds 300; adding a 301st message removes
            // the oldest one.
            while (recentMessages.size() > 300) {
                recentMessages.removeFirst();
            }
        }
        messageCount++;
        if (chatMode != 3) {
            newMessageCount++;
        }
    }

    /**
     * Records when the state changed so isStalled can measure how long a pending state has lasted.
     */
    public void setConnectionState(short state) {
        this.connectionState = state;
        this.stateChangeTime = System.currentTimeMillis();
    }

    public String getUserKey() {
        return userKey;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Overwrites the in-memory key even when nothing is stored, leaving it empty in that case.
     */
    public void loadUserKey(SharedPreferences sharedPreferences) {
        userKey = sharedPreferences.getString("userKey", "");
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * 准备就绪,离线聊天状态
     */
    public boolean isOffline() {
        return this.connectionState == 0;
    }

    public boolean isOnline() {
        return 1 == this.connectionState;
    }

    /**
     * 链路建立中状态
     */
    public boolean isPending() {
        return 2 == this.connectionState;
    }

    public boolean isClosing() {
        return 3 == this.connectionState;
    }

    /**
     * 未选链接类型下
     */
    public boolean isNotConnected() {
        return -1 == this.connectionState;
    }

    public void setOnline() {
        this.connectionState = 1;
        this.stateChangeTime = System.currentTimeMillis();
    }

    public void setUnset() {
        this.connectionState = -1;
        this.stateChangeTime = System.currentTimeMillis();
    }

    public void setClosing() {
        this.connectionState = 3;
        this.stateChangeTime = System.currentTimeMillis();
    }

    public void setPending() {
        this.connectionState = 2;
        this.stateChangeTime = System.currentTimeMillis();
    }

    public boolean isDisconnected() {
        return -1 == this.connectionState;
    }

    public boolean isActive() {
        // True for online, pending and closing (1, 2, 3); false for offline 0 and unset -1.
        return this.connectionState > 0;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasCityAndCountry() {
        return city != null && country != null;
    }

    public boolean hasLocation() {
        // A coordinate of exactly 0 counts as unset, so a point on the equator or the prime
        // meridian reports false.
        return latitude != 0 && longitude != 0;
    }

    public boolean isSendTimeout() {
        // True once more than 10 seconds have passed since the last send; while lastSendTime is
        // still 0 this is always true.
        return (System.currentTimeMillis() - this.lastSendTime) > 10000L;
    }

    public boolean isChatModeNormal() {
        return this.chatMode == 0;
    }

    public boolean isStalled() {
        // Stalled means the link has stayed pending for more than 20 seconds; every other state
        // returns false.
        return 2 == this.connectionState && (System.currentTimeMillis() - this.stateChangeTime) > 20000L;
    }

    /**
     * 更新心跳更新时间
     */
    public void markHeartbeat() {
        this.heartbeatTime = System.currentTimeMillis();
    }

    /**
     * 距上次心跳超过2秒
     */
    public boolean isHeartbeatDue() {
        return (System.currentTimeMillis() - this.heartbeatTime) > 2000L;
    }

    public boolean isIdleLongTime() {
        long now = System.currentTimeMillis();
        // Idle only when both the last heartbeat and the last send are more than 20 seconds old.
        return now - heartbeatTime > 20000L && now - this.lastSendTime > 20000L;
    }
}
