/*
 * Inflates the layout_network resource into itself and has no behaviour of its own; AdView adds it
 * as the waiting screen when setup finds no network connection.
 */
package com.sydedex.api.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.sydedex.api.R;

public class NetworkView extends RelativeLayout {

    public NetworkView(Context context) {
        this(context, null);
    }

    public NetworkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_network, this);
    }

}
