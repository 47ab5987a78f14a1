package com.velrarel.libconnect.api;

import java.util.Date;

/**
 * samePersonAsPrevious is never set by the constructors and starts false.
 */
public class ChatMessage {
    // Whether the previous message was from the same author
    public boolean samePersonAsPrevious;
    // Whether you authored this message
    public boolean mine;
    // Name of the author
    public String from;
    public String text;
    // Unix timestamp in milliseconds when this message was generated
    public long timestamp;

    public ChatMessage(boolean mine, String from, String text, long timestamp) {
        this.mine = mine;
        this.from = from;
        this.text = text;
        this.timestamp = timestamp;
    }

    /**
     * Stamps the message with the current time in milliseconds.
     */
    public ChatMessage(boolean mine, String from, String text) {
        this(mine, from, text, new Date().getTime());
    }
}
