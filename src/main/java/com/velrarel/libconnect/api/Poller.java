/*
 * Polls a room's status on a daemon Timer every INTERVAL seconds through Connection.callPoller. It
 * reports to the PollerEventListener only when the status is not Available or a call fails. random
 * is fixed for each Poller and sent with every poll. sequenceNumber starts at 0 and advances after
 * each request is queued.
 */
package com.velrarel.libconnect.api;

import android.content.Context;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Poller {

    private Context context;
    private RoomData roomData;
    private String roomPin;
    private String domain;
    private int sequenceNumber;
    private int random;
    private Timer timer;

    public interface PollerEventListener {
        void onNotAvailable(RoomStatus status);

        void onError(Exception ex);
    }

    private PollerEventListener eventListener;
    private static int INTERVAL = 10;

    public Poller(Context context,String domain, RoomData roomData, String roomPin, PollerEventListener eventListener) {
        this.domain = domain;
        this.context = context;
        this.roomData = roomData;
        this.roomPin = roomPin;
        this.eventListener = eventListener;
        // nextInt(Integer.MAX_VALUE) yields a value from 0 to Integer.MAX_VALUE - 1, so it is
        // never negative.
        this.random = new Random().nextInt(Integer.MAX_VALUE);
    }

    public void start() {
        // stop() clears timer, so a stopped Poller can be started again.
        if (timer != null) {
            throw new IllegalStateException("Timer has already started.");
        }
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new Task(), 0, INTERVAL * 1000);
    }

    public void stop() {
        // Requires an earlier start(); timer is null otherwise.
        timer.cancel();
        timer = null;
    }

    private class Task extends TimerTask
    {
        @Override
        public void run() {
            // Looked up on every tick, which reuses the shared instance as long as the domain
            // stays the same.
            Connection connection = Connection.getInstance(Poller.this.context, domain);
            connection.callPoller(random, sequenceNumber, roomPin, roomData, false, new Connection.PollerListener() {
                @Override
                public void onPolled(RoomStatus roomStatus) {
                    if (roomStatus == RoomStatus.Available) {
                        return;
                    }

                    Poller.this.eventListener.onNotAvailable(roomStatus);
                }

                @Override
                public void onError(Exception e) {
                    Poller.this.eventListener.onError(e);
                }
            });
            // Advances when the request is queued, not when it is answered, so successive polls
            // send 0, 10, 20 and so on.
            sequenceNumber += INTERVAL;
        }
    }
}
