// Stand-in for the OpenTok Android SDK (not available here): another participant's stream received.
package com.opentok.android;

import android.content.Context;

public class SubscriberKit {
    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        /**
         * This stub never calls this or onVideoDisableWarningLifted, unlike the SDK, which calls
         * them when poor stream quality nears turning the video off and when it recovers.
         */
        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Stream mStream;
    Session session;
    BaseVideoRenderer renderer;
    private VideoListener mVideoListener;
    private boolean mVideoDataReceived = false;

    protected SubscriberKit(Context context, Stream stream) {
        mStream = stream;
    }

    public Stream getStream() {
        return mStream;
    }

    public void setRenderer(BaseVideoRenderer renderer) {
        this.renderer = renderer;
    }

    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    void frame(BaseVideoRenderer.Frame frame) {
        if (session == null || session.paused || renderer == null)
            return;
        renderer.onFrame(frame);
        if (!mVideoDataReceived && mVideoListener != null) {
            mVideoDataReceived = true;
            session.post(() -> mVideoListener.onVideoDataReceived(this));
        }
    }

    void videoChanged(boolean enabled) {
        if (renderer != null)
            renderer.onVideoPropertiesChanged(enabled);
        if (mVideoListener != null)
            session.post(() -> {
                if (enabled)
                    mVideoListener.onVideoEnabled(this, "publishVideo");
                else
                    mVideoListener.onVideoDisabled(this, "publishVideo");
            });
    }
}
