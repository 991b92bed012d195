/*
 * A group of a play period: its type (1 ads, 2 internal media, 3 external media), its duration in
 * seconds, the begin and end times AdPlayManager computes for it, and its ads.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.io.Serializable;
import java.util.List;

public class PlayGroup implements Serializable {

    private int type;

    private int duration;

    private long btime;

    private long etime;

    @TserializedName(name = "adlist")
    private List<PlayAd> adlist;

    public int getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public long getBtime() {
        return btime;
    }

    public void setBtime(long btime) {
        this.btime = btime;
    }

    public long getEtime() {
        return etime;
    }

    public void setEtime(long etime) {
        this.etime = etime;
    }

    public List<PlayAd> getAdlist() {
        return adlist;
    }

    @Override
    public String toString() {
        return "PlayGroup{" +
                "type=" + type +
                ", duration=" + duration +
                ", btime=" + btime +
                ", etime=" + etime +
                ", adlist=" + adlist +
                '}';
    }
}
