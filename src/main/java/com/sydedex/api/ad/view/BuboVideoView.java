/*
 * A VideoView whose constructors all chain to the three-argument one, which calls
 * setZOrderMediaOverlay(true) so its surface sits above other surface views yet behind the window.
 */
package com.sydedex.api.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class BuboVideoView extends VideoView {
    public BuboVideoView(Context context) {
        this(context, null);
    }

    public BuboVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BuboVideoView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setZOrderMediaOverlay(true);
	}
}
