/*
 * Tests Connection against a fake network inside a real Volley RequestQueue. The network logs each
 * request's last path segment with its Authorization header and answers /token with a token and an
 * expiration. It answers any other URL with a room status whose sequence number is the one sent
 * plus a step.
 */
package com.velrarel.libconnect.api;

import static org.junit.Assert.assertEquals;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules that Connection rests on, against a network that answers as the service would. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Written on the network thread and read on the test thread, hence a concurrent list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * These fields are set on the test thread and read on the network thread.
     */
    private volatile int expiration = 60;
    private volatile int sequenceStep = 1;
    private volatile boolean tokenFails = false;

    private Connection connection() {
        RequestQueue queue = new RequestQueue(new NoCache(), request -> {
            String url = request.getUrl();
            // A token request carries no Authorization header, so it is logged as "token null",
            // while a poll logs, for example, "poller Bearer t1".
            calls.add(url.substring(url.lastIndexOf('/') + 1) + " " + request.getHeaders().get("Authorization"));
            // The body holds the message that joinEndsWhenNoTokenCanBeHad expects as the error.
            if (tokenFails && url.endsWith("/token"))
                throw new VolleyError(new NetworkResponse("{\"message\":\"Service down.\"}".getBytes()));
            try {
                // The token is named after the number of calls so far: the first request yields t1
                // and the third yields t3.
                JSONObject reply = url.endsWith("/token")
                        ? new JSONObject().put("token", "t" + calls.size()).put("expiration", expiration)
                        : new JSONObject().put("room_status", "available").put("sequence_number",
                                new JSONObject(new String(request.getBody())).getInt("sequence_number") + sequenceStep);
                return new NetworkResponse(reply.toString().getBytes());
            } catch (JSONException e) {
                throw new VolleyError(e);
            }
        }, 1, new ExecutorDelivery(Runnable::run));
        queue.start();
        return new Connection(queue, "d", "https://d/api");
    }

    /**
     * Returns the room status or error message, or null after 10 s without a callback.
     */
    private static Object poll(Connection connection, int last) throws InterruptedException {
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        connection.callPoller(1, last, "1234", new RoomData(1, "k", "s", "tok", RoomRole.Publisher), false,
                new Connection.PollerListener() {
                    @Override
                    public void onPolled(RoomStatus roomStatus) {
                        result.add(roomStatus);
                    }

                    @Override
                    public void onError(Exception e) {
                        result.add(e.getMessage());
                    }
                });
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void validTokenIsReusedAndExpiredOneFetchedAgain() throws Exception {
        Connection connection = connection();
        assertEquals(RoomStatus.Available, poll(connection, 0));
        assertEquals(RoomStatus.Available, poll(connection, 10));
        assertEquals(Arrays.asList("token null", "poller Bearer t1", "poller Bearer t1"), calls);

        calls.clear();
        // Expiration 0 makes each fetched token count as expired, so each poll asks for a new one
        // first; after token, poller and token, the third call yields t3.
        expiration = 0;
        // A new Connection, so the token fetched above is not carried over.
        connection = connection();
        poll(connection, 0);
        poll(connection, 10);
        assertEquals(Arrays.asList("token null", "poller Bearer t1", "token null", "poller Bearer t3"), calls);
    }

    @Test
    public void pollerReplyWithWrongSequenceNumberIsAnError() throws Exception {
        // The reply then carries the sent number plus 2, which Connection is expected to reject.
        sequenceStep = 2;
        assertEquals("Incorrect sequence number.", poll(connection(), 0));
    }

    @Test
    public void joinEndsWhenNoTokenCanBeHad() throws Exception {
        tokenFails = true;
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        connection().callJoin("d", "r1", "1234", "Ann", new Connection.JoinListener() {
            @Override
            public void onJoined(RoomData roomData) {
                result.add("joined");
            }

            @Override
            public void onWaitingForModerator() {
                result.add("waiting");
            }

            @Override
            public void onCanceled() {
                result.add("canceled");
            }

            @Override
            public void onError(Exception e) {
                result.add(e.getMessage());
            }
        });
        assertEquals("Service down.", result.poll(10, TimeUnit.SECONDS));
        // After the error nothing more arrives: no join, wait or cancel follows within this second
        // wait.
        assertEquals(null, result.poll(10500, TimeUnit.MILLISECONDS));
    }
}
