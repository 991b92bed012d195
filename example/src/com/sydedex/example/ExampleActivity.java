/*
 * Initialises the ad library once, with debug output and the test server switched on, then makes a
 * HippoAdView the whole content of the screen.
 */
package com.sydedex.example;

import android.app.Activity;
import android.os.Bundle;

import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.ad.view.HippoAdView;

/**
 * The host's part: initialise the library once, then show a HippoAdView.
 */
public class ExampleActivity extends Activity {

    HippoAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HippoAd.init(this, new HippoAd.AdConfigBuilder().setDebug(true).testServer(true).build());
        adView = new HippoAdView(this);
        setContentView(adView);
    }

    @Override
    protected void onDestroy() {
        // The view is released before the activity's own teardown; adView is assigned only in
        // onCreate.
        adView.destroy();
        super.onDestroy();
    }
}
