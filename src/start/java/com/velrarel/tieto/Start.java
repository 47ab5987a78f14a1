package com.velrarel.tieto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, where Robolectric is its host (not a test, outside the default run):
 * {@code mvn -q test -Dtest=Start -Dlink='https://video.tieto.example/connect?name=Ann&room=r1&pin=1234'}
 * launches MainActivity with the link (without one, as from the launcher) and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // the host's part: Robolectric starts no content providers
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.velrarel.tieto.firebaseinitprovider");
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder(activity.getString(R.string.app_name)).append('\n');
        for (int id : new int[] { R.id.txt_status, R.id.spinner, R.id.btn_join, R.id.btn_close_app, R.id.txt_version }) {
            View view = activity.findViewById(id);
            if (view.getVisibility() != View.VISIBLE)
                continue;
            String name = activity.getResources().getResourceEntryName(id);
            screen.append(name).append(": ").append(view instanceof TextView ? ((TextView) view).getText() : "shown").append('\n');
        }
        System.out.print(screen);
    }
}
