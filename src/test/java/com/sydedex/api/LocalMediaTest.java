/*
 * Checks local media handling with volumes registered on the shadow StorageManager. Helpers copy
 * the example poster under chosen names into the app's Bubo folder or into a fake "usb" volume.
 * Each test then triggers a rescan or a mount broadcast and compares the MediaFile sets, keyed 2
 * and 3 in AdDataStore, or the picture shown. Host.settle after each broadcast lets the receivers
 * run before the assertions.
 */
package com.sydedex.api;

import static com.sydedex.api.PlayTest.copyPoster;
import static com.sydedex.api.PlayTest.fireGroupAlarm;
import static com.sydedex.api.PlayTest.idle;
import static com.sydedex.api.PlayTest.now;
import static com.sydedex.api.PlayTest.picture;
import static com.sydedex.api.PlayTest.plan;
import static com.sydedex.api.PlayTest.savePlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;

import com.sydedex.api.ad.data.MediaFile;
import com.sydedex.api.ad.manager.AdDataStore;
import com.sydedex.api.ad.manager.AdSessionManager;
import com.sydedex.api.ad.view.AdEmptyView;
import com.sydedex.api.ad.view.HippoAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The media MediaScanner finds in Bubo folders, the mount broadcasts, and the local groups
 * that play those files.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void aLocalGroupPlaysTheAppsBuboFilesFiveSecondsEachFromTheFirst() throws Exception {
        Host.start();
        // Two files in the app's own Bubo folder, which end up under media-file key 2.
        copyPoster(appBubo(), "a.png", "b.png");
        HippoAdView view = Host.showActivatedView();
        // The expected order is taken from the store itself, so the test does not depend on
        // directory listing order.
        List<MediaFile> files = AdDataStore.getInstance().getMediaFiles().get(2);
        // A type 2 group with no creatives plays the local files.
        savePlan(plan(now() - 60, now() + 600, "{type:2,duration:600}", ""));

        fireGroupAlarm();
        assertEquals(name(files.get(0)), picture(view));
        // A second alarm restarts at the first file instead of going on to the next.
        fireGroupAlarm();
        assertEquals(name(files.get(0)), picture(view));
        // Each local file shows for 5 s, and after the second file it wraps to the first.
        idle(5);
        assertEquals(name(files.get(1)), picture(view));
        idle(5);
        assertEquals(name(files.get(0)), picture(view));
    }

    @Test
    public void theScannerTakesImagesAndVideosOfTheAppsAndTheOtherVolumesBuboFolders() throws Exception {
        Host.start();
        // f.doc, like notes.txt below, is missing from the expected sets, so only image and video
        // files are taken.
        File usb = stick("d.gif", "e.mkv", "f.doc");
        File primary = Environment.getExternalStorageDirectory();
        // g.png sits in the primary volume's Bubo folder and appears in neither expected set.
        addVolume(primary);
        copyPoster(appBubo(), "a.png", "b.jpeg", "c.mp4", "notes.txt");
        copyPoster(new File(primary, "Bubo"), "g.png");

        AdSessionManager.getInstance().rescan();
        File app = appBubo();
        // In these expected values the first argument is 2 for the images and 1 for the videos;
        // the second is the map key.
        assertEquals(Set.of(new MediaFile(2, 2, path(app, "a.png")), new MediaFile(2, 2, path(app, "b.jpeg")),
                new MediaFile(1, 2, path(app, "c.mp4"))), found(2));
        assertEquals(Set.of(new MediaFile(2, 3, path(usb, "Bubo/d.gif")), new MediaFile(1, 3, path(usb, "Bubo/e.mkv"))),
                found(3));
    }

    @Test
    public void mountingRescansTheOtherVolumesAndUnmountingDropsThemAndBothReplan() throws Exception {
        Host.start();
        HippoAdView view = Host.showActivatedView();
        PlayTest.cache("one.png");
        // A type 3 group followed by an ordinary group playing one.png; the mounted stick supplies
        // u.png.
        savePlan("{playlist:[" + PlayTest.period(now() - 10, now() + 600, "{type:3,duration:300},"
                + PlayTest.group(300, PlayTest.ad(1, 1, 300))) + "],creatives:[" + PlayTest.creatives(1) + "]}");
        File usb = stick("u.png");

        broadcast(Intent.ACTION_MEDIA_MOUNTED, usb);
        assertEquals("u.png", picture(view));
        // After unmounting, the plan falls back to the cached one.png.
        broadcast(Intent.ACTION_MEDIA_UNMOUNTED, usb);
        assertEquals("one.png", picture(view));
    }

    @Test
    public void aViewShownAfterAnotherWasDestroyedHearsTheMountBroadcasts() throws Exception {
        Host.start();
        // The first view is destroyed before the second is shown, so any mount handling must be
        // registered by the second view.
        Host.showActivatedView().destroy();
        Host.showView();
        File usb = stick("stick.png");

        broadcast(Intent.ACTION_MEDIA_MOUNTED, usb);
        assertEquals(Set.of(new MediaFile(2, 3, path(usb, "Bubo/stick.png"))), found(3));
    }

    @Test
    public void aMountOnTheRetryScreenBeforeAnyPlayIsScanned() throws Exception {
        Host.start();
        // Marked activated while the server is down, so showView ends on the retry screen
        // (get_ad_err) with nothing played.
        Host.prefs().putBoolean("activated", true);
        Host.stopServer();
        HippoAdView view = Host.showView();
        Host.waitUntil(() -> view.findViewById(R.id.get_ad_err).getVisibility() == View.VISIBLE);
        File usb = stick("stick.png");

        broadcast(Intent.ACTION_MEDIA_MOUNTED, usb);
        assertEquals(1, found(3).size());
        // The scan runs while the empty view stays on screen.
        assertTrue(Host.showing(view, AdEmptyView.class));
    }

    private static File appBubo() {
        return new File(Host.app.getExternalFilesDir(null), "Bubo");
    }

    private static String path(File dir, String name) {
        return new File(dir, name).getAbsolutePath();
    }

    private static String name(MediaFile file) {
        return new File(file.getMediaPath()).getName();
    }

    private static Set<MediaFile> found(int type) {
        return new HashSet<>(AdDataStore.getInstance().getMediaFiles().get(type));
    }

    /** A volume "usb" with the named copies of the poster in its Bubo folder. */
    private static File stick(String... names) throws Exception {
        // The directory's name, "usb", becomes the volume's name in addVolume.
        File usb = new File(Host.app.getCacheDir(), "usb");
        copyPoster(new File(usb, "Bubo"), names);
        addVolume(usb);
        return usb;
    }

    private static void addVolume(File path) {
        StorageManager storage = (StorageManager) Host.app.getSystemService(Context.STORAGE_SERVICE);
        // Registers the directory as a mounted volume named after itself, with a random UUID.
        shadowOf(storage).addStorageVolume(new StorageVolume(path.getName(), path, path, path.getName(), false, true,
                false, false, false, 0L, UserHandle.getUserHandleForUid(0), UUID.randomUUID(), null,
                Environment.MEDIA_MOUNTED));
    }

    private static void broadcast(String action, File volume) {
        // The data is a file: URI of the volume root; settle lets the receivers and any replanning
        // finish before the caller asserts.
        Host.app.sendBroadcast(new Intent(action, Uri.fromFile(volume)));
        Host.settle();
    }
}
