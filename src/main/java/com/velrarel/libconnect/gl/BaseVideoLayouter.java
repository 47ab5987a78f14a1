/*
 * Places a small preview of the publisher stream over whatever layout a subclass produces.
 * Subclasses call layoutPublisherStream at the end of their own layout pass, passing the same
 * viewport size and controls view. The preview corner is mutable state that can be changed between
 * passes. Touches are not consumed unless a subclass overrides onTouch.
 */
package com.velrarel.libconnect.gl;

import android.view.MotionEvent;
import android.view.View;

import com.opentok.android.Stream;

public abstract class BaseVideoLayouter implements VideoLayouter {
    public enum PublisherStreamPosition {
        TopRight,
        BottomRight
    }

    private PublisherStreamPosition mPublisherStreamPosition;

    public BaseVideoLayouter( PublisherStreamPosition publisherStreamPosition ) {
        mPublisherStreamPosition = publisherStreamPosition;
    }

    public PublisherStreamPosition getPublisherStreamPosition() { return mPublisherStreamPosition; };
    public void setPublisherStreamPosition( PublisherStreamPosition publisherStreamPosition ) { mPublisherStreamPosition = publisherStreamPosition; };

    protected void layoutPublisherStream( Stream publisherStream, View controlsView, int width, int height, Callback callback ) {
        if ( null == publisherStream ) {
            return;
        }

        int publisherStreamCanvasX = 0;
        int publisherStreamCanvasY = 0;
        int publisherStreamWidth, publisherStreamHeight;
        // The preview's longer side is a third of the shorter viewport side; for a 1080x1920
        // viewport that is 360.
        int streamMaxSize = Math.min( width, height ) / 3;
        int margin = 0;
        int textureHeight;
        // This height/width ratio is used while the stream reports a zero video dimension, which
        // also avoids dividing by zero.
        float aspectRatio = 0.75f;

        if ( publisherStream.getVideoWidth() != 0 && publisherStream.getVideoHeight() != 0 ) {
            aspectRatio = (float) publisherStream.getVideoHeight() / (float) publisherStream.getVideoWidth();
        }

        textureHeight = (int) ( streamMaxSize * aspectRatio );
        publisherStreamWidth = streamMaxSize;
        publisherStreamHeight = textureHeight;
        // Portrait video makes the height exceed the width, so the height is capped and the width
        // shrinks instead; at ratio 4/3 and max 360 the preview becomes 270 wide and 360 tall.
        if ( publisherStreamHeight > publisherStreamWidth ) {
            publisherStreamHeight = publisherStreamWidth;
            publisherStreamWidth = (int) ( streamMaxSize / aspectRatio );
        }

        // A bottom-right preview is lifted by the controls view's height only when that view
        // reaches into the preview's column.
        if ( mPublisherStreamPosition == PublisherStreamPosition.BottomRight &&
            controlsView.getRight() > width - publisherStreamWidth ) {
            margin = controlsView.getHeight();
        }

        // top right
        callback.setVisible( publisherStream, true, false );
        // The canvas X/Y values are the preview's right and bottom edges. For TopRight, both
        // insets are 5% of the width, so at width 1080 the right edge is 1026, the top is 54 and
        // the bottom is 54 plus the preview height.
        if ( mPublisherStreamPosition == PublisherStreamPosition.TopRight ) {
            publisherStreamCanvasX = width * 5 / 100;
            publisherStreamCanvasX = width - publisherStreamCanvasX;
            publisherStreamCanvasY = width * 5 / 100;
            publisherStreamCanvasY += publisherStreamHeight;
        } else {
            publisherStreamCanvasX = width;
            publisherStreamCanvasY = height - margin;
        }
        // The left and top edges come from subtracting the preview size from the bottom-right
        // corner; the frame uses priority 1.
        callback.setFrame( publisherStream,
                           publisherStreamCanvasX - publisherStreamWidth,
                           publisherStreamCanvasY - publisherStreamHeight,
                           publisherStreamCanvasX,
                           publisherStreamCanvasY,
                           1 );
    }

    @Override
    public boolean onTouch(MotionEvent event) { return false; }
}
