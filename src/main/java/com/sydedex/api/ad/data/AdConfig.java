/*
 * Holds the ad configuration that arrives inside config responses. It has integer settings, kept
 * exactly as received, and a list of filling creatives. Getters and setters only store and return
 * values, with no checks or defaults, so every int starts at 0 until set. toString prints every
 * field for logging.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.io.Serializable;
import java.util.List;

public class AdConfig implements Serializable {

    /**
     * Integer fields have no annotation, so they are mapped under their own names; only the
     * filling list carries an explicit serialized name.
     */
    private int idforshow;
    /**
     * Stored as an int rather than a boolean, so any value the response carries is kept as is.
     */
    private int isfullscreen;
    private int minstorage;
    private int impfreq;
    private int reqfreq;
    private int pingfreq;
    private int implogttl;

    /**
     * May be null when absent from the response; callers of getFilling must check before
     * iterating.
     */
    @TserializedName(name = "filling")
    private List<Creative> filling;

    public int getIdforshow() {
        return idforshow;
    }

    public void setIdforshow(int idforshow) {
        this.idforshow = idforshow;
    }

    public int getMinstorage() {
        return minstorage;
    }

    public void setMinstorage(int minstorage) {
        this.minstorage = minstorage;
    }

    public int getImpfreq() {
        return impfreq;
    }

    public void setImpfreq(int impfreq) {
        this.impfreq = impfreq;
    }

    public int getReqfreq() {
        return reqfreq;
    }

    public void setReqfreq(int reqfreq) {
        this.reqfreq = reqfreq;
    }

    public int getPingfreq() {
        return pingfreq;
    }

    public void setPingfreq(int pingfreq) {
        this.pingfreq = pingfreq;
    }

    public int getImplogttl() {
        return implogttl;
    }

    public void setImplogttl(int implogttl) {
        this.implogttl = implogttl;
    }

    public List<Creative> getFilling() {
        return filling;
    }

    public void setFilling(List<Creative> filling) {
        this.filling = filling;
    }

    public int getIsfullscreen() {
        return isfullscreen;
    }

    public void setIsfullscreen(int isfullscreen) {
        this.isfullscreen = isfullscreen;
    }

    /**
     * Prints each list through its elements' own toString, so output length grows with the size of
     * filling.
     */
    @Override
    public String toString() {
        return "AdConfig{" +
                "idforshow=" + idforshow +
                ", isfullscreen=" + isfullscreen +
                ", minstorage=" + minstorage +
                ", impfreq=" + impfreq +
                ", reqfreq=" + reqfreq +
                ", pingfreq=" + pingfreq +
                ", implogttl=" + implogttl +
                ", filling=" + filling +
                '}';
    }
}
