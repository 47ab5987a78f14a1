// Stand-in for the OpenTok Android SDK (not available here): a stream that a session published.
package com.opentok.android;

public class Stream {
    final Connection connection;
    final PublisherKit publisher;
    private final String mName;
    private final int mVideoWidth;
    private final int mVideoHeight;

    Stream(Connection connection, PublisherKit publisher, String name, int videoWidth, int videoHeight) {
        this.connection = connection;
        this.publisher = publisher;
        mName = name;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public String getName() {
        return mName;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }
}
