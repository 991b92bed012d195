/*
 * Keeps scanned media files in memory by storage type and persists the server's play list and
 * creatives as JSON in preferences. saveResponse stores the play list and creatives, then, when
 * preloading is on, resolves every creative used by type-1 play groups and hands them to
 * AdDownloader. The getters read the stored JSON back on every call and return null when nothing
 * is stored or parsing fails.
 */
package com.sydedex.api.ad.manager;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.sydedex.api.ad.data.AdResponse;
import com.sydedex.api.ad.data.Creative;
import com.sydedex.api.ad.data.MediaFile;
import com.sydedex.api.ad.data.PlayAd;
import com.sydedex.api.ad.data.PlayCreative;
import com.sydedex.api.ad.data.PlayData;
import com.sydedex.api.ad.data.PlayGroup;
import com.sydedex.api.ad.data.PlayPeriod;
import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.PrefsUtils;
import com.sydedex.api.common.util.SerializableSparseArray;
import com.transsion.core.CoreUtil;
import com.transsion.json.Tson;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the media files found by {@link MediaScanner} in memory and stores the play list and creatives
 */
public class AdDataStore {

    /**
     * Keyed by storage type (2 internal and 3 external, as MediaScanner uses them); the same live
     * instance is returned to callers.
     */
    private SparseArray<ArrayList<MediaFile>> mediaFiles;

    private AdDataStore() {
        mediaFiles = new SparseArray<>();
    }

    public void putMediaFiles(ArrayList<MediaFile> files, int storageType) {
        // Replaces the whole list for that type; it does not merge with the earlier list.
        mediaFiles.put(storageType, files);
    }

    public void removeMediaFiles(int storageType) {
        mediaFiles.remove(storageType);
    }

    public SparseArray<ArrayList<MediaFile>> getMediaFiles() {
        return mediaFiles;
    }

    public void saveResponse(@NonNull AdResponse response) {
        // The play list is written even when null, but an empty creative list leaves the
        // previously stored creatives in place.
        savePlayList(response.getPlaylist());
        saveCreatives(response.getCreatives());
        // HippoAd.isPreload is true before init, so preloading also runs when the SDK has no
        // config yet.
        if (HippoAd.isPreload()) {
            preloadCreatives(response);
        }
    }

    private void preloadCreatives(AdResponse response) {
        if (EmptyUtils.isCollectionEmpty(response.getPlaylist()) || EmptyUtils.isCollectionEmpty(response.getCreatives())) {
            return;
        }
        List<PlayGroup> groups = new ArrayList<>();
        for (PlayPeriod period : response.getPlaylist()) {
            // A period, group or ad may come without its list.
            if (period.getGroup() != null) {
                groups.addAll(period.getGroup());
            }
        }
        List<PlayAd> playAds = new ArrayList<>();
        if (EmptyUtils.isCollectionNotEmpty(groups)) {
            for (PlayGroup group : groups) {
                // Only groups of type 1 take part in preloading; their ads' creative references
                // are collected in period, group and ad order.
                if (group.getType() != 1 || group.getAdlist() == null) {
                    continue;
                }
                playAds.addAll(group.getAdlist());
            }
        }
        List<PlayCreative> playCreatives = new ArrayList<>();
        if (EmptyUtils.isCollectionNotEmpty(playAds)) {
            for (PlayAd playAd : playAds) {
                if (playAd.getClist() != null) {
                    playCreatives.addAll(playAd.getClist());
                }
            }
        }
        SerializableSparseArray<Creative> creativeMap = new SerializableSparseArray<>();
        for (Creative creative : response.getCreatives()) {
            // A cid that appears twice keeps the later creative.
            creativeMap.put(creative.getCid(), creative);
        }
        if (creativeMap.size() <= 0 || !EmptyUtils.isCollectionNotEmpty(playCreatives)) {
            return;
        }
        List<Creative> creatives = new ArrayList<>();
        for (PlayCreative creative : playCreatives) {
            // Each reference is resolved by cid; an unknown cid adds null, which startDownloads
            // skips. Example: two groups both naming cid 7 add creative 7 twice, and the
            // downloader fetches its URL only once.
            creatives.add(creativeMap.get(creative.getCid()));
        }

        AdDownloader.getInstance().download(CoreUtil.getContext(), creatives);
    }

    private void savePlayList(List<PlayPeriod> periods) {
        PlayData playData = new PlayData();
        playData.setPeriods(periods);
        // Overwrites the stored play list under "play_list" with each response.
        PrefsUtils.getPrefs().putStringImmediately("play_list", Tson.toJson(playData));
    }

    public List<PlayPeriod> getPlayList() {
        List<PlayPeriod> periods = null;
        try {
            String playList = PrefsUtils.getPrefs().getString("play_list");
            // Returns null when nothing is stored; a parse failure is logged and also returns
            // null.
            if (EmptyUtils.isStringEmpty(playList)) {
                return null;
            }
            Logger.defaultLogger.i("getPlayList json = " + playList);
            PlayData playData = Tson.fromJson(playList, PlayData.class);
            periods = playData.getPeriods();
        } catch (Throwable throwable) {
            Logger.defaultLogger.i(Log.getStackTraceString(throwable));
        }
        return periods;

    }

    public SerializableSparseArray<Creative> getCreativeMap() {
        try {
            // Rebuilt from the stored "creative_list" on every call, so results reflect the last
            // non-empty saveCreatives; the later creative wins on a repeated cid.
            List<Creative> creatives = getCreatives();
            if (EmptyUtils.isCollectionEmpty(creatives)) {
                return null;
            }
            SerializableSparseArray<Creative> creativeMap = new SerializableSparseArray<>();
            for (Creative creative : creatives) {
                creativeMap.put(creative.getCid(), creative);
            }
            return creativeMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void saveCreatives(List<Creative> creatives) {
        if (EmptyUtils.isCollectionEmpty(creatives)) {
            return;
        }
        PlayData playData = new PlayData();
        playData.setCreatives(creatives);
        PrefsUtils.getPrefs().putStringImmediately("creative_list", Tson.toJson(playData));

    }

    public List<Creative> getCreatives() {
        try {
            String creativeList = PrefsUtils.getPrefs().getString("creative_list");
            if (EmptyUtils.isStringEmpty(creativeList)) {
                return null;
            }
            PlayData playData = Tson.fromJson(creativeList, PlayData.class);
            return playData.getCreatives();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static AdDataStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final AdDataStore INSTANCE = new AdDataStore();
    }

}
