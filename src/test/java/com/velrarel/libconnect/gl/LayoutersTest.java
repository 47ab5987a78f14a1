/*
 * Checks the frames that VideoGridLayouter and ManyVideosLayouter set for given view sizes. The
 * layout helper records each frame under its stream's name and ignores visibility. Streams are
 * built through Stream's private constructor with only a name and a size, and the shared controls
 * view is positioned beforehand because the layouters take it as an argument.
 */
package com.velrarel.libconnect.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.Stream;
import com.velrarel.libconnect.gl.BaseVideoLayouter.PublisherStreamPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The layouters' own rules that the room test does not reach. */
@RunWith(RobolectricTestRunner.class)
public class LayoutersTest {
    /**
     * JUnit makes a new test instance per method, so its position carries over only within one
     * test.
     */
    private final View controls = new View(RuntimeEnvironment.getApplication());

    /** Frames by stream name, as the layouter set them. */
    private Map<String, Rect> layout(VideoLayouter layouter, List<Stream> streams, Stream publisher, int width, int height) {
        Map<String, Rect> frames = new LinkedHashMap<>();
        layouter.layout(streams, publisher, controls, width, height, new VideoLayouter.Callback() {
            @Override public void setVisible(Stream stream, boolean visible, boolean controls, int priority) {}

            @Override public void setFrame(Stream stream, int left, int top, int right, int bottom, int priority) {
                frames.put(stream.getName(), new Rect(left, top, right, bottom));
            }
        });
        return frames;
    }

    private static List<Stream> streams(int count) throws Exception {
        List<Stream> streams = new ArrayList<>();
        for (int i = 0; i < count; i++)
            streams.add(stream("s" + i, 640, 480));
        return streams;
    }

    /**
     * Connection and publisher are null; only the name and the video size are set.
     */
    private static Stream stream(String name, int width, int height) throws Exception {
        Constructor<Stream> constructor = Stream.class.getDeclaredConstructor(
                Connection.class, PublisherKit.class, String.class, int.class, int.class);
        constructor.setAccessible(true);
        return constructor.newInstance(null, null, name, width, height);
    }

    @Test
    public void gridTakesTheRowCountThatShowsTheMostVideo() throws Exception {
        // Controls start at y 720, and the four frames fill 1280 by 720 as two rows of two 640 by
        // 360 tiles.
        controls.layout(0, 720, 1280, 800);
        Map<String, Rect> frames = layout(new VideoGridLayouter(PublisherStreamPosition.TopRight), streams(4), null, 1280, 800);
        assertEquals("{s0=Rect(0, 0 - 640, 360), s1=Rect(640, 0 - 1280, 360), s2=Rect(0, 360 - 640, 720), "
                + "s3=Rect(640, 360 - 1280, 720)}", frames.toString());
        // The controls still sit at 720, below this 280-pixel view. One row of three follows, and
        // splitting 1000 by 3 gives edges at 333 and 666 with the last frame ending at 1000.
        frames = layout(new VideoGridLayouter(PublisherStreamPosition.TopRight), streams(3), null, 1000, 280);
        assertEquals("{s0=Rect(0, 0 - 333, 200), s1=Rect(333, 0 - 666, 200), s2=Rect(666, 0 - 1000, 200)}", frames.toString());
    }

    @Test
    public void stripScrollsOnlyFromItsEdgeAndWithinItsLength() throws Exception {
        List<Stream> streams = streams(11);
        ManyVideosLayouter layouter = new ManyVideosLayouter(PublisherStreamPosition.TopRight, streams.get(0));
        assertEquals(new Rect(0, 0, 125, 125), layout(layouter, streams, null, 1000, 1000).get("s1"));

        // A touch starting at (500, 500), below the 125-pixel row where s1 sits, is not taken, and
        // its move changes nothing.
        assertFalse(layouter.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0)));
        assertFalse(layouter.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500, 0)));
        layouter.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 500, 0));

        assertFalse(layouter.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900, 50, 0)));
        // A drag that starts in the strip is taken on the move. 800 pixels to the left moves s1
        // only 250, and dragging back past the start returns it to 0.
        assertTrue(layouter.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 50, 0)));
        assertEquals(new Rect(-250, 0, -125, 125), layout(layouter, streams, null, 1000, 1000).get("s1"));
        assertTrue(layouter.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1100, 50, 0)));
        assertEquals(new Rect(0, 0, 125, 125), layout(layouter, streams, null, 1000, 1000).get("s1"));
    }

    @Test
    public void publisherThumbnailSitsInItsCornerAboveTheControls() throws Exception {
        Stream own = stream("own", 640, 480);
        // Controls at y 1900 to 2000 in a 1000 by 2000 view.
        controls.layout(0, 1900, 1000, 2000);
        // The TopRight thumbnail is 333 by 249, keeping 640:480, and sits 50 pixels in from the
        // top and right.
        assertEquals(new Rect(617, 50, 950, 299),
                layout(new VideoGridLayouter(PublisherStreamPosition.TopRight), streams(0), own, 1000, 2000).get("own"));
        // BottomRight puts it flush right, with its bottom at 1900, the controls' top.
        assertEquals(new Rect(667, 1651, 1000, 1900),
                layout(new VideoGridLayouter(PublisherStreamPosition.BottomRight), streams(0), own, 1000, 2000).get("own"));
        Stream portrait = stream("own", 480, 640);
        // A portrait stream gets a 249 by 333 thumbnail, here 100 pixels from the top and right of
        // a 2000 by 1000 view.
        assertEquals(new Rect(1651, 100, 1900, 433),
                layout(new ManyVideosLayouter(PublisherStreamPosition.TopRight, null), streams(0), portrait, 2000, 1000).get("own"));
    }
}
