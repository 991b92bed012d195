/*
 * Serializable container holding the play state as four lists: periods, creatives, impression
 * batches and loose impression items. Each list carries an explicit serialized name and is null
 * until set.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.io.Serializable;
import java.util.List;

public class PlayData implements Serializable {

    /**
     * Fields are package-private, so classes in this package can read them without the getters.
     */
    @TserializedName(name = "periods")
    List<PlayPeriod> periods;

    @TserializedName(name = "creatives")
    List<Creative> creatives;

    @TserializedName(name = "impressions")
    List<ImpressionData> impressions;

    /**
     * The only field whose serialized key, "impression_items", differs from its Java name;
     * renaming it must keep that key.
     */
    @TserializedName(name = "impression_items")
    List<ImpressionItem> impressionItems;

    public List<PlayPeriod> getPeriods() {
        return periods;
    }

    public void setPeriods(List<PlayPeriod> periods) {
        this.periods = periods;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }

    public void setCreatives(List<Creative> creatives) {
        this.creatives = creatives;
    }

    public List<ImpressionData> getImpressions() {
        return impressions;
    }

    public void setImpressions(List<ImpressionData> impressions) {
        this.impressions = impressions;
    }

    public List<ImpressionItem> getImpressionItems() {
        return impressionItems;
    }

    public void setImpressionItems(List<ImpressionItem> impressionItems) {
        this.impressionItems = impressionItems;
    }
}
