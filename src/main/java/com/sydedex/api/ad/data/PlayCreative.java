/*
 * A creative slot of a play ad: the ad id, the creative ids that share the slot and the slot's
 * duration in seconds. cid names a single creative, as the preload list resolves it.
 */
package com.sydedex.api.ad.data;

import java.io.Serializable;
import java.util.List;

public class PlayCreative implements Serializable {

    private int aid;

    private int cid;

    private List<Integer> cids;

    private int duration;

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public List<Integer> getCids() {
        return cids;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
