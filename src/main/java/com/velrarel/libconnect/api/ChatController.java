/*
 * Relays text chat over an OpenTok session's signals. The constructor installs a signal listener
 * that keeps only "chat" signals from other connections, parses each JSON body into a ChatMessage
 * and passes it to every registered listener. sendMessage wraps a message in the same JSON shape
 * and broadcasts it as a "chat" signal. The sender name comes from the remote connection's data
 * through connectionDataToName, falling back to the connection id.
 */
package com.velrarel.libconnect.api;

import android.content.Context;

import com.velrarel.libconnect.R;
import com.opentok.android.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatController {
    public interface OnMessageReceivedListener {
        void onMessageReceived(ChatMessage message);
    }

    private Context mContext;
    private Session mSession;
    /**
     * Listeners are called in registration order; an ArrayList keeps duplicates, so a listener
     * added twice is called twice.
     */
    private List<OnMessageReceivedListener> mListeners = new ArrayList<>();

    public ChatController(Context context, Session session) {
        mContext = context;
        mSession = session;

        mSession.setSignalListener(new Session.SignalListener() {
            @Override
            public void onSignalReceived(Session session, String type, String data, com.opentok.android.Connection connection) {
                // Other signal types on the same session are ignored here.
                if (!type.equals("chat")) {
                    return;
                }

                // Skip signals sent from our own connection
                if (session.getConnection().getConnectionId().equals(connection.getConnectionId())) {
                    return;
                }

                String rawName = connectionDataToName(connection.getData());
                // connectionDataToName returns null when decoding fails or no name can be found,
                // so the connection id is shown instead.
                String name = rawName != null ? rawName : connection.getConnectionId();

                try {
                    // The body must hold "data" (text) and "datestamp" (milliseconds), as
                    // sendMessage writes; a missing key throws JSONException, and that message is
                    // logged and dropped. mine is false because this connection's own signals were
                    // filtered out above.
                    JSONObject message = new JSONObject(data);

                    ChatMessage chatMessage = new ChatMessage(
                            false, name,
                            message.getString("data"),
                            message.getLong("datestamp")
                    );

                    // Do not add or remove listeners inside onMessageReceived: changing the
                    // ArrayList during this for-each loop throws ConcurrentModificationException.
                    for (OnMessageReceivedListener listener : mListeners) {
                        listener.onMessageReceived(chatMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads "Name <alt>" style data after URL decoding. Traces: "Alice <a>" gives "Alice"; "<bob>"
     * gives "bob"; "<" or "<>" gives null; empty data gives the anonymous_user string. A malformed
     * percent escape makes URLDecoder throw IllegalArgumentException, which returns null.
     */
    private String connectionDataToName(String rawData) {
        String data;
        try {
            data = URLDecoder.decode(rawData, "UTF-8").trim();
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }

        int tagStart = data.indexOf('<');
        // Accept the data as a name
        if (tagStart == -1) {
            return !data.isEmpty() ? data : mContext.getString(R.string.anonymous_user);
        }

        String name = data.substring(0, tagStart).trim();
        if (!name.isEmpty()) {
            return name;
        }

        // Name not set, try the text inside the angle brackets
        int tagEnd = data.indexOf('>');
        if (tagEnd == -1) {
            return null;
        }

        String altName = data.substring(tagStart + 1, tagEnd).trim();
        if (!altName.isEmpty()) {
            return altName;
        }

        return null;
    }

    /**
     * The receive side skips signals from this connection, so a sent message never reaches this
     * controller's own listeners.
     */
    public void sendMessage(ChatMessage message) {
        JSONObject wrapped = new JSONObject();
        try {
            wrapped.put("datestamp", message.timestamp);
            wrapped.put("data", message.text);
            wrapped.put("to", "All");
        } catch (JSONException e) {
            // A JSONException from building the body is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }

        mSession.sendSignal("chat", wrapped.toString());
    }

    public void addListener(OnMessageReceivedListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnMessageReceivedListener listener) {
        mListeners.remove(listener);
    }
}
