/*
 * One played ad: its id, whether its media was cached, the begin and end times and duration in
 * seconds, and the result (0 played, -1 failed).
 */
package com.sydedex.api.ad.data;

import java.io.Serializable;

/**
 * Filled field by field through setters. aid, cached, etime and result can be written but not read
 * back here; only btime and duration have getters.
 */
public class ImpressionItem implements Serializable {

    private int aid;

    private boolean cached;

    private long btime;

    private long etime;

    private int duration;

    private int result;

    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public long getBtime() {
        return btime;
    }

    public void setBtime(long btime) {
        this.btime = btime;
    }

    public void setEtime(long etime) {
        this.etime = etime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Lists all six fields, so the write-only ones are still visible when an item is printed.
     */
    @Override
    public String toString() {
        return "ImpressionItem{" +
                "aid=" + aid +
                ", cached=" + cached +
                ", btime=" + btime +
                ", etime=" + etime +
                ", duration=" + duration +
                ", result=" + result +
                '}';
    }
}
