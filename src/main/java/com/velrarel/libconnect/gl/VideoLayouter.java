/*
 * Contract for placing video streams. layout receives the remote streams, the publisher stream,
 * the controls view and the viewport size, and reports each stream's visibility and pixel frame
 * through Callback. onTouch lets a layouter claim touch events. The three-argument setVisible
 * forwards with priority Integer.MAX_VALUE.
 */
package com.velrarel.libconnect.gl;

import android.view.MotionEvent;
import android.view.View;

import com.opentok.android.Stream;

import java.util.List;

public interface VideoLayouter
{
    public static abstract class Callback {
        public void setVisible( Stream stream, boolean visible, boolean controls ) {
            setVisible( stream, visible, controls, Integer.MAX_VALUE );
        }
        public abstract void setVisible( Stream stream, boolean visible, boolean controls, int priority );
        public abstract void setFrame( Stream stream, int left, int top, int right, int bottom, int priority );
    }

    void layout( List<Stream> streams,
                 Stream publisherStream,
                 View controlsView,
                 int width,
                 int height,
                 Callback callback  );

    boolean onTouch( MotionEvent event );
}
