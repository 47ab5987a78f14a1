// Stand-in for the OpenTok Android SDK (not available here). It does the platform's work in process:
// every Session with the same session id is one room; callbacks come on the main looper, as the SDK's do.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    /** The rooms: the connected sessions of each session id. */
    private static final Map<String, List<Session>> ROOMS = new ConcurrentHashMap<>();
    /** The token's part that carries the connection data (URL-encoded), as the appointment service issues it. */
    private static final String TOKEN_DATA = "connection_data=";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Session> mRoom;
    private SessionListener mSessionListener;
    private SignalListener mSignalListener;
    private Connection mConnection;
    private PublisherKit mPublisher;
    boolean paused = false;

    public Session(Context context, String apiKey, String sessionId) {
        mRoom = ROOMS.computeIfAbsent(sessionId, id -> new CopyOnWriteArrayList<>());
    }

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void setSessionListener(SessionListener listener) {
        mSessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        mSignalListener = listener;
    }

    public Connection getConnection() {
        return mConnection;
    }

    /** A token that the appointment service issued for a name carries that name as connection data. */
    public static String tokenFor(String data) throws Exception {
        return UUID.randomUUID() + "&" + TOKEN_DATA + URLEncoder.encode(data, "UTF-8");
    }

    public void connect(String token) {
        int at = token.indexOf(TOKEN_DATA);
        if (at < 0) {
            // Only a token that the appointment service issued (tokenFor) opens the session.
            post(() -> {
                if (mSessionListener != null)
                    mSessionListener.onError(this, new OpentokError("Invalid token."));
            });
            return;
        }
        mConnection = new Connection(UUID.randomUUID().toString(), token.substring(at + TOKEN_DATA.length()));
        mRoom.add(this);
        post(() -> {
            if (mSessionListener == null)
                return;
            mSessionListener.onConnected(this);
            for (Session other : mRoom) {
                if (other != this && other.mPublisher != null && other.mPublisher.stream != null)
                    mSessionListener.onStreamReceived(this, other.mPublisher.stream);
            }
        });
    }

    /** Runs the publisher's capturer and tells the room about its new stream. */
    public void publish(PublisherKit publisher) {
        mPublisher = publisher;
        int width = 0, height = 0;
        BaseVideoCapturer capturer = publisher.capturer;
        if (capturer != null) {
            capturer.init();
            BaseVideoCapturer.CaptureSettings settings = capturer.getCaptureSettings();
            width = settings.width;
            height = settings.height;
        }
        Stream stream = new Stream(mConnection, publisher, publisher.name, width, height);
        publisher.stream = stream;
        if (capturer != null)
            capturer.startCapture();
        post(() -> {
            if (publisher.listener != null)
                publisher.listener.onStreamCreated(publisher, stream);
            for (Session other : mRoom) {
                if (other != this && other.mSessionListener != null)
                    other.mSessionListener.onStreamReceived(other, stream);
            }
        });
    }

    /** From now on the subscriber's renderer gets the frames of its stream. */
    public void subscribe(SubscriberKit subscriber) {
        subscriber.session = this;
        subscriber.getStream().publisher.subscribers.add(subscriber);
    }

    /** Every connected session of the room gets the signal, the sender's own included. */
    public void sendSignal(String type, String data) {
        Connection from = mConnection;
        for (Session session : mRoom) {
            session.post(() -> {
                if (session.mSignalListener != null)
                    session.mSignalListener.onSignalReceived(session, type, data, from);
            });
        }
    }

    public void onPause() {
        setPaused(true);
    }

    public void onResume() {
        setPaused(false);
    }

    /** While paused the subscribers get no frames; the capturer and the renderers are told. */
    private void setPaused(boolean pause) {
        paused = pause;
        if (mPublisher != null) {
            if (mPublisher.capturer != null) {
                if (pause) mPublisher.capturer.onPause(); else mPublisher.capturer.onResume();
            }
            if (mPublisher.renderer != null) {
                if (pause) mPublisher.renderer.onPause(); else mPublisher.renderer.onResume();
            }
        }
        for (Session other : mRoom) {
            if (other.mPublisher == null)
                continue;
            for (SubscriberKit subscriber : other.mPublisher.subscribers) {
                if (subscriber.session == this && subscriber.renderer != null) {
                    if (pause) subscriber.renderer.onPause(); else subscriber.renderer.onResume();
                }
            }
        }
    }

    /** Leaves the room: the others see the own stream dropped; a second call does nothing. */
    public void disconnect() {
        if (!mRoom.remove(this))
            return;
        for (Session other : mRoom) {
            if (other.mPublisher != null)
                other.mPublisher.subscribers.removeIf(subscriber -> subscriber.session == this);
        }
        PublisherKit publisher = mPublisher;
        mPublisher = null;
        if (publisher != null) {
            Stream stream = publisher.stream;
            publisher.subscribers.clear();
            if (publisher.capturer != null)
                publisher.capturer.destroy();
            for (Session other : mRoom) {
                other.post(() -> {
                    if (other.mSessionListener != null)
                        other.mSessionListener.onStreamDropped(other, stream);
                });
            }
            post(() -> {
                if (publisher.listener != null)
                    publisher.listener.onStreamDestroyed(publisher, stream);
            });
        }
        post(() -> {
            if (mSessionListener != null)
                mSessionListener.onDisconnected(this);
        });
    }
}
