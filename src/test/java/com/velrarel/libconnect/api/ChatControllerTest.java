/*
 * Checks how ChatController names the senders of incoming chat signals and which signals it drops.
 * Each sending Session connects with its own connection data, and the listener collects sender and
 * text for one assertion at the end.
 */
package com.velrarel.libconnect.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.opentok.android.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest {

    @Test
    public void senderNamesComeFromConnectionDataAndOwnOrBrokenSignalsAreDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Session own = new Session(context, "k", "chat");
        own.connect(Session.tokenFor("Me"));
        ChatController controller = new ChatController(context, own);
        List<String> received = new ArrayList<>();
        controller.addListener(message -> received.add(message.from + ": " + message.text));

        Session noName = null;
        // After the loop noName is the last session, the one with "<>", so its connection id is
        // the name expected for it.
        for (String data : new String[] { "Ann <ann@x>", "<ann@x>", " ", "<>" }) {
            noName = new Session(context, "k", "chat");
            noName.connect(Session.tokenFor(data));
            noName.sendSignal("chat", "{\"data\":\"hi\",\"datestamp\":1}");
        }
        Session percent = new Session(context, "k", "chat");
        percent.connect("t&connection_data=100%");
        percent.sendSignal("chat", "{\"data\":\"hi\",\"datestamp\":1}");
        // The controller's own message is expected not to reach its listener.
        controller.sendMessage(new ChatMessage(true, "Me", "own"));
        // Signals lacking a datestamp, lacking data, or of another type are expected to be
        // dropped.
        noName.sendSignal("chat", "{\"data\":\"no datestamp\"}");
        noName.sendSignal("chat", "{\"datestamp\":1}");
        noName.sendSignal("other", "{\"data\":\"not chat\",\"datestamp\":1}");
        // Runs what is posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // Blank data gives Anonymous, while "<>" and the percent data fall back to the connection
        // id.
        assertEquals(Arrays.asList("Ann: hi", "ann@x: hi", "Anonymous: hi",
                noName.getConnection().getConnectionId() + ": hi", percent.getConnection().getConnectionId() + ": hi"), received);
    }
}
