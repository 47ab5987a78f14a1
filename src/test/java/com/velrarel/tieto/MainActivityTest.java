package com.velrarel.tieto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Rig.start();
    }

    private static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String status(MainActivity activity) {
        TextView status = activity.findViewById(R.id.txt_status);
        return Rig.shown(status) ? status.getText().toString() : "";
    }

    private static Button join(MainActivity activity) {
        return activity.findViewById(R.id.btn_join);
    }

    @Test
    public void job1_linkShowsJoinOrNamesWhatIsMissing() {
        MainActivity complete = open(Rig.link("name=Ann&room=r1&pin=1234"));
        assertTrue(Rig.shown(join(complete)));
        assertEquals("Join the appointment", join(complete).getText().toString());
        assertEquals("", status(complete));

        MainActivity incomplete = open(Rig.link("room=r1"));
        assertFalse(Rig.shown(join(incomplete)));
        assertTrue(status(incomplete).contains("name is missing"));
        assertTrue(status(incomplete).contains("pin is missing"));
        assertFalse(status(incomplete).contains("room is missing"));

        MainActivity none = open(new Intent(Intent.ACTION_MAIN));
        assertEquals(none.getString(R.string.label_no_appointment), status(none));
        assertFalse(Rig.shown(join(none)));

        MainActivity other = open(new Intent(Intent.ACTION_VIEW, Uri.parse(Rig.HOST + "/other?name=Ann&room=r1&pin=1")));
        assertEquals(none.getString(R.string.label_no_appointment), status(other));
        assertFalse(Rig.shown(join(other)));
    }

    @Test
    public void job6_versionLabelShowsVersionName() {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.txt_version)).getText().toString());
    }
}
