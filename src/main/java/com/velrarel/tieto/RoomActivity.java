/*
 * Room screen built on BaseRoomActivity that changes only its layout and features. It keeps the
 * chat panel at 95% of the drawer layout width on each layout change, places the local publisher
 * video top right, and turns the flash function on.
 */
package com.velrarel.tieto;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velrarel.libconnect.BaseRoomActivity;
import com.velrarel.libconnect.gl.BaseVideoLayouter;

public class RoomActivity extends BaseRoomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Adjust the chat width to 95% of the drawer layout width.
        findViewById(R.id.drawer_layout).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View chatFragment = findViewById(R.id.chat_fragment);
                ViewGroup.LayoutParams params = chatFragment.getLayoutParams();
                // Integer arithmetic truncates: a 1080 px wide drawer gives 1080 * 95 / 100 = 1026
                // px.
                int width = (right - left) * 95 / 100;
                // Width is reassigned only when it differs, because setLayoutParams requests a new
                // layout that fires this listener again.
                if (params.width != width) {
                    params.width = width;
                    chatFragment.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    protected BaseVideoLayouter.PublisherStreamPosition getPublisherStreamPosition() {
        return BaseVideoLayouter.PublisherStreamPosition.TopRight;
    }

    @Override
    protected boolean isFlashFunctionEnabled() {
        return true;
    }
}
