/*
 * Robolectric tests of MainActivity, the screen that reads an appointment link, shows a join
 * button or says what the link lacks, joins through AppointmentService and starts RoomActivity for
 * a result. Every test begins with Rig.start(), so the service has no rooms and each test adds its
 * own with AppointmentService.addRoom. Replies from the service and from Firebase arrive on the
 * main looper, so tests wait with Rig.await after a click instead of asserting at once. The
 * helpers open, status, join and close only look up views by id.
 */
package com.velrarel.tieto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.velrarel.libconnect.BaseActivity;
import com.velrarel.libconnect.api.RoomData;
import com.velrarel.libconnect.api.RoomRole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import appointmentservice.AppointmentService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that no room, notification or connection singleton carries
        // over from the previous test.
        Rig.start();
    }

    private static MainActivity open(Intent intent) {
        // setup() drives create, start and resume, so the returned activity has already read its
        // intent.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String status(MainActivity activity) {
        TextView status = activity.findViewById(R.id.txt_status);
        // A hidden status view counts as empty even if it still holds text, so comparing with ""
        // means that no status is visible.
        return Rig.shown(status) ? status.getText().toString() : "";
    }

    private static Button join(MainActivity activity) {
        return activity.findViewById(R.id.btn_join);
    }

    @Test
    public void linkShowsJoinOrNamesWhatIsMissing() {
        // A link with all of name, room and pin shows the join button and no status.
        MainActivity complete = open(Rig.link("name=Ann&room=r1&pin=1234"));
        assertTrue(Rig.shown(join(complete)));
        assertEquals("Join the appointment", join(complete).getText().toString());
        assertEquals("", status(complete));

        // With only room given, the status names each missing parameter and not the one that is
        // present.
        MainActivity incomplete = open(Rig.link("room=r1"));
        assertFalse(Rig.shown(join(incomplete)));
        assertTrue(status(incomplete).contains("name is missing"));
        assertTrue(status(incomplete).contains("pin is missing"));
        assertFalse(status(incomplete).contains("room is missing"));

        // A launch intent without data gets the no-appointment label and no join button.
        MainActivity none = open(new Intent(Intent.ACTION_MAIN));
        assertEquals(none.getString(R.string.label_no_appointment), status(none));
        assertFalse(Rig.shown(join(none)));

        // A view intent whose path is /other and not /connect is treated like no link, even though
        // its query is complete.
        MainActivity other = open(new Intent(Intent.ACTION_VIEW, Uri.parse(Rig.HOST + "/other?name=Ann&room=r1&pin=1")));
        assertEquals(none.getString(R.string.label_no_appointment), status(other));
        assertFalse(Rig.shown(join(other)));
    }

    @Test
    public void versionLabelShowsVersionName() {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        // Expects the versionName of the test build, "1.0".
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.txt_version)).getText().toString());
    }

    private static Button close(MainActivity activity) {
        return activity.findViewById(R.id.btn_close_app);
    }

    /**
     * MainActivity starts the room with startActivityForResult only after the service replies, so
     * the loop peeks without consuming and the intent is taken once it is there.
     */
    private static Intent awaitRoomIntent(MainActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Rig.await(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult().intent;
    }

    @Test
    public void firebaseDynamicLinkShowsJoin() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Wraps the appointment link in a Firebase dynamic-link payload under the extra key that
        // the Firebase library reads, so the intent itself has no data. The join button therefore
        // appears only after Firebase resolves the link asynchronously, which is why the test
        // waits for it.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://tieto.page.link/x",
                Rig.HOST + "/connect?name=Ann&room=r1&pin=1234", 0, 0L, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        MainActivity activity = open(intent);
        Rig.await(() -> Rig.shown(join(activity)));
        join(activity).performClick();
        // The click copies name and pin from the resolved link into the activity's fields.
        assertEquals("Ann", activity.mUserName);
        assertEquals("1234", activity.mRoomPin);
    }

    @Test
    public void joinEntersTheRoomWaitsForTheModeratorOrFails() throws Exception {
        // Room id 7, name r1, pin 1234, role publisher; the Room is kept so that moderatorPresent
        // can be switched later.
        AppointmentService.Room room = AppointmentService.addRoom(7, "r1", "1234", "publisher");
        MainActivity activity = open(Rig.link("name=Ann&room=r1&pin=1234"));
        join(activity).performClick();
        Intent intent = awaitRoomIntent(activity);
        assertEquals(RoomActivity.class.getName(), intent.getComponent().getClassName());
        // The room intent must carry no file descriptors in its extras.
        assertFalse(intent.hasFileDescriptors());
        RoomData data = intent.getParcelableExtra("com.velrarel.connect.ROOM_DATA");
        // RoomData holds the room id, the service's key and session id, a token ending in the
        // user's name as connection data, and the role given to addRoom.
        assertEquals(7, data.getRoomId());
        assertEquals("4711", data.getApiKey());
        assertEquals(room.sessionId, data.getSessionId());
        assertTrue(data.getToken().endsWith("connection_data=Ann"));
        assertEquals(RoomRole.Publisher, data.getRole());
        assertEquals("video.tieto.example", intent.getStringExtra("com.velrarel.connect.DOMAIN"));
        assertEquals("1234", intent.getStringExtra("com.velrarel.connect.ROOM_PIN"));
        assertEquals("Ann", intent.getStringExtra("com.velrarel.connect.USER_NAME"));

        // Without a moderator the join waits: waiting label, a Leave button and a visible spinner.
        room.moderatorPresent = false;
        MainActivity waiting = open(Rig.link("name=Bob&room=r1&pin=1234"));
        join(waiting).performClick();
        Rig.await(() -> Rig.shown(close(waiting)));
        assertEquals(waiting.getString(R.string.label_waiting_for_doctor), status(waiting));
        assertEquals("Leave", close(waiting).getText().toString());
        assertTrue(Rig.shown(waiting.findViewById(R.id.spinner)));
        // Takes the request count before waiting; a later rise proves that the activity asks the
        // service again while the status stays at waiting.
        int requests = AppointmentService.joinRequests.get();
        Rig.await(() -> AppointmentService.joinRequests.get() > requests);
        assertEquals(waiting.getString(R.string.label_waiting_for_doctor), status(waiting));
        // With the moderator present, the next request starts the room.
        room.moderatorPresent = true;
        assertEquals(RoomActivity.class.getName(), awaitRoomIntent(waiting).getComponent().getClassName());

        // Pin 9999 against the room's 1234: the service's error text becomes the status, join is
        // hidden and the close button reads Close application.
        MainActivity wrongPin = open(Rig.link("name=Ann&room=r1&pin=9999"));
        join(wrongPin).performClick();
        Rig.await(() -> Rig.shown(close(wrongPin)));
        assertEquals("Wrong pin.", status(wrongPin));
        assertFalse(Rig.shown(join(wrongPin)));
        assertEquals("Close application", close(wrongPin).getText().toString());
    }

    @Test
    public void leaveCancelsTheJoinAndCloses() throws Exception {
        AppointmentService.addRoom(7, "r1", "1234", "publisher").moderatorPresent = false;
        MainActivity activity = open(Rig.link("name=Ann&room=r1&pin=1234"));
        join(activity).performClick();
        Rig.await(() -> Rig.shown(close(activity)));
        close(activity).performClick();
        assertTrue(activity.isFinishing());
        // The 10.5 s real sleep gives any pending repeat request time to fire; after Leave the
        // count must not change.
        int requests = AppointmentService.joinRequests.get();
        Thread.sleep(10500);
        assertEquals(requests, AppointmentService.joinRequests.get());
    }

    @Test
    public void backFromTheRoomThanksAndOffersToJoinAgain() throws Exception {
        AppointmentService.addRoom(7, "r1", "1234", "publisher");
        MainActivity activity = open(Rig.link("name=Ann&room=r1&pin=1234"));
        join(activity).performClick();
        Intent intent = awaitRoomIntent(activity);
        // Delivers RESULT_CANCELED as if the user left the room; the activity thanks the user and
        // offers Join again.
        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.label_thank_you_for_appointment), status(activity));
        assertTrue(Rig.shown(join(activity)));
        assertEquals("Join again", join(activity).getText().toString());
    }

    @Test
    public void notificationWhileJoiningInTheBackground() throws Exception {
        AppointmentService.addRoom(7, "r1", "1234", "publisher").moderatorPresent = false;
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, Rig.link("name=Ann&room=r1&pin=1234")).setup();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Pausing before any join posts no notification.
        controller.pause();
        assertEquals(0, shadowOf(manager).size());
        controller.resume();
        join(controller.get()).performClick();
        // Pausing while waiting for the moderator posts notification id 1 with the waiting text;
        // resuming removes it again.
        controller.pause();
        android.app.Notification shown = shadowOf(manager).getNotification(1);
        assertEquals(controller.get().getString(R.string.notification_waiting), shadowOf(shown).getContentText());
        controller.resume();
        assertEquals(0, shadowOf(manager).size());
        // Leaves the room so the waiting join stops before the next test.
        close(controller.get()).performClick();
    }

    @Test
    public void privacyLinkOpensTheBrowserIfThereIsOne() throws Exception {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        // openPrivacyLink is private to BaseActivity, so it is reached by reflection.
        Method openPrivacyLink = BaseActivity.class.getDeclaredMethod("openPrivacyLink");
        openPrivacyLink.setAccessible(true);
        openPrivacyLink.invoke(activity);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.privacyURL), browser.getDataString());

        // With checkActivities(true), starting an activity that nothing resolves fails; no browser
        // is registered, so the second call must start nothing rather than throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openPrivacyLink.invoke(activity);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
