/*
 * Robolectric tests of RoomActivity, the call screen, run end to end: each test joins through
 * MainActivity and the service to get the real start intent, then builds RoomActivity from it.
 * Peer plays a second participant in the same session and writes what it receives (streams,
 * frames, video state, signals) into seen, so tests check what another device would see. setUp
 * adds room r1, two cameras, camera and microphone features and granted permissions; tearDown
 * destroys the activity if still alive and runs the looper. Gestures, drawer slides and timers
 * advance by idling the main looper, with later also moving its clock.
 */
package com.velrarel.tieto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.velrarel.libconnect.ChatMessageRecyclerViewAdapter;
import com.velrarel.libconnect.CustomVideoCapturer;
import com.velrarel.libconnect.api.RoomData;
import com.velrarel.libconnect.gl.FullScreenVideoLayouter;
import com.velrarel.libconnect.gl.ManyVideosLayouter;
import com.velrarel.libconnect.gl.VideoGridLayouter;
import com.velrarel.libconnect.gl.VideosGLRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import appointmentservice.AppointmentService;

@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp; a test may replace it with another room, and later joins, enters and Peers
     * then use that room.
     */
    private AppointmentService.Room room;
    /**
     * Set by enter; tearDown destroys it unless the test already did.
     */
    private ActivityController<RoomActivity> controller;
    private RoomActivity activity;

    /** Another participant: a second device in the same room, which subscribes to every stream. */
    class Peer extends BaseVideoRenderer implements Session.SessionListener, Session.SignalListener {
        /**
         * A list safe for concurrent use, so the test can read it while callbacks append.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Uses the same key and session id as the room, so the peer lands in the activity's
         * session; room is read at construction, so a Peer must be created after room is set.
         */
        final Session session = new Session(context, "4711", room.sessionId);
        final String name;
        final boolean publishes;

        Peer(String name, boolean publishes) throws Exception {
            this.name = name;
            this.publishes = publishes;
            session.setSessionListener(this);
            session.setSignalListener(this);
            // Connects with a token for the name, then runs the looper so that onConnected, and
            // any publishing, happens before the constructor returns.
            session.connect(Session.tokenFor(name));
            Rig.shadowIdle();
        }

        /**
         * A watching peer publishes nothing; a publishing one sends a stream named after itself
         * from a CustomVideoCapturer.
         */
        @Override public void onConnected(Session session) {
            if (!publishes)
                return;
            Publisher publisher = new Publisher(context, name, true, true);
            publisher.setCapturer(new CustomVideoCapturer(context));
            session.publish(publisher);
        }

        /**
         * Subscribes to every stream with the peer as renderer, so the stream's frames and video
         * changes reach seen.
         */
        @Override public void onStreamReceived(Session session, Stream stream) {
            seen.add("stream " + stream.getName());
            Subscriber subscriber = new Subscriber(context, stream);
            subscriber.setRenderer(this);
            session.subscribe(subscriber);
        }

        @Override public void onStreamDropped(Session session, Stream stream) {
            seen.add("dropped " + stream.getName());
        }

        @Override public void onSignalReceived(Session session, String type, String data, Connection connection) {
            try {
                // The sender's connection data is URL-decoded to its user name, giving entries
                // such as "chat {...} from Ann".
                seen.add(type + " " + data + " from " + URLDecoder.decode(connection.getData(), "UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override public void onFrame(Frame frame) {
            // Records only the first byte; cameraFrame fills every byte with one value, so "frame
            // 5" names the image.
            seen.add("frame " + frame.getBuffer().get(0));
        }

        @Override public void onVideoPropertiesChanged(boolean videoEnabled) {
            seen.add("video " + videoEnabled);
        }

        @Override public void onDisconnected(Session session) {}
        @Override public void onError(Session session, OpentokError error) {}
        @Override public void setStyle(String style, String value) {}
        @Override public View getView() { return null; }
        @Override public void onPause() {}
        @Override public void onResume() {}
    }

    @Before
    public void setUp() throws Exception {
        Rig.start();
        // Room id 7, name r1, pin 1234, role publisher.
        room = AppointmentService.addRoom(7, "r1", "1234", "publisher");
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Camera 0 faces back and camera 1 faces front; the tests expect the capturer to start
            // on index 1.
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
        PackageManager pm = context.getPackageManager();
        // Camera, microphone and both permissions are present, so the activity publishes without
        // asking unless a test denies them.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, so it is destroyed here only if still alive.
        if (controller != null && !activity.isDestroyed())
            controller.destroy();
        // Runs callbacks posted during destroy before the next test resets the state.
        Rig.shadowIdle();
    }

    /** Joins as the app does (MainActivity over the service): the intent that starts the room. */
    private Intent join(String name, String roomName) throws Exception {
        // The pin is always 1234, which matches every room these tests add.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Rig.link("name=" + name + "&room=" + roomName + "&pin=1234")).setup().get();
        main.findViewById(R.id.btn_join).performClick();
        Rig.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private void enter(Intent intent) {
        // setup runs create, start and resume; idling then delivers the session's connect and
        // stream callbacks.
        controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        activity = controller.get();
        Rig.shadowIdle();
    }

    private void enter(String name) throws Exception {
        enter(join(name, room.name));
    }

    /** One camera image through the camera's preview callback, every byte set to value. */
    private void cameraFrame(int value) throws Exception {
        // The camera is the private mCamera of the activity's private mVideoCapturer.
        Camera camera = Rig.get(Rig.get(activity, "mVideoCapturer"), "mCamera");
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        // Sized like the last buffer the capturer added, so the image matches the preview size.
        byte[] image = new byte[buffers.get(buffers.size() - 1).length];
        Arrays.fill(image, (byte) value);
        shadowOf(camera).invokePreviewCallback(image);
    }

    private boolean shown(int id) {
        return Rig.shown(activity.findViewById(id));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Rig.shadowIdle();
    }

    private void later(long ms) {
        // Advances the main looper's clock by ms and runs the delayed tasks due by then, such as
        // gesture timeouts and hide timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The drawer slides while it is drawn; Robolectric does not draw, so its frames are run here. */
    private DrawerLayout settledDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // 50 rounds of 20 ms give the slide one second.
        for (int i = 0; i < 50; i++) {
            later(20);
            drawer.computeScroll();
        }
        return drawer;
    }

    private String last(Peer peer) {
        return peer.seen.get(peer.seen.size() - 1);
    }

    private void touch(int action, long downTime, long time, float x, float y) {
        // A single-pointer event with no meta keys, sent to the video view.
        activity.findViewById(R.id.videosviews).dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    /** A tap, or two within the double-tap time, then the gesture time has passed. */
    private void tap(float x, float y, int taps) {
        long t = SystemClock.uptimeMillis();
        // Each tap lasts 50 ms and taps start 150 ms apart; the closing later(500) lets a pending
        // double-tap timeout expire so one tap counts as a tap.
        for (int i = 0; i < taps; i++, t += 150) {
            touch(MotionEvent.ACTION_DOWN, t, t, x, y);
            touch(MotionEvent.ACTION_UP, t, t + 50, x, y);
        }
        later(500);
    }

    private String nameAt(VideosGLRenderer renderer, int x, int y) {
        Stream stream = renderer.getStreamAt(x, y);
        return stream == null ? null : stream.getName();
    }

    /** The names of the streams seen at points of a 20 by 20 raster over the view. */
    private Set<String> namesOnScreen(VideosGLRenderer renderer, int w, int h) {
        Set<String> names = new HashSet<>();
        // Steps by a twentieth of the size; for w = 1080 x runs 1, 55, ... 1027, 20 columns.
        // Points without a video add null.
        for (int x = 1; x < w; x += w / 20)
            for (int y = 1; y < h; y += h / 20)
                names.add(nameAt(renderer, x, y));
        return names;
    }

    @Test
    public void enteringPublishesTheOwnCameraOrOnlyWatches() throws Exception {
        Peer bob = new Peer("Bob", false);
        enter("Ann");
        // Bob sees Ann's stream as soon as she has entered.
        assertEquals("[stream Ann]", bob.seen.toString());
        // An image with every byte 5 reaches Bob as "frame 5".
        cameraFrame(5);
        assertEquals("[stream Ann, frame 5]", bob.seen.toString());
        assertTrue(shown(R.id.checkbox_microphone));
        assertTrue(shown(R.id.checkbox_flip_camera));

        // Room r2 has the subscriber role; room now points to r2, so Carl and Dan use it.
        room = AppointmentService.addRoom(8, "r2", "1234", "subscriber");
        Peer carl = new Peer("Carl", false);
        enter("Dan");
        assertFalse(shown(R.id.checkbox_microphone));
        assertFalse(shown(R.id.checkbox_camera));
        assertFalse(shown(R.id.checkbox_flip_camera));
        assertFalse(shown(R.id.checkbox_freeze_camera));
        // A subscriber gets no publisher and no camera controls, so Carl receives nothing.
        assertEquals(null, Rig.get(activity, "mPublisher"));
        assertTrue(carl.seen.isEmpty());

        // Eve joins r2 normally, then the token in the intent is replaced; the activity shows the
        // service's error as a toast and finishes.
        Intent intent = join("Eve", "r2");
        RoomData expired = intent.getParcelableExtra("com.velrarel.connect.ROOM_DATA");
        expired.setToken("expired");
        enter(intent.putExtra("com.velrarel.connect.ROOM_DATA", expired));
        assertTrue(activity.isFinishing());
        assertEquals("Invalid token.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationWhileInTheRoomInTheBackground() throws Exception {
        enter("Ann");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        controller.pause();
        // Pausing in the room posts notification id 1 with the call text, and resuming removes it.
        assertEquals(activity.getString(R.string.notification_call), shadowOf(shadowOf(manager).getNotification(1)).getContentText());
        controller.resume();
        assertEquals(0, shadowOf(manager).size());
        controller.pause();
        // Leaving while paused leaves no notification behind.
        click(R.id.button_exit);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void refusedPermissionsWarnAndAskAgain() throws Exception {
        // With both permissions denied, entering asks for camera and microphone in that order.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Peer bob = new Peer("Bob", false);
        enter("Ann");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        // Denying both shows the warning and publishes nothing.
        activity.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        Rig.shadowIdle();
        assertTrue(shown(R.id.permissions_warning_view));
        assertTrue(bob.seen.isEmpty());

        // Keeps the last request so the click can be shown to issue a new one.
        Object request = shadowOf(activity).getLastRequestedPermission();
        click(R.id.permissions_warning_view);
        assertTrue(request != shadowOf(activity).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // After granting, later(1000) lets publishing start; the warning hides and Bob receives
        // Ann's stream.
        activity.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        later(1000);
        assertFalse(shown(R.id.permissions_warning_view));
        assertEquals("[stream Ann]", bob.seen.toString());
    }

    @Test
    public void videosTileThenOneLargeWithStripAndFullScreen() throws Exception {
        enter("Ann");
        VideosGLRenderer renderer = Rig.get(activity, "mVideosRenderer");
        List<String> hidden = new ArrayList<>();
        renderer.setOnVideoLayoutChanged(new VideosGLRenderer.OnVideoLayoutChanged() {
            @Override public void onVideoSizeOnScreenChanged(Stream stream, int width, int height) {}

            // Collects every stream that stops being visible.
            @Override public void onVideoVisibilityChanged(Stream stream, boolean visible) {
                if (!visible)
                    hidden.add(stream.getName());
            }
        });
        List<Peer> peers = new ArrayList<>();
        // Four publishing peers plus Ann make five videos, all tiled in the grid; null stands for
        // gaps between tiles.
        for (int i = 1; i <= 4; i++)
            peers.add(new Peer("P" + i, true));
        View view = activity.findViewById(R.id.videosviews);
        int w = view.getWidth(), h = view.getHeight();
        assertEquals(new HashSet<>(Arrays.asList(null, "Ann", "P1", "P2", "P3", "P4")), namesOnScreen(renderer, w, h));
        assertEquals(VideoGridLayouter.class, renderer.getVideoLayouter().getClass());

        // A sixth video switches to ManyVideosLayouter: one selected stream large in the middle
        // and the others in a strip whose first entry is at (5, 5). Tapping that entry makes it
        // the large one.
        peers.add(new Peer("P5", true));
        ManyVideosLayouter many = (ManyVideosLayouter) renderer.getVideoLayouter();
        String large = many.getSelectedStream().getName();
        assertEquals(large, nameAt(renderer, w / 2, h / 2));
        String first = nameAt(renderer, 5, 5);
        assertTrue(first.startsWith("P") && !first.equals(large));
        tap(5, 5, 1);
        assertEquals(first, nameAt(renderer, w / 2, h / 2));

        // A double tap on the large video shows it full screen; Ann and the former large stream
        // are reported hidden.
        tap(w / 2, h / 2, 2);
        assertEquals(FullScreenVideoLayouter.class, renderer.getVideoLayouter().getClass());
        assertEquals(first, nameAt(renderer, 1, 1));
        assertTrue(hidden.containsAll(Arrays.asList("Ann", large)));
        View buttons = activity.findViewById(R.id.buttons);
        // Buttons hide after 2 s, a tap shows them, and 5 s later they hide again.
        later(2000);
        assertFalse(Rig.shown(buttons));
        tap(1, 1, 1);
        assertTrue(Rig.shown(buttons));
        later(5000);
        assertFalse(Rig.shown(buttons));
        // Back leaves full screen and keeps the stream that was full screen selected.
        activity.onBackPressed();
        assertEquals(first, ((ManyVideosLayouter) renderer.getVideoLayouter()).getSelectedStream().getName());
        // Two double taps go into full screen and out again, back to the many-videos layout.
        tap(w / 2, h / 2, 2);
        tap(w / 2, h / 2, 2);
        assertEquals(ManyVideosLayouter.class, renderer.getVideoLayouter().getClass());

        peers.add(new Peer("P6", true));
        // The selected stream's name gives its peer, e.g. "P3" is peers.get(2); disconnecting it
        // must select and centre another stream.
        peers.get(Integer.parseInt(first.substring(1)) - 1).session.disconnect();
        Rig.shadowIdle();
        String next = ((ManyVideosLayouter) renderer.getVideoLayouter()).getSelectedStream().getName();
        assertFalse(next.equals(first));
        assertEquals(next, nameAt(renderer, w / 2, h / 2));

        // peers.get(5) is P6; after the two disconnects five videos remain, which brings back the
        // grid.
        peers.get(5).session.disconnect();
        Rig.shadowIdle();
        assertEquals(VideoGridLayouter.class, renderer.getVideoLayouter().getClass());
        assertFalse(namesOnScreen(renderer, w, h).contains("P6"));
    }

    @Test
    public void controlsMuteFlipFreezeAndTorch() throws Exception {
        // Only camera 0, the back camera, offers torch, so the flash box appears only on that
        // camera.
        Camera.open(0).getParameters().set("flash-mode-values", "off,torch");
        Peer bob = new Peer("Bob", false);
        enter("Ann");
        Publisher publisher = Rig.get(activity, "mPublisher");
        click(R.id.checkbox_microphone);
        assertFalse(publisher.getPublishAudio());
        click(R.id.checkbox_microphone);
        assertTrue(publisher.getPublishAudio());
        // Each camera click turns the video off or on as Bob sees it.
        click(R.id.checkbox_camera);
        assertEquals("video false", last(bob));
        click(R.id.checkbox_camera);
        assertEquals("video true", last(bob));

        CustomVideoCapturer capturer = Rig.get(activity, "mVideoCapturer");
        // The capturer starts on the front camera, index 1, where no flash box is shown.
        assertEquals(1, capturer.getCameraIndex());
        assertFalse(shown(R.id.checkbox_camera_flash));
        click(R.id.checkbox_flip_camera);
        assertEquals(0, capturer.getCameraIndex());
        assertTrue(shown(R.id.checkbox_camera_flash));
        click(R.id.checkbox_camera_flash);
        Camera camera = Rig.get(capturer, "mCamera");
        assertEquals("torch", camera.getParameters().getFlashMode());
        click(R.id.checkbox_flip_camera);
        assertEquals(1, capturer.getCameraIndex());
        assertFalse(shown(R.id.checkbox_camera_flash));

        // With freeze on, the frame with value 3 is sent again in place of the frame with value 4.
        click(R.id.checkbox_freeze_camera);
        cameraFrame(3);
        cameraFrame(4);
        assertEquals(Arrays.asList("frame 3", "frame 3"), bob.seen.subList(bob.seen.size() - 2, bob.seen.size()));
    }

    @Test
    public void chatSendsAndShowsMessages() throws Exception {
        Peer bob = new Peer("Bob", false);
        enter("Ann");
        // The chat box opens the right drawer, and the chat panel takes 95 percent of the drawer's
        // width.
        click(R.id.checkbox_chat);
        DrawerLayout drawer = settledDrawer();
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_chat)).isChecked());
        assertEquals(drawer.getWidth() * 95 / 100, activity.findViewById(R.id.chat_fragment).getWidth());

        EditText text = activity.findViewById(R.id.message_text);
        // The first click sends empty text, and only the two later messages reach Bob.
        click(R.id.send_message);
        text.setText("Hello");
        click(R.id.send_message);
        text.setText("Again");
        // The keyboard's send action sends like the button.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Rig.shadowIdle();
        List<String> chats = new ArrayList<>();
        for (String seen : bob.seen)
            if (seen.startsWith("chat "))
                chats.add(seen.replaceAll("\"datestamp\":\\d+", "D"));
        assertEquals(Arrays.asList("chat {D,\"data\":\"Hello\",\"to\":\"All\"} from Ann",
                "chat {D,\"data\":\"Again\",\"to\":\"All\"} from Ann"), chats);

        // A message that arrives while the chat is open makes no toast and becomes the third row.
        bob.session.sendSignal("chat", "{\"data\":\"Hi Ann\",\"datestamp\":1}");
        Rig.shadowIdle();
        assertEquals(0, ShadowToast.shownToastCount());
        RecyclerView messages = activity.findViewById(R.id.messages);
        ChatMessageRecyclerViewAdapter adapter = (ChatMessageRecyclerViewAdapter) messages.getAdapter();
        assertEquals(3, adapter.getItemCount());
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++) {
            ChatMessageRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(messages, 0);
            adapter.onBindViewHolder(holder, i);
            // A row is written as its horizontal gravity, the sender if that view is shown, and
            // the text; Ann's rows are right-aligned, Bob's left, and Ann's second row shows no
            // sender.
            rows[i] = (holder.mView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) + " " + (Rig.shown(holder.mFromView) ? holder.mFromView.getText() + ": " : "") + holder.mTextView.getText();
        }
        assertEquals(Arrays.asList(Gravity.RIGHT + " Ann: Hello", Gravity.RIGHT + " Again", Gravity.LEFT + " Bob: Hi Ann"), Arrays.asList(rows));

        // With the drawer closed, the next message from Bob appears as a toast with sender and
        // text.
        click(R.id.checkbox_chat);
        settledDrawer();
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        bob.session.sendSignal("chat", "{\"data\":\"Still there?\",\"datestamp\":2}");
        Rig.shadowIdle();
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Bob", ((android.widget.TextView) toast.findViewById(R.id.from)).getText().toString());
        assertEquals("Still there?", ((android.widget.TextView) toast.findViewById(R.id.text)).getText().toString());

        // A message sent just before the activity is destroyed must not add a second toast.
        bob.session.sendSignal("chat", "{\"data\":\"Bye\",\"datestamp\":3}");
        controller.pause().stop().destroy();
        Rig.shadowIdle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void pollerClosesTheRoomWhenLockedOrRefused() throws Exception {
        // The join happens before the room is locked, so the intent is valid and the room is
        // closed later, from inside, with a toast.
        Intent intent = join("Ann", room.name);
        room.locked = true;
        enter(intent);
        Rig.await(activity::isFinishing);
        assertEquals(activity.getString(R.string.room_not_available_anymore), ShadowToast.getTextOfLatestToast());

        intent = join("Ann", room.name);
        // With all rooms removed, the toast shows the service's error.
        AppointmentService.ROOMS.clear();
        enter(intent);
        Rig.await(activity::isFinishing);
        assertEquals("Unknown room.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hangUpClosesTheRoom() throws Exception {
        Peer bob = new Peer("Bob", false);
        enter("Ann");
        // Exit finishes the activity, and once it stops Bob sees Ann's stream dropped.
        click(R.id.button_exit);
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        Rig.shadowIdle();
        assertEquals("dropped Ann", last(bob));
    }

    @Test
    public void newLinkForAnotherRoomAsksFirst() throws Exception {
        AppointmentService.addRoom(8, "r2", "1234", "publisher");
        enter("Ann");
        // A new link for the same room opens no dialog.
        controller.newIntent(join("Ann", "r1"));
        assertEquals(null, ShadowDialog.getLatestDialog());

        Intent other = join("Ann", "r2");
        // A link for another room asks first; the negative button keeps the room open, the
        // positive one finishes it and starts the room with id 8.
        controller.newIntent(other);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Rig.shadowIdle();
        assertFalse(activity.isFinishing());
        controller.newIntent(other);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.shadowIdle();
        assertTrue(activity.isFinishing());
        RoomData next = shadowOf(activity).getNextStartedActivity().getParcelableExtra("com.velrarel.connect.ROOM_DATA");
        assertEquals(8, next.getRoomId());
    }

    @Test
    public void backClosesChatThenFullScreenThenTheRoom() throws Exception {
        Peer bob = new Peer("Bob", true);
        enter("Ann");
        click(R.id.checkbox_chat);
        assertTrue(settledDrawer().isDrawerOpen(Gravity.RIGHT));
        // Back closes the chat drawer first, then leaves full screen, and only then leaves the
        // room.
        activity.onBackPressed();
        assertFalse(settledDrawer().isDrawerOpen(Gravity.RIGHT));
        assertFalse(activity.isFinishing());
        View view = activity.findViewById(R.id.videosviews);
        tap(view.getWidth() / 2, view.getHeight() / 2, 2);
        VideosGLRenderer renderer = Rig.get(activity, "mVideosRenderer");
        assertEquals(FullScreenVideoLayouter.class, renderer.getVideoLayouter().getClass());
        activity.onBackPressed();
        assertEquals(VideoGridLayouter.class, renderer.getVideoLayouter().getClass());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        Rig.shadowIdle();
        assertTrue(activity.isFinishing());
        assertEquals("dropped Ann", last(bob));
    }

    @Test
    public void pauseAndResumeApplyTheMuteStateAgain() throws Exception {
        Peer bob = new Peer("Bob", false);
        enter("Ann");
        controller.pause();
        ((CheckBox) activity.findViewById(R.id.checkbox_camera)).setChecked(true);
        controller.resume();
        assertEquals("video false", last(bob));
    }
}
