/*
 * Groups a batch of impression items under a batch id and a time. It is serializable so it can be
 * stored and restored as a whole, for example inside PlayData. toString lists every item through
 * its own toString.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.io.Serializable;
import java.util.List;

public class ImpressionData implements Serializable {

    /**
     * impression batch id
     */
    private String batchid;

    /**
     * Kept as a long with no stated unit; the code does not convert it.
     */
    private long time;

    @TserializedName(name = "implist")
    private List<ImpressionItem> implist;

    public String getBatchid() {
        return batchid;
    }

    public void setBatchid(String batchid) {
        this.batchid = batchid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<ImpressionItem> getImplist() {
        return implist;
    }

    public void setImplist(List<ImpressionItem> implist) {
        this.implist = implist;
    }

    @Override
    public String toString() {
        return "ImpressionData{"
                + "batchid='" + batchid + '\''
                + ", time=" + time
                + ", implist=" + implist
                + '}';
    }
}
