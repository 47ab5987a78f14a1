/*
 * Keeps one Video record per stream and draws them all into one GL surface. The add, remove and
 * layouter methods change the stream lists under the renderer's lock and call relayout. relayout
 * has the VideoLayouter place each stream through a callback, keeps each old rectangle as the
 * start of a slide, notifies the listener and requests a render. displayFrame stores each frame's
 * bytes under the Video's own lock. onDrawFrame sorts the visible Videos by priority, slides each
 * toward its new rectangle and draws its planes through three textures and the shader, or draws a
 * dark tile; it relies on the program and buffers that onSurfaceCreated builds.
 */
package com.velrarel.libconnect.gl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Stream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws every stream of the room in one GLSurfaceView, where the current VideoLayouter puts it.
 * Frames arrive on the SDK's thread and are drawn on the GL thread.
 */
public class VideosGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Called from inside relayout, on whichever thread triggered it and with the renderer's lock
     * held; only changes of visibility or on-screen size are reported.
     */
    public interface OnVideoLayoutChanged {
        void onVideoSizeOnScreenChanged(Stream stream, int width, int height);

        void onVideoVisibilityChanged(Stream stream, boolean visible);
    }

    /**
     * Length of a slide; onDrawFrame turns elapsed time into a fraction of it, capped at 1.
     */
    private static final int ANIMATION_MS = 300;

    // the pictures share TextRenderer's vertex shader (aPosition, aTextureCoord)
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D Ytex, Utex, Vtex;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  float y = 1.1643 * (texture2D(Ytex, vTextureCoord).r - 0.0625);\n"
            + "  float u = texture2D(Utex, vTextureCoord).r - 0.5;\n"
            + "  float v = texture2D(Vtex, vTextureCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);\n"
            + "}\n";

    /** What is known of one stream: where it is laid out, and its newest frame. */
    private static class Video {
        final Stream stream;
        /**
         * Set only by the layouter callback. relayout clears it first, so a stream the layouter
         * does not mention becomes hidden.
         */
        boolean visible;
        boolean controls;
        /**
         * Higher is drawn on top and wins in getStreamAt where frames overlap.
         */
        int priority;
        final Rect frame = new Rect();
        final Rect from = new Rect();
        long animationStart;
        boolean disabled;

        // newest frame (planar I420), written on the SDK's thread
        byte[] data;
        /**
         * These describe data: a Y plane of yStride * height bytes, then U and V planes of
         * uvStride * ((height + 1) / 2) bytes each.
         */
        int width, height, yStride, uvStride;
        boolean dataChanged;
        /**
         * Y, U and V texture names in the current GL context; null until drawPicture first needs
         * them.
         */
        int[] textures;

        Video(Stream stream) {
            this.stream = stream;
        }
    }

    private final Context mContext;
    private final GLSurfaceView mView;
    private final View mControlsView;
    private final List<Stream> mSubscriberStreams = new ArrayList<>();
    private Stream mPublisherStream;
    /**
     * Insertion-ordered, so listener calls, ties in getStreamAt and equal-priority draws follow
     * the order in which streams were added.
     */
    private final Map<Stream, Video> mVideos = new LinkedHashMap<>();
    private VideoLayouter mLayouter;
    private OnVideoLayoutChanged mListener;

    private int mProgram;
    private int mPositionHandle, mTextureHandle;
    private FloatBuffer mVertices, mTextureCoords;
    private TextRenderer mTextRenderer;

    public VideosGLRenderer(Context context, GLSurfaceView view, View controlsView) {
        mContext = context;
        mView = view;
        mControlsView = controlsView;
    }

    public void setOnVideoLayoutChanged(OnVideoLayoutChanged listener) {
        mListener = listener;
    }

    public synchronized void addSubscriberVideo(Stream stream) {
        mSubscriberStreams.add(stream);
        // Replaces any earlier Video for the same stream, which drops its stored frame.
        mVideos.put(stream, new Video(stream));
        relayout(false);
    }

    public synchronized void removeSubscriberVideo(Stream stream) {
        mSubscriberStreams.remove(stream);
        mVideos.remove(stream);
        relayout(false);
    }

    public synchronized void setPublisherVideo(Stream stream) {
        mPublisherStream = stream;
        mVideos.put(stream, new Video(stream));
        relayout(false);
    }

    public synchronized void unsetPublisherVideo(Stream stream) {
        // Passing some other stream leaves the current publisher in place but still removes that
        // stream's Video.
        if (mPublisherStream == stream)
            mPublisherStream = null;
        mVideos.remove(stream);
        relayout(false);
    }

    public synchronized void setVideoLayouter(VideoLayouter layouter, boolean animate) {
        mLayouter = layouter;
        relayout(animate);
    }

    public synchronized VideoLayouter getVideoLayouter() {
        return mLayouter;
    }

    /** The visible stream whose frame holds the point, the one of highest priority where frames overlap. */
    public synchronized Stream getStreamAt(int x, int y) {
        Video found = null;
        // The strict > keeps the earliest Video in map order when overlapping frames share a
        // priority.
        for (Video video : mVideos.values()) {
            if (video.visible && video.frame.contains(x, y)
                    && (found == null || video.priority > found.priority))
                found = video;
        }
        return found != null ? found.stream : null;
    }

    public synchronized void onTouch(MotionEvent event) {
        // The layouter returns true when the touch changed its layout, as a scroll does; the new
        // frames then apply without a slide.
        if (mLayouter != null && mLayouter.onTouch(event))
            relayout(false);
    }

    /** Keeps a copy of the stream's newest frame. */
    public void displayFrame(Stream stream, BaseVideoRenderer.Frame frame) {
        Video video;
        synchronized (this) {
            video = mVideos.get(stream);
        }
        if (video == null)
            return;
        ByteBuffer buffer = frame.getBuffer();
        synchronized (video) {
            // The array is reused while the frame size stays the same.
            if (video.data == null || video.data.length != buffer.remaining())
                video.data = new byte[buffer.remaining()];
            buffer.get(video.data);
            video.width = frame.getWidth();
            video.height = frame.getHeight();
            video.yStride = frame.getYstride();
            video.uvStride = frame.getUvStride();
            video.dataChanged = true;
        }
    }

    /** A stream whose video is off is drawn as a plain dark tile. */
    public synchronized void disableVideo(Stream stream, boolean disabled) {
        Video video = mVideos.get(stream);
        if (video != null)
            video.disabled = disabled;
    }

    /** Lays the streams out for the view's size, tells the listener what changed, and asks for a frame. */
    private void relayout(boolean animate) {
        if (mLayouter == null)
            return;
        final long now = SystemClock.uptimeMillis();
        final Map<Video, Rect> oldFrames = new LinkedHashMap<>();
        for (Video video : mVideos.values()) {
            // A copy is needed because setFrame changes the same Rect in place; null marks a
            // stream that was hidden.
            oldFrames.put(video, video.visible ? new Rect(video.frame) : null);
            video.visible = false;
        }
        mLayouter.layout(mSubscriberStreams, mPublisherStream, mControlsView,
                mView.getWidth(), mView.getHeight(), new VideoLayouter.Callback() {
            @Override
            public void setVisible(Stream stream, boolean visible, boolean controls, int priority) {
                Video video = mVideos.get(stream);
                if (video == null)
                    return;
                video.visible = visible;
                video.controls = controls;
                video.priority = priority;
            }

            @Override
            public void setFrame(Stream stream, int left, int top, int right, int bottom, int priority) {
                Video video = mVideos.get(stream);
                if (video == null)
                    return;
                video.frame.set(left, top, right, bottom);
                // Priority is set here too, so the later of the two callbacks for a stream decides
                // it.
                video.priority = priority;
            }
        });
        for (Map.Entry<Video, Rect> entry : oldFrames.entrySet()) {
            Video video = entry.getKey();
            Rect old = entry.getValue();
            // With animate false, or for a stream that was hidden, from equals the new frame and
            // nothing moves. When animating from (0, 0, 640, 360) to (640, 0, 1280, 360), the draw
            // 150 ms later puts the left edge at 320.
            video.from.set(animate && old != null ? old : video.frame);
            video.animationStart = now;
            if (mListener == null)
                continue;
            if (video.visible != (old != null))
                mListener.onVideoVisibilityChanged(video.stream, video.visible);
            if (video.visible && (old == null || old.width() != video.frame.width() || old.height() != video.frame.height()))
                mListener.onVideoSizeOnScreenChanged(video.stream, video.frame.width(), video.frame.height());
        }
        mView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_VERTEX_SHADER, TextRenderer.vertexShaderCode));
        GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        GLES20.glUseProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        // Ytex, Utex and Vtex read texture units 0, 1 and 2, the units to which drawPicture binds
        // the three plane textures.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "Ytex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "Utex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "Vtex"), 2);

        // Four vertices of two 4-byte floats, in a direct native-order buffer as
        // glVertexAttribPointer needs. The corners run top-left, bottom-left, bottom-right,
        // top-right, the same order in which drawPicture writes the texture coordinates.
        mVertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertices.put(new float[] { -1, 1, -1, -1, 1, -1, 1, 1 }).position(0);
        mTextureCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Plane rows are read tightly packed, so a stride that is not a multiple of 4 gets no
        // assumed row padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        mTextRenderer = new TextRenderer((int) (16 * mContext.getResources().getDisplayMetrics().scaledDensity));
        mTextRenderer.initializeGL();

        // a new context: every stream's textures are made again
        synchronized (this) {
            for (Video video : mVideos.values()) {
                // Texture names of the lost context are dropped so that drawPicture makes new
                // ones, and a stored frame is marked changed so that it is uploaded again.
                video.textures = null;
                video.dataChanged = video.data != null;
            }
        }
    }

    private static int compileShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        synchronized (this) {
            relayout(false);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int width = mView.getWidth();
        int height = mView.getHeight();
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        List<Video> videos = new ArrayList<>();
        // Only the visible list is built under the lock. Collections.sort is stable, so equal
        // priorities keep map order.
        synchronized (this) {
            for (Video video : mVideos.values()) {
                if (video.visible)
                    videos.add(video);
            }
        }
        // higher priority is drawn later, on top
        Collections.sort(videos, (a, b) -> Integer.compare(a.priority, b.priority));

        long now = SystemClock.uptimeMillis();
        boolean animating = false;
        for (Video video : videos) {
            // 150 ms into a slide t is 0.5, and from 300 ms on it stays 1; any t below 1 leads to
            // another render request.
            float t = Math.min(1f, (now - video.animationStart) / (float) ANIMATION_MS);
            animating |= t < 1f;
            Rect r = new Rect(
                    (int) (video.from.left + (video.frame.left - video.from.left) * t),
                    (int) (video.from.top + (video.frame.top - video.from.top) * t),
                    (int) (video.from.right + (video.frame.right - video.from.right) * t),
                    (int) (video.from.bottom + (video.frame.bottom - video.from.bottom) * t));
            if (r.isEmpty())
                continue;
            // GL counts y from the bottom, so in an 800-pixel-high view a rectangle ending at 360
            // starts at y 440.
            GLES20.glViewport(r.left, height - r.bottom, r.width(), r.height());
            // A disabled stream, or one with no frame yet, gets a dark tile. The scissor is needed
            // because glClear ignores the viewport.
            if (video.disabled || !drawPicture(video, r)) {
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                GLES20.glScissor(r.left, height - r.bottom, r.width(), r.height());
                GLES20.glClearColor(0.15f, 0.15f, 0.15f, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
            // The full viewport is restored so that the text uses whole-view coordinates.
            GLES20.glViewport(0, 0, width, height);
            if (video.controls && video.stream.getName() != null)
                mTextRenderer.drawText(r.left, r.bottom, r.top, width, height, video.stream.getName(), 1f);
        }

        if (animating)
            mView.requestRender();
    }

    /** Draws the stream's picture scaled to fill r (cropped to keep its shape); false when it has none yet. */
    private boolean drawPicture(Video video, Rect r) {
        synchronized (video) {
            if (video.data == null)
                return false;
            // Made lazily so they belong to the current context. Linear filtering without mipmaps
            // and clamping at the edges are what OpenGL ES 2.0 allows for textures whose sides are
            // not powers of two.
            if (video.textures == null) {
                video.textures = new int[3];
                GLES20.glGenTextures(3, video.textures, 0);
                for (int texture : video.textures) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                }
            }
            // Chroma rows round up, so a height of 481 gives 241. For 640 by 480 with strides 640
            // and 320, U starts at byte 307200 and V at byte 384000.
            int uvHeight = (video.height + 1) / 2;
            int ySize = video.yStride * video.height;
            int uvSize = video.uvStride * uvHeight;
            // Planes are uploaded at stride width, so any padding at row ends becomes part of each
            // texture.
            if (video.dataChanged) {
                upload(video.textures[0], video.data, 0, video.yStride, video.height);
                upload(video.textures[1], video.data, ySize, video.uvStride, uvHeight);
                upload(video.textures[2], video.data, ySize + uvSize, video.uvStride, uvHeight);
                video.dataChanged = false;
            }
            for (int i = 0; i < 3; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, video.textures[i]);
            }

            // fill: the part of the picture that has the frame's shape, centred
            float maxS = (float) video.width / video.yStride;
            float s = 1, u = 1;
            float pictureAspect = (float) video.width / video.height;
            float frameAspect = (float) r.width() / r.height();
            // A 640 by 480 picture (aspect 1.333) in a 640 by 360 frame (aspect 1.778) takes the
            // else branch: u = 0.75, so t spans 0.125 to 0.875 and an eighth is cut from top and
            // bottom.
            if (pictureAspect > frameAspect)
                s = frameAspect / pictureAspect;
            else
                u = pictureAspect / frameAspect;
            // maxS hides stride padding: a width of 640 in a stride of 704 keeps s1 at or below
            // 0.909. t0 goes to the top vertices, which get the data's first rows, so the picture
            // stays upright.
            float s0 = (1 - s) / 2 * maxS, s1 = (1 + s) / 2 * maxS, t0 = (1 - u) / 2, t1 = (1 + u) / 2;
            mTextureCoords.put(new float[] { s0, t0, s0, t1, s1, t1, s1, t0 }).position(0);
        }

        // The program and attribute pointers are set on every draw, so the picture does not depend
        // on what the text drawing left bound.
        GLES20.glUseProgram(mProgram);
        GLES20.glVertexAttribPointer(mPositionHandle, TextRenderer.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                TextRenderer.COORDS_PER_VERTEX * 4, mVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mTextureHandle, TextRenderer.TEXTURECOORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                TextRenderer.TEXTURECOORDS_PER_VERTEX * 4, mTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        return true;
    }

    /**
     * The texture width is the stride. glTexImage2D reads from the wrapped buffer's position,
     * which is offset.
     */
    private static void upload(int texture, byte[] data, int offset, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data, offset, width * height));
    }
}
