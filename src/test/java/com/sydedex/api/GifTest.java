/*
 * Checks how a GIF reaches an ImageView in two ways: once through the whole play path with the
 * stub server's media, and once by calling AdImage.attachView directly with a drawable, GIF bytes
 * or bytes that do not decode. SdkFlags.selfGlideEnabled is a static that the second test drives
 * to false, so tearDown sets it back before stopping the host.
 */
package com.sydedex.api;

import static com.sydedex.api.PlayTest.BYTES;
import static com.sydedex.api.PlayTest.idle;
import static com.sydedex.api.PlayTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.ad.view.HippoAdView;
import com.sydedex.api.common.bean.AdImage;
import com.sydedex.api.common.constant.SdkFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;

/**
 * A GIF creative shown through GlideLoader, and AdImage binding a drawable or GIF bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class GifTest {

    @After
    public void tearDown() {
        SdkFlags.selfGlideEnabled = true;
        Host.stop();
    }

    @Test
    public void theServersGifDownloadedWhenDueShowsDecodedFromItsBytes() throws Exception {
        Host.startServer();
        // Host.start is not used here because this build also needs preload(false).
        HippoAd.init(Host.app, new HippoAd.AdConfigBuilder().testServer(true).preload(false).build());
        HippoAdView view = Host.showActivatedView();
        // The stub sorts its creatives by file name, so poster.png, with cid 1 and 5 s, plays
        // before spinner.gif.
        Host.waitUntil(() -> "poster.png".equals(picture(view)));
        idle(5);
        Host.waitUntil(() -> BYTES.equals(picture(view)));
    }

    @Test
    public void attachViewBindsTheDrawableOrTheGifBytesByMimeAndBadBytesFail() throws Exception {
        Host.start();
        ImageView image = new ImageView(Host.app);
        image.setId(R.id.image_view);
        Drawable drawable = new ColorDrawable(Color.RED);
        byte[] gif = Files.readAllBytes(new File("example/media/spinner.gif").toPath());

        assertTrue(new AdImage(1, drawable, gif, null).attachView(image));
        assertSame(drawable, image.getDrawable());
        // When the drawable is null the call fails and the image keeps the drawable bound earlier.
        assertFalse(new AdImage(1, null, gif, null).attachView(image));
        assertSame(drawable, image.getDrawable());
        // With 2 as the first argument, the GIF bytes are bound instead of the drawable.
        assertTrue(new AdImage(2, drawable, gif, null).attachView(image));
        assertEquals(BYTES, picture(image));
        assertTrue(SdkFlags.selfGlideEnabled);

        // bytes that do not decode fail as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertFalse(new AdImage(2, null, new byte[]{1, 2, 3}, null).attachView(image));
        // A failed decode turns the flag off, and tearDown restores it.
        assertFalse(SdkFlags.selfGlideEnabled);
    }
}
