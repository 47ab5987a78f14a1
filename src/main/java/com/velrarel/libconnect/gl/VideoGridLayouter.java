/*
 * Arranges the remote streams in a grid filling the viewport above the controls view, then lets
 * the base class place the publisher preview. findBestCoverage tries every row count from 1 up to
 * the stream count. For each, calculateCoverage measures the area the streams would cover if
 * fitted into the cells at the first stream's aspect ratio. layout then fills the winning grid row
 * by row, giving each stream its whole cell.
 */
package com.velrarel.libconnect.gl;

import android.view.View;

import com.opentok.android.Stream;

import java.util.List;

public class VideoGridLayouter extends BaseVideoLayouter {
    /**
     * Holds the total area covered by the streams, the cell size, and the row and column counts
     * for one candidate grid.
     */
    private static class Distribution {
        float area;
        float cellWidth;
        float rowHeight;

        int rowCount;
        int columnCount;
    }

    public VideoGridLayouter( PublisherStreamPosition publisherStreamPosition ) {
        super( publisherStreamPosition );
    }

    private Distribution calculateCoverage( List<Stream> streams, float streamAspectRatio, int width, int height, int rowCount )
    {
        int streamCount = streams.size();
        Distribution distribution = new Distribution();
        distribution.rowCount = rowCount;
        // Ceiling division: 5 streams in 2 rows need 3 columns.
        distribution.columnCount = ( streamCount - 1 ) / rowCount + 1;
        distribution.rowHeight = (float) height / distribution.rowCount;
        distribution.cellWidth = (float) width / distribution.columnCount;

        float streamWidth;
        float streamHeight;

        // Fits one stream into a cell while keeping width/height. For a 1920x1080 area with 4
        // streams at 4/3 in 2 rows, cells are 960x540, the cell ratio 1.78 exceeds 1.33, and each
        // stream becomes 720x540.
        if ( distribution.cellWidth / distribution.rowHeight > streamAspectRatio ) {
            // cell wider than stream
            streamHeight = distribution.rowHeight;
            streamWidth = streamHeight * streamAspectRatio;
        } else {
            streamWidth = distribution.cellWidth;
            streamHeight = streamWidth / streamAspectRatio;
        }


        // Every stream is assumed to be the same size, so the covered area is one stream's area
        // times the count.
        float area = streamWidth * streamHeight * streamCount;
        distribution.area = area;

        return distribution;
    }

    private Distribution findBestCoverage( List<Stream> streams, int width, int height ) {
        Distribution distribution = null;

        int streamCount = streams.size();

        float streamAspectRatio;

        if ( streamCount > 0 ) {
            // Only the first stream's width/height ratio is measured, and it is applied to all
            // streams.
            streamAspectRatio =
                (float) streams.get( 0 ).getVideoWidth() /
                        streams.get( 0 ).getVideoHeight();
        } else {
            streamAspectRatio = 4.0f / 3.0f;
        }

        // Only a strictly larger area replaces the current best, so ties keep fewer rows. An empty
        // list leaves this loop unentered and returns null, which layout avoids by checking the
        // count first.
        for ( int rowCount = 1; rowCount <= streamCount; rowCount++ ) {
            Distribution candidateDistribution =
                calculateCoverage( streams, streamAspectRatio, width, height, rowCount );

            // worse
            if ( distribution != null &&
                candidateDistribution.area <= distribution.area )
            {
                continue;
            }

            // better
            distribution = candidateDistribution;
        }

        return distribution;
    }

    @Override
    public void layout( List<Stream> streams, Stream publisherStream, View controlsView, int width, int height, Callback callback ) {
        int streamCount = streams.size();

        if ( streamCount > 0 ) {
            // The grid height excludes the controls view, while the width stays at the full
            // viewport.
            Distribution distribution = findBestCoverage( streams, width, height - controlsView.getHeight() );

            for ( int rowIndex = 0; rowIndex < distribution.rowCount; rowIndex++ ) {
                // This is the same ceiling division calculateCoverage used, so it matches the
                // winning distribution.
                int columnCount = ( streamCount - 1 ) / distribution.rowCount + 1;
                // streamIndex runs through the streams in row-major order. The last row may be
                // short, hence the break.
                for ( int streamIndex = rowIndex * columnCount; streamIndex < (rowIndex + 1) * columnCount; streamIndex++ ) {
                    if ( streamIndex >= streamCount ) {
                        break;
                    }

                    Stream stream = streams.get( streamIndex );
                    int top = (int)( rowIndex * distribution.rowHeight );
                    int bottom = top + (int)distribution.rowHeight;
                    // Column edges use integer division of the width, so cells tile without gaps:
                    // width 1000 with 3 columns gives edges 0, 333, 666, 1000. Frames fill the
                    // whole cell rather than the fitted aspect size, at priority 0.
                    int left = streamIndex % columnCount * width / columnCount;
                    int right = (streamIndex % columnCount + 1) * width / columnCount;

                    callback.setVisible( stream, true, true );
                    callback.setFrame( stream, left, top, right, bottom, 0 );
                }
            }
        }

        layoutPublisherStream( publisherStream, controlsView, width, height, callback );
    }
}
