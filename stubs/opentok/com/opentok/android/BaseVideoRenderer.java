// Stand-in for the OpenTok Android SDK (not available here): what a publisher or subscriber draws with.
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    /** A video frame in planar I420: the Y plane, then U, then V. */
    public static class Frame {
        private final ByteBuffer mBuffer;
        private final int mWidth;
        private final int mHeight;
        private final int mYstride;
        private final int mUvStride;

        Frame(ByteBuffer buffer, int width, int height, int yStride, int uvStride) {
            mBuffer = buffer;
            mWidth = width;
            mHeight = height;
            mYstride = yStride;
            mUvStride = uvStride;
        }

        public ByteBuffer getBuffer() {
            return mBuffer.duplicate();
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getYstride() {
            return mYstride;
        }

        public int getUvStride() {
            return mUvStride;
        }
    }

    public abstract void onFrame(Frame frame);

    public abstract void setStyle(String style, String value);

    public abstract void onVideoPropertiesChanged(boolean videoEnabled);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();
}
