// Stand-in for the OpenTok Android SDK (not available here).
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public Publisher(Context context, String name, boolean audioTrack, boolean videoTrack) {
        super(context, name, audioTrack, videoTrack);
    }
}
