// Stand-in for the OpenTok Android SDK (not available here): the own camera and microphone sent to the room.
package com.opentok.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final String name;
    PublisherListener listener;
    BaseVideoCapturer capturer;
    BaseVideoRenderer renderer;
    Stream stream;
    final List<SubscriberKit> subscribers = new CopyOnWriteArrayList<>();
    private boolean mPublishVideo;
    private boolean mPublishAudio;

    protected PublisherKit(Context context, String name, boolean audioTrack, boolean videoTrack) {
        this.name = name;
        mPublishAudio = audioTrack;
        mPublishVideo = videoTrack;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public void setCapturer(BaseVideoCapturer capturer) {
        this.capturer = capturer;
        capturer.publisher = this;
    }

    public void setRenderer(BaseVideoRenderer renderer) {
        this.renderer = renderer;
    }

    public void setStyle(String style, String value) {
        if (renderer != null)
            renderer.setStyle(style, value);
    }

    public Stream getStream() {
        return stream;
    }

    public boolean getPublishAudio() {
        return mPublishAudio;
    }

    /** The subscribers see the video turned off or on. */
    public void setPublishVideo(boolean publishVideo) {
        if (mPublishVideo == publishVideo)
            return;
        mPublishVideo = publishVideo;
        for (SubscriberKit subscriber : subscribers)
            subscriber.videoChanged(publishVideo);
    }

    /**
     * In this stub the flag is only stored and returned, and no audio reaches any subscriber,
     * unlike the SDK, where turning it off stops sending the publisher's audio to its subscribers.
     */
    public void setPublishAudio(boolean publishAudio) {
        mPublishAudio = publishAudio;
    }

    void deliver(BaseVideoRenderer.Frame frame) {
        if (renderer != null)
            renderer.onFrame(frame);
        if (!mPublishVideo)
            return;
        for (SubscriberKit subscriber : subscribers)
            subscriber.frame(frame);
    }
}
