/*
 * Serializable chat message holding a type, text and creation time, with a formatted date string
 * for display and a readable toString for logs.
 */
package net.nordeto.mobile.android.core.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage implements Serializable {
    /**
     * Static, so one formatter is created per class load and used by every message.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int conversationId;
    private short msgType;
    private String text;
    private Date date;

    public ChatMessage() {
    }

    /**
     * Only types 1 and 2 are kept; any other value, such as 5, is stored as 0. The date is set to
     * the moment of construction.
     */
    public ChatMessage(short msgType, String text) {
        switch (msgType) {
            case 1:
                this.msgType = 1;
                break;
            case 2:
                this.msgType = 2;
                break;
            default:
                this.msgType = 0;
        }
        this.text = text;
        this.date = new Date();
    }

    public short getMsgType() {
        return msgType;
    }

    public String getText() {
        return this.text;
    }

    public String getFormattedDate() {
        // Messages built with the no-argument constructor have no date and yield an empty string.
        return this.date == null ? "" : dateFormat.format(this.date);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ChatMessage");
        sb.append("{conversationId=").append(conversationId);
        sb.append(", msgType=").append(msgType);
        sb.append(", mesText='").append(text).append('\'');
        sb.append(", date=").append(date);
        sb.append('}');
        return sb.toString();
    }
}
