/*
 * One playable ad: a list of creatives to play, a loop count and begin and end times. Values are
 * stored as set, and toString prints them all for logging.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.io.Serializable;
import java.util.List;

public class PlayAd implements Serializable {

    /**
     * A new instance starts with loop 1 rather than 0, so an unset loop count still means one
     * pass.
     */
    private int loop = 1;

    @TserializedName(name = "clist")
    private List<PlayCreative> clist;

    /**
     * btime and etime are longs with no stated unit, stored as given; nothing here checks that
     * btime precedes etime.
     */
    private long btime;
    private long etime;

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public List<PlayCreative> getClist() {
        return clist;
    }

    public void setClist(List<PlayCreative> clist) {
        this.clist = clist;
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

    @Override
    public String toString() {
        return "PlayAd{" +
                "loop=" + loop +
                ", clist=" + clist +
                ", btime=" + btime +
                ", etime=" + etime +
                '}';
    }
}
