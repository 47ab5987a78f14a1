/*
 * Base activity that holds the intent extra keys shared by the app's screens, and a helper that
 * opens the privacy policy address from string resources in an outside viewer.
 */
package com.velrarel.libconnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected static String INTENT_EXTRA_DOMAIN = "com.velrarel.connect.DOMAIN";
    protected static String INTENT_EXTRA_USER_NAME = "com.velrarel.connect.USER_NAME";
    protected static String INTENT_EXTRA_ROOM_PIN = "com.velrarel.connect.ROOM_PIN";
    protected static String INTENT_EXTRA_ROOM_DATA = "com.velrarel.connect.ROOM_DATA";

    protected void openPrivacyLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyURL)));
        try {
            // If no installed app can handle the view intent, the exception is swallowed and the
            // user stays on the current screen.
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            // No Browser app on device.
        }
    }

}
