/*
 * A diagnostic panel inflated from layout_info that shows app and SDK versions, device and
 * activation codes, the last ad request and impression outcomes, the current time and the IP
 * address. updateInfo() fills every line except the app version when the view is constructed and
 * again on each call, reading prefs that AdLoader writes as "millis,result". The style setters
 * apply to the TextViews directly inside the inner layout.
 */
package com.sydedex.api.ad.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydedex.api.R;
import com.sydedex.api.common.util.DateUtils;
import com.sydedex.api.common.util.NetworkUtils;
import com.sydedex.api.common.util.PrefsUtils;
import com.sydedex.api.common.util.Logger;

import java.util.Date;

public class HippoInfoView extends LinearLayout {

    private LinearLayout container;
    private TextView appVersionText;
    private TextView sdkVersionText;
    private TextView devCodeText;
    private TextView activeCodeText;
    private TextView lastRequestText;
    private TextView lastImpressionText;
    private TextView currentTimeText;
    private TextView ipAddressText;


    public HippoInfoView(Context context) {
        this(context, null);
    }

    public HippoInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HippoInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot false and then calling addView keeps the layout root as a
        // separate child with its own layout params.
        View container = LayoutInflater.from(context)
                .inflate(R.layout.layout_info, this, false);
        addView(container);
        // The field holds the inner R.id.layout view, which shadows the local root; the style
        // setters loop only over its direct children, so nested TextViews keep their styling.
        this.container = container.findViewById(R.id.layout);
        // Views are bound only after addView, since findViewById searches this view's own
        // hierarchy.
        bindViews();
        updateInfo();
    }

    private void bindViews() {
        appVersionText = findViewById(R.id.app_version);
        sdkVersionText = findViewById(R.id.sdk_version);
        devCodeText = findViewById(R.id.dev_code);
        activeCodeText = findViewById(R.id.active_code);
        lastRequestText = findViewById(R.id.last_request);
        lastImpressionText = findViewById(R.id.last_impression);
        currentTimeText = findViewById(R.id.current);
        ipAddressText = findViewById(R.id.ip_address);
    }

    /**
     * TextView.setTextSize(float) takes the size in sp.
     */
    public void setTextSize(float size) {
        View child;
        for (int i = 0; i < container.getChildCount(); i++) {
            child = container.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextSize(size);
            }
        }
    }

    public void setTextColor(int color) {
        View child;
        for (int i = 0; i < container.getChildCount(); i++) {
            child = container.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        View child;
        for (int i = 0; i < container.getChildCount(); i++) {
            child = container.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setShadowLayer(radius, dx, dy, color);
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        View child;
        for (int i = 0; i < container.getChildCount(); i++) {
            child = container.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    /**
     * Only setAppVersion fills the app version line; updateInfo() never touches it.
     */
    public void setAppVersion(String version) {
        appVersionText.setText(String.format(getResources().getString(R.string.app_version), version));
    }

    public void updateInfo() {
        //sdk version
        sdkVersionText.setText(String.format(getResources().getString(R.string.sdk_version),
                "1.2.0.1"));

        //device number
        String deviceCode = PrefsUtils.getPrefs().getString("device_code", "");
        devCodeText.setText(String.format(getResources().getString(R.string.dev_code), deviceCode));

        //activate code
        String activateCode = PrefsUtils.getPrefs().getString("activate_code", "");
        activeCodeText.setText(String.format(getResources().getString(R.string.active_code), activateCode));

        //last request
        String requestTime = "";
        String requestState = "";

        String info = PrefsUtils.getPrefs().getString("last_request", "");
        // For example, "12000,Success" shows the time 12000 ms formatted with state Success; an
        // empty record splits to one token and leaves both fields blank.
        String[] tokens = info.split(",");
        Logger.i("request result = " + info);
        if (tokens.length > 1) {
            Date date = new Date();
            // A first token that is not numeric makes Long.parseLong throw NumberFormatException.
            date.setTime(Long.parseLong(tokens[0]));
            requestTime = DateUtils.formatDateTime(date);
            requestState = tokens[1];
        }
        lastRequestText.setText(String.format(getResources().getString(R.string.last_request),
                requestTime, requestState));
        //last impression
        String impressionTime = "";
        String impressionState = "";

        String impression = PrefsUtils.getPrefs().getString("last_impression", "");
        Logger.i("impression result = " + impression);
        // This parses the same "millis,result" format as the request record, which
        // saveLastImpression writes.
        String[] results = impression.split(",");
        if (results.length > 1) {
            Date date = new Date();
            date.setTime(Long.parseLong(results[0]));
            impressionTime = DateUtils.formatDateTime(date);
            impressionState = results[1];
        }
        lastImpressionText.setText(String.format(getResources().getString(R.string.last_impression),
                impressionTime, impressionState));

        //current time
        String currentTime = DateUtils.formatDateTime(new Date());
        currentTimeText.setText(String.format(getResources().getString(R.string.current_time),
                currentTime));

        //local ip
        String ip = NetworkUtils.getIpAddress();
        // NetworkUtils.getIpAddress() supplies the address that fills this line.
        ipAddressText.setText(String.format(getResources().getString(R.string.ip_address), ip));
    }
}
