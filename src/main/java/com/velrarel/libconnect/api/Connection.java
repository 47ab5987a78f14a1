/*
 * Client for the server's HTTP JSON API, reached through an https base URL built from the domain
 * plus "/api" and run on a Volley RequestQueue. getInstance keeps one shared instance and builds a
 * new one when a different domain is asked for. callToken fetches an access token, and
 * enqueueWithValidToken caches it in mToken, fetching it again only when it is missing or invalid,
 * before stamping it on a request and queuing it. callJoin (through a JoinTask retried every 10
 * seconds on mTimer) and callPoller both go through that path. Server errors become exceptions
 * carrying the JSON "message" field when it can be read.
 */
package com.velrarel.libconnect.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection {
    /**
     * Shared instance, replaced whenever getInstance is called with a different domain.
     */
    private static Connection mInstance;

    private String mDomain;
    private String mUrlToken, mUrlJoin, mUrlPoller;
    private RequestQueue mQueue;
    /**
     * Token shared by every request of this instance; it is only assigned in
     * enqueueWithValidToken's token callback.
     */
    private Token mToken;
    /**
     * Timer(false) runs on a non-daemon thread; every JoinTask of this instance schedules its
     * retries here.
     */
    private Timer mTimer;

    public Connection(RequestQueue queue, String domain, String urlBase) {
        mQueue = queue;
        mTimer = new Timer(false);
        mDomain = domain;
        mUrlToken = urlBase + "/token";
        mUrlJoin = urlBase + "/join";
        mUrlPoller = urlBase + "/poller";
    }

    /**
     * Synchronized, so concurrent callers see a single instance. Example: domain A, then A again,
     * returns the same object; a later call with B builds a new queue and replaces it.
     */
    public static synchronized Connection getInstance(Context context, String domain) {
        if (mInstance == null || !mInstance.mDomain.equals(domain)) {
            try {
                // Updates the security provider through Google Play services; on failure the
                // requests go ahead with the platform's provider.
                ProviderInstaller.installIfNeeded(context.getApplicationContext());
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                // Silently fail
            }
            // The null argument means no URL rewriter; sockets come from NoSSLv3Compat's factory.
            // The cast selects the newRequestQueue overload that takes an HttpStack.
            HurlStack hurlStack = new HurlStack(null, new NoSSLv3Compat.NoSSLv3Factory());
            RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext(), (HttpStack) hurlStack);

            String scheme = "https";
            String urlBase = scheme + "://" + domain + "/api";

            mInstance = new Connection(queue, domain, urlBase);
        }
        return mInstance;
    }

    public RequestQueue getQueue() {
        return mQueue;
    }

    /**
     * Returns a RuntimeException whose message is the server's "message" field. Any failure while
     * extracting it, including a NullPointerException when networkResponse is null, falls back to
     * the original VolleyError.
     */
    private static Exception extractServerError(VolleyError error) {
        try {
            return new RuntimeException(extractServerErrorString(error));
        } catch (Exception e) {
            return error;
        }
    }

    /**
     * Requires error.networkResponse to be non-null; the join error handler checks that before
     * calling.
     */
    private static String extractServerErrorString(VolleyError error) throws UnsupportedEncodingException, JSONException {
        String data = new String(error.networkResponse.data, "UTF-8");
        JSONObject response = new JSONObject(data);
        return response.getString("message");
    }

    /**
     * Requires mToken to be set; it is only called after enqueueWithValidToken has ensured that.
     * The cast requires every RequestWithToken passed here to also be a Volley Request, or a
     * ClassCastException is thrown.
     */
    private void enqueueWithToken(RequestWithToken request) {
        request.setToken(mToken.getToken());
        mQueue.add((Request)request);
    }

    /**
     * When no usable token is cached, the request waits for a token fetch and is queued only after
     * it succeeds. If the fetch fails, the error goes to listener and the request is never sent.
     * Calls made while no token is cached each start their own fetch.
     */
    private void enqueueWithValidToken(final RequestWithToken request, final ErrorListener listener) {
        if (mToken == null || !mToken.isValid()) {
            callToken(new TokenListener() {
                @Override
                public void onTokenReceived(Token token) {
                    mToken = token;
                    enqueueWithToken(request);
                }

                @Override
                public void onError(Exception e) {
                    listener.onError(e);
                }
            });
        } else {
            enqueueWithToken(request);
        }
    }

    public interface TokenListener extends ErrorListener {
        void onTokenReceived(Token token);
    }

    /**
     * An unauthenticated GET. It does not store the token itself; only enqueueWithValidToken
     * caches it.
     */
    public void callToken(final TokenListener listener) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, mUrlToken, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String rawToken = response.getString("token");
                            // "expiration" arrives in seconds and is turned into milliseconds with
                            // long arithmetic, e.g. 60 becomes 60000.
                            long expiration = response.getLong("expiration") * 1000;
                            listener.onTokenReceived(new Token(rawToken, expiration));
                        } catch (JSONException e) {
                            listener.onError(e);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(extractServerError(error));
                    }
                });

        mQueue.add(jsObjRequest);
    }

    public interface JoinListener extends ErrorListener {
        void onJoined(RoomData roomData);
        void onWaitingForModerator();
        void onCanceled();
    }

    public interface ErrorListener {
        void onError(Exception e);
    }

    /**
     * One join attempt loop. Every terminal path checks mDone before calling done(), so once
     * onJoined, onError or onCanceled has been delivered, later responses and cancel() are
     * ignored.
     */
    public class JoinTask {
        /**
         * Makes onWaitingForModerator fire once, even though each retry gets the same error back.
         */
        private boolean mAnnouncedWaitingForModerator = false;
        private boolean mDone = false;

        private JoinListener mListener;
        private JSONObject mData;
        private TimerTask mTimerTask;

        private JoinTask(JSONObject data, JoinListener listener) {
            mData = data;
            mListener = listener;

            // Retries the join request every 10 seconds until it completes or is canceled
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // A new request posting the same mData is built on every tick. Ticks go on
                    // while an earlier request is still in flight, so responses can overlap, and
                    // the mDone checks drop the late ones.
                    JsonObjectRequestWithToken jsObjRequest = new JsonObjectRequestWithToken
                            (Request.Method.POST, mUrlJoin, mData, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    if (mDone) {
                                        // Task already canceled
                                        return;
                                    }

                                    try {
                                        int roomId = response.getInt("room_id");
                                        // "apikey" must be an integer in the JSON; any other value
                                        // throws JSONException and ends the task with onError.
                                        String apiKey = Integer.toString(response.getInt("apikey"));
                                        String sessionId = response.getString("session_id");
                                        String token = response.getString("token");
                                        // RoomRole.fromString accepts only "moderator",
                                        // "publisher" and "subscriber".
                                        RoomRole role = RoomRole.fromString(response.getString("role"));
                                        // done() comes before onJoined so retries stop and later
                                        // responses are ignored even if the listener throws.
                                        done();
                                        mListener.onJoined(new RoomData(roomId, apiKey, sessionId, token, role));
                                    } catch (JSONException e) {
                                        done();
                                        mListener.onError(e);
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (mDone) {
                                        // Task already canceled
                                        return;
                                    }

                                    try {
                                        // "Moderator not present." is the only error that keeps
                                        // the task alive, and the timer retries 10 s later.
                                        // Example: three ticks get it, then the fourth succeeds;
                                        // this gives one onWaitingForModerator followed by
                                        // onJoined.
                                        if (error.networkResponse != null
                                                && extractServerErrorString(error).equals("Moderator not present.")) {
                                            if (!mAnnouncedWaitingForModerator) {
                                                mListener.onWaitingForModerator();
                                                mAnnouncedWaitingForModerator = true;
                                            }
                                            return;
                                        }
                                    } catch (UnsupportedEncodingException | JSONException ignored) {
                                    }

                                    done();
                                    mListener.onError(extractServerError(error));
                                }
                            });

                    // Without a token the join cannot go on, so a token error ends the task too.
                    enqueueWithValidToken(jsObjRequest, new ErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            if (mDone) {
                                // Task already canceled
                                return;
                            }

                            done();
                            mListener.onError(e);
                        }
                    });
                }
            };

            // A delay of 0 makes the first attempt immediate, so callJoin starts joining at once;
            // after that it runs every 10000 ms at a fixed rate.
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 10000);
        }

        /**
         * TimerTask.cancel stops future runs only; a run or request already under way still
         * completes, and its callbacks return early on mDone.
         */
        private void done() {
            mDone = true;
            mTimerTask.cancel();
        }

        /**
         * Calling it again does nothing; onCanceled is delivered only if no other terminal
         * callback came first.
         */
        public void cancel() {
            if (mDone) {
                // Has been canceled
                return;
            }
            done();

            mListener.onCanceled();
        }
    }

    /**
     * The "domain" field goes in the request body and is separate from the domain this Connection
     * was built for. Keep the returned JoinTask to cancel the retries.
     */
    public JoinTask callJoin(String domain, String roomName, String roomPin, String name, final JoinListener listener) throws IllegalArgumentException {
        JSONObject reqData = new JSONObject();
        try {
            reqData.put("domain", domain);
            reqData.put("room_name", roomName);
            reqData.put("pin", roomPin);
            reqData.put("name", name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        return new JoinTask(reqData, listener);
    }

    public interface PollerListener extends ErrorListener {
        void onPolled(RoomStatus roomStatus);
    }

    /**
     * Sends one poll with no retry. The response must echo sequence_number as exactly last + 1
     * (last 20 expects 21); any other value reports "Incorrect sequence number." instead of a
     * status. The "close" key is sent only when close is true.
     */
    public void callPoller(int random, final int last, final String pin, RoomData roomData, boolean close, final PollerListener listener) {
        JSONObject reqData = new JSONObject();
        try {
            reqData.put("poller_random", random);
            reqData.put("sequence_number", last);
            reqData.put("pin", pin);
            reqData.put("room_id", roomData.getRoomId());
            reqData.put("session_token", roomData.getToken());
            reqData.put("session_id", roomData.getSessionId());
            if (close) {
                reqData.put("close", true);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        JsonObjectRequestWithToken jsObjRequest = new JsonObjectRequestWithToken
                (Request.Method.POST, mUrlPoller, reqData, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int next = response.getInt("sequence_number");
                            if (next != last + 1) {
                                listener.onError(new RuntimeException("Incorrect sequence number."));
                                return;
                            }

                            // RoomStatus.fromString accepts only "available" and "locked".
                            RoomStatus status = RoomStatus.fromString(response.getString("room_status"));
                            listener.onPolled(status);
                        } catch (JSONException e) {
                            listener.onError(e);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(extractServerError(error));
                    }
                });

        // PollerListener extends ErrorListener, so a token failure reaches the caller directly.
        enqueueWithValidToken(jsObjRequest, listener);
    }
}
