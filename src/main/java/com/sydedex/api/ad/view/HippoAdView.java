package com.sydedex.api.ad.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Public name for AdView; every constructor passes straight through, with no added behaviour.
 */
public class HippoAdView extends AdView {

    public HippoAdView(Context context) {
        this(context, null);
    }

    public HippoAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HippoAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
