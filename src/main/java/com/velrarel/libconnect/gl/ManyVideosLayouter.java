/*
 * Shows one selected stream in the main area and the other streams as a scrollable strip of square
 * thumbnails along one edge, with the publisher preview placed last by the base class. layout
 * picks the strip's orientation from the viewport shape and stores the strip thickness and lowest
 * scroll offset. onTouch reads those values to decide when a drag starts and to clamp the offset,
 * so it depends on an earlier layout pass. A new offset only appears at the next layout.
 */
package com.velrarel.libconnect.gl;

import android.view.MotionEvent;
import android.view.View;

import com.opentok.android.Stream;

import java.util.List;

public class ManyVideosLayouter extends BaseVideoLayouter {
    /**
     * True when the strip runs down the left edge of a landscape viewport, and false when it runs
     * along the top.
     */
    private boolean verticalList;
    /**
     * Pixel offset of the strip along its axis, kept between scrollMin and 0 by onTouch.
     */
    private float scroll;
    private float scrollMin;
    /**
     * Strip thickness from the last layout; a press within this distance of the strip's edge arms
     * scrolling.
     */
    private float scrollEdge;
    private float lastX, lastY;
    private boolean scrolling = false;
    private Stream mSelectedStream;

    public ManyVideosLayouter( PublisherStreamPosition publisherStreamPosition, Stream selectedStream ) {
        super( publisherStreamPosition );
        mSelectedStream = selectedStream;
    }

    public Stream getSelectedStream() {
        return mSelectedStream;
    }

    public void setSelectedStream( Stream stream ) {
        mSelectedStream = stream;
    }

    @Override
    public void layout( List<Stream> streams,
                        Stream publisherStream,
                        View controlsView,
                        int width,
                        int height,
                        Callback callback ) {
        boolean verticalList = width > height;

        // An orientation change resets the offset, because the old value ran along the other axis.
        if ( this.verticalList != verticalList ) {
            scroll = 0;
        }
        this.verticalList = verticalList;

        int streamSize;
        if ( verticalList ) {
            // The thumbnail side is an eighth of the longer viewport side.
            streamSize = width / 8;
        } else {
            streamSize = height / 8;
        }

        scrollEdge = streamSize;

        int size;
        if ( verticalList ) {
            size = height;
        } else {
            size = width;
        }
        float maxScroll = 0;
        // This counts streams.size() - 1 thumbnails. For a 1920x1080 viewport with 6 streams,
        // thumbnails are 240 pixels, and five of them need 1200 against 1080, so minScroll is
        // -120. When the thumbnails fit, the result is positive, so scrollMin becomes 0 and
        // scrolling is locked.
        float minScroll = size - (streams.size() - 1) * streamSize;
        scrollMin = Math.min( maxScroll, minScroll );

        int streamIndex = 0;
        for ( Stream stream : streams ) {
            // The selected stream is matched by reference and gets priority 2. It sits beside or
            // below the strip with its controls shown, and ends above the controls view.
            if ( stream == mSelectedStream ) {
                callback.setVisible( stream, true, true );
                if ( verticalList ) {
                    callback.setFrame( stream,
                                       streamSize,
                                       0,
                                       width - streamSize,
                                       height - controlsView.getHeight(),
                                       2 );
                } else {
                    callback.setFrame( stream,
                                       0,
                                       streamSize,
                                       width,
                                       height - controlsView.getHeight() - streamSize,
                                       2 );
                }
            } else {
                // streamIndex advances only for thumbnails, so the selected stream leaves no gap
                // in the strip.
                callback.setVisible( stream, true, false );

                // vertical
                if ( verticalList ) {
                    callback.setFrame( stream,
                                       0,
                                       streamIndex * streamSize + (int)scroll,
                                       streamSize,
                                       (streamIndex + 1) * streamSize + (int)scroll,
                                       1 );
                } else {
                    // horizontal
                    callback.setFrame( stream,
                                       streamIndex * streamSize + (int)scroll,
                                       0,
                                       (streamIndex + 1) * streamSize + (int)scroll,
                                       streamSize,
                                       1 );
                }

                streamIndex++;
            }
        }

        layoutPublisherStream( publisherStream, controlsView, width, height, callback );
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // The last position is updated on every event, so a move's delta is measured against the
        // previous event of any kind.
        float x = event.getX();
        float y = event.getY();
        float oldX = lastX;
        float oldY = lastY;
        lastX = x;
        lastY = y;

        switch (event.getAction()) {
            // A press only arms scrolling when it lands on the strip, and it returns false so the
            // press is not consumed.
            case MotionEvent.ACTION_DOWN:
                if ( verticalList ) {
                    if ( x <= scrollEdge ) {
                        scrolling = true;
                    }
                } else {
                    if ( y <= scrollEdge ) {
                        scrolling = true;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                break;
            // Clearing the flag here makes the check below return false, so a release never moves
            // the strip.
            case MotionEvent.ACTION_UP:
                scrolling = false;
                break;
            default:
                return false;
        }

        if ( !scrolling ) {
            return false;
        }

        float scrollDelta;
        if ( verticalList ) {
            scrollDelta = y - oldY;
        } else {
            scrollDelta = x - oldX;
        }
        scroll += scrollDelta;

        // The offset is clamped so the strip's first thumbnail never leaves its edge and the last
        // never scrolls past the viewport end.
        if ( scroll > 0 ) {
            scroll = 0;
        }

        if ( scroll < scrollMin ) {
            scroll = scrollMin;
        }

        return true;
    }
}
