/*
 * Bridges one video stream from the SDK into a shared VideosGLRenderer. Each frame, and each
 * change to whether video is enabled, goes to the renderer with mStream, and the GLSurfaceView is
 * then asked to redraw, so the drawing happens later on its GL thread.
 */
package com.velrarel.libconnect;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.velrarel.libconnect.gl.VideosGLRenderer;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Stream;

public class CustomVideoRenderer extends BaseVideoRenderer {
    private VideosGLRenderer mVideosRenderer;
    private GLSurfaceView mGLSurfaceView;
    private Context mContext;
    /**
     * Passed with every frame and video change; after setStream, later calls pass the new stream.
     */
    private Stream mStream;

    public CustomVideoRenderer(Context context, GLSurfaceView surfaceView, VideosGLRenderer renderer, Stream stream) {
        mContext = context;
        mGLSurfaceView = surfaceView;
        mVideosRenderer = renderer;
        mStream = stream;
    }
    public Stream getStream() {
        return mStream;
    }
    public void setStream(Stream stream) {
        mStream = stream;
    }
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onFrame(Frame frame) {

        mVideosRenderer.displayFrame(mStream, frame);
        mGLSurfaceView.requestRender();
    }

    @Override
    public void setStyle(String style, String value) {

    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
        // The renderer is told whether video is disabled, hence the negated flag.
        mVideosRenderer.disableVideo(mStream, !videoEnabled);
        mGLSurfaceView.requestRender();
    }

    @Override
    public View getView() {
        return mGLSurfaceView;
    }
}
