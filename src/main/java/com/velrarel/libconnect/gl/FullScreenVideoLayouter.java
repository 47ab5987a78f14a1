/*
 * Shows one chosen stream across the whole viewport and hides every other remote stream and the
 * publisher stream. The chosen stream is fixed at construction and matched by reference, so it is
 * shown whether it appears among the remote streams or is the publisher stream itself.
 */
package com.velrarel.libconnect.gl;

import android.view.MotionEvent;
import android.view.View;

import com.opentok.android.Stream;

import java.util.List;

public class FullScreenVideoLayouter implements VideoLayouter {
    private Stream mFullScreenStream;

    public FullScreenVideoLayouter( Stream fullScreenStream ) {
        mFullScreenStream = fullScreenStream;
    }

    private void layoutFullScreenStream( int width, int height, Callback callback ) {
        callback.setVisible( mFullScreenStream, true, false );
        // The frame covers the full viewport at priority 2, and the controls view's height is not
        // subtracted.
        callback.setFrame( mFullScreenStream, 0, 0, width, height, 2 );
    }

    @Override
    public void layout( List<Stream> streams,
                        Stream publisherStream,
                        View controlsView,
                        int width,
                        int height,
                        Callback callback ) {
        for ( Stream stream : streams ) {
            if ( stream == mFullScreenStream ) {
                layoutFullScreenStream( width, height, callback );
            } else {
                // Hidden remote streams get priority 0, while a hidden publisher stream gets
                // priority 1.
                callback.setVisible( stream, false, false, 0 );
            }
        }

        if ( publisherStream != null ) {
            if ( publisherStream == mFullScreenStream ) {
                layoutFullScreenStream( width, height, callback );
            } else {
                callback.setVisible( publisherStream, false, false, 1 );
            }
        }
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        return false;
    }
}
