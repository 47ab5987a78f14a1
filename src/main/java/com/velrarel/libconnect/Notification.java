/*
 * Keeps a single ongoing notification, posted under NOTIFICATION_ID, whose text depends on the
 * current type. instance() lazily creates one shared object. show posts the notification only when
 * it is hidden and the type is not TYPE_NONE, and hide cancels it. setType changes the type; while
 * shown it cancels for TYPE_NONE or reposts with the new text. mShown records whether it is
 * posted, and the manager and channel are created on the first post.
 */
package com.velrarel.libconnect;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class Notification {
    public static int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "default_channel";
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WAITING_ROOM = 1;
    public static final int TYPE_CALLING = 2;

    private static Notification mInstance = null;
    private int mType = TYPE_NONE;
    /**
     * True only between a post by showNow and the next cancel; hide depends on this, since only
     * showNow sets mNotificationManager.
     */
    private boolean mShown = false;
    private NotificationManager mNotificationManager;
    private NotificationChannel mChannel;

    public static Notification instance() {
        if (mInstance == null)
            mInstance = new Notification();
        return mInstance;
    }
    public void show(final Activity activity) {
        if (mShown)
            return;
        if (mType ==  TYPE_NONE)
            return;
        showNow(activity);
        mShown = true;
    }
    public void hide(final Activity activity) {
        if (!mShown)
            return;
        mNotificationManager.cancel(NOTIFICATION_ID);
        mShown = false;
    }
    /**
     * A type set while hidden takes effect at the next show. TYPE_NONE set while shown hides the
     * notification, and any other new type while shown reposts it.
     */
    public void setType(final Activity activity, int type) {
        if (mType == type)
        {
            return;
        }
        mType = type;

        if (mType == TYPE_NONE && mShown)
        {
            hideNow(activity);
            mShown = false;
            return;
        }
        else if (mType != TYPE_NONE && mShown)
        {
            hideNow(activity);
            showNow(activity);
        }
    }
    private void showNow(final Activity activity) {
        Context context = activity.getApplicationContext();

        // The manager is fetched once and reused by hide and hideNow.
        if(mNotificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mNotificationManager = context.getSystemService(NotificationManager.class);
            } else {
                mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mChannel == null) {
            // Created only once, with high importance.
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Ongoing, so the user cannot swipe it away. TYPE_CALLING shows the call text, and every
        // other type shows the waiting text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getResources().getString(mType == TYPE_CALLING?R.string.notification_call:R.string.notification_waiting))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // A tap reopens the same activity class, bringing an existing instance to the top rather
        // than starting another.
        Intent intent = new Intent(context, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From Android 12 a pending intent must say whether it is mutable; this one never changes.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(pendingIntent);
        // Posting with the fixed id replaces any notification this class has already shown.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    /**
     * The context goes unused; cancelling needs the manager set by an earlier showNow.
     */
    private void hideNow(Context context) {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

}
