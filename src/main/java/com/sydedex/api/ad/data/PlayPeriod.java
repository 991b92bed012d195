/*
 * A time window of play groups, bounded by begin and end times. The window and its group list are
 * stored as given, and toString prints all three.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.io.Serializable;
import java.util.List;

public class PlayPeriod implements Serializable {

    private long btime;

    private long etime;

    /**
     * Serialized under "group" and null when absent; the list may hold several groups.
     */
    @TserializedName(name = "group")
    private List<PlayGroup> group;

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

    public List<PlayGroup> getGroup() {
        return group;
    }

    public void setGroup(List<PlayGroup> group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return "PlayPeriod{" +
                "btime=" + btime +
                ", etime=" + etime +
                ", group=" + group +
                '}';
    }
}
