/*
 * Runs a clock-driven playback schedule on an AdPlayerView. updatePlay picks the period whose
 * window holds the current second, then the group and ad whose slot in a repeating cycle covers
 * now, and plays ad creatives (playType 1), filling merchant creatives (2) or local media files
 * (3); when none can play it falls back to filling, then to a default image. dispatchPlay routes
 * on the shared playType. Images advance when a CountdownTimer fires and videos when the
 * MediaPlayer callbacks arrive, and both paths go through onPlayFinished back into dispatchPlay.
 * An exact alarm broadcast marks the end of the group, and ad impressions are grouped per aid
 * before being handed to ImpressionManager.
 */
package com.sydedex.api.ad.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;

import com.sydedex.api.R;
import com.sydedex.api.ad.data.Creative;
import com.sydedex.api.ad.data.ImpressionItem;
import com.sydedex.api.ad.data.MediaFile;
import com.sydedex.api.ad.data.PlayAd;
import com.sydedex.api.ad.data.PlayCreative;
import com.sydedex.api.ad.data.PlayGroup;
import com.sydedex.api.ad.data.PlayPeriod;
import com.sydedex.api.ad.interfaces.IMediaPlayerStateListener;
import com.sydedex.api.ad.interfaces.IPlayStateListener;
import com.sydedex.api.ad.interfaces.IPlayStrategyListener;
import com.sydedex.api.ad.view.AdPlayerView;
import com.sydedex.api.common.util.CommonUtils;
import com.sydedex.api.common.util.CountdownTimer;
import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.SerializableSparseArray;
import com.transsion.core.CoreUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance comes from getInstance. start must run before anything plays, because
 * dispatchPlay drops every request while no strategy listener is set.
 */
public class AdPlayManager implements IMediaPlayerStateListener {

    private IPlayStrategyListener strategyListener;
    private IPlayStateListener stateListener;

    /**
     * There is one countdown per playType. stopTimers sets them to null and the start helpers
     * create them again, so every other use checks for null.
     */
    private CountdownTimer localTimer = new CountdownTimer();
    private CountdownTimer merchantTimer = new CountdownTimer();
    private CountdownTimer adMediaTimer = new CountdownTimer();

    /**
     * These are cursors into localFiles, merchantCreatives and adCreatives, and -1 makes the first
     * advance land on 0. merchantIndex is never reset, so filling resumes where it stopped,
     * wrapped to the list size.
     */
    private int localIndex = -1;
    private int merchantIndex = -1;
    private int adMediaIndex = -1;

    /**
     * This is the source now playing: 1 ad creatives, 2 filling merchants, 3 local files. Timer
     * callbacks overwrite it before onPlayFinished so that the matching branch runs.
     */
    private int playType = -1;
    /**
     * Passes still left through adCreatives before the next ad starts; advanceAdMediaIndex
     * decrements it at each wrap.
     */
    private int loopCount = 0;
    /**
     * Position of the playing ad in currentGroup's adlist, which advanceToNextAd steps through
     * cyclically.
     */
    private int adIndex = -1;
    // ads passed over in turn because none of their creatives is in the plan
    private int skippedAds = 0;

    private List<MediaFile> localFiles = new ArrayList<>();
    private List<Creative> adCreatives = new ArrayList<>();
    private List<Creative> merchantCreatives = new ArrayList<>();

    /**
     * For each aid split over more than one cid, this is how many of its cids are still to play in
     * the open impression. Aids with a single cid have no entry, so get with a default returns -1.
     */
    private SparseIntArray creativeCounts;
    // the counts each loop of the ad starts from
    private SparseIntArray loopCreativeCounts;
    /**
     * Aid of the ad creative shown last. It decides whether the next creative continues the open
     * impression item, and which count reportImpression reads.
     */
    private int lastAid;
    /**
     * Combined success of every creative folded into the open impression item.
     */
    private boolean impressionResult = true;

    /**
     * Group chosen by the last updatePlay; advanceToNextAd and the skip check in playAd read its
     * adlist.
     */
    private PlayGroup currentGroup;
    private ImpressionItem impressionItem;
    /**
     * Kept so that the previous group alarm can be cancelled before a new one is set.
     */
    private PendingIntent alarmIntent;

    /**
     * Set once the open item has been handed to ImpressionManager; the ad media timeout reads it
     * to catch videos that never finished.
     */
    private boolean impressionReported;
    /**
     * The ctype passed to the last startAdMediaTimer, where 1 marks a video.
     */
    private int mediaType;

    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final AdPlayManager INSTANCE = new AdPlayManager();
    }

    public static AdPlayManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Ends a filling image, a timed filling video or the default image. It forces playType 2 so
     * that onPlayFinished advances the filling.
     */
    private CountdownTimer.TimeoutCallback merchantTimerListener = new CountdownTimer.TimeoutCallback() {
        @Override
        public void onTimeout() {
            Logger.LOG.i("--merchant timer out");

            playType = 2;

            onPlayFinished();
        }
    };

    /**
     * Ends a local image after its fixed interval and moves on to the next local file.
     */
    private CountdownTimer.TimeoutCallback localTimerListener = new CountdownTimer.TimeoutCallback() {
        @Override
        public void onTimeout() {
            Logger.LOG.i("--local timer out");

            playType = 3;

            onPlayFinished();
        }
    };

    /**
     * Ends an ad creative's slot. It also ends the filling shown while an uncached creative
     * downloads: restoring playType 1 makes onPlayFinished stop the merchant timer and return to
     * the ad list.
     */
    private CountdownTimer.TimeoutCallback adMediaTimerListener = new CountdownTimer.TimeoutCallback() {
        @Override
        public void onTimeout() {
            Logger.LOG.i("--ad media timer out");

            // a video that never reported completion counts as a failed impression
            if (!impressionReported && mediaType == 1)
                reportImpression(-1);

            // The reportImpression call above runs while playType still holds its old value, so it
            // only counts when an ad creative was on screen.
            playType = 1;

            onPlayFinished();
        }
    };

    /**
     * The view serves both as the source of media and image callbacks and as the display target.
     * The state listener is set before updatePlay so that a group timeout can reach it.
     */
    public void start(AdPlayerView adPlayerView, IPlayStateListener listener) {
        adPlayerView.setMediaPlayerStateListener(this);
        setStrategyListener(adPlayerView);
        setStateListener(listener);

        updatePlay();
    }

    /**
     * Rebuilds the whole schedule from the clock. Stopping the timers first keeps a countdown left
     * from the previous group from advancing the new one.
     */
    public void updatePlay() {
        Logger.LOG.i("=================================== update play =============================================");

        Logger.LOG.i("volume enable by client : " + HippoAd.volumeEnable());
        Logger.LOG.i("preload mode : " + HippoAd.isPreload());

        stopTimers();

        PlayPeriod playPeriod = findCurrentPeriod();

        currentGroup = findCurrentGroup(playPeriod);

        playGroup(currentGroup);
    }

    /**
     * Times are Unix seconds. The first period whose open interval (btime, etime) contains now
     * wins, so a period starting exactly now is not matched; the result is null when no period
     * matches.
     */
    private PlayPeriod findCurrentPeriod() {
        PlayPeriod playPeriod = null;

        List<PlayPeriod> periodList = AdDataStore.getInstance().getPlayList();

        if (EmptyUtils.isCollectionNotEmpty(periodList)) {
            long systime = System.currentTimeMillis() / 1000;

            for (PlayPeriod period : periodList) {
                if (systime > period.getBtime() && systime < period.getEtime()) {
                    playPeriod = period;
                    break;
                }
            }
        }

        Logger.LOG.i("===== get play period = " + (playPeriod == null ? null : playPeriod.toString()));

        return playPeriod;
    }

    /**
     * Groups repeat in a cycle as long as the sum of their durations. Example: btime 1000,
     * durations 100 and 200 (cycle 300), now 1750. The start steps to 1300, 1600 and 1900 and is
     * set back to 1600, giving slots 1600–1700 and 1700–1900, so the second group is picked.
     */
    private PlayGroup findCurrentGroup(PlayPeriod playPeriod) {
        if (playPeriod == null)
            return null;

        PlayGroup playGroup = null;

        List<PlayGroup> groupList = playPeriod.getGroup();

        if (EmptyUtils.isCollectionNotEmpty(groupList)) {
            long systime = System.currentTimeMillis() / 1000;

            long groupDurationSum = 0;

            List<PlayGroup> alternate = new ArrayList<>();

            for (PlayGroup group : groupList) {
                // local groups without any local media are skipped
                if (group.getType() == 2 || group.getType() == 3) {
                    // A type 2 or 3 group with no stored media for its type is removed from the
                    // period's own list, so it stays out on later calls too.
                    if (EmptyUtils.isCollectionEmpty(AdDataStore.getInstance().getMediaFiles().get(group.getType()))) {
                        alternate.add(group);
                        continue;
                    }
                }

                groupDurationSum += group.getDuration();
            }

            if (EmptyUtils.isCollectionNotEmpty(alternate)) {
                groupList.removeAll(alternate);
            }

            // move the period start to the beginning of the current cycle; a cycle of 0 s stays put
            long periodBtime = playPeriod.getBtime();

            while (groupDurationSum > 0 && periodBtime <= systime && periodBtime < playPeriod.getEtime()) {
                periodBtime += groupDurationSum;
            }

            // Written back onto the period, so the next call starts stepping from this cycle.
            playPeriod.setBtime(periodBtime - groupDurationSum);

            // A lone group spans the whole period, whatever its own duration.
            if (groupList.size() == 1) {
                playGroup = groupList.get(0);
                playGroup.setBtime(playPeriod.getBtime());
                playGroup.setEtime(playPeriod.getEtime());
            } else {
                long beginTime = 0;

                for (PlayGroup group : groupList) {
                    group.setBtime(playPeriod.getBtime() + beginTime);
                    beginTime += group.getDuration();
                    group.setEtime(group.getBtime() + group.getDuration());

                    Logger.LOG.i("getPlayGroup = "
                            + systime + " | "
                            + group.getEtime() + "  > " + (systime > group.getEtime()));

                    // The first slot ending after now is picked. If no slot does, the result stays
                    // null and playGroup falls back to filling.
                    if (systime < group.getEtime()) {
                        playGroup = group;
                        break;
                    }
                }
            }
        }

        Logger.LOG.i("===== get play group = " + (playGroup == null ? null : playGroup.toString()));

        return playGroup;
    }

    /**
     * Uses the same cycling as findCurrentGroup one level down: each ad's slot is
     * computeAdDuration long, and the group's btime is rewritten to the start of the current ad
     * cycle. Returns null when the adlist is empty or no slot ends after now.
     */
    private PlayAd findCurrentAd(PlayGroup group) {
        PlayAd playAd = null;

        List<PlayAd> adlist = group.getAdlist();

        if (EmptyUtils.isCollectionNotEmpty(adlist)) {
            long systime = System.currentTimeMillis() / 1000;
            long groupDurationSum = 0;

            for (PlayAd ad : adlist) {
                groupDurationSum += computeAdDuration(ad);
            }

            // move the group start to the beginning of the current cycle; a cycle of 0 s stays put
            long groupBtime = group.getBtime();

            while (groupDurationSum > 0 && groupBtime <= systime && groupBtime < group.getEtime()) {
                groupBtime += groupDurationSum;
            }

            group.setBtime(groupBtime - groupDurationSum);

            long beginTime = 0;

            for (PlayAd ad : adlist) {
                ad.setBtime(group.getBtime() + beginTime);

                long duration = computeAdDuration(ad);

                beginTime += duration;

                ad.setEtime(ad.getBtime() + duration);

                Logger.LOG.i("Ad = "
                        + systime + " | " + ad.getEtime() + "  > " + (systime > ad.getEtime()));

                if (systime < ad.getEtime()) {
                    playAd = ad;
                    break;
                }
            }
        }

        Logger.LOG.i("===== get play ad = " + (playAd == null ? null : playAd.toString()));

        return playAd;
    }

    /**
     * Sums the creative durations and multiplies by loop. For example, creatives of 10 s and 5 s
     * with loop 3 give 45 s. An ad with no creatives counts 0 and so takes no slot.
     */
    private long computeAdDuration(PlayAd ad) {
        if (ad == null)
            return 0;

        long duration = 0;

        List<PlayCreative> list = ad.getClist();
        if (EmptyUtils.isCollectionNotEmpty(list)) {
            for (PlayCreative creative : list) {
                duration += creative.getDuration();
            }

            duration *= ad.getLoop();
        }

        return duration;
    }

    /**
     * A null group goes to filling and sets no alarm. A group of unknown type plays nothing but
     * still gets its end alarm.
     */
    private void playGroup(PlayGroup playGroup) {
        if (playGroup == null) {
            playFilling();
            return;
        }

        Logger.LOG.i("---------->>> start play ： " + playGroup.getType());

        switch (playGroup.getType()) {
            case 1:
                playAdGroup(playGroup);
                break;
            case 2:
            case 3:
                playLocal(playGroup);
                break;
            default:
                break;
        }

        // Seconds left until the group ends, in milliseconds for the alarm. A group already past
        // its end gives a negative delay, which puts the alarm time behind now.
        int triggerTime = (int) (playGroup.getEtime() - System.currentTimeMillis() / 1000);

        scheduleGroupTimer(triggerTime * 1000L);
    }

    private void playAdGroup(PlayGroup playGroup) {
        if (playGroup == null || playGroup.getType() != 1) {
            playFilling();
            return;
        }

        List<PlayAd> ads = playGroup.getAdlist();

        // With no ads listed, every stored creative plays in turn with no loop limit.
        if (EmptyUtils.isCollectionEmpty(ads)) {
            playAllCreatives();
        } else {
            PlayAd ad = findCurrentAd(playGroup);

            if (ad == null) {
                playFilling();
                return;
            }

            // adIndex lets advanceToNextAd continue from the ad that the clock selected.
            // skippedAds restarts the count of ads with no playable creatives.
            adIndex = playGroup.getAdlist().indexOf(ad);
            skippedAds = 0;

            playAd(ad);
        }
    }

    /**
     * Empty counts make each creative its own impression, and loopCount at Integer.MAX_VALUE keeps
     * advanceAdMediaIndex from running out of passes.
     */
    private void playAllCreatives() {
        List<Creative> list = AdDataStore.getInstance().getCreatives();

        if (EmptyUtils.isCollectionNotEmpty(list)) {
            Logger.LOG.i("---------->>> start all creative play");

            adCreatives.clear();
            adCreatives.addAll(list);
            creativeCounts = new SparseIntArray();
            loopCreativeCounts = creativeCounts.clone();

            adMediaIndex = -1;
            playType = 1;
            loopCount = Integer.MAX_VALUE;

            dispatchPlay();
        } else {
            playFilling();
        }
    }

    /**
     * Integer division rounded up: 10 and 3 give 3 with remainder 1, so 4. rhs must not be zero;
     * playAd guarantees this by skipping empty cid lists.
     */
    private int ceilDiv(int lhs, int rhs) {
        int result = lhs / rhs;

        return (lhs % rhs == 0) ? result : (result + 1);
    }

    /**
     * Builds adCreatives from an ad. Every cid of a creative becomes its own entry, with the
     * creative's duration divided among its cids, so a 10 s creative with three cids yields three
     * 4 s entries. Entries whose cid is missing from the store's creative map are dropped; if none
     * remain, the next ad is tried, and after every ad has failed the filling plays.
     */
    private void playAd(PlayAd ad) {
        List<PlayCreative> list = ad.getClist();

        // An ad without creatives returns without playing anything and without a fallback.
        if (EmptyUtils.isCollectionEmpty(list)) {
            return;
        }

        if (creativeCounts == null) {
            creativeCounts = new SparseIntArray();
        }

        creativeCounts.clear();

        impressionResult = true;

        // split each creative's duration evenly over its cids
        List<PlayCreative> averages = new ArrayList<>();

        for (PlayCreative creative : list) {
            List<Integer> cids = creative.getCids();

            if (EmptyUtils.isCollectionEmpty(cids)) {
                continue;
            }

            // Only aids with more than one cid are counted. Each such aid forms one impression
            // across all its cids.
            if (cids.size() > 1) {
                creativeCounts.put(creative.getAid(), cids.size());
            }

            for (int cid : cids) {
                PlayCreative average = new PlayCreative();
                average.setAid(creative.getAid());
                average.setCid(cid);
                average.setDuration(ceilDiv(creative.getDuration(), cids.size()));
                averages.add(average);
            }
        }
        // Snapshot that advanceAdMediaIndex restores at every loop wrap, so each pass counts
        // afresh.
        loopCreativeCounts = creativeCounts.clone();

        SerializableSparseArray<Creative> creativeSparseArray
                = AdDataStore.getInstance().getCreativeMap();

        if (creativeSparseArray == null) {
            return;
        }

        adCreatives.clear();

        for (PlayCreative average : averages) {
            Creative stored = creativeSparseArray.get(average.getCid());

            if (stored == null) {
                continue;
            }

            Creative creative = new Creative();

            try {
                stored.copyAttrs(creative);

                creative.setAid(average.getAid());
                creative.setDuration(average.getDuration());

                adCreatives.add(creative);
            } catch (Throwable throwable) {
                Logger.LOG.e(Log.getStackTraceString(throwable));
            }
        }

        if (EmptyUtils.isCollectionNotEmpty(adCreatives)) {
            Logger.LOG.i("---------->>> start Ad play, creatives = " + adCreatives);
            skippedAds = 0;

            adMediaIndex = -1;
            playType = 1;
            loopCount = ad.getLoop();

            dispatchPlay();
        } else if (++skippedAds < currentGroup.getAdlist().size()) {
            advanceToNextAd();
        } else {
            // no ad of the group has its creatives: the filling plays until the group ends
            playFilling();
        }
    }

    /**
     * Fallback when no group, ad or local file can play. It uses the configured filling creatives,
     * in preload mode only those already cached, and otherwise the default image.
     */
    public void playFilling() {
        List<Creative> fillings = AdConfigManager.getInstance().getConfig().getFilling();

        if (EmptyUtils.isCollectionNotEmpty(fillings)) {
            if (HippoAd.isPreload())
                preloadMerchants(fillings);
            else
                playMerchants(fillings);
        } else {
            showDefaultImage();
        }
    }

    private void preloadMerchants(List<Creative> fillings) {
        List<Creative> filter = new ArrayList<>();

        for (Creative f : fillings) {
            if (CommonUtils.isFileCached(f.getUrl()))
                filter.add(f);
        }

        Logger.LOG.i("preload merchants = " + filter);

        if (EmptyUtils.isCollectionNotEmpty(filter)) {
            playMerchants(filter);
        } else {
            showDefaultImage();
        }
    }

    /**
     * When the 5 s merchant timer fires, onPlayFinished reaches playMerchantCreative. With an
     * empty merchant list that calls playFilling again, so the filling is rechecked every 5 s.
     */
    private void showDefaultImage() {
        if (strategyListener == null)
            return;

        strategyListener.displayImage(R.drawable.hippo_bg);

        startMerchantTimer(5000);
    }

    private void playMerchants(List<Creative> fillings) {
        Logger.LOG.i("---------->>> start merchants play, creatives = " + fillings);

        merchantCreatives.clear();
        merchantCreatives.addAll(fillings);

        // merchantIndex is not reset here, so the list continues cyclically from its last
        // position.
        playType = 2;

        dispatchPlay();
    }

    private void playLocal(PlayGroup playGroup) {
        List<MediaFile> localList = AdDataStore.getInstance().getMediaFiles().get(playGroup.getType());

        Logger.LOG.i("---------->>> start local play, localList = " + localList);

        if (EmptyUtils.isCollectionNotEmpty(localList)) {
            localFiles.clear();
            localFiles.addAll(localList);
            localIndex = -1;
            playType = 3;

            dispatchPlay();
        } else {
            playFilling();
        }
    }

    private void dispatchPlay() {
        if (strategyListener == null)
            return;

        // Seconds that each local image stays on screen.
        int localInterval = 5;

        switch (playType) {
            case 1:
                playAdMediaCreative();
                break;
            case 2:
                playMerchantCreative();
                break;
            case 3:
                playLocalMedia(localInterval);
                break;
            default:
                break;
        }
    }

    private void playLocalMedia(int localInterval) {
        if (EmptyUtils.isCollectionEmpty(localFiles))
            return;

        advanceLocalIndex(localFiles.size());

        MediaFile mediaFile = localFiles.get(localIndex);

        int mediaType = mediaFile.getMediaType();

        String mediaPath = mediaFile.getMediaPath();

        // Videos get no timer; they advance only through onCompletion or onError.
        if (1 == mediaType) {
            strategyListener.displayVideo(mediaPath, playType);
        } else {
            strategyListener.displayImage(mediaPath, playType);

            startLocalTimer(localInterval * 1000);
        }
    }

    private void playMerchantCreative() {
        if (EmptyUtils.isCollectionEmpty(merchantCreatives)) {
            playFilling();
            return;
        }

        advanceMerchantIndex(merchantCreatives.size());

        Creative creative = merchantCreatives.get(merchantIndex);

        String mediaUrl = creative.getUrl();

        int ctype = creative.getCtype();

        int duration = creative.getDuration();
        // A zero duration becomes 15 s for videos (ctype 1) and 5 s for anything else.
        if (duration == 0)
            duration = ctype == 1 ? 15 : 5;

        Logger.LOG.i("merchant duration = " + duration + "s");

        // In preload mode a video runs until its completion callback. Otherwise the timer also
        // ends videos at their duration, and whichever of timer and completion comes first moves
        // the list on.
        if (HippoAd.isPreload()) {
            if (1 == ctype) {
                strategyListener.displayVideo(mediaUrl, playType);
            } else {
                strategyListener.displayImage(mediaUrl, playType);

                startMerchantTimer(duration * 1000);
            }
        } else {
            if (1 == ctype) {
                strategyListener.displayVideo(mediaUrl, playType);
            } else {
                strategyListener.displayImage(mediaUrl, playType);
            }

            startMerchantTimer(duration * 1000);
        }
    }

    /**
     * Plays the next entry of adCreatives, opens or continues an impression item for its aid, and
     * arms the ad media timer. In preload mode an uncached entry is downloaded and filling is
     * shown in its place.
     */
    private void playAdMediaCreative() {
        if (EmptyUtils.isCollectionEmpty(adCreatives))
            return;

        // True when the ad's last loop has ended. advanceToNextAd has then already started the
        // next ad, so nothing more is done here.
        if (advanceAdMediaIndex(adCreatives.size())) {
            return;
        }

        Creative creative = adCreatives.get(adMediaIndex);

        String mediaUrl = creative.getUrl();

        int ctype = creative.getCtype();

        int duration = creative.getDuration();
        if (duration == 0)
            duration = ctype == 1 ? 15 : 5;

        Logger.LOG.i("ad media duration = " + duration + "s");

        int aid = creative.getAid();

        // consumeImpression always runs first, so a multi-cid aid's count drops on every play. A
        // new item starts for a single-cid aid, for a change of aid, or after the last item was
        // reported. Example: three cids with count 3; the first play drops the count to 2 and sets
        // the duration to duration × (2+1), covering all three.
        if (!consumeImpression(aid) || lastAid != aid || impressionItem == null) {
            impressionItem = new ImpressionItem();
            impressionItem.setAid(creative.getAid());
            impressionItem.setCached(CommonUtils.isFileCached(mediaUrl));
            impressionItem.setBtime(System.currentTimeMillis() / 1000);

            if (creativeCounts.get(creative.getAid(), -1) != -1) {
                int count = creativeCounts.get(creative.getAid());
                impressionItem.setDuration(duration * (count + 1));
            } else {
                impressionItem.setDuration(duration);
            }

            impressionReported = false;
            impressionResult = true;
        }

        lastAid = aid;

        if (HippoAd.isPreload()) {
            boolean cached = CommonUtils.isFileCached(mediaUrl);
            // Signals 0 when the file is cached and 1 when it must be fetched.
            AdActionDispatcher.getInstance().notifyChange("hippo.action.download", cached ? 0 : 1);

            Logger.LOG.i("is cached : " + cached + " | " + CommonUtils.getFileName(mediaUrl));

            if (cached) {
                if (1 == ctype) {
                    strategyListener.displayVideo(mediaUrl, playType);
                } else {
                    strategyListener.displayImage(mediaUrl, playType);

                    startAdMediaTimer(duration * 1000, ctype);
                }
            } else {
                // An uncached creative is downloaded for later while the filling plays. The ad
                // timer, 2 s longer than the creative, then brings playback back to the ad list.
                Logger.LOG.i("download current uncache creative : " + creative.getUrl());

                List<Creative> list = new ArrayList<>();
                list.add(creative);
                AdDownloader.getInstance().download(CoreUtil.getContext(), list);

                playFilling();

                startAdMediaTimer((duration + 2) * 1000, ctype);
            }
        } else {
            if (1 == ctype) {
                strategyListener.displayVideo(mediaUrl, playType);

                // A video gets 2 s beyond its duration before the timer ends it; a completion or
                // error callback before then advances it sooner.
                startAdMediaTimer((duration + 2) * 1000, ctype);
            } else {
                strategyListener.displayImage(mediaUrl, playType);

                startAdMediaTimer(duration * 1000, ctype);
            }
        }
    }

    /**
     * Decrements and returns true only for aids tracked in creativeCounts. A single-cid aid
     * returns false, which opens a new impression item every time.
     */
    private boolean consumeImpression(int aid) {
        boolean hasCreative = false;

        if (creativeCounts.get(aid, -1) != -1) {
            hasCreative = true;

            int count = creativeCounts.get(aid);

            creativeCounts.put(aid, --count);
        }

        return hasCreative;
    }

    /**
     * Stops the timer of the source that just ended so it cannot fire again, then plays the next
     * item. For ads both the merchant and the ad timers stop, which also ends any filling shown
     * during a download. A filling made of one image returns without dispatching, so that image
     * stays on screen with no timer running.
     */
    private void onPlayFinished() {
        switch (playType) {
            case 1:
                if (merchantTimer != null)
                    merchantTimer.stop();

                if (adMediaTimer != null)
                    adMediaTimer.stop();

                break;
            case 2:
                if (merchantTimer != null)
                    merchantTimer.stop();

                if (EmptyUtils.isCollectionNotEmpty(merchantCreatives)) {
                    if (merchantCreatives.size() == 1
                            && 2 == merchantCreatives.get(0).getCtype()) {
                        return;
                    }
                }

                break;
            case 3:
                if (localTimer != null)
                    localTimer.stop();

                break;
            default:
                break;
        }

        dispatchPlay();
    }

    /**
     * Returns true when the last loop is done. Example: three creatives with loop 2 play indexes
     * 0, 1, 2, wrap to loop 1, play 0, 1, 2 again, and the second wrap reaches 0 and starts the
     * next ad.
     */
    private boolean advanceAdMediaIndex(int size) {
        boolean reachLast = false;

        adMediaIndex++;

        if (adMediaIndex >= size) {
            adMediaIndex = 0;
            loopCount--;
            // Restoring the counts lets every pass build its own impressions for multi-cid aids.
            creativeCounts = loopCreativeCounts.clone();

            if (loopCount <= 0) {
                reachLast = true;

                advanceToNextAd();
            }
        }

        Logger.LOG.i("currentAdMediaIndex = " + adMediaIndex + " | currentLoop = " + loopCount);

        return reachLast;
    }

    private void advanceMerchantIndex(int size) {
        merchantIndex++;

        if (merchantIndex >= size)
            merchantIndex = 0;

        Logger.LOG.i("currentMerchantIndex = " + merchantIndex);
    }

    private void advanceLocalIndex(int size) {
        localIndex++;

        if (localIndex >= size)
            localIndex = 0;

        Logger.LOG.i("currentLocalIndex = " + localIndex);
    }

    /**
     * Only one group alarm exists at a time: the previous PendingIntent is cancelled and replaced.
     * The broadcast is limited to this app's package. From API level M on,
     * setExactAndAllowWhileIdle lets the alarm fire while the device idles.
     */
    public void scheduleGroupTimer(long triggerTime) {
        long triggerAt = System.currentTimeMillis() + triggerTime;
        Logger.LOG.i("--run group timer = " + triggerTime);

        Intent intent = new Intent("hippo.intent.action.group");
        intent.setPackage(CoreUtil.getContext().getPackageName());

        AlarmManager am = (AlarmManager) CoreUtil.getContext().getSystemService(Context.ALARM_SERVICE);

        if (alarmIntent != null) {
            am.cancel(alarmIntent);
        }

        alarmIntent= PendingIntent.getBroadcast(CoreUtil.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
        }
    }

    /**
     * Forwards the group end to the state listener, which drives the next updatePlay. Nothing
     * happens if no listener was set.
     */
    public void onGroupTimerOut() {
        if (stateListener != null) {
            Logger.LOG.i("--group timer out");

            stateListener.onPlayGroupTimeOut();
        }
    }

    /**
     * Steps through the group's ads cyclically by list order, not by the clock. When the adlist is
     * empty, every stored creative plays instead.
     */
    private void advanceToNextAd() {
        if (adMediaTimer != null)
            adMediaTimer.stop();

        if (currentGroup == null) {
            return;
        }

        List<PlayAd> adlist = currentGroup.getAdlist();
        if (EmptyUtils.isCollectionNotEmpty(adlist)) {
            adIndex++;

            if (adIndex >= adlist.size()) {
                adIndex = 0;
            }

            PlayAd nextPlayAd = adlist.get(adIndex);

            Logger.LOG.i("next play ad index = " + adIndex + " | " + nextPlayAd.toString());

            playAd(nextPlayAd);
        } else {
            playAllCreatives();
        }
    }

    /**
     * Recreates the timer after stopTimers and stops any running countdown before arming it with
     * the new interval.
     */
    private void startMerchantTimer(int interval) {
        if (merchantTimer == null)
            merchantTimer = new CountdownTimer();

        Logger.LOG.i("--run merchant timer = " + interval);

        merchantTimer.stop();
        merchantTimer.setCallback(merchantTimerListener);
        merchantTimer.setInterval(interval);
        merchantTimer.start();
    }

    private void startLocalTimer(int interval) {
        if (localTimer == null)
            localTimer = new CountdownTimer();

        Logger.LOG.i("--run local timer = " + interval);

        localTimer.stop();
        localTimer.setCallback(localTimerListener);
        localTimer.setInterval(interval);
        localTimer.start();
    }

    /**
     * Records the creative type so that the timeout knows whether an unreported video should count
     * as failed.
     */
    private void startAdMediaTimer(int interval, int type) {
        mediaType = type;

        if (adMediaTimer == null)
            adMediaTimer = new CountdownTimer();

        Logger.LOG.i("--run ad media timer = " + interval);

        adMediaTimer.stop();
        adMediaTimer.setCallback(adMediaTimerListener);
        adMediaTimer.setInterval(interval);
        adMediaTimer.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // The client's volume setting applies to every prepared video: full volume or muted.
            float volume = HippoAd.volumeEnable() ? 1.0f : 0.0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished video counts as a successful play and then advances.
        reportImpression(0);

        onPlayFinished();
    }

    @Override
    public void onError(MediaPlayer mediaPlayer, int what, int extra) {
        reportImpression(-1);

        onPlayFinished();
    }

    @Override
    public void onShowImageSuccess() {
        // An image only reports success here; its timer ends the slot.
        reportImpression(0);
    }

    @Override
    public void onShowImageFailed() {
        // A failed image counts as a failed play and advances at once instead of waiting for its
        // timer.
        reportImpression(-1);

        onPlayFinished();
    }

    /**
     * Ignored outside ad playback or when no item is open. For a multi-cid aid the results are
     * ANDed, and the item is sent only once its count reaches 0, so three cids report once, after
     * the third. The end time is btime plus the planned duration, not the time actually measured.
     */
    private void reportImpression(int playResult) {
        if (1 != playType || impressionItem == null)
            return;

        // an ad with several creatives only succeeds if every creative played
        if (creativeCounts.get(lastAid, -1) != -1) {
            impressionResult = impressionResult && (playResult == 0);
        } else {
            impressionResult = (playResult == 0);
        }

        if (creativeCounts.get(lastAid, -1) == -1
                || creativeCounts.get(lastAid) == 0) {
            impressionReported = true;

            int duration = impressionItem.getDuration();
            long beginTime = impressionItem.getBtime();
            impressionItem.setEtime(beginTime + duration);
            impressionItem.setResult(impressionResult ? 0 : -1);

            ImpressionManager.getInstance().addImpression(impressionItem);

            Logger.LOG.i("ad impression item = " + impressionItem.toString());

            impressionItem = null;
        }
    }

    public void setStrategyListener(IPlayStrategyListener strategyListener) {
        this.strategyListener = strategyListener;
    }

    public void setStateListener(IPlayStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Timers are set to null as well as stopped; the start helpers and onPlayFinished handle the
     * null.
     */
    public void stopTimers() {
        if (merchantTimer != null) {
            merchantTimer.stop();
            merchantTimer = null;
        }

        if (adMediaTimer != null) {
            adMediaTimer.stop();
            adMediaTimer = null;
        }

        if (localTimer != null) {
            localTimer.stop();
            localTimer = null;
        }
    }

    /**
     * After release, dispatchPlay does nothing until start sets a strategy listener again. playAd
     * and playAllCreatives create creativeCounts afresh.
     */
    public void release() {
        stopTimers();

        if (strategyListener != null) {
            strategyListener.shutdown();
            strategyListener = null;
        }

        if (creativeCounts != null) {
            creativeCounts.clear();
            creativeCounts = null;
        }
    }
}
