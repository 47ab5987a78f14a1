// Stand-in for the OpenTok Android SDK (not available here): one session's connection to its room.
package com.opentok.android;

public class Connection {
    private final String mConnectionId;
    private final String mData;

    Connection(String connectionId, String data) {
        mConnectionId = connectionId;
        mData = data;
    }

    public String getConnectionId() {
        return mConnectionId;
    }

    /** The connection data that the session token carried, URL-encoded. */
    public String getData() {
        return mData;
    }
}
