/*
 * Checks what HippoInfoView shows after the library has recorded real outcomes. Each test drives a
 * request or impression run through HostSystem and builds a panel on the shown view's context. It
 * then reads the panel's TextViews by id. Times are compared by reformatting the
 * "<millis>,<outcome>" preference with the same second-precision pattern the assertions use.
 * @After stops the host after every test.
 */
package com.sydedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.sydedex.api.ad.view.HippoAdView;
import com.sydedex.api.ad.view.HippoInfoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * HippoInfoView shows the SDK version, the codes, the last request and impression with
 * their outcomes, the current time and the IP address; setAppVersion, updateInfo and the text
 * style setters.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPanelTest {

    /**
     * These are the eight texts that the style setters must all reach; the second test loops over
     * them.
     */
    private static final int[] TEXTS = {R.id.app_version, R.id.sdk_version, R.id.dev_code,
            R.id.active_code, R.id.last_request, R.id.last_impression, R.id.current, R.id.ip_address};

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void showsVersionCodesLastResultsTimeAndAddress() throws Exception {
        Host.start();
        HostSystem.cacheCreatives();
        HippoAdView view = Host.showActivatedView();
        HostSystem.runServices();
        HostSystem.fire("impression");
        // The impression outcome must be recorded before the panel is built, so there is something
        // to show.
        Host.waitUntil(() -> Host.prefs().getString("last_impression").length() > 0);

        // Truncated to whole seconds because the shown time has only second precision; 12345678 ms
        // becomes 12345000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        HippoInfoView info = new HippoInfoView(view.getContext());
        long after = System.currentTimeMillis();

        assertEquals("SDK version: 1.2.0.1", text(info, R.id.sdk_version));
        assertEquals("Device code: ABCDE", text(info, R.id.dev_code));
        assertEquals("Activation code: 12345", text(info, R.id.active_code));
        assertEquals("Last request: " + shown("last_request") + " Success", text(info, R.id.last_request));
        assertEquals("Last impression: " + shown("last_impression") + " Success",
                text(info, R.id.last_impression));
        String current = text(info, R.id.current);
        assertTrue(current, current.startsWith("Current time: "));
        long time = format().parse(current.substring("Current time: ".length())).getTime();
        assertTrue(current, time >= before && time <= after);
        String address = text(info, R.id.ip_address);
        // The address group is optional, so "IP address: " with nothing after it also passes.
        assertTrue(address, address.matches("IP address: (\\d{1,3}(\\.\\d{1,3}){3})?"));
    }

    @Test
    public void updateInfoRereadsTheOutcomesAndTheSettersReachEveryText() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        HippoInfoView info = new HippoInfoView(view.getContext());
        info.setAppVersion("3.4");
        HostSystem.runServices();
        // With the server stopped the request run fails, giving the ",Failed" outcome waited on
        // below.
        Host.stopServer();
        HostSystem.fire("request");
        Host.waitUntil(() -> Host.prefs().getString("last_request").endsWith(",Failed"));

        // The panel was built before the failure, so this checks that updateInfo rereads the
        // preference.
        info.updateInfo();
        assertEquals("Last request: " + shown("last_request") + " Failed", text(info, R.id.last_request));
        assertEquals("App version: 3.4", text(info, R.id.app_version));

        info.setTextSize(30);
        info.setTextColor(Color.RED);
        info.setShadowLayer(2, 1, 3, Color.BLUE);
        info.setTypeface(Typeface.MONOSPACE);
        // setTextSize(30) is expected in sp, so 30 is converted with the display metrics and
        // compared within 0.01 px.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
                info.getResources().getDisplayMetrics());
        for (int id : TEXTS) {
            TextView text = info.findViewById(id);
            assertEquals(size, text.getTextSize(), 0.01f);
            assertEquals(Color.RED, text.getCurrentTextColor());
            assertEquals(2, text.getShadowRadius(), 0f);
            assertEquals(3, text.getShadowDy(), 0f);
            assertEquals(Color.BLUE, text.getShadowColor());
            assertEquals(Typeface.MONOSPACE, text.getTypeface());
        }
    }

    private static String text(HippoInfoView info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** The time of a "<millis>,<outcome>" preference as the panel should show it. */
    private static String shown(String key) {
        // Keeps only the millisecond part before the comma and formats it as the panel is expected
        // to.
        return format().format(new Date(Long.parseLong(Host.prefs().getString(key).split(",")[0])));
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
