/*
 * Launcher screen that reads an appointment link, offers a join button, and hands a successful
 * join to RoomActivity. A link can arrive as the launching intent's data or through Firebase
 * Dynamic Links, and both paths go through handleUri. handleUri fills the user, room and pin
 * fields and sets either ReadyToJoin or Failed. Clicking Join starts a Connection join task whose
 * listener moves the screen between the waiting, failed and room states. setUIState maps each
 * UIState to the buttons, spinner, status text and notification type; mJoinTask is set when a join
 * starts and cleared on join, cancel, error or close.
 */
package com.velrarel.tieto;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.velrarel.libconnect.BaseActivity;
import com.velrarel.libconnect.Notification;
import com.velrarel.libconnect.api.Connection;
import com.velrarel.libconnect.api.RoomData;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTxtStatus;
    private TextView mTxtVersion;
    private ProgressBar mSpinner;
    private Button mBtnJoin;
    private Button mBtnCloseApp;

    /**
     * Filled from the link's query parameters by handleUri, then sent with the join call and
     * passed on to RoomActivity; after an incomplete link any of the three may be null.
     */
    String mUserName;
    String mRoomName;
    String mRoomPin;

    /**
     * Handle of the pending join: stopConnecting cancels it, and the dynamic-link callback ignores
     * new links while it is set.
     */
    private Connection.JoinTask mJoinTask = null;


    /**
     * Screen states, each rendered by setUIState into visibility of the join and close buttons,
     * spinner, status text and notification type.
     */
    enum UIState {NoAppointment, Joining, WaitingForModerator, ReadyToJoin, Failed, AppointmentOver}

    /**
     * Acts only when the path is exactly the single segment "connect"; any other path leaves the
     * fields and the screen unchanged.
     */
    private void handleUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 1 && segments.get(0).equals("connect")) {
            mUserName = uri.getQueryParameter("name");
            mRoomName = uri.getQueryParameter("room");
            mRoomPin = uri.getQueryParameter("pin");

            // Every missing parameter is listed, keeping a trailing separator: a link with only
            // name and room gives "The link is incomplete: pin is missing, ".
            if (mUserName == null || mRoomName == null || mRoomPin == null) {
                StringBuilder sb = new StringBuilder("The link is incomplete: ");
                if (mUserName == null)
                    sb.append("name is missing, ");
                if (mRoomName == null)
                    sb.append("room is missing, ");
                if (mRoomPin == null)
                    sb.append("pin is missing, ");
                setUIState(UIState.Failed, sb.toString());
            } else {
                setUIState(UIState.ReadyToJoin);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTxtStatus = findViewById(R.id.txt_status);
        mTxtVersion = findViewById(R.id.txt_version);
        mSpinner = findViewById(R.id.spinner);
        mBtnJoin = findViewById(R.id.btn_join);
        mBtnCloseApp = findViewById(R.id.btn_close_app);

        // Reads the app's own package info to show its version name; on lookup failure the version
        // label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mTxtVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        mBtnJoin.setOnClickListener(this);
        mBtnCloseApp.setOnClickListener(this);

        // Default state is set before any link is read, so a missing or non-matching link still
        // shows the no-appointment message and the close button.
        setUIState(UIState.NoAppointment, getString(R.string.label_no_appointment));

        Uri intentUri = getIntent().getData();
        if (intentUri != null) {
            //Launched directly by clicking on the link.
            //We have to check for the URI parameters.
            handleUri(intentUri);
        }

        // The dynamic-link lookup completes asynchronously after the direct-URI check above, so
        // its result can overwrite the state handleUri already set. Listeners are registered with
        // this activity, so they are removed when it stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData == null)
                            return; //Launched as usual
                        if (mJoinTask != null)
                            return; //A join is already in progress, so ignore this link

                        //Opened via a firebase dynamic link.
                        //We have to check for the URI parameters in the special way.
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        handleUri(deepLink);
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("connect", "getDynamicLink:onFailure", e);
                    }
                });
    }

    @Override
    protected void onPause() {
        // While paused, a notification is shown with whatever type setUIState last set; onResume
        // hides it again.
        Notification.instance().show(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Notification.instance().hide(this);
    }

    @Override
    public void onClick(View view) {
        if (view == mBtnJoin) {
            // Joining hides both buttons, so no second join or close can be started while the
            // request is out.
            setUIState(UIState.Joining);

            // Host is built as service.baseDomain from string resources; the same value goes to
            // the join call and to RoomActivity.
            final String domain = getString(R.string.service) + "." + getString(R.string.baseDomain);
            mJoinTask = Connection.getInstance(this, domain).callJoin(domain, mRoomName, mRoomPin, mUserName,
                    new Connection.JoinListener() {
                @Override
                public void onJoined(RoomData roomData) {
                    Intent roomIntent = new Intent(MainActivity.this, RoomActivity.class);
                    roomIntent.putExtra(INTENT_EXTRA_DOMAIN, domain);
                    roomIntent.putExtra(INTENT_EXTRA_ROOM_DATA, roomData);
                    roomIntent.putExtra(INTENT_EXTRA_ROOM_PIN, mRoomPin);
                    roomIntent.putExtra(INTENT_EXTRA_USER_NAME, mUserName);
                    // SINGLE_TOP with CLEAR_TOP reuses a RoomActivity already in the task,
                    // clearing activities above it, instead of stacking a new one.
                    roomIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Notification type is reset before leaving, since this screen stops tracking
                    // the join here.
                    Notification.instance().setType(MainActivity.this, Notification.TYPE_NONE);
                    // Request code 0; onActivityResult checks neither code nor result, so any
                    // return from the room ends in AppointmentOver.
                    startActivityForResult(roomIntent, 0);
                    mJoinTask = null;
                }

                @Override
                public void onWaitingForModerator() {
                    // mJoinTask is kept here, so the Leave button can still cancel the waiting
                    // join through stopConnecting.
                    setUIState(UIState.WaitingForModerator, getString(R.string.label_waiting_for_doctor));
                }

                @Override
                public void onCanceled() {
                    // Passing no message hides the status line.
                    setUIState(UIState.Failed);
                    mJoinTask = null;
                }

                @Override
                public void onError(Exception exception) {
                    setUIState(UIState.Failed, exception.getLocalizedMessage());
                    mJoinTask = null;
                }
            });
        } else if (view == mBtnCloseApp) {
            // A pending join is cancelled before the activity finishes.
            stopConnecting();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from RoomActivity shows the thank-you message and the join-again button.
        setUIState(UIState.AppointmentOver, getString(R.string.label_thank_you_for_appointment));
    }

    /**
     * Join shows only in ReadyToJoin and AppointmentOver. Close is hidden only in Joining and
     * ReadyToJoin, and reads Leave while waiting. The notification type is TYPE_WAITING_ROOM only
     * during Joining or WaitingForModerator, and TYPE_NONE otherwise.
     */
    protected void setUIState(UIState state, String message) {
        if (state == UIState.ReadyToJoin) {
            mBtnJoin.setVisibility(View.VISIBLE);
            mBtnJoin.setText(R.string.button_join_the_appointment);
        } else if (state == UIState.AppointmentOver) {
            mBtnJoin.setVisibility(View.VISIBLE);
            mBtnJoin.setText(R.string.button_join_again);
        } else {
            mBtnJoin.setVisibility(View.INVISIBLE);
        }

        if (state == UIState.NoAppointment || state == UIState.Failed || state == UIState.AppointmentOver || state == UIState.WaitingForModerator) {
            if (state == UIState.WaitingForModerator)
                mBtnCloseApp.setText(R.string.button_leave);
            else
                mBtnCloseApp.setText(R.string.button_close_application);
            mBtnCloseApp.setVisibility(View.VISIBLE);
        } else {
            mBtnCloseApp.setVisibility(View.INVISIBLE);
        }

        if (state == UIState.Joining || state == UIState.WaitingForModerator) {
            mSpinner.setVisibility(View.VISIBLE);
            Notification.instance().setType(MainActivity.this, Notification.TYPE_WAITING_ROOM);
        } else {
            mSpinner.setVisibility(View.INVISIBLE);
            Notification.instance().setType(MainActivity.this, Notification.TYPE_NONE);
        }

        // A null or empty message hides the status line and clears its text, so an earlier message
        // does not remain.
        if (message != null && !message.isEmpty()) {
            mTxtStatus.setVisibility(View.VISIBLE);
            mTxtStatus.setText(message);
        } else {
            mTxtStatus.setVisibility(View.INVISIBLE);
            mTxtStatus.setText("");
        }
    }

    /**
     * Shorthand for a state change with no message, which hides the status line.
     */
    protected void setUIState(UIState state) {
        setUIState(state, null);
    }

    private void stopConnecting() {
        // Does nothing when no join is pending; clearing the field lets the next join start fresh.
        if (mJoinTask != null) {
            mJoinTask.cancel();
            mJoinTask = null;
        }
    }
}
