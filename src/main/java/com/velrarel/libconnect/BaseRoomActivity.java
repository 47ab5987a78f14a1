/*
 * Runs one video room. It connects a media session using the room details in the launching intent.
 * Once connected, it publishes the local camera and microphone if the room role allows it and
 * permissions are granted. It subscribes to each remote stream and draws all videos into one GL
 * surface. Session and publisher callbacks feed a shared subscriber map and the inner controller,
 * which picks a grid, many-videos or full-screen layout from the subscriber count, the screen size
 * and the user's taps. A poller started on connect reports a vanished room or an error, which,
 * like the exit button, finishes the activity.
 */
package com.velrarel.libconnect;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velrarel.libconnect.api.ChatController;
import com.velrarel.libconnect.api.Poller;
import com.velrarel.libconnect.api.RoomData;
import com.velrarel.libconnect.api.RoomStatus;
import com.velrarel.libconnect.gl.BaseVideoLayouter.PublisherStreamPosition;
import com.velrarel.libconnect.gl.FullScreenVideoLayouter;
import com.velrarel.libconnect.gl.ManyVideosLayouter;
import com.velrarel.libconnect.gl.VideoGridLayouter;
import com.velrarel.libconnect.gl.VideosGLRenderer;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.HashMap;

/**
 * Customized base room activity.
 */
public abstract class BaseRoomActivity extends AppCompatActivity
        implements Session.SessionListener,
        PublisherKit.PublisherListener,
        SubscriberKit.VideoListener,
        View.OnClickListener,
        Poller.PollerEventListener, VideosGLRenderer.OnVideoLayoutChanged {

    private final static String LOGTAG = "velrarel";
    private final static int MY_PERMISSIONS_REQUEST = 1;

    private GLSurfaceView mVideosView;
    private VideosGLRenderer mVideosRenderer;
    private VideosController mVideosController;
    private String mUserName;

    private Session mSession;
    private Publisher mPublisher;
    private CustomVideoRenderer mPublisherVideoRenderer;
    private CustomVideoCapturer mVideoCapturer;
    /**
     * Maps each remote stream to its Subscriber. Entries are added in onStreamReceived, removed in
     * onStreamDropped and cleared on disconnect. The layout controller reads the map's size and
     * keys to choose and fill layouts.
     */
    private HashMap<Stream, Subscriber> mSubscriberStream = new HashMap<Stream, Subscriber>();

    private ChatController mChatController;
    private ChatFragment mChatFragment;

    private View mButtons;
    private ViewPropertyAnimator mButtonsAnimator = null;
    /**
     * True while the control bar must not auto-hide. The bar starts visible and is only set to
     * fade out after a video goes full-screen.
     */
    private boolean mButtonsStayVisible = true;

    private View mPermissionsWarningView;

    private CheckBox mFreezeCameraButton;
    private CheckBox mFlashCameraButton;
    private CheckBox mFlipCameraButton;
    private CheckBox mMicrophoneButton;
    private CheckBox mCameraButton;
    private CheckBox mChatButton;
    private DrawerLayout mDrawerLayout;

    private String domain;
    private RoomData roomData;
    private String roomPin;

    private Poller mPoller;

    /**
     * Hardware presence, set in onCreate only for roles that may publish. It decides which
     * permissions are asked for and which tracks the Publisher gets.
     */
    private boolean mHasCamera;
    private boolean mHasMicrophone;

    /**
     * Lets onResume skip its session work on the first call, which comes straight after onCreate.
     */
    private boolean resumeHasRun = false;

    /**
     * Grant state, false until checked. It is refreshed before each request and updated from the
     * request result.
     */
    private boolean mCameraPermissionGranted = false;
    private boolean mMicrophonePermissionGranted = false;

    /**
     * Posted on the button bar by makeButtonsVisible and setButtonsStayVisible. The flag is read
     * when the runnable runs, so switching back to stay-visible before the delay ends means the
     * bar is not hidden.
     */
    private Runnable hideButtonsTimeout = new Runnable() {

        @Override
        public void run() {
            if (!mButtonsStayVisible)
                makeButtonsVisible(false);
        }

    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOGTAG, "ONCREATE");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);

        mButtons = findViewById(R.id.buttons);

        if (isFreezeFunctionEnabled())
            mFreezeCameraButton = findViewById(R.id.checkbox_freeze_camera);

        if (isFlashFunctionEnabled())
            mFlashCameraButton = findViewById(R.id.checkbox_camera_flash);

        mFlipCameraButton = findViewById(R.id.checkbox_flip_camera);
        mMicrophoneButton = findViewById(R.id.checkbox_microphone);
        mCameraButton = findViewById(R.id.checkbox_camera);
        mChatButton = findViewById(R.id.checkbox_chat);

        View hangUpButton = findViewById(R.id.button_exit);

        mPermissionsWarningView = findViewById(R.id.permissions_warning_view);

        mVideosView = findViewById(R.id.videosviews);
        // Uses an OpenGL ES 2 context with a depth buffer. With RENDERMODE_WHEN_DIRTY a frame is
        // drawn only when rendering is requested, not continuously.
        mVideosView.setEGLContextClientVersion(2);
        mVideosView.setEGLConfigChooser(true);
        mVideosRenderer = new VideosGLRenderer(this, mVideosView, mButtons);
        mVideosRenderer.setOnVideoLayoutChanged(this);
        mVideosView.setRenderer(mVideosRenderer);
        mVideosView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Must come after the renderer exists, because the controller's constructor installs the
        // starting grid layout on it.
        mVideosController = new VideosController(getPublisherStreamPosition(),
                determineMaxSubscribersForGrid());
        mVideosView.setOnTouchListener(mVideosController);

        if (mFreezeCameraButton != null)
            mFreezeCameraButton.setOnClickListener(this);

        if (mFlashCameraButton != null)
            mFlashCameraButton.setOnClickListener(this);

        if (mFlipCameraButton != null)
            mFlipCameraButton.setOnClickListener(this);

        mMicrophoneButton.setOnClickListener(this);
        mCameraButton.setOnClickListener(this);
        mChatButton.setOnClickListener(this);
        hangUpButton.setOnClickListener(this);
        mPermissionsWarningView.setOnClickListener(this);

        mVideosView.setOnClickListener(this);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Keeps the chat checkbox in step with the drawer however it is opened or closed, and
        // hides the soft keyboard when the drawer closes.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView) {
                mChatButton.setChecked(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                InputMethodManager inputManager = (InputMethodManager) mDrawerLayout.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(), 0);
                mChatButton.setChecked(false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {}

        });

        Intent intent = getIntent();

        // The launching intent must carry extras. The domain, room data and pin feed the poller;
        // the room data's key, session id and token feed the session.
        domain = intent.getExtras().getString(BaseActivity.INTENT_EXTRA_DOMAIN);
        roomData = intent.getExtras().getParcelable(BaseActivity.INTENT_EXTRA_ROOM_DATA);
        roomPin = intent.getExtras().getString(BaseActivity.INTENT_EXTRA_ROOM_PIN);

        mUserName = intent.getExtras().getString(BaseActivity.INTENT_EXTRA_USER_NAME);

        mPoller = new Poller(this, domain, roomData, roomPin, this);

        // Always null on a fresh create. Connecting is asynchronous, and onConnected continues
        // with publishing and polling.
        if (mSession == null) {
            mSession = new Session(BaseRoomActivity.this, roomData.getApiKey(), roomData.getSessionId());
            mSession.setSessionListener(BaseRoomActivity.this);
            mSession.connect(roomData.getToken());

            mChatController = new ChatController(this, mSession);
        }

        // Flash stays hidden until the own stream exists and onStreamCreated asks the capturer
        // whether the camera has a flash.
        if (mFlashCameraButton != null)
            mFlashCameraButton.setVisibility(View.GONE);

        // Roles that cannot publish lose every media control; other roles lose only the controls
        // for missing hardware.
        if (!roomData.getRole().canPublish()) {
            mMicrophoneButton.setVisibility(View.GONE);
            mCameraButton.setVisibility(View.GONE);

            if (mFlipCameraButton != null)
                mFlipCameraButton.setVisibility(View.GONE);

            if (mFreezeCameraButton != null)
                mFreezeCameraButton.setVisibility(View.GONE);
        }
        else {
            PackageManager pm = getPackageManager();
            mHasMicrophone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

            if (!mHasMicrophone)
                mMicrophoneButton.setVisibility(View.GONE);

            mHasCamera = false;
            int cameraCount = 0;

            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                cameraCount = Camera.getNumberOfCameras();
                mHasCamera = cameraCount > 0;
            }

            // With two or more cameras the flip button stays. With one it is hidden. With none,
            // the camera and freeze buttons are hidden as well.
            if (cameraCount <= 1) {
                if (mFlipCameraButton != null)
                    mFlipCameraButton.setVisibility(View.GONE);
            }

            if (cameraCount == 0) {
                mCameraButton.setVisibility(View.GONE);

                if (mFreezeCameraButton != null)
                    mFreezeCameraButton.setVisibility(View.GONE);
            }
        }

        // Chat setup needs the ChatController built from the session above, so this step must stay
        // after it.
        mChatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        mChatFragment.setup(mUserName, mChatController);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        // An intent without extras keeps the current room.
        if (extras == null)
            return;

        RoomData roomData = intent.getExtras().getParcelable(BaseActivity.INTENT_EXTRA_ROOM_DATA);
        final String newUserName = intent.getExtras().getString(BaseActivity.INTENT_EXTRA_USER_NAME);

        // Same room, same role and same user name means the user is already here, so nothing is
        // asked.
        if (roomData.getRoomId() == this.roomData.getRoomId()
                && roomData.getRole() == this.roomData.getRole()
                && newUserName.equals(mUserName)) {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.alert_join_another_room)
                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The current room is finished before the new intent starts, so its
                        // session is disconnected through onStop and onDestroy.
                        finish();

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);

                    }

                })
                .setNegativeButton(R.string.alert_no, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While paused, the GL view and the session are paused and a calling notification is shown.
     * Later resumes hide it again.
     */
    @Override public void onPause() {
        super.onPause();
        mVideosView.onPause();

        if (mSession != null)
            mSession.onPause();

        Notification.instance().setType(this, Notification.TYPE_CALLING);
        Notification.instance().show(this);
    }

    @Override public void onResume() {
        super.onResume();
        mVideosView.onResume();

        // The first resume only resumes the GL view and returns before touching the session or the
        // notification.
        if (resumeHasRun == false) {
            resumeHasRun = true;
            return;
        }

        if (mSession != null) {
            mSession.onResume();

            // Reapplies the checkbox states. A checked camera or microphone box means that track
            // is off, so the flag sent is its negation.
            if (mPublisher != null) {
                mPublisher.setPublishVideo(!mCameraButton.isChecked());
                mPublisher.setPublishAudio(!mMicrophoneButton.isChecked());
            }
        }

        Notification.instance().hide(this);
    }

    @Override public void onStop() {
        super.onStop();

        // Only a real finish ends the call here. A stop without finishing keeps the session
        // connected.
        if (isFinishing()) {
            Notification.instance().hide(this);

            if (mSession != null)
                mSession.disconnect();
        }
    }

    @Override public void onDestroy() {
        Notification.instance().hide(this);

        if (mSession != null)
            mSession.disconnect();

        super.onDestroy();
        finish();
    }

    /**
     * Back undoes the innermost state first. An open chat drawer closes, then a full-screen video
     * returns to its layout, and only after that is the session disconnected and the room left.
     */
    @Override public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            return;
        }

        if (mVideosController.stopFullScreen())
            return;

        if (mSession != null) {
            mSession.disconnect();
        }

        super.onBackPressed();
    }

    /**
     * Refreshes the grant flags for present devices. If a present device lacks its permission, it
     * requests permissions; otherwise it publishes at once. The answer to a request arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermissionsIfNeeded() {
        if (mHasCamera)
            mCameraPermissionGranted = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (mHasMicrophone)
            mMicrophonePermissionGranted = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if ((mHasCamera && !mCameraPermissionGranted)
                || (mHasMicrophone && !mMicrophonePermissionGranted)) {
            // Example: camera granted and microphone not, so the flags differ, giving one entry,
            // RECORD_AUDIO. Neither granted gives two entries, CAMERA then RECORD_AUDIO.
            int length = (mCameraPermissionGranted == mMicrophonePermissionGranted) ? 2 : 1;
            String[] permissions = new String[length];

            permissions[0] = (!mCameraPermissionGranted) ?
                    Manifest.permission.CAMERA :
                    Manifest.permission.RECORD_AUDIO;

            if (!mMicrophonePermissionGranted && !mCameraPermissionGranted)
                permissions[1] = Manifest.permission.RECORD_AUDIO;

            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
        }
        else
            startPublishing();
    }

    /**
     * Publishing starts only for roles that may publish and only while no publisher exists. The
     * poller runs from here until onDisconnected stops it.
     */
    @Override public void onConnected(Session session) {
        Log.i(LOGTAG, "Connected to the session.");

        if (roomData.getRole().canPublish() && mPublisher == null)
            requestPermissionsIfNeeded();

        mPoller.start();
    }

    /**
     * Each answered permission enables or disables its checkbox. A denied one keeps the warning
     * view up, and tapping that view asks again through onClick.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode != MY_PERMISSIONS_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        for (int i = 0; i < permissions.length; ++i) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mCameraButton.setEnabled(true);
                    mCameraPermissionGranted = true;
                }
                else
                    mCameraButton.setEnabled(false);
            }

            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mMicrophoneButton.setEnabled(true);
                    mMicrophonePermissionGranted = true;
                }
                else
                    mMicrophoneButton.setEnabled(false);
            }
        }

        if ((mHasCamera && !mCameraPermissionGranted)
                || (mHasMicrophone && !mMicrophonePermissionGranted)) {
            showPermissionsWarning(true);
        }
        else {
            showPermissionsWarning(false);
            startPublishing();
        }
    }

    /**
     * Needs a connected session and at least one device. The publisher's tracks follow hardware
     * presence.
     */
    private void startPublishing() {
        if (!mHasMicrophone && !mHasCamera)
            return;

        mPublisher = new Publisher(BaseRoomActivity.this, mUserName, mHasMicrophone, mHasCamera);
        mPublisher.setPublisherListener(BaseRoomActivity.this);
        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mVideoCapturer = new CustomVideoCapturer(this);
        mPublisher.setCapturer(mVideoCapturer);

        // The own renderer starts without a stream, which is attached later in onStreamCreated.
        mPublisherVideoRenderer = new CustomVideoRenderer(this, mVideosView,
                mVideosRenderer, null);
        mPublisher.setRenderer(mPublisherVideoRenderer);

        mSession.publish(mPublisher);
    }

    /**
     * Clearing the session makes later lifecycle and back handling skip all session calls.
     */
    @Override public void onDisconnected(Session session) {
        Log.i(LOGTAG, "Disconnected from the session.");

        mPublisher = null;
        mSubscriberStream.clear();
        mSession = null;

        mPoller.stop();
    }

    /**
     * Errors raised while a connection exists are only logged.
     */
    @Override public void onError(Session session, OpentokError opentokError) {
        Log.i(LOGTAG, "Session exception: " + opentokError.getMessage());
        // Failing to connect is shown and the room left, as for the poller's errors.
        if (session.getConnection() == null)
            onError(new RuntimeException(opentokError.getMessage()));
    }

    /**
     * Each remote stream gets its own Subscriber and renderer, both drawing into the shared GL
     * view.
     */
    @Override public void onStreamReceived(Session session, Stream stream) {
        Subscriber subscriber = new Subscriber(BaseRoomActivity.this, stream);
        CustomVideoRenderer videoRenderer = new CustomVideoRenderer(this, mVideosView,
                mVideosRenderer, stream);
        subscriber.setRenderer(videoRenderer);
        subscriber.setVideoListener(this);

        mSession.subscribe(subscriber);
        // The map entry must exist before the controller runs, because a layout switch picks its
        // large stream from the map.
        mSubscriberStream.put(stream, subscriber);

        mVideosRenderer.addSubscriberVideo(stream);
        mVideosController.onStreamReceived(stream);
    }

    /**
     * The map entry is removed before the controller runs, so stopFullScreen and the replacement
     * pick in the controller see only the remaining streams.
     */
    @Override public void onStreamDropped(Session session, Stream stream) {
        Subscriber subscriber = mSubscriberStream.get(stream);

        if (subscriber != null) {
            mSubscriberStream.remove(stream);
            mVideosRenderer.removeSubscriberVideo(stream);
        }

        mVideosController.onStreamDropped(stream);
    }

    /**
     * The own stream is only known now, so the renderer and the layout get it here, along with the
     * flash visibility.
     */
    @Override public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        mPublisherVideoRenderer.setStream(stream);
        mVideosRenderer.setPublisherVideo(stream);

        if (mFlashCameraButton != null)
            mFlashCameraButton.setVisibility(mVideoCapturer.hasFlash() ? View.VISIBLE : View.GONE);
    }

    @Override public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        mPublisherVideoRenderer = null;
        mVideosRenderer.unsetPublisherVideo(stream);
    }

    @Override public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.i(LOGTAG, "Publisher exception: " + opentokError.getMessage());
    }

    @Override public void onVideoDataReceived(SubscriberKit subscriberKit) {
    }

    @Override public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
        Log.i(LOGTAG, "Video disabled:" + s);
    }

    @Override public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
        Log.i(LOGTAG, "Video enabled:" + s);
    }

    @Override public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        Log.i(LOGTAG, "Video may be disabled soon due to network quality degradation. Add UI handling here.");
    }

    @Override public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        Log.i(LOGTAG, "Video may no longer be disabled as stream quality improved. Add UI handling here.");
    }

    /**
     * One handler serves every control, matched by view id. Camera and media actions are ignored
     * until the capturer or the publisher exists.
     */
    @Override public void onClick(View view) {
        if (view.getId() == R.id.checkbox_freeze_camera
                && mVideoCapturer != null) {
            mVideoCapturer.freezeCamera(((CheckBox) view).isChecked());
        }

        if (view.getId() == R.id.checkbox_camera_flash
                && mVideoCapturer != null) {
            mVideoCapturer.toggleCameraFlash(((CheckBox) view).isChecked());
        }

        if (view.getId() == R.id.checkbox_flip_camera
                && mPublisher != null) {
            int cameraCount = Camera.getNumberOfCameras();
            int index = mVideoCapturer.getCameraIndex();

            // Cycles through the cameras by index. With two cameras, index 1 wraps to (1 + 1) % 2
            // = 0.
            mVideoCapturer.swapCamera((index + 1) % cameraCount);

            // A checked flip box marks a camera that is not front-facing. The flash box is reset
            // because the new camera may lack a flash.
            if (mFlipCameraButton != null)
                mFlipCameraButton.setChecked(!mVideoCapturer.isFrontCamera());

            if (mFlashCameraButton != null) {
                mFlashCameraButton.setChecked(false);
                mFlashCameraButton.setVisibility(mVideoCapturer.hasFlash() ? View.VISIBLE : View.GONE);
            }
        }

        if (view.getId() == R.id.checkbox_camera
                && mPublisher != null) {
            mPublisher.setPublishVideo(!((CheckBox) view).isChecked());
        }

        if (view.getId() == R.id.checkbox_microphone
                && mPublisher != null) {
            mPublisher.setPublishAudio(!((CheckBox) view).isChecked());
        }

        if (view.getId() == R.id.checkbox_chat) {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            else
                mDrawerLayout.openDrawer(Gravity.RIGHT);
        }

        // Leaves the room; onStop then sees isFinishing and disconnects the session.
        if (view.getId() == R.id.button_exit) {
            Notification.instance().setType(this, Notification.TYPE_NONE);
            finish();
        }

        // Tapping the warning reruns the permission check, which publishes if everything is now
        // granted.
        if (view.getId() == R.id.permissions_warning_view)
            requestPermissionsIfNeeded();
    }

    /**
     * Called by the poller when the room is no longer available. A toast at the top explains it
     * and the room is left.
     */
    @Override public void onNotAvailable(RoomStatus status) {
        final Toast toast = Toast.makeText(this, R.string.room_not_available_anymore, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, toast.getYOffset());
        toast.show();

        Notification.instance().setType(this, Notification.TYPE_NONE);
        finish();
    }

    @Override public void onError(Exception e) {
        final Toast toast = Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, toast.getYOffset());
        toast.show();

        Notification.instance().setType(this, Notification.TYPE_NONE);
        finish();
    }

    /**
     * Showing is instant at full alpha. Hiding fades alpha to 0 over 500 ms and then sets the bar
     * to GONE. Any running fade is cancelled before the new state is applied. While auto-hide is
     * active, each show reschedules the hide 4000 ms later.
     */
    private void makeButtonsVisible(boolean visible) {
        // Hiding a bar that is already gone does nothing.
        if (!visible && mButtons.getVisibility() == View.GONE)
            return;

        if (mButtonsAnimator != null) {
            mButtonsAnimator.cancel();
            mButtonsAnimator = null;
        }

        if (visible) {
            mButtons.setVisibility(View.VISIBLE);
            mButtons.setAlpha(1.0f);
            mButtons.removeCallbacks(hideButtonsTimeout);

            if (!mButtonsStayVisible)
                mButtons.postDelayed(hideButtonsTimeout, 4000);
        }
        else {
            mButtonsAnimator = mButtons.animate()
                    .alpha(0.0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {

                        @Override public void onAnimationEnd(Animator animation) {
                            mButtons.setVisibility(View.GONE);
                        }

                    });
        }
    }

    /**
     * Turning stay-visible on shows the bar at once. Turning it off schedules a hide after 1000
     * ms; after that, a tap in full-screen shows the bar again for 4000 ms.
     */
    private void setButtonsStayVisible(boolean staysVisible) {
        mButtonsStayVisible = staysVisible;

        if (mButtonsStayVisible) {
            makeButtonsVisible(true);
        }
        else {
            mButtons.removeCallbacks(hideButtonsTimeout);
            mButtons.postDelayed(hideButtonsTimeout, 1000);
        }
    }

    /**
     * Chooses the video layout. It uses a grid while the subscriber count is at most the screen's
     * grid limit, a many-videos layout with one selected large video above that limit, and
     * full-screen for a double-tapped stream. A non-null mFullScreenStream means full-screen is
     * active. mLastSelected keeps the user's large-video pick so leaving full-screen can restore
     * it.
     */
    private class VideosController implements View.OnTouchListener {

        private int mMaxSubscribersForGrid;
        private int mSubscribersCount = 0;
        private Stream mLastSelected = null;
        private Stream mFullScreenStream = null;
        private PublisherStreamPosition mPublisherStreamPosition;

        public VideosController(PublisherStreamPosition publisherStreamPosition,
                                int maxSubscribersForGrid) {
            mMaxSubscribersForGrid = maxSubscribersForGrid;
            mPublisherStreamPosition = publisherStreamPosition;

            // Starts in grid layout. Only this first setup passes false; every later switch passes
            // true.
            mVideosRenderer.setVideoLayouter(new VideoGridLayouter(mPublisherStreamPosition), false);
        }

        private GestureDetector gestureDetector = new GestureDetector(BaseRoomActivity.this,
                new GestureDetector.SimpleOnGestureListener() {

            // A double tap on a video toggles full-screen. A double tap on empty space changes
            // nothing.
            @Override public boolean onDoubleTap(MotionEvent event) {
                Stream stream = mVideosRenderer.getStreamAt((int) event.getX(), (int) event.getY());

                if (stream == null)
                    return true;

                if (mVideosRenderer.getVideoLayouter().getClass() == FullScreenVideoLayouter.class)
                    VideosController.this.stopFullScreen();
                else
                    makeFullScreen(stream);

                return true;
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (mVideosRenderer.getVideoLayouter().getClass() == ManyVideosLayouter.class) {
                    ManyVideosLayouter layout = (ManyVideosLayouter) mVideosRenderer.getVideoLayouter();

                    Stream stream = mVideosRenderer.getStreamAt((int) event.getX(), (int) event.getY());

                    // A tap selects a new large video only if it hits a stream that is neither
                    // already selected nor the own published stream.
                    if (stream != null
                            && stream != layout.getSelectedStream()
                            && (mPublisher == null || stream != mPublisher.getStream())) {
                        mLastSelected = stream;
                        layout.setSelectedStream(stream);
                        mVideosRenderer.setVideoLayouter(layout, true);
                    }
                }
                else if (mVideosRenderer.getVideoLayouter().getClass() == FullScreenVideoLayouter.class) {
                    // In full-screen, a single tap toggles the control bar.
                    makeButtonsVisible(mButtons.getVisibility() == View.GONE);
                }

                return true;
            }

        });

        /**
         * Callers need a non-empty map, since indexing [0] on an empty one throws. Which stream
         * comes back depends on HashMap iteration order.
         */
        private Stream pickAnySubscriberStream() {
            return (Stream) mSubscriberStream.keySet().toArray()[0];
        }

        private void makeFullScreen(Stream stream) {
            mFullScreenStream = stream;

            FullScreenVideoLayouter layouter = new FullScreenVideoLayouter(stream);
            mVideosRenderer.setVideoLayouter(layouter, true);

            setButtonsStayVisible(false);
        }

        /**
         * Returns false when not in full-screen, so onBackPressed goes on to leave. Otherwise the
         * layout is rebuilt from the current map size. With a limit of 4, four subscribers give
         * the grid; five give many-videos with the last selected stream if it is still present.
         */
        private boolean stopFullScreen() {
            if (mFullScreenStream == null)
                return false;

            mFullScreenStream = null;

            if (mSubscriberStream.size() <= mMaxSubscribersForGrid) {
                VideoGridLayouter layouter = new VideoGridLayouter(mPublisherStreamPosition);
                mVideosRenderer.setVideoLayouter(layouter, true);
            }
            else {
                Stream selectedStream =
                        mSubscriberStream.containsKey(mLastSelected) ? mLastSelected
                        : pickAnySubscriberStream();

                ManyVideosLayouter layouter = new ManyVideosLayouter(mPublisherStreamPosition, selectedStream);
                mVideosRenderer.setVideoLayouter(layouter, true);
            }

            setButtonsStayVisible(true);
            return true;
        }

        /**
         * Every event goes to both the gesture detector and the renderer, and is reported as
         * consumed.
         */
        @Override public boolean onTouch(View view, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            mVideosRenderer.onTouch(event);
            return true;
        }

        public void onStreamReceived(Stream stream) {
            mSubscribersCount ++;
            subscriberVideoCountChanged();
        }

        /**
         * Leaves full-screen first if the dropped stream was the one shown, then updates the count
         * and the layout.
         */
        public void onStreamDropped(Stream stream) {
            if (mFullScreenStream == stream)
                stopFullScreen();

            mSubscribersCount --;
            subscriberVideoCountChanged();

            // Still many videos, but the large one is gone: another subscriber takes its place.
            if (mVideosRenderer.getVideoLayouter().getClass() == ManyVideosLayouter.class) {
                ManyVideosLayouter layout = (ManyVideosLayouter) mVideosRenderer.getVideoLayouter();
                if (layout.getSelectedStream() == stream) {
                    layout.setSelectedStream(pickAnySubscriberStream());
                    mVideosRenderer.setVideoLayouter(layout, true);
                }
            }
        }

        /**
         * Switches only when the needed layout kind differs from the current one, and never in
         * full-screen, where stopFullScreen chooses later. Example: on a normal screen the limit
         * is 4. A fifth subscriber flips the grid to many-videos with a map-chosen stream
         * selected, and dropping back to four returns to the grid.
         */
        private void subscriberVideoCountChanged() {
            if (mVideosRenderer.getVideoLayouter().getClass() == FullScreenVideoLayouter.class)
                return;

            boolean manyVideos = mSubscribersCount > mMaxSubscribersForGrid;

            if (manyVideos != (mVideosRenderer.getVideoLayouter().getClass() == ManyVideosLayouter.class)) {
                if (manyVideos) {
                    ManyVideosLayouter layouter = new ManyVideosLayouter(mPublisherStreamPosition,
                            pickAnySubscriberStream());
                    mVideosRenderer.setVideoLayouter(layouter, true);
                }
                else {
                    VideoGridLayouter layouter = new VideoGridLayouter(mPublisherStreamPosition);
                    mVideosRenderer.setVideoLayouter(layouter, true);
                }
            }
        }

    }
    
        /**
         * Sets the grid limit from the screen size class: 4 for normal, 6 for large and
         * extra-large, 2 for small or unknown sizes.
         */
        private int determineMaxSubscribersForGrid() {
            int screenSize = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;

            int maxForGrid;
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    maxForGrid = 4;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    maxForGrid = 6;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                default:
                    maxForGrid = 2;
            }

            return maxForGrid;
        }

    @Override public void onVideoSizeOnScreenChanged(Stream stream, int width, int height) {
        if (mSubscriberStream.get(stream) == null)
            return;
    }

    @Override public void onVideoVisibilityChanged(Stream stream, boolean visible) {
        if (mSubscriberStream.get(stream) == null)
            return;
    }

    /**
     * On API 13 and later, visibility is set, alpha is animated over the system short animation
     * time, and visibility is applied again when the fade ends. Older versions only switch
     * visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showPermissionsWarning(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);

            mPermissionsWarningView.setVisibility(show ? View.VISIBLE : View.GONE);
            mPermissionsWarningView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {

                @Override public void onAnimationEnd(Animator animation) {
                    mPermissionsWarningView.setVisibility(show ? View.VISIBLE : View.GONE);
                }

            });
        }
        else {
            mPermissionsWarningView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets where the own video sits in the layouts; the value is passed to every layouter the
     * controller builds.
     */
    protected abstract PublisherStreamPosition getPublisherStreamPosition();
    /**
     * Returning false leaves that checkbox field null, which is why each use of it checks for
     * null.
     */
    protected boolean isFreezeFunctionEnabled() { return true; }
    protected boolean isFlashFunctionEnabled() { return true; }

}
