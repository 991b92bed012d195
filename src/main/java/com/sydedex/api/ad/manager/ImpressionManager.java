/*
 * Buffers impression records in memory until a caller drains them. The buffer can be saved to
 * preferences under "impressions_items" and restored later. All access goes through one shared
 * list owned by the singleton.
 */
package com.sydedex.api.ad.manager;

import com.sydedex.api.ad.data.ImpressionItem;
import com.sydedex.api.ad.data.PlayData;
import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.PrefsUtils;
import com.transsion.json.Tson;

import java.util.ArrayList;
import java.util.List;

public class ImpressionManager {


    private List<ImpressionItem> pendingImpressions = new ArrayList<>();

    public static ImpressionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addImpression(ImpressionItem impressionItem) {
        pendingImpressions.add(impressionItem);
    }

    /**
     * Moves every pending item into the caller's list and empties the buffer; returns false and
     * leaves the caller's list untouched when nothing is pending.
     */
    public boolean drainImpressions(List<ImpressionItem> items) {
        if (EmptyUtils.isCollectionNotEmpty(pendingImpressions)) {
            items.addAll(pendingImpressions);
            pendingImpressions.clear();
            return true;
        }
        return false;
    }

    public void saveImpressions() {
        // Overwrites any earlier saved batch with the current buffer and then clears memory. An
        // empty buffer writes nothing, so the last saved batch stays in place.
        if (EmptyUtils.isCollectionNotEmpty(pendingImpressions)) {
            PlayData playData = new PlayData();
            playData.setImpressionItems(pendingImpressions);
            PrefsUtils.getPrefs().putStringImmediately("impressions_items", Tson.toJson(playData));
            pendingImpressions.clear();
            Logger.defaultLogger.i("save impression item");
        }
    }

    public void restoreImpressions() {
        try {
            // The stored batch is cleared once read, so each saved item is restored only once.
            String json = PrefsUtils.getPrefs().getString("impressions_items");
            List<ImpressionItem> impressionItems = null;
            Logger.defaultLogger.i("restore impression item");
            if (EmptyUtils.isStringNotEmpty(json)) {
                PlayData playData = Tson.fromJson(json, PlayData.class);
                impressionItems = playData.getImpressionItems();
            }
            // The buffer is replaced only when the stored list has items; otherwise, or when
            // parsing throws, the current pending items are kept unchanged.
            if (EmptyUtils.isCollectionNotEmpty(impressionItems)) {
                pendingImpressions.clear();
                pendingImpressions.addAll(impressionItems);
                PrefsUtils.getPrefs().putStringImmediately("impressions_items", "");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static class InstanceHolder {
        private static final ImpressionManager INSTANCE = new ImpressionManager();
    }

}
