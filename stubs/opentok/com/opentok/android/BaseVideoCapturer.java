// Stand-in for the OpenTok Android SDK (not available here): a video source of a publisher.
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseVideoCapturer {
    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
        public int expectedDelay;
    }

    PublisherKit publisher;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Takes one NV21 camera image (Y plane, then interleaved V and U) and hands it on in I420 to
     * the publisher's renderer and to every subscriber of its stream.
     */
    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        int ySize = width * height;
        int uvStride = (width + 1) / 2;
        int uvSize = uvStride * ((height + 1) / 2);
        byte[] i420 = new byte[ySize + 2 * uvSize];
        System.arraycopy(data, 0, i420, 0, ySize);
        for (int i = 0; i < uvSize; i++) {
            i420[ySize + i] = data[ySize + 2 * i + 1];
            i420[ySize + uvSize + i] = data[ySize + 2 * i];
        }
        if (publisher != null)
            publisher.deliver(new BaseVideoRenderer.Frame(ByteBuffer.wrap(i420), width, height, width, uvStride));
    }
}
