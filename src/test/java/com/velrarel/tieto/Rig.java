/*
 * Shared helpers for the app's tests: start resets process-wide state before each test, link
 * builds appointment intents under HOST, await and shadowIdle run the Robolectric main looper,
 * shown checks visibility, and get and set reach private fields by reflection.
 */
package com.velrarel.tieto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.velrarel.libconnect.Notification;
import com.velrarel.libconnect.api.Connection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import appointmentservice.AppointmentService;

/** What every test of the app needs: a fresh process state, the service up, links, waiting. */
class Rig {
    /**
     * Base of every appointment link; link appends /connect and the query to it.
     */
    static final String HOST = "https://video.tieto.example";

    /** As at a new start of the app's process: its singletons forgotten; the service up without rooms. */
    static void start() throws Exception {
        // The Firebase init provider is set up only while no FirebaseApp exists for this
        // application.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.velrarel.tieto.firebaseinitprovider");
        set(Notification.class, null, "mInstance", null);
        set(Connection.class, null, "mInstance", null);
        AppointmentService.start();
    }

    static Intent link(String query) {
        // For example link("room=r1") gives HOST + "/connect?room=r1".
        return new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/connect?" + query));
    }

    /** Runs the main looper until the condition holds (Volley and the SDK deliver there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs everything already posted to the main looper before the condition is checked;
            // the 20 ms sleep lets work on other threads post its results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Fails the test with "timed out" once 30 s have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object object, String field) throws Exception {
        // Walks from the object's runtime class up through its superclasses, so fields declared in
        // a base class are found too; NoSuchFieldException is rethrown only after the topmost
        // class has been searched.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(field);
                f.setAccessible(true);
                return (T) f.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null)
                    throw e;
            }
        }
    }

    /**
     * Looks only in the given class, not its superclasses; object is null for a static field, as
     * start uses to clear mInstance.
     */
    static void set(Class<?> type, Object object, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(object, value);
    }
}
