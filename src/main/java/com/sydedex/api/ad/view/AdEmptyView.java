/*
 * Placeholder panel with two exclusive states, an ad text and an error layout, switched by
 * showError. Until showError is first called, both keep the visibility set in the inflated layout.
 */
package com.sydedex.api.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydedex.api.R;

public class AdEmptyView extends RelativeLayout {

    private TextView adTextView;
    private LinearLayout errorLayout;

    public AdEmptyView(Context context) {
        this(context, null);
    }

    public AdEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_empty, this);

        adTextView = findViewById(R.id.get_ad);
        errorLayout = findViewById(R.id.get_ad_err);
    }

    public void showError(boolean show) {
        // true shows only the error layout; false shows only the text.
        adTextView.setVisibility(show ? GONE : VISIBLE);
        errorLayout.setVisibility(show ? VISIBLE : GONE);
    }
}
